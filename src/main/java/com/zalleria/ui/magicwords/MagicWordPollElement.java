package com.zalleria.ui.magicwords;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.R;

/**
 * A view that represents one element inflated from the magicword_poll_element layout. An element is a poll
 * choice element
 */
public class MagicWordPollElement extends FrameLayout {

    private FrameLayout root;
    private FrameLayout pollFiller;
    private FillerShapeDrawable fillerShapeDrawable;
    private ImageView pollElementCheckCircle;
    private ImageView pollElementCheck;
    private TextView pollPercent;
    private TextView pollValue;
    // number of votes === value inside the hash for the index === this position
    private int voteCount;
    // whether I voted on this too
    private boolean polledByMe;
    // a reference to the poll
    private MagicWordPoll parentPoll;

    private Drawable blueStrokeDrawable;
    private Drawable blueFillerDrawable;
    private Drawable grayFillerDrawable;

    private int blueTextColor;
    private int lightGrayTextColor;

    /****
     * Standard constructors below.
     * init function is the function that matters
     */
    public MagicWordPollElement(Context context, MagicWordPoll parentPoll) {
        super(context);

        init(parentPoll);
    }

    public MagicWordPollElement(Context context, AttributeSet attrs, MagicWordPoll parentPoll) {
        super(context, attrs);

        init(parentPoll);
    }

    public MagicWordPollElement(Context context, AttributeSet attrs, int defStyle, MagicWordPoll parentPoll) {
        super(context, attrs, defStyle);

        init(parentPoll);
    }

    /**
     * Init the choice element - inflate the xml, get some views and store them
     *
     * @param poll the poll that holds us
     */
    private void init(MagicWordPoll poll) {
        // we need to know our parent sometimes
        parentPoll = poll;

        inflate(getContext(), R.layout.magicword_poll_element, this);

        root = (FrameLayout) findViewById(R.id.poll_element_root);
        pollFiller = (FrameLayout) findViewById(R.id.poll_element_filler);
        pollElementCheckCircle = (ImageView) findViewById(R.id.poll_element_check_circle);
        pollElementCheck = (ImageView) findViewById(R.id.poll_element_check);
        pollPercent = (TextView) findViewById(R.id.poll_element_percent);
        pollValue = (TextView) findViewById(R.id.poll_element_value);
        fillerShapeDrawable = new FillerShapeDrawable();

        blueStrokeDrawable = getResources().getDrawable(R.drawable.poll_blue_stroke);
        blueFillerDrawable = getResources().getDrawable(R.drawable.poll_filler_blue);
        grayFillerDrawable = getResources().getDrawable(R.drawable.poll_filler_gray);
        blueTextColor = getResources().getColor(R.color.message_bubble_blue_color);
        lightGrayTextColor = getResources().getColor(R.color.zalleria_light_text_gray);
    }

    /**
     * Set the placed text, that this choice holds
     */
    public void setPollValue(String value) {
        pollValue.setText(value);
    }

    /**
     * Set the number of votes this choice has, just for the UI
     */
    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    /**
     * Sets whether I voted on this choice too
     */
    public void setPolledByMe(boolean polledByMe) {
        this.polledByMe = polledByMe;
    }

