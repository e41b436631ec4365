package com.zalleria.ui.adapters;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.AudioUtil;
import com.zalleria.utils.IntentHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * List adapter for chat history rows with sticky headers. Its listeners handle voice playback,
 * selection while action mode is active, YouTube links and action prompts.
 */
public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements StickyListHeadersAdapter {
    private StickyListHeadersListView mListView;

	public static final String TAG = "ChatRowAdapter";

	public static final String BOMB_EMOJI = "\ud83d\udca3";
    public static final long DELIVERY_STATUS_ANIMATION_DELAY_IN_MILLIS = 400;
    /**
     * getItemViewType must return a value from 0 to VIEW_TYPES_COUNT - 1. A new type constant
     * needs this count raised.
     */
    private static final int VIEW_TYPES_COUNT = 4;
    private static final int BASE_VIEW_TYPE = 0;
    private static final int MAGIC_POLL_VIEW_TYPE = 1;
    private static final int MAGIC_EVENT_VIEW_TYPE = 2;
    private static final int IMAGE_VIDEO_VIEW_TYPE = 3;
    public static final int GROUP_READ_STATUS_NUMBER_OF_NAMES_DISPLAYED = 4;
    public static final float TEXT_WIDTH_KOEF = 0.9f;

    /**
     * Shared between voice bubbles.
     */
    private AudioTrack currentAudioTrack;

    public AlertDialog joinGroupAlertDialog;

    private ChatViewStateManager chatViewStateManager;
    private ChatViewActivity mChatViewActivity;

    private LayoutInflater mInflater;
    public static String DELIVERY_STATUS_SENT;
    public static String DELIVERY_STATUS_NO_NETWORK;
    public static String DELIVERY_STATUS_DELIVERED;
    public static String DELIVERY_STATUS_FAILED_TO_SEND;
    private int GRAVITY_START = Gravity.START | Gravity.CENTER_VERTICAL;
    private int GRAVITY_END = Gravity.END | Gravity.CENTER_VERTICAL;
    private int outgoing_foreground;
    private int incoming_foreground;
    private int systemMsgColor;
    private int magicWordsTopTextColor;
    private int magicWordsBottomTextColor;
    private final DateFormat DATE_FORMAT;
    private final DateFormat LONG_DATE_FORMAT;
    protected int bodyTopPadding;
    protected int bodyBottomPadding;
    protected int bodySidePadding;
    private int magicWordBubbleTopPadding;
    private int magicWordBubbleBottomPadding;
    private int magicWordBubbleLeftPadding;
    private int magicWordBubbleRightPadding;
    private int bubblesLeftRightMargins;
    private int bubblesTopBottomMargins;
    private int avatarWithBodyPaddingWidth;
    private int timeWidth;
    private int bubbleCornerRadius;
    private int maxMessageWidth;
    private int maxMessageWithBigMagicWordWidth;
    private int defaultMagicWordsImageSize;
    private int defaultMagicWordsTopTextTopPadding;
    private int defaultMagicWordsBottomTextTopPadding;
    private int defaultMagicWordsImageLeftMargin;
    private int defaultMagicWordsImageRightMargin;
    private int defaultEmojiSize;
    private int systemMessageEmojiSize;
    private int bigEmojiSize;
    private int contactCardAvatarRightMargin;
    private int contactCardAvatarWidth;
    private int contactCardPaddingTop;
    private int contactCardPaddingBottom;
    private int contactCardPaddingRight;
    private int contactCardPaddingLeft;
    private int voiceDurationSidePadding;
    private int startTimerIconMarginRight;
    private int startTimerBodyPaddingRight;

    private int screenWidth;
    private int screenHeight;
    private int currentTimeAnimationShiftValue;
    private SimpleDateFormat readStatusTimeFormatter;

    private ContactObj chatContact;
    private int textColorLinkBlue;
    private int messageBubbleLightBlueColor;
    private int messageBubbleLightGrayColor;
    private int messageBubbleDarkColor;
    private int startTimerAndContactCardIconBottomMargin;
    private Drawable readEyeDrawable;
    private boolean isPreviewMode;
    private boolean showTime;

    private long voiceMessageStopPlayingAt;

    private LastDeliveryStatusMessagesOfTypeIdHolder lastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();
    private LastDeliveryStatusMessagesOfTypeIdHolder newLastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();

    // Maps read message ids to group roster jids.
    private HashMap<String,ArrayList<String>> lastReadMessageIdsToGroupRosterJidsMap = new HashMap<String,ArrayList<String>>();
    private HashMap<String,ArrayList<String>> newLastReadMessageIdsToGroupRosterJidsMap = new HashMap<String,ArrayList<String>>();

    private HashSet<String> loadedReadGroupMessageIds = new HashSet<String>();

    private boolean deliveryStatusAnimate = false;

    private long lastHeaderId = 0;
    private Calendar cal = Calendar.getInstance();

    protected final List<ChatHistoryRow> values = Collections.synchronizedList(new ArrayList<ChatHistoryRow>());

    private List<ChatHistoryRow> mSelectedRows = new ArrayList<ChatHistoryRow>();
    private ArrayList<ChatHistoryRow> linksBeingParsed = new ArrayList<ChatHistoryRow>();

    private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Returning false in preview mode leaves the long click unconsumed.
            if (isPreviewMode) {
                return false;
            }

            return onLongClickCallback(v);
        }
    };

    View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            ChatRowViewHolder viewHolder = findHolder(view);
            if (viewHolder == null) {
                return;
            }
            final ChatHistoryRow row = viewHolder.chatRow;

            // While action mode is active, a tap toggles selection of acceptable rows instead of
            // opening the profile.
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    toggleRowSelected(row);
                }
            } else {

                final ContactObj contact = getContactObj(row);
                openProfileScreen(contact, null);
            }
        }
    };

    View.OnClickListener rowClickListener = new View.OnClickListener() {

        private ChatHistoryRow currentPlayingRow;
        private ChatRowViewHolder currentPlayingViewHolder;

        @Override
        public void onClick(final View v) {
            if (isPreviewMode) {
                return;
            }

            final ChatRowViewHolder viewHolder = findHolder(v);
            if (viewHolder == null) {
                return;
            }
            final ChatHistoryRow row = viewHolder.chatRow;
            // While action mode is active, a tap only toggles selection. It never plays audio or
            // starts a timer.
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    toggleRowSelected(row);
                }
            } else {

                if (row.isVoice()) {
                    if (!isVoiceDataExist(row)) {
                        return;
                    }

                    // The row is marked read before playback, so the auto-advance to the next
                    // unread voice note does not return to it.
                    if (row.ismediaunread) {
                        setVoiceMessageAsRead(row);
                        refreshView(row);
                    }

                    // Stop the voice note that is currently playing; tapping the playing one again only stops it.
                    if (System.currentTimeMillis() <= voiceMessageStopPlayingAt
                            && inAnimationState(currentPlayingViewHolder)) {
                        if (currentAudioTrack != null) {
                            currentAudioTrack.stop();
                        }
                        currentPlayingViewHolder.message_main_bubble.clearAnimation();

                        if (currentPlayingRow == row) {
                            currentPlayingRow = null;
                            return;
                        }
                    }

                    // Only incoming disappearing messages start their timer on tap. Voice rows
                    // pass -1, while other rows pass their own exploding time.
                    if (isDisappearingButNotStarted(row) && !row.isoutgoing) {
                        startTimerBeforeRemove(row, -1);
                    }

                    startVoicePulseAnimation(viewHolder);

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                currentPlayingRow = row;
                                final long duration = (long)(row.voiceDuration * 1000f);
                                // Duration is in seconds and is truncated to milliseconds, e.g.
                                // 2.5f becomes 2500 ms. The end time is only an estimate from the
                                // row, not from the track, and it is used by the next tap to
                                // decide whether to stop.
                                voiceMessageStopPlayingAt = System.currentTimeMillis() + duration;

                                File file = new File(Uri.parse(row.getVoicePath()).getPath());

                                byte[] wavData = AndroidUtil.loadData(file);

                                // Mu-law data is decoded before the sample rate is read and before
                                // writing, because the track is opened for 16-bit PCM only.
                                if (AudioUtil.isMuLaw(wavData)) {
                                    wavData = AudioUtil.decodeMuLaw(wavData);
                                }

                                int sampleRate = AudioUtil.getSampleRate(wavData);
                                // Output is always mono 16-bit, whatever the file header says
                                // about channels.
                                int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat );

                                currentAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                                        audioFormat, minSize, AudioTrack.MODE_STREAM );
                                currentAudioTrack.play();
                                // Skip the 44-byte WAV header.
                                currentAudioTrack.write(wavData, 44, wavData.length - 44);
                                viewHolder.message_main_bubble.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.message_main_bubble.clearAnimation();
                                    }
                                });

                                // This is a position in values, not a message id. The current row
                                // was marked read above, so the scan cannot pick it again.
                                final int nextUnreadVoiceMessageID = getNextUnreadVoiceMessageID(row);
                                if (nextUnreadVoiceMessageID != -1) {
                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currentAudioTrack != null) {
                                                // This builds a fresh row view for that position and
                                                // feeds it back into this listener, so unread voice
                                                // notes play one after another. The null check skips
                                                // chaining once no track exists.
                                                View nextUnreadVoiceMessageView = getView(nextUnreadVoiceMessageID, null, mListView);
                                                rowClickListener.onClick(nextUnreadVoiceMessageView);
                                            }
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();

                    // This is set on the UI thread right after the worker starts, while
                    // currentPlayingRow is set inside the worker.
                    currentPlayingViewHolder = viewHolder;

                } else if (isDisappearingButNotStarted(row) && !row.isoutgoing) {
                    startTimerBeforeRemove(row, row.explodingtime);
                }
            }
        }

        private boolean isVoiceDataExist(ChatHistoryRow row) {
            File file = new File(row.getVoicePath());
            return file.exists();
        }

        private int getNextUnreadVoiceMessageID(ChatHistoryRow fromRow) {
            // The scan starts just after fromRow. If fromRow is not in the list, indexOf gives -1
            // and the scan starts at position 0. It returns -1 when no later unread voice row
            // exists.
            int rowID = values.indexOf(fromRow) + 1;
            for (; rowID < values.size(); rowID++) {
                ChatHistoryRow unreadRow = values.get(rowID);
                if (unreadRow.isVoice() && unreadRow.ismediaunread) {
                    return rowID;
                }
            }

            return -1;
        }

        private boolean inAnimationState(ChatRowViewHolder viewHolder) {
            return viewHolder != null && viewHolder.message_main_bubble.getAnimation() != null;
        }

        private void startVoicePulseAnimation(final ChatRowViewHolder viewHolder) {
            // The item count is captured here so that the pulse stops once rows are added or
            // removed. After that the holder may be showing a different row.
            final int currentItemsCount = getCount();
            final AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.3f);
            animation1.setDuration(750);
            final AlphaAnimation animation2 = new AlphaAnimation(0.3f, 1.0f);
            animation2.setDuration(750);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each half fades for 750 ms, giving a 1.5 s cycle between alpha 1.0 and 0.3.
                    // The loop continues only while the bubble still holds an animation, so
                    // clearAnimation ends it.
                    if (inAnimationState(viewHolder) && currentItemsCount == getCount()) {
                        viewHolder.message_main_bubble.startAnimation(animation2);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (inAnimationState(viewHolder) && currentItemsCount == getCount()) {
                        viewHolder.message_main_bubble.startAnimation(animation1);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            viewHolder.message_main_bubble.startAnimation(animation1);
        }
    };

    View.OnClickListener youtubeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ChatRowViewHolder chatItem = getChatMessageFromMessageView(v);
            if (chatItem == null) {
                return;
            }

            final ChatHistoryRow row = chatItem.chatRow;
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    toggleRowSelected(row);
                }
            } else {
                try {
                    // If magicInfo has no "id", the JSONException is caught and nothing opens.
                    IntentHelper.openYoutube(mChatViewActivity, row.magicInfo.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    View.OnClickListener actionPromptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatRowViewHolder chatItem = getChatMessageFromMessageView(v);
            if (chatItem == null) {
                return;
            }

            final ChatHistoryRow row = chatItem.chatRow;

            switch (row.actionType) {
                case "botinvite":
                    IntentHelper.sendInvite(mChatViewActivity);
                    break;

                case "grouplink":
                    IntentHelper.shareInviteLink(mChatViewActivity, chatContact);
                    break;
            }

            // The row is refreshed and saved for every action type, including ones matched by no
            // case.
            refreshView(row);
            chatViewStateManager.updateMessage(row);
        }
    };


    View.OnLongClickListener actionPromptLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ChatRowViewHolder chatItem = getChatMessageFromMessageView(v);
            if (chatItem == null) {
                // The long click is consumed even when no holder is found, so no other long-click
                // handling runs.
                return true;
            }
            final ChatHistoryRow row = chatItem.chatRow;
            switch (row.actionType) {
                case "grouplink":
                    AndroidUtil.copyToClipboard(getContext(), chatContact.getGroupInviteUrl(null));
                    Toast.makeText(getContext(), R.string.invite_link_copied, Toast.LENGTH_SHORT).show();
                    break;
            }

            return true;
        }
    };

}
