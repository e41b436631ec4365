package com.zalleria.ui.adapters;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.os.AsyncTaskCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.rockerhieu.emojicon.EmojiconHandler;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ReactionsUserListActivity;
import com.zalleria.ui.magicwords.MagicWordEvent;
import com.zalleria.ui.magicwords.MagicWordPoll;
import com.zalleria.ui.magicwords.MagicWordsUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Adapter for chat rows that also supplies sticky headers. It tracks in-flight link preview
 * fetches so each row starts at most one at a time.
 */
public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements StickyListHeadersAdapter {

    /**
     * Rows whose link preview fetch has started but not yet called back. Entries are added by
     * OnLinksParsedCallback and removed in onLoadCompleted.
     */
    private ArrayList<ChatHistoryRow> linksBeingParsed = new ArrayList<>();

    private boolean isPreviewMode;

    protected int bodyTopPadding;
    protected int bodyBottomPadding;
    protected int bodySidePadding;

    private int magicWordBubbleTopPadding;
    private int magicWordBubbleBottomPadding;
    private int magicWordBubbleLeftPadding;
    private int magicWordBubbleRightPadding;

    private int avatarWithBodyPaddingWidth;
    private int screenWidth;

    private int systemMessageEmojiSize;

    private int textColorLinkBlue;

    private int outgoing_foreground;
    private int incoming_foreground;
    private int systemMsgColor;
    private int magicWordsTopTextColor;
    private int magicWordsBottomTextColor;

    private int maxMessageWithBigMagicWordWidth;

    private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // In preview mode the long-press is not consumed, and onLongClickCallback is never
            // called.
            return isPreviewMode ? false : onLongClickCallback(v);
        }
    };

    private class OnLinksParsedCallback implements MagicWordsUtils.MagicWordLoadedCallback {
        private ChatHistoryRow row;

        public OnLinksParsedCallback(ChatHistoryRow row){
            this.row = row;
            linksBeingParsed.add(row);
        }
        public void onLoadCompleted(Object result){
            // The row is removed before the null check, so a failed fetch leaves it free to start
            // a new fetch on its next bind.
            linksBeingParsed.remove(row);
            JSONArray links = (JSONArray)result;

            if(links==null)
                return;

            try {
                row.magicInfo.put("links", links);
                // With an empty links array, getJSONObject(0) throws and the catch skips
                // refreshView. A missing "title" does the same. The result is stored in magicInfo
                // either way, but it is persisted only when the first title is non-empty.
                if(links.getJSONObject(0).getString("title").length()!=0)
                    chatViewStateManager.updateMessage(row);
                refreshView(row);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    private ChatViewStateManager chatViewStateManager;
    private ChatViewActivity mChatViewActivity;

    /**
     * Binds a magic-word row according to row.magicWord. Unrecognised words keep only the preset
     * listeners. Most cases read required keys from row.magicInfo with getters that throw when a
     * key is missing.
     */
    private void renderMagicWord(ChatRowViewHolder holder, ChatHistoryRow row) {
        try {
            // Clears any line limit left on a holder reused from a previous row.
            holder.magicWordsInfoTop.setMaxLines(Integer.MAX_VALUE);
            holder.magicWordsInfoBottom.setMaxLines(Integer.MAX_VALUE);

            // preset
            holder.magicWordsDefaultMessageHolder.setOnClickListener(rowClickListener);
            holder.magicWordsDefaultMessageHolder.setOnLongClickListener(rowLongClickListener);

            switch (row.magicWord) {

                case "google":
                    JSONObject link = null;
                    boolean onlyMessageText = true;
                    if (!row.isdisappearing) {
                        // A non-disappearing "google" row needs magicInfo.links with at least one
                        // element. Otherwise the JSONException abandons the whole render.
                        link = row.magicInfo.getJSONArray("links").getJSONObject(0);
                        // without a title the link preview has not been fetched yet
                        if(!link.has("title")) {
                            if(!linksBeingParsed.contains(row))
                                AsyncTaskCompat.executeParallel(new MagicWordsUtils.ParseLinksTask(new OnLinksParsedCallback(row), row.magicInfo.getJSONArray("links")));
                        }
                        else{
                            // A present but empty title means the fetch finished with nothing to
                            // preview, so only the message text is shown.
                            if(link.getString("title").length()!=0)
                                onlyMessageText = false;
                        }

                        holder.message_body.setText(row.messagebody);

                        holder.magicWordsInfoTop.setTextColor(textColorLinkBlue);

                        // Links
                        if (row.isoutgoing) {
                            holder.message_body.setLinkTextColor(outgoing_foreground);
                            holder.message_body.setTextColor(outgoing_foreground);
                            holder.message_main_bubble.setBackgroundResource(R.drawable.message_blue_button);
                        } else {
                            holder.message_body.setLinkTextColor(textColorLinkBlue);
                            holder.message_body.setTextColor(incoming_foreground);
                            holder.message_main_bubble.setBackgroundResource(R.drawable.message_light_gray_button);
                        }

                        holder.magicWordsInfoBottom.setTextColor(magicWordsBottomTextColor);
                    }
                    // Disappearing
                    else {
                        holder.message_body.setLinkTextColor(outgoing_foreground);
                        holder.message_body.setTextColor(outgoing_foreground);
                        holder.message_body.setText(row.explodingbody);

                        holder.message_main_bubble.setBackgroundResource(R.drawable.message_incoming_disappearing);
                    }

                    holder.message_body_container.setPadding(bodySidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
                    holder.message_body.setTextSize(16);
                    holder.message_body_container.setVisibility(View.VISIBLE);

                    // link is non-null whenever onlyMessageText is false. It is set in the same
                    // branch that can clear the flag.
                    if(!onlyMessageText)
                        renderLinkMessage(holder, row, link);

                    break;
                case "draw":
                    renderMedia(holder, row);
                    break;

                case "wave":
                case "late":
                    // preset
                    holder.message_main_bubble.setBackgroundDrawable(null);
                    holder.message_body_container.setPadding(bodySidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
                    holder.message_body.setTextSize(15);
                    holder.message_body.setTextColor(systemMsgColor);
                    holder.message_body.setEmojiconSize(systemMessageEmojiSize);

                    holder.message_body.setText(row.messagebody);
                    // Leaves room for the avatar column on both sides. For example, screenWidth
                    // 1080 with avatarWithBodyPaddingWidth 120 gives a max width of 840.
                    holder.message_body.setMaxWidth(screenWidth - (2 * avatarWithBodyPaddingWidth));
                    holder.message_body_container.setVisibility(View.VISIBLE);
                    break;

                case "song":
                    setupDefaultMagicMessageWithTitle(holder.magicWordsImage, holder.magicWordsInfoTop, holder.magicWordsInfoBottom);

                    // length() counts UTF-16 units, so a two-unit literal passes 2 as the length
                    // to EmojiconHandler.
                    int musicEmoji = EmojiconHandler.getEmojiIconAndLength(mChatViewActivity, "\uD83C\uDFB5", "\uD83C\uDFB5".length(), 0).icon;
                    holder.magicWordsImage.setImageResource(musicEmoji);
                    holder.magicWordsInfoTop.setText(R.string.listening_to);
                    holder.magicWordsInfoTop.setTextColor(magicWordsTopTextColor);

                    // Kept final so the click listener below can capture artist and title as they
                    // were at bind time.
                    final String artist = row.magicInfo.getString("artist");
                    final String songTitle = row.magicInfo.getString("title");
                    String songInfo = artist+"\n"+songTitle;
                    holder.magicWordsInfoBottom.setText(songInfo);
                    holder.magicWordsInfoBottom.setTextSize(16);
                    holder.magicWordsInfoBottom.setTextColor(row.isdisappearing ? outgoing_foreground : textColorLinkBlue);

                    holder.magicWordsDefaultMessageHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // In selection mode a tap toggles the row's selection instead of
                            // launching playback.
                            if(mChatViewActivity.getActionMode()!=null) {
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                                return;
                            }
                            Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                            // The explicit component targets one app. resolveActivity returns null
                            // when it is not installed, which shows the toast instead of letting
                            // startActivity throw.
                            intent.setComponent(new ComponentName("com.spotify.music","com.spotify.music.MainActivity"));
                            intent.putExtra(SearchManager.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
                            intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
                            intent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, songTitle);
                            // Started from the activity, but kept in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(SearchManager.QUERY, artist + " " + songTitle);
                            if(mChatViewActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                                mChatViewActivity.startActivity(intent);
                            } else {
                                Toast.makeText(mChatViewActivity, R.string.spotify_app_not_found, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    setupDefaultMagicMessageParamsWithTitle(holder, row);
                    break;

                case "zoo": {
                    // preset
                    holder.magicWordsDefaultMessageHolder.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                    holder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);
                    holder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);

                    setupDefaultMagicMessageWithoutTitle(holder.magicWordsImage, holder.magicWordsInfoTop, holder.magicWordsInfoBottom);

                    String unicodeZooEmoji = row.magicInfo.getString("icon");
                    // "icon" carries the emoji text that EmojiconHandler maps to a drawable. Both
                    // "icon" and "title" are required.
                    int zooEmoji = EmojiconHandler.getEmojiIconAndLength(getContext(), unicodeZooEmoji, unicodeZooEmoji.length(), 0).icon;
                    holder.magicWordsImage.setImageResource(zooEmoji);
                    holder.magicWordsInfoBottom.setText(row.magicInfo.getString("title"));
                    holder.magicWordsInfoBottom.setTextColor(magicWordsBottomTextColor);

                    setupDefaultMagicMessageParamsWithoutTitle(holder, row);
                    break;
                }

                case "rock":{
                    // preset
                    holder.magicWordsDefaultMessageHolder.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                    holder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);
                    holder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);

                    setupDefaultMagicMessageWithoutTitle(holder.magicWordsImage, holder.magicWordsInfoTop, holder.magicWordsInfoBottom);

                    if(row.magicInfo.has("is challenge") || isPreviewMode) {

                        // only the currently pending challenge (or the preview) shows the play prompt
                        ChatHistoryRow challengeWaitingAnswer = mChatViewActivity.checkSpecialMessagesForType("rock");
                        // Operator precedence matters here: && binds tighter than ||, so preview
                        // mode alone shows the play prompt even when challengeWaitingAnswer is
                        // null. Outside preview, the prompt shows only when this row is the
                        // pending "rock" challenge, matched by xmppid.
                        if (challengeWaitingAnswer != null && challengeWaitingAnswer.xmppid.equals(row.xmppid) || isPreviewMode) {
                            String unicodeQuestionEmoji = "\u2754";
                            int questionEmoji = EmojiconHandler.getEmojiIconAndLength(mChatViewActivity, unicodeQuestionEmoji,
                                    unicodeQuestionEmoji.length(), 0).icon;
                            holder.magicWordsImage.setImageResource(questionEmoji);
                            holder.magicWordsInfoBottom.setText(R.string.play);
                            holder.magicWordsInfoBottom.setTextColor(textColorLinkBlue);

                            setupDefaultMagicMessageParamsWithoutTitle(holder, row);

                            holder.magicWordsDefaultMessageHolder.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(!isPreviewMode && mChatViewActivity.getActionMode() == null)
                                        mChatViewActivity.mOutEditText.requestFocus();
                                }
                            });
                            // A pending challenge gets no long-press or row tap, so it cannot be
                            // selected or opened in the context menu. The break inside the if also
                            // skips the icon/title rendering further down.
                            holder.magicWordsDefaultMessageHolder.setOnLongClickListener(null);
                            holder.message_main_bubble.setOnLongClickListener(null);
                            holder.rowView.setOnLongClickListener(null);
                            holder.rowView.setOnClickListener(null);
                            break;
                        }

                        // clear challenge
                        row.magicInfo.remove("is challenge");
                        chatViewStateManager.updateMessage(row);
                    }
                    
                    // A played challenge needs both "icon" and "title".
                    String unicodeRPSEmoji = row.magicInfo.getString("icon");
                    int RPSEmoji = EmojiconHandler.getEmojiIconAndLength(mChatViewActivity, unicodeRPSEmoji, unicodeRPSEmoji.length(), 0).icon;
                    holder.magicWordsImage.setImageResource(RPSEmoji);
                    holder.magicWordsInfoBottom.setText(row.magicInfo.getString("title"));
                    holder.magicWordsInfoBottom.setTextColor(magicWordsBottomTextColor);

                    setupDefaultMagicMessageParamsWithoutTitle(holder, row);
                    break;
                }

                case "event":
                    // preset
                    holder.message_main_bubble.setBackgroundDrawable(null);
                    holder.magicWordsDefaultMessageHolder.setVisibility(View.GONE);

                    // Event cards use a fixed width rather than wrapping their content.
                    holder.magicWordsEventHolder.setLayoutParams(new LinearLayout.LayoutParams(maxMessageWithBigMagicWordWidth, WRAP_CONTENT));

                    holder.magicWordsEventHolder.setVisibility(View.VISIBLE);
                    holder.magicWordsEventHolder.setOnEventDecisionListener(new MagicWordEvent.OnEventDecisionListener() {
                        @Override
                        public boolean onEventMainPressed() {
                            // Returns true only in selection mode, after handling the press as a
                            // selection toggle.
                            boolean editText = mChatViewActivity.getActionMode() != null;
                            if(editText) {
                                // selection mode
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                            }
                            return editText;
                        }

                        @Override
                        public boolean onEventMainLongPressed(View v) {
                            return onLongClickCallback(v);
                        }

                        @Override
                        public void onEventYesPressed(String prevEventDecision) {
                            // selection mode
                            if(mChatViewActivity.getActionMode() != null) {
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                            }
                            else if(!"100".equals(holder.magicWordsEventHolder.getMyVote()))
                                onEventOptionPressed(row, "100", prevEventDecision);
                        }

                        @Override
                        public void onEventInterestedPressed(String prevEventDecision) {
                            // selection mode
                            if(mChatViewActivity.getActionMode() != null) {
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                            }
                            else if(!"101".equals(holder.magicWordsEventHolder.getMyVote()))
                                onEventOptionPressed(row, "101", prevEventDecision);
                        }

                        @Override
                        public void onEventNoPressed(String prevEventDecision) {
                            // selection mode
                            if(mChatViewActivity.getActionMode() != null) {
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                            }
                            else if(!"102".equals(holder.magicWordsEventHolder.getMyVote()))
                                onEventOptionPressed(row, "102", prevEventDecision);
                        }
                    });

                    // With several votes, the option picked is whichever element the set yields
                    // first, so it depends on the set's iteration order. With no votes the value
                    // is null.
                    String myChoice = (holder.reactions.myMagicWordOptionVotes.size()>0) ? (String) holder.reactions.myMagicWordOptionVotes.toArray()[0] : null;

                    holder.magicWordsEventHolder.setEventInfo(row.magicInfo);
                    holder.magicWordsEventHolder.setVoteJids(holder.reactions.magicWordsOptionsVotesJids);
                    holder.magicWordsEventHolder.setMyVote(myChoice);
                    holder.magicWordsEventHolder.setOutgoing(row.isoutgoing);
                    break;

                case "poll":
                    // preset
                    holder.message_main_bubble.setBackgroundDrawable(null);
                    holder.magicWordsDefaultMessageHolder.setVisibility(View.GONE);

                    // Poll cards use the same fixed width as event cards.
                    holder.magicWordsPollHolder.setLayoutParams(new LinearLayout.LayoutParams(maxMessageWithBigMagicWordWidth, WRAP_CONTENT));

                    holder.magicWordsPollHolder.setVisibility(View.VISIBLE);
                    holder.magicWordsPollHolder.setOnPollDecisionListener(new MagicWordPoll.OnPollDecisionListener() {
                        @Override
                        public boolean onPollMainPressed() {
                            boolean editText = mChatViewActivity.getActionMode() != null;
                            if(editText) {
                                // selection mode
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                            }
                            return editText;
                        }

                        @Override
                        public boolean onPollMainLongPressed(View v) {
                            return onLongClickCallback(v);
                        }

                        @Override
                        public boolean onPollChoicePressed() {
                            boolean editText = mChatViewActivity.getActionMode() != null;
                            if(editText) {
                                // selection mode
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                            }
                            return editText;
                        }

                         @Override
                        public void onSubmit(Set<String> myVotes) {
                            // selection mode
                            if(mChatViewActivity.getActionMode() != null) {
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                                return;
                            }

                            // Each selected option is stored as its own reaction. The view is
                            // refreshed once after all of them.
                            for(String choice : myVotes)
                                storeOwnReaction(choice, row);
                            refreshView(row);
                        }

                        @Override
                        public void onSkip() {
                            // selection mode
                            if(mChatViewActivity.getActionMode() != null) {
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                                return;
                            }

                            // update poll object
                            try {
                                row.magicInfo.put("skip", 1);
                                chatViewStateManager.updateMessage(row);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            refreshView(row);
                        }

                        @Override
                        public void onViewVoters() {
                            // selection mode
                            if(mChatViewActivity.getActionMode() != null) {
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                                return;
                            }

                            try {
                                Intent voters = new Intent(getContext(), ReactionsUserListActivity.class);
                                voters.putExtra("reactions", prepareReactionsData());
                                mChatViewActivity.startActivity(voters);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @NonNull
                        public HashMap<String, ArrayList<String>> prepareReactionsData() throws JSONException{
                            HashMap<String, ArrayList<String>> choiceAndVoters = new HashMap<>();
                            List<String> pollChoices = extractPollChoices(row);
                            // votes: choice index -> voter jids
                            Set<String> votes = holder.reactions.magicWordsOptionsVotesJids.keySet();
                            for (String voteBlock: votes) {
                                String choiceValue = pollChoices.get(Integer.parseInt(voteBlock));
                                ArrayList<String> voters = holder.reactions.magicWordsOptionsVotesJids.get(voteBlock);
                                // Two indices with identical choice text collapse into one entry,
                                // and the later voter list overwrites the earlier one.
                                choiceAndVoters.put(choiceValue, voters);
                            }
                            return choiceAndVoters;
                        }

                    });

                    // When "multi" is absent, choices defaults to 1.
                    int choices = 1;
                    if(row.magicInfo.has("multi"))
                        choices = row.magicInfo.getInt("multi");

                    // The poll counts as already submitted as soon as this user has at least one
                    // stored vote.
                    holder.magicWordsPollHolder.setSubmittedToServer(holder.reactions.myMagicWordOptionVotes.size()>0);
                    holder.magicWordsPollHolder.setPollChoices(extractPollChoices(row));
                    holder.magicWordsPollHolder.setPollName(row.magicInfo.getString("question"));
                    holder.magicWordsPollHolder.setMultiChoice(choices==1);
                    holder.magicWordsPollHolder.setSkipped(row.magicInfo.has("skip"));
                    holder.magicWordsPollHolder.setVoteJids(holder.reactions.magicWordsOptionsVotesJids);
                    holder.magicWordsPollHolder.setMyVotes(holder.reactions.myMagicWordOptionVotes);
                    holder.magicWordsPollHolder.setOutgoing(row.isoutgoing);
                    break;

                case "speed":
                                setupDefaultMagicMessageWithTitle(holder.magicWordsImage, holder.magicWordsInfoTop, holder.magicWordsInfoBottom);

                                int bulletTrainEmoji = EmojiconHandler.getEmojiIconAndLength(mChatViewActivity, "\uD83D\uDE84", "\uD83D\uDE84".length(), 0).icon;
                                holder.magicWordsImage.setImageResource(bulletTrainEmoji);
                                holder.magicWordsInfoTop.setText(R.string.speed);
                                holder.magicWordsInfoTop.setTextColor(magicWordsTopTextColor);

                                JSONObject speed = row.magicInfo.getJSONObject("speed");
                                // Math.round returns a long, which is cast to int. For example,
                                // 62.5 mph becomes "63mph". Imperial locales read "mph" and all
                                // others read "kph", so speed must hold both keys.
                                String mph = MagicWordsUtils.isLocaleImperial() ? (((int)Math.round(speed.getDouble("mph")))+"mph") : (((int)Math.round(speed.getDouble("kph")))+"kph");
                                holder.magicWordsInfoBottom.setText(mph);
                                holder.magicWordsInfoBottom.setTextColor(magicWordsBottomTextColor);

                                setupDefaultMagicMessageParamsWithTitle(holder, row);
                                break;

                case "weather":
                                setupDefaultMagicMessageWithTitle(holder.magicWordsImage, holder.magicWordsInfoTop, holder.magicWordsInfoBottom);

                                // icon
                                if(row.magicInfo.has("icon")) {
                                    String unicodeWeatherEmoji = row.magicInfo.getString("icon");
                                    int weatherEmoji = EmojiconHandler.getEmojiIconAndLength(mChatViewActivity, unicodeWeatherEmoji, unicodeWeatherEmoji.length(), 0).icon;
                                    holder.magicWordsImage.setImageResource(weatherEmoji);
                                } else
                                    holder.magicWordsImage.setVisibility(View.GONE);

                                // location
                                if(row.magicInfo.has("location")) {
                                    holder.magicWordsInfoTop.setText(row.magicInfo.getString("location"));
                                    holder.magicWordsInfoTop.setTextColor(magicWordsTopTextColor);
                                } else
                                    holder.magicWordsInfoTop.setVisibility(View.GONE);

                                // temperature
                                if(row.magicInfo.has("temperature")) {
                                    holder.magicWordsInfoBottom.setText(MagicWordsUtils.getTemperatureForLocale(row.magicInfo.getJSONObject("temperature")));
                                    holder.magicWordsInfoBottom.setTextColor(magicWordsBottomTextColor);
                                } else
                                    holder.magicWordsInfoBottom.setVisibility(View.GONE);

                                setupDefaultMagicMessageParamsWithTitle(holder, row);
                                break;

                case "youtube":
                            showImageCornersAndSetBackgroundColorAndAlpha(holder, true, true, true, true, Color.WHITE, 0.95f);

                            holder.message_img_container.setVisibility(View.VISIBLE);

                            // The overlay, duration and play controls are set only when magicInfo
                            // exists. A missing "duration" key still aborts the render here. The
                            // image sizing and rendering below run in either case.
                            if(row.magicInfo!=null) {
                                holder.video_overlay.setVisibility(View.VISIBLE);
                                holder.video_overlay.setOnClickListener(youtubeClickListener);
                                holder.video_duration.setVisibility(View.VISIBLE);
                                holder.video_duration.setText(row.magicInfo.getString("duration"));
                                holder.video_play.setVisibility(View.VISIBLE);
                                holder.video_play.setOnClickListener(youtubeClickListener);
                                holder.video_progress_bar.setVisibility(View.GONE);
                            }
                            RelativeLayout.LayoutParams params = generateScaledImageParams(row);

                            holder.message_img_container.setLayoutParams(params);

                            renderImage(holder, row);
                            break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
