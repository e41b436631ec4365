/*
 * Chat-bubble view for an event. It shows name, date and place taken from a JSON object, plus
 * three vote buttons whose colours depend on the bubble's direction and on the current vote.
 * Button taps and long presses are forwarded to an OnEventDecisionListener. A tap on the top area
 * opens EventParticipantsActivity with the event details and the voter lists, but only when a
 * listener is set and it returns false from onEventMainPressed. Callers set the info, votes and
 * vote, then call setOutgoing or renderEvent to paint. setVoteJids must be called before a top tap
 * can reach the map.
 */
package com.zalleria.ui.magicwords;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.utils.AndroidUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicWordEvent extends RelativeLayout {

    /**
     * Vote codes. They are compared with myVote when highlighting and used as keys into voteJids.
     */
    public static final String EVENT_YES = "100";
    public static final String EVENT_INTERESTED = "101";
    public static final String EVENT_NO = "102";

    /**
     * Vote code to list of jids. The map passed to setVoteJids is stored by reference, not copied.
     */
    private HashMap<String, ArrayList<String>> voteJids;
    private OnEventDecisionListener onEventDecisionListener;
    private TextView eventName;
    private TextView eventDate;
    private TextView eventAddress;
    private TextView eventYes;
    private TextView eventInterested;
    private TextView eventNo;
    private LinearLayout eventTopContainer;
    private int blueColor;
    private int lightBlueColor;
    private int lightGrayColor;
    private GradientDrawable rightCornersShape;
    private GradientDrawable leftCornersShape;
    private boolean outgoing;
    private String myVote;
    private double longitude;
    private double latitude;

    public MagicWordEvent(Context context) {
        super(context);
        init();
    }

    public MagicWordEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MagicWordEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view and caches its children and colours. The listeners read
     * fields only when clicked, so later setters take effect without registering them again.
     */
    private void init() {

        inflate(getContext(), R.layout.magicword_event, this);

        eventTopContainer = (LinearLayout) findViewById(R.id.magic_words_event_top);
        eventName = (TextView) findViewById(R.id.magic_words_event_name);
        eventDate = (TextView) findViewById(R.id.magic_words_event_date);
        eventAddress = (TextView) findViewById(R.id.magic_words_event_address);
        eventYes = (TextView) findViewById(R.id.magic_words_event_yes);
        eventInterested = (TextView) findViewById(R.id.magic_words_event_interested);
        eventNo = (TextView) findViewById(R.id.magic_words_event_no);

        blueColor = getResources().getColor(R.color.message_bubble_blue_color);
        lightBlueColor = getResources().getColor(R.color.message_bubble_light_blue_color);
        lightGrayColor = getResources().getColor(R.color.message_bubble_light_gray_color);

        eventTopContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onEventDecisionListener != null && !onEventDecisionListener.onEventMainPressed()) {

                    Intent intent = new Intent(getContext(), EventParticipantsActivity.class);
                    // These values are read from the TextViews, so they carry whatever
                    // setEventInfo last displayed.
                    intent.putExtra("event_name", eventName.getText().toString());
                    intent.putExtra("event_date", eventDate.getText().toString());
                    intent.putExtra("event_place", eventAddress.getText().toString());
                    // 0 when the current event has no coordinates.
                    intent.putExtra("event_place_latitude", latitude);
                    intent.putExtra("event_place_longitude", longitude);

                    // A vote code with no entry in the map is sent as a null extra.
                    intent.putStringArrayListExtra("event_yes_jids", voteJids.get(EVENT_YES));
                    intent.putStringArrayListExtra("event_interested_jids", voteJids.get(EVENT_INTERESTED));
                    intent.putStringArrayListExtra("event_no_jids", voteJids.get(EVENT_NO));

                    getContext().startActivity(intent);

                }

            }
        });
        eventTopContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The long press is consumed only when a listener exists and returns true.
                boolean result = false;
                if (onEventDecisionListener != null) {
                    result = onEventDecisionListener.onEventMainLongPressed(v);
                }

                return result;
            }
        });

        eventYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onEventDecisionListener != null) {
                    // Passes the vote stored before this tap, which may be null. The listener
                    // decides what the new vote is.
                    onEventDecisionListener.onEventYesPressed(myVote);
                }

            }
        });

        eventInterested.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onEventDecisionListener != null) {
                    onEventDecisionListener.onEventInterestedPressed(myVote);
                }

            }
        });

        eventNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onEventDecisionListener != null) {
                    onEventDecisionListener.onEventNoPressed(myVote);
                }

            }
        });

    }

    public void setOnEventDecisionListener(OnEventDecisionListener onEventDecisionListener) {
        this.onEventDecisionListener = onEventDecisionListener;
    }

    /**
     * Name and date are required: getString throws JSONException when either key is missing. An
     * empty name makes the name view INVISIBLE, which keeps its space, while a missing place uses
     * GONE, which collapses it.
     */
    public void setEventInfo(JSONObject eventJsonObject) throws JSONException {

        String name = eventJsonObject.getString("name");
        if (name == null || name.length() == 0) {
            eventName.setVisibility(View.INVISIBLE);
        } else {
            eventName.setVisibility(View.VISIBLE);
            eventName.setText(name);
        }

        String date = null;
        try {
            // An unparsable date is caught here. date stays null, so the date view is hidden
            // rather than the whole call failing.
            date = AndroidUtil.formatDate(eventJsonObject.getString("date"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null || date.length() == 0) {
            eventDate.setVisibility(View.INVISIBLE);
        } else {
            eventDate.setVisibility(View.VISIBLE);
            eventDate.setText(date);
        }

        // Reset on every call so coordinates from a previously shown event cannot carry over.
        latitude = 0;
        longitude = 0;
        if (!eventJsonObject.has("location")) {
            eventAddress.setVisibility(GONE);
        } else {
            JSONObject jsonLocation = eventJsonObject.getJSONObject("location");
            if (jsonLocation != null) {
                String location = null;
                // When both keys exist, name wins. For example, {"name":"Hall","address":"..."}
                // displays "Hall".
                if (jsonLocation.has("name")) {
                    location = jsonLocation.getString("name");
                } else if (jsonLocation.has("address")) {
                    location = jsonLocation.getString("address");
                }

                if (TextUtils.isEmpty(location)) {
                    eventAddress.setVisibility(GONE);
                } else {
                    eventAddress.setVisibility(VISIBLE);
                    eventAddress.setText(location);
                }

                // Coordinates are assigned only here. An event without them keeps the 0 values
                // set above.
                if (jsonLocation.has("coordinates")) {
                    JSONObject jsonCoordinates = jsonLocation.getJSONObject("coordinates");
                    latitude = jsonCoordinates.getDouble("latitude");
                    longitude = jsonCoordinates.getDouble("longitude");
                }

            }
        }

    }

    public void setVoteJids(HashMap<String, ArrayList<String>> voteJids) {
        this.voteJids = voteJids;
    }

    /**
     * Does not repaint. The highlight changes only on the next renderEvent or setOutgoing.
     */
    public void setMyVote(String myVote) {
        this.myVote = myVote;
    }

    public String getMyVote() {
        return myVote;
    }

    public void setOutgoing(boolean isOutgoing) {
        this.outgoing = isOutgoing;
        renderEvent();
    }

    /**
     * First resets all three buttons to the unselected look for the current direction, then lets
     * updateButtonsStateWithOurVote overlay the chosen one. The order matters: the corner shapes
     * are shared objects, and recolouring them afterwards would erase the highlight.
     */
    public void renderEvent() {

        // Shapes are created lazily once and then only recoloured.
        if (leftCornersShape == null) {
            initCorners();
        }

        eventYes.setTextColor(blueColor);
        eventInterested.setTextColor(blueColor);
        eventNo.setTextColor(blueColor);

        if (outgoing) {
            leftCornersShape.setColor(lightBlueColor);
            rightCornersShape.setColor(lightBlueColor);

            eventTopContainer.setBackgroundResource(R.drawable.message_light_blue_normal);
            eventYes.setBackgroundDrawable(leftCornersShape);
            eventInterested.setBackgroundColor(lightBlueColor);
            eventNo.setBackgroundDrawable(rightCornersShape);
        } else {
            leftCornersShape.setColor(lightGrayColor);
            rightCornersShape.setColor(lightGrayColor);

            eventTopContainer.setBackgroundResource(R.drawable.message_light_gray_normal);
            eventYes.setBackgroundDrawable(leftCornersShape);
            eventInterested.setBackgroundColor(lightGrayColor);
            eventNo.setBackgroundDrawable(rightCornersShape);
        }

        updateButtonsStateWithOurVote();

    }

    /**
     * The radii array holds x/y pairs for top-left, top-right, bottom-right and bottom-left. With
     * radius r, {r,r,0,0,0,0,r,r} rounds only the left side for Yes, and the second array rounds
     * only the right side for No.
     */
    private void initCorners() {
        float corners = getResources().getDimension(R.dimen.button_bubble_corner_radius);

        leftCornersShape = new GradientDrawable();
        leftCornersShape.setCornerRadii(new float[]{corners, corners, 0, 0, 0, 0, corners, corners});

        rightCornersShape = new GradientDrawable();
        rightCornersShape.setCornerRadii(new float[]{0, 0, corners, corners, corners, corners, 0, 0});
    }

    /**
     * A null or unrecognised vote leaves all three buttons in the unselected state.
     */
    private void updateButtonsStateWithOurVote() {
        if (myVote != null) {
            switch (myVote) {
                case EVENT_YES:
                    leftCornersShape.setColor(blueColor);
                    eventYes.setBackgroundDrawable(leftCornersShape);
                    eventYes.setTextColor(Color.WHITE);
                    break;
                case EVENT_INTERESTED:
                    eventInterested.setBackgroundColor(blueColor);
                    eventInterested.setTextColor(Color.WHITE);
                    break;
                case EVENT_NO:
                    rightCornersShape.setColor(blueColor);
                    eventNo.setBackgroundDrawable(rightCornersShape);
                    eventNo.setTextColor(Color.WHITE);
                    break;
            }
        }
    }

    /**
     * Returning true from onEventMainPressed suppresses the participants screen. The long-press
     * return value becomes the onLongClick result.
     */
    public interface OnEventDecisionListener {
        void onEventYesPressed(String myVote);

        void onEventInterestedPressed(String myVote);

        void onEventNoPressed(String myVote);

        boolean onEventMainPressed();

        boolean onEventMainLongPressed(View view);
    }


}