    /**
     * Refresh the UI of the element, so all the user's actions take an effect
     *
     * @param submittedToServer whether the poll was submitted to the server
     * @param multiChoice whether the poll is multi-choice
     */
    public void refreshPollElement(boolean submittedToServer, boolean multiChoice) {
        // Reset first, because the element may have shown a check or circle on the previous
        // render.
        pollElementCheckCircle.setVisibility(View.GONE);
        pollElementCheck.setVisibility(View.GONE);

        // the full width the filler can take
        int parentElementWidth = ((ViewGroup)getParent()).getLayoutParams().width;

        // the partial (percent) width
        int partialWidth = 0;
        // Guards the division. Multiplying before dividing keeps precision; with width 300 and 2
        // of 5 votes the filler is 300 * 2 / 5 = 120 px.
        if (voteCount != 0 && parentPoll.totalVotes != 0) {
            partialWidth = parentElementWidth * voteCount / parentPoll.totalVotes;
        }

        pollFiller.setLayoutParams(new FrameLayout.LayoutParams(partialWidth, FrameLayout.LayoutParams.FILL_PARENT));

        // if it's submitted to the server or not
        if (voteCount > 0 && submittedToServer) {
            // show the votes percent
            pollPercent.setVisibility(View.VISIBLE);
            if (parentPoll.totalVotes != 0) {
                // Integer division truncates: 1 of 3 gives 33%, so the shown percentages can add
                // up to less than 100.
                pollPercent.setText(String.valueOf(voteCount * 100 / parentPoll.totalVotes) + "%");
            }
            // show the placed value in blue if user polled on it, and black - if not
            pollValue.setTextColor(polledByMe ? blueTextColor : Color.BLACK);
        } else {
            pollPercent.setVisibility(View.GONE);
            pollValue.setTextColor(blueTextColor);
        }

        // I voted for this choice
        if (polledByMe) {
            root.setBackgroundDrawable(null);
            pollValue.setBackgroundDrawable(blueStrokeDrawable);
            // the percent of my choice shall be in blue
            pollPercent.setTextColor(blueTextColor);

            // if my new vote was submitted - show the blue filler too
            if (submittedToServer) {
                // My own choice uses the striped drawable; other choices use plain blue or gray
                // fillers depending on direction.
                pollFiller.setBackgroundDrawable(fillerShapeDrawable);
                pollFiller.setVisibility(View.VISIBLE);
            }

            // show the V mark
            pollElementCheck.setVisibility(View.VISIBLE);
        } else if (parentPoll.outgoing) {  // not my choice, outgoing poll
            root.setBackgroundResource(R.drawable.message_light_blue_normal);
            pollValue.setBackgroundDrawable(null);
            pollPercent.setTextColor(lightGrayTextColor);

            if (submittedToServer) {
                // blue filler for outgoing polls
                pollFiller.setBackgroundDrawable(blueFillerDrawable);
                pollFiller.setVisibility(View.VISIBLE);
            }
        } else {
            root.setBackgroundResource(R.drawable.message_light_gray_normal);
            pollValue.setBackgroundDrawable(null);
            pollPercent.setTextColor(lightGrayTextColor);

            if (submittedToServer) {
                // gray filler for incoming polls
                pollFiller.setBackgroundDrawable(grayFillerDrawable);
                pollFiller.setVisibility(View.VISIBLE);
            }
        }

        // if it wasn't submitted - show the check circle on multi-choice and hide the results
        if (!submittedToServer) {
            if (multiChoice) {
                pollElementCheckCircle.setVisibility(View.VISIBLE);
            }
            pollPercent.setVisibility(View.GONE);
            pollFiller.setVisibility(View.GONE);
        }
    }

    /*
        Custom shape makers below
    */

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Null check: the view can be sized before or without init assigning the drawable.
        if (fillerShapeDrawable != null) {
            fillerShapeDrawable.setBounds(0, 0, w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fillerShapeDrawable != null) {
            fillerShapeDrawable.draw(canvas);
        }
        super.onDraw(canvas);
    }

    private class FillerShapeDrawable extends ShapeDrawable {

        // fill stuff
        private Paint fillPaint = new Paint();

        // lines stuff
        private Paint linePaint = new Paint();
        private float strokeWidth;
        private float strokeCorners;

        public FillerShapeDrawable() {
            strokeWidth = getResources().getDimension(R.dimen.poll_my_element_stroke_width);
            strokeCorners = getResources().getDimension(R.dimen.poll_my_element_stroke_corners);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(getResources().getColor(R.color.message_bubble_light_blue_color));

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);
            linePaint.setColor(Color.WHITE);
            linePaint.setStrokeWidth(strokeWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            // Inset by the stroke width on every side so the rounded fill stays inside the white
            // stroke.
            canvas.drawRoundRect(new RectF(strokeWidth, strokeWidth, canvas.getWidth() - strokeWidth, canvas.getHeight() - strokeWidth), strokeCorners, strokeCorners, fillPaint);

            // how many white lines do we have to fill the gaps ?
            int linesGap = (int)getResources().getDimension(R.dimen.poll_lines_gap);
            // One diagonal per gap along the top edge. For example, width 300 and gap 10 give 30
            // lines.
            int lines = canvas.getWidth() / linesGap;

            // draw the white lines
            for (int i = 0; i < lines; i++) {
                // Each line runs down and right at about 45 degrees, from x = gap*i (plus the
                // stroke) at the top to gap*i + height at the bottom.
                canvas.drawLine(linesGap * i + strokeWidth, 0, linesGap * i + canvas.getHeight(), canvas.getHeight(), linePaint);
            }

            // The top-edge lines leave the lower-left triangle empty, so more 45-degree lines
            // start on the left edge, one per gap down the height.
            lines = canvas.getHeight() / linesGap;

            // some additional lines are needed to fill the insides of the element
            for (int i = 0; i < lines; i++) {
                canvas.drawLine(0, linesGap * i + linesGap, canvas.getHeight() - linesGap * i - linesGap, canvas.getHeight(), linePaint);
            }
        }
    }

}
