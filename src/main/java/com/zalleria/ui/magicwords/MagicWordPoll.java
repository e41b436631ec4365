package com.zalleria.ui.magicwords;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A view that contains the whole general MagicWord Poll area: title, poll choices and button
 */
public class MagicWordPoll extends LinearLayout {

    private List<MagicWordPollElement> elements = new ArrayList<MagicWordPollElement>();

    private List<String> pollChoices;
    /**
     * Keys are choice indices as decimal strings ("0", "1", ...), matching Integer.toString(i)
     * below; values are the jids that voted for that choice. The map passed in is kept by
     * reference and changed in place by choice clicks.
     */
    private HashMap<String, ArrayList<String>> voteJids;

    // indices of the choices I voted for
    public Set<String> myVotes;
    // whether the poll answers are one or many
    private boolean multiChoice;
    // incoming or outgoing
    public boolean outgoing;
    private OnPollDecisionListener onPollDecisionListener;
    private boolean submittedToServer;
    private LinearLayout pollTopContainer;
    // the title
    private TextView pollName;
    // description of single or multi choice-ism
    private TextView pollTypeDescription;
    // total votes we have for the poll
    public int totalVotes;
    // text/background colors we store
    private int blueSendButtonColor;
    private Drawable lightGreyDrawable;
    private Drawable blueDrawable;
    // button below the poll choices
    private FrameLayout pollButton;
    // a container for the button
    private View pollButtonContainer;
    private TextView pollButtonText;

    public MagicWordPoll(Context context) {
        super(context);

        init();
    }

