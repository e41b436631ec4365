/*
 * Renders a message's emoji reactions as rows of counted chips, ending with a chip for adding a
 * new reaction, and reports taps to an OnEmojiconClickedListener. initReactions rebuilds
 * everything from a list of reaction events. It first fills the public tally maps and sets, then
 * lays out rows of up to five reaction chips, separating chips with fixed-width views and rows
 * with fixed-height views. Reactions whose text MagicWordsUtils treats as an integer are tallied
 * as magic word option votes and are never drawn. For outgoing messages the rows are aligned to
 * the end side.
 */
package com.zalleria.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.ReactionEventObj;
import com.zalleria.ui.magicwords.MagicWordsUtils;
import com.zalleria.ui.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ReactionsView extends LinearLayout {
    public static final String TAG = "ReactionsView";
    /**
     * Maps reaction text to the ids of its senders, kept in first-seen order so the chips appear
     * in the order the reactions arrive.
     */
    public LinkedHashMap<String, ArrayList<String>> reactionsJids = new LinkedHashMap<>();
    public Set<String> myReactions = new HashSet<>();
    /**
     * Same shape as reactionsJids, but for integer-valued reactions, keyed by the option string.
     */
    public HashMap<String, ArrayList<String>> magicWordsOptionsVotesJids = new HashMap<>();
    public Set<String> myMagicWordOptionVotes = new HashSet<>();
    private OnEmojiconClickedListener onEmojiconClickedListener;
    private int reactionCounterColorWithMy;
    private int reactionCounterColorWithoutMy;
    private int topPadding;
    private int bottomPadding;
    private int leftPadding;
    private int rightPadding;

    public ReactionsView(Context context) {
        super(context);
        init();
    }

    public ReactionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReactionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Colours and dp paddings are resolved once here and reused for every reaction chip.
     */
    private void init() {
        reactionCounterColorWithMy = getResources().getColor(R.color.reaction_counter_color_with_my);
        reactionCounterColorWithoutMy = getResources().getColor(R.color.reaction_counter_color_without_my);
        topPadding = ViewUtils.getPxFromDP(getContext(), 4);
        bottomPadding = ViewUtils.getPxFromDP(getContext(), 4);
        leftPadding = ViewUtils.getPxFromDP(getContext(), 6);
        rightPadding = ViewUtils.getPxFromDP(getContext(), 6);
    }

    public void setOnEmojiconClickedListener(OnEmojiconClickedListener onEmojiconClickedListener) {
        this.onEmojiconClickedListener = onEmojiconClickedListener;
    }

    /**
     * Only resets the tallies; existing chip views stay until initReactions lays them out again.
     */
    public void clearReactions() {
        reactionsJids.clear();
        myReactions.clear();
        magicWordsOptionsVotesJids.clear();
        myMagicWordOptionVotes.clear();
    }

    /**
     * Returns true when at least one non-integer reaction exists. The tallies are rebuilt from
     * scratch on every call, but child views are replaced only when there is something to draw, so
     * a false result leaves the previous chips in place. Each event is counted once, so a sender
     * who appears twice with the same reaction is counted twice.
     */
    public boolean initReactions(List<ReactionEventObj> reactions, boolean outgoing) {
        clearReactions();
        String myJID = MyInfo.getMyJID();
        for (final ReactionEventObj reactionEventObj : reactions) {
            String reactionString = reactionEventObj.getReaction();
            String fromID = reactionEventObj.getFromID();
            // Integer reactions go only into the vote tallies and never affect hasReactions or the
            // layout.
            if (MagicWordsUtils.isInteger(reactionString)) {
                if (myJID.equals(fromID)) {
                    myMagicWordOptionVotes.add(reactionString);
                }
                ArrayList<String> optionVotes = magicWordsOptionsVotesJids.get(reactionString);
                if (optionVotes != null) {
                    optionVotes.add(fromID);
                } else {
                    ArrayList<String> newOptionVotes = new ArrayList<>(1);
                    newOptionVotes.add(fromID);
                    magicWordsOptionsVotesJids.put(reactionString, newOptionVotes);
                }
            } else {
                // Recording the user's own reactions lets createReactionView give those chips a
                // different count colour and outline.
                if (myJID.equals(fromID)) {
                    myReactions.add(reactionString);
                }
                ArrayList<String> reactionJidsList = reactionsJids.get(reactionString);
                if (reactionJidsList != null) {
                    reactionJidsList.add(fromID);
                } else {
                    ArrayList<String> newReactionJids = new ArrayList<>(1);
                    newReactionJids.add(fromID);
                    reactionsJids.put(reactionString, newReactionJids);
                }
            }
        }
        boolean hasReactions = true;
        if (reactionsJids.size() == 0) {
            hasReactions = false;
        } else {
            removeAllViews();
            Set<String> keySet = reactionsJids.keySet();
            LinearLayout currentContainer = createNewReactionsLineContainer(outgoing);

            int counter = 1;

            View reactionView = null;
            for (final String reaction : keySet) {
                reactionView = createReactionView(reaction, reactionsJids.get(reaction).size(), myReactions.contains(reaction));
                currentContainer.addView(reactionView);
                // Every fifth chip closes its row: a row spacer is added, the row is attached, and
                // a new row starts. Other chips are followed by a spacer that separates them from
                // the next chip or from the add chip. With seven reactions, the first row holds
                // five chips and the second holds two chips plus the add chip.
                if (counter % 5 == 0) {
                    addVerticalDelimiterView();
                    addView(currentContainer);
                    currentContainer = createNewReactionsLineContainer(outgoing);
                } else {
                    addHorizontalDelimiterView(currentContainer);
                }
                counter++;
            }

            // reactionView is the last chip created, and it is non-null here because this branch
            // runs only when reactionsJids is not empty. With exactly five reactions, the add chip
            // ends up alone on a new second row.
            View addNewReactionView = createAddNewReactionView(reactionView);
            currentContainer.addView(addNewReactionView);

            if (currentContainer.getChildCount() > 0) {
                addVerticalDelimiterView();
            }
            addView(currentContainer);
            // Aligns the rows themselves inside this view; each row's own gravity already aligns
            // the chips within it.
            if (outgoing) {
                setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }
        }
        return hasReactions;
    }

    /**
     * Fixed-width spacer between chips within one row, stretched to the row's height.
     */
    private void addHorizontalDelimiterView(LinearLayout currentContainer) {
        View horizontalDelimiter = new View(getContext());
        LinearLayout.LayoutParams horizontalDelimiterLayoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.reaction_delimiter_width), LinearLayout.LayoutParams.MATCH_PARENT);
        horizontalDelimiter.setLayoutParams(horizontalDelimiterLayoutParams);
        currentContainer.addView(horizontalDelimiter);
    }

    /**
     * Full-width spacer of height reaction_top_shift, added to this view itself just before each
     * row.
     */
    private void addVerticalDelimiterView() {
        View verticalDelimiter = new View(getContext());
        LinearLayout.LayoutParams verticalDelimiterLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.reaction_top_shift));
        verticalDelimiter.setLayoutParams(verticalDelimiterLayoutParams);
        addView(verticalDelimiter);
    }

    @NonNull
    private LinearLayout createNewReactionsLineContainer(boolean outgoing) {
        LinearLayout currentContainer = new LinearLayout(getContext());
        currentContainer.setOrientation(HORIZONTAL);
        if (outgoing) {
            currentContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        return currentContainer;
    }

    /**
     * The chip text is the reaction, a space and the sender count, so a reaction from three
     * senders reads as the reaction followed by " 3".
     */
    private View createReactionView(final String reaction, int count, boolean withMyReaction) {
        EmojiconTextView reactionTextView = new EmojiconTextView(getContext());
        reactionTextView.setEmojiconSize((int) getResources().getDimension(R.dimen.emojicon_size));
        SpannableStringBuilder reactionSpan = new SpannableStringBuilder();
        reactionSpan.append(reaction);

        String countValue = " " + count;
        SpannableStringBuilder countValueSpan = new SpannableStringBuilder(countValue);
        int reactionCounterColor;
        if (withMyReaction) {
            reactionCounterColor = reactionCounterColorWithMy;
        } else {
            reactionCounterColor = reactionCounterColorWithoutMy;
        }
        // The colour span covers the whole count string, leading space included, but not the
        // reaction itself.
        countValueSpan.setSpan(new ForegroundColorSpan(reactionCounterColor), 0, countValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        reactionSpan.append(countValueSpan);

        reactionTextView.setText(reactionSpan);
        reactionTextView.setBackgroundDrawable(getResources().getDrawable(withMyReaction ? R.drawable.reaction_blue_stroke : R.drawable.reaction_gray_stroke));
        reactionTextView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        reactionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping rebuilds an Emojicon from the reaction's characters, so the listener
                // gets the same reaction back.
                Emojicon emojicon = Emojicon.fromChars(reaction);
                notifyEmojiconClicked(emojicon);
            }
        });
        return reactionTextView;
    }

    private View createAddNewReactionView(View reactionView) {
        FrameLayout addNewReactionView = new FrameLayout(getContext());
        // Measuring with UNSPECIFIED specs gives the chip's natural size before layout, so the add
        // chip matches the last reaction chip's width and height.
        reactionView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        addNewReactionView.setLayoutParams(new LinearLayout.LayoutParams(reactionView.getMeasuredWidth(), reactionView.getMeasuredHeight()));
        addNewReactionView.setBackgroundDrawable(getResources().getDrawable(R.drawable.reaction_gray_stroke));

        ImageView addNewReactionImageView = new ImageView(getContext());
        addNewReactionImageView.setImageDrawable(getResources().getDrawable(R.drawable.react_icon));

        int topPadding = ViewUtils.getPxFromDP(getContext(), 4);
        int bottomPadding = ViewUtils.getPxFromDP(getContext(), 3);
        addNewReactionImageView.setPadding(0, topPadding, 0, bottomPadding);

        TypedValue outValue = new TypedValue();
        // Uses the borderless touch feedback from API 21 and the bounded selectable background on
        // older versions.
        if (Build.VERSION.SDK_INT >= 21) {
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        } else {
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        }
        addNewReactionImageView.setBackgroundResource(outValue.resourceId);

        addNewReactionView.addView(addNewReactionImageView);
        addNewReactionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyAddNewEmojiconClicked();
            }
        });
        return addNewReactionView;
    }

    /**
     * With no listener set, taps are ignored; the same holds for the add chip.
     */
    private void notifyEmojiconClicked(Emojicon emojicon) {
        if (onEmojiconClickedListener != null) {
            onEmojiconClickedListener.onEmojiconClicked(emojicon);
        }
    }

    private void notifyAddNewEmojiconClicked() {
        if (onEmojiconClickedListener != null) {
            onEmojiconClickedListener.onAddNewEmojiconClicked();
        }
    }

    /**
     * Implemented by the owner to handle taps on an existing reaction chip or on the add chip.
     */
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);

        void onAddNewEmojiconClicked();
    }
}