    public MagicWordPoll(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MagicWordPoll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Initiate the whole view
     */
    private void init() {
        inflate(getContext(), R.layout.magicword_poll, this);

        this.setOrientation(VERTICAL);
        pollTopContainer = (LinearLayout) findViewById(R.id.magic_words_poll_top);
        pollName = (TextView) findViewById(R.id.magic_words_poll_name);
        pollTypeDescription = (TextView) findViewById(R.id.magic_words_poll_apply);

        // set the assets we are going to use - drawables and colors.
        blueSendButtonColor = getResources().getColor(R.color.message_bubble_blue_color);
        lightGreyDrawable = getResources().getDrawable(R.drawable.poll_light_gray_button);
        blueDrawable = getResources().getDrawable(R.drawable.message_blue_button);
    }

    /**
     * Sets the callback listener
     */
    public void setOnPollDecisionListener(OnPollDecisionListener onPollDecisionListener) {
        this.onPollDecisionListener = onPollDecisionListener;
    }

    /**
     * Sets the name of the poll
     */
    public void setPollName(String name) {
        pollName.setText(name);
    }

    /**
     * Sets whether the poll is multi-choice or not
     */
    public void setMultiChoice(boolean isMultiChoice) {
        multiChoice = isMultiChoice;
        if (isMultiChoice) {
            pollTypeDescription.setText(R.string.select_all_that_apply);
        } else {
            pollTypeDescription.setText(R.string.select_one);
        }
    }

    /**
     * Passing false never clears the flag; only setSubmittedToServer can reset it.
     */
    public void setSkipped(boolean skipped) {
        if (skipped) {
            submittedToServer = skipped;
        }
    }

    /**
     * Sets the available choices strings array
     */
    public void setPollChoices(List<String> choices) {
        pollChoices = choices;
    }

    /**
     * Sets the vote jids for each choice
     */
    public void setVoteJids(HashMap<String, ArrayList<String>> voteJids) {
        this.voteJids = voteJids;
    }

    /**
     * Sets the choices I voted for
     */
    public void setMyVotes(Set<String> myVotes) {
        this.myVotes = myVotes;
    }

    /**
     * Sets whether the vote has been submitted to the server or not
     */
    public void setSubmittedToServer(boolean submittedToServer) {
        this.submittedToServer = submittedToServer;
    }

    /**
     * Returns whether the user has voted (already) on the poll
     */
    public boolean haveVoted() {
        return myVotes != null && myVotes.size() > 0;
    }

    /**
     * Rendering happens here, so setPollChoices, setVoteJids and setMyVotes must be called first;
     * renderPoll reads all three without null checks (myVotes is iterated directly in
     * refreshButtonsState).
     */
    public void setOutgoing(boolean isOutgoing) {
        outgoing = isOutgoing;

        renderPoll();
    }

    /**
     * Render the poll: Draws the choices again and the bottom button
     */
    public void renderPoll() {

        if (outgoing) {
            pollTopContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_light_blue_normal));
        } else {
            pollTopContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_light_gray_normal));
        }

        // The order matters: elements must exist before refreshButtonsState indexes them, and
        // refreshButtonsState sets totalVotes, which refreshPollElements reads through each
        // element to size fillers and percentages.
        addPollChoices();
        addPollButton();
        refreshButtonsState();
        refreshPollElements();
    }

    /**
     * Refresh the states of the poll choices, when we voted for one,
     * submitted the vote etc.
     */
    public void refreshPollElements() {
        for (MagicWordPollElement element : elements) {
            element.refreshPollElement(submittedToServer, multiChoice);
        }
    }

    /**
     * Adds the poll choices ({@link MagicWordPollElement} objects), accordingly to
     * how many we already have and how many we should.
     */
    private void addPollChoices() {
        // if there are more new choices than previous
        if (elements.size() < pollChoices.size()) {
            int elementsToAdd = pollChoices.size() - elements.size();
            // create and add the new choices
            for (int i = 0; i < elementsToAdd; i++) {
                MagicWordPollElement element = new MagicWordPollElement(getContext(), this);
                elements.add(element);
                addView(element);
            }
        }

        // if we had 2 before, and now we have 1 choice - hide the extra one
        int numberOfChoices = pollChoices.size();
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            MagicWordPollElement element = elements.get(i);
            if (i < numberOfChoices) { // this element has a choice - we should show it
                element.setPollValue(pollChoices.get(i));
                // Cleared here and set again from myVotes in refreshButtonsState.
                element.setPolledByMe(false);
                element.setVisibility(View.VISIBLE);
            } else {
                element.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds the bottom poll button, according to its state.
     */
    private void addPollButton() {
        // The button is removed and added again on every render so that it stays the last child,
        // even after addPollChoices appends new elements below the old button.
        View existingButton = findViewWithTag(R.id.BUTTON_VIEW);

        if (existingButton != null) {
            removeView(existingButton);
        }

        pollButtonContainer = inflate(getContext(), R.layout.magicword_poll_button, null);
        pollButtonContainer.setTag(R.id.BUTTON_VIEW);
        pollButton = (FrameLayout) pollButtonContainer.findViewById(R.id.magic_words_poll_bottom_button);
        pollButtonText = (TextView) pollButtonContainer.findViewById(R.id.magic_words_poll_bottom_button_text);

        pollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onPollDecisionListener == null) {
                    return;
                }
                // we haven't submitted it to the server yet
                if (!submittedToServer) {
                    if (myVotes == null || myVotes.size() == 0) {
                        // nothing chosen - the user wants to skip
                        onPollDecisionListener.onSkip();
                    } else {
                        // the user pressed the button, submit the vote
                        Set<String> votes = new HashSet<String>(myVotes);
                        onPollDecisionListener.onSubmit(votes);
                    }
                } else {
                    // the user has chosen to view the voters
                    onPollDecisionListener.onViewVoters();
                }
            }
        });

        addView(pollButtonContainer);

        // change some layout params with code
        LinearLayout.LayoutParams buttonParams = (LayoutParams) pollButtonContainer.getLayoutParams();
        buttonParams.topMargin = ViewUtils.getPxFromDP(getContext(), 2.666f);
        pollButtonContainer.setLayoutParams(buttonParams);
    }

    /**
     * Refresh the new state - according to the updated voteJids
     */
    private void refreshButtonsState() {
        int count = pollChoices.size();
        totalVotes = 0;

        // count the votes of each choice
        for (int i = 0; i < count; i++) {
            ArrayList<String> votes = voteJids.get(Integer.toString(i));
            if (votes != null) {
                int votesSized = votes.size();
                elements.get(i).setVoteCount(votesSized);  // update the element
                // Counts votes, not voters: in a multi-choice poll one jid adds once per chosen
                // choice. With A=3 and B=1, totalVotes is 4.
                totalVotes += votesSized;
            }
            else {
                elements.get(i).setVoteCount(0);
            }
        }

        // Listeners are attached again on each call; the return value of onPollMainPressed is
        // ignored.
        pollTopContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPollDecisionListener != null) {
                    onPollDecisionListener.onPollMainPressed();
                }
            }
        });

        pollTopContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean respond = false;
                if (onPollDecisionListener != null) {
                    respond = onPollDecisionListener.onPollMainLongPressed(v);
                }
                return respond;
            }
        });

        // set the listener for every button
        for (int i = 0; i < count; i++) {
            final Integer index = i;
            elements.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPollDecisionListener == null) {
                        return;
                    }
                    // A true return consumes the click, and no local vote is recorded.
                    boolean respond = onPollDecisionListener.onPollChoicePressed();
                    if (respond) {
                        return;
                    }
                    // if we already submitted it to the server don't let the user vote
                    if (submittedToServer) {
                        return;
                    }
                    // optimistic update - show the choice as if the user chose it:
                    String indexString = String.valueOf(index);
                    // Toggles the vote locally before anything reaches the server; both voteJids
                    // and myVotes change so the counts and check marks update right away.
                    if (myVotes.contains(indexString)) { // already voted
                        // remove the current jid from the included ones
                        ArrayList<String> votes = voteJids.get(indexString);
                        if (votes != null) {
                            votes.remove(MyInfo.getMyJID());
                        }
                        myVotes.remove(indexString);
                        // remove it from the votes
                    } else {
                        ArrayList<String> votes = voteJids.get(indexString);
                        if (votes != null) {
                            votes.add(MyInfo.getMyJID());
                        } else {
                            votes = new ArrayList<String>(1);
                            votes.add(MyInfo.getMyJID());
                            voteJids.put(indexString, votes);
                        }
                        myVotes.add(indexString);
                        // add it to the votes
                    }
                    // Recalculates totals and rebinds all listeners, then redraws the elements
                    // with the new counts.
                    refreshButtonsState();
                    refreshPollElements();
                    // if it's single choice - make it act as a button press
                    if (!multiChoice) {
                        // In single choice, picking a choice submits it at once. Deselecting the
                        // only vote leaves myVotes empty, so the same click calls onSkip.
                        pollButton.performClick();
                    }
                }
            });
        }

        // now the ones I voted on show them as voted on:
        for (MagicWordPollElement element : elements) {
            element.setPolledByMe(false);
        }
        for (String myVote : myVotes) {
            // Each entry in myVotes must be an index string below elements.size(), or this lookup
            // throws.
            elements.get(Integer.valueOf(myVote)).setPolledByMe(true);
        }

        // if we have already submitted the poll
        if (submittedToServer) {
            pollButtonText.setText(R.string.poll_submitted_results);
            pollButtonText.setTextColor(blueSendButtonColor);
            pollButton.setBackgroundDrawable(lightGreyDrawable);
        } else { // we haven't submitted yet
            if (myVotes != null && myVotes.size() > 0) { // showing submit button
                pollButtonText.setText(R.string.poll_submit);
                pollButtonText.setTextColor(Color.WHITE);
                pollButton.setBackgroundDrawable(blueDrawable);
            } else { // showing skip and show results button
                pollButtonText.setText(R.string.poll_skip_and_view_results);
                pollButtonText.setTextColor(blueSendButtonColor);
                pollButton.setBackgroundDrawable(lightGreyDrawable);
            }
        }
    }

    /**
     * Callback to occur on every main poll event, or option pressed
     */
    public interface OnPollDecisionListener {

        public boolean onPollMainLongPressed(View v);
        public boolean onPollMainPressed();
        public boolean onPollChoicePressed();

        public void onSubmit(Set<String> values);
        public void onSkip();
        public void onViewVoters();
    }

}
