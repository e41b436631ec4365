package com.zalleria.ui.adapters;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.rockerhieu.emojicon.EmojiconHandler;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.ReactionEventObj;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.MessageErrorOptionsDialog;
import com.zalleria.ui.ReactionsView;
import com.zalleria.ui.activities.AddReactionActivity;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ImageGalleryActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.activities.ReactionsUserListActivity;
import com.zalleria.ui.activities.VideoActivity;
import com.zalleria.ui.magicwords.MagicWordEvent;
import com.zalleria.ui.magicwords.MagicWordPoll;
import com.zalleria.ui.magicwords.MagicWordsUtils;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.ChatViewAnimationHelper;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.AudioUtil;
import com.zalleria.utils.CommonUtils;
import com.zalleria.utils.FrescoUtils;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.IntentHelper;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.VideoUtil;
import com.zalleria.xmpp.IQPacketCallback;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * List adapter for chat history rows with sticky headers. Its listeners handle voice playback,
 * selection while action mode is active, YouTube links and action prompts.
 *
 * The list is grouped under sticky day headers. Rows are drawn with one of four view types chosen
 * by their kind of content.
 *
 * Rows are recycled between positions, so getView resets every view it may change before it
 * renders the row. A new per-row state needs the same reset, or it leaks from the previous row.
 *
 * Adapter for chat history rows with sticky headers. This part turns @-mentions into clickable
 * spans and drives the status line under outgoing messages. That line animates when a message
 * stops or starts being the latest of its kind.
 *
 * List adapter for chat rows. Each render method below mutates a recycled ChatRowViewHolder, so
 * every view it shows for one row kind must be hidden or reset for others.
 *
 * Adapter for chat rows that also supplies sticky headers. It tracks in-flight link preview
 * fetches so each row starts at most one at a time.
 *
 * Binds chat history rows for a list with sticky headers, renders GIFs, videos and images into
 * reused row holders, and keeps the rows selected during action mode.
 *
 * Backs a sticky-header chat list. Rows are rebound in place through the view cached on each
 * ChatHistoryRow. Selection mode takes priority over every tap action.
 */
public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements StickyListHeadersAdapter {
    /**
     * The list this adapter feeds. Partial rebinds read its first and last visible positions, pass
     * it as the parent to getView, and post runnables through it when work started on another
     * thread must reach the UI thread.
     */
    private StickyListHeadersListView mListView;

	public static final String TAG = "ChatRowAdapter";

	/**
	 * Public constant. Within this class, refreshDisappearingCounter builds its countdown text
	 * from an identical escape literal rather than reading this field.
	 */
	public static final String BOMB_EMOJI = "\ud83d\udca3";
    public static final long DELIVERY_STATUS_ANIMATION_DELAY_IN_MILLIS = 400;
    /**
     * getViewTypeCount returns this value, and getItemViewType only ever returns the four
     * constants below, which ListView requires to lie in the range 0 to count − 1. A new row type
     * needs both a new constant and a larger count, or recycled views of different kinds would be
     * mixed up.
     */
    private static final int VIEW_TYPES_COUNT = 4;
    private static final int BASE_VIEW_TYPE = 0;
    private static final int MAGIC_POLL_VIEW_TYPE = 1;
    private static final int MAGIC_EVENT_VIEW_TYPE = 2;
    private static final int IMAGE_VIDEO_VIEW_TYPE = 3;
    /**
     * Matches the literal cap of four names that renderDeliveryOrReadStatus lists before adding a
     * "+N" remainder for the other readers.
     */
    public static final int GROUP_READ_STATUS_NUMBER_OF_NAMES_DISPLAYED = 4;
    /**
     * Matches the 0.9f factor that calculateMaxMessagesSize applies to the width left after both
     * avatar columns are taken off.
     */
    public static final float TEXT_WIDTH_KOEF = 0.9f;

    /**
     * Shared between voice bubbles.
     */
    private AudioTrack currentAudioTrack;

    /**
     * Built and shown by handleGroupInviteIntent when a group invite link is tapped; kept in a
     * field so cancelDialogsIfNeeded can close it if it is still on screen.
     */
    public AlertDialog joinGroupAlertDialog;

    /**
     * Not set by the constructor. setChatViewStateManager must run before rows with reactions are
     * bound and before taps on polls, events, voice notes or action prompts, since all of these
     * call it. Only the expiry of a disappearing-message timer checks it for null.
     */
    private ChatViewStateManager chatViewStateManager;
    /**
     * The owning activity. The adapter reads action mode, contacts, history-fetch flags and
     * video-stream visibility from it, and starts its intents and dialogs through it.
     */
    private ChatViewActivity mChatViewActivity;

    private LayoutInflater mInflater;
    /**
     * Static, so every adapter instance shares these four labels; each constructor call overwrites
     * them from the string resources of the activity it is given.
     */
    public static String DELIVERY_STATUS_SENT;
    public static String DELIVERY_STATUS_NO_NETWORK;
    public static String DELIVERY_STATUS_DELIVERED;
    public static String DELIVERY_STATUS_FAILED_TO_SEND;
    // Gravity.START | Gravity.CENTER_VERTICAL
    private int GRAVITY_START = Gravity.START | Gravity.CENTER_VERTICAL;
    /**
     * Counterpart of GRAVITY_START for outgoing rows. getView assigns one of these, or center for
     * system messages, to both parent layouts on every bind, so a recycled row never keeps the
     * previous row's alignment.
     */
    private int GRAVITY_END = Gravity.END | Gravity.CENTER_VERTICAL;
    /**
     * Colors are resolved once in the constructor from color resources; the renderers choose among
     * these fields per row instead of reading resources on every bind.
     */
    private int outgoing_foreground;
    private int incoming_foreground;
    private int systemMsgColor;
    private int magicWordsTopTextColor;
    private int magicWordsBottomTextColor;
    /**
     * Short time-of-day format taken from the platform's 12- or 24-hour setting, used for the
     * per-row time labels that slide in with setTimeVisibility.
     */
    private final DateFormat DATE_FORMAT;
    /**
     * Long date format used as the text of each sticky day header.
     */
    private final DateFormat LONG_DATE_FORMAT;
    /**
     * Body paddings in pixels, converted from dp in the constructor; protected so a subclass that
     * renders its own row kinds can reuse them.
     */
    protected int bodyTopPadding;
    protected int bodyBottomPadding;
    protected int bodySidePadding;
    /**
     * Padding around the default magic word holder, used by magic word cards, location blocks and
     * link previews; the bottom value is one pixel less than 9dp.
     */
    private int magicWordBubbleTopPadding;
    private int magicWordBubbleBottomPadding;
    private int magicWordBubbleLeftPadding;
    private int magicWordBubbleRightPadding;
    /**
     * Side margin of the bubble group. It is also the resting value of
     * currentTimeAnimationShiftValue once the time column has slid away, which isTimeVisible uses
     * to tell the hidden state apart.
     */
    private int bubblesLeftRightMargins;
    /**
     * Vertical margin, 1.333dp in pixels, that updateTimeIfNeeded applies above and below every
     * bubble group.
     */
    private int bubblesTopBottomMargins;
    /**
     * 46dp reserved for an avatar and its padding on one side; the width caps and the system
     * message width subtract it twice, once per side.
     */
    private int avatarWithBodyPaddingWidth;
    /**
     * Width the time column slides out to; setTimeVisibility animates
     * currentTimeAnimationShiftValue between bubblesLeftRightMargins and this value.
     */
    private int timeWidth;
    /**
     * Rounded up from the dimension, so the corner radii handed to GradientDrawable and to the
     * radii arrays are whole pixels.
     */
    private int bubbleCornerRadius;
    /**
     * Recomputed by calculateMaxMessagesSize. getView resets every body's maximum width to this
     * value on each bind, and the live video box and the clamped contact card width are derived
     * from it.
     */
    private int maxMessageWidth;
    /**
     * maxMessageWidth plus body side padding on both sides. It caps magic word holders, polls,
     * events, contact cards, link preview areas and, scaled by 0.85, images.
     */
    private int maxMessageWithBigMagicWordWidth;
    private int defaultMagicWordsImageSize;
    private int defaultMagicWordsTopTextTopPadding;
    private int defaultMagicWordsBottomTextTopPadding;
    private int defaultMagicWordsImageLeftMargin;
    private int defaultMagicWordsImageRightMargin;
    /**
     * Emoji sizes in pixels for normal bodies, for system-style text, and for messages made only
     * of one to three emoji.
     */
    private int defaultEmojiSize;
    private int systemMessageEmojiSize;
    private int bigEmojiSize;
    private int contactCardAvatarRightMargin;
    /**
     * The total horizontal space the contact card icon takes: its 6dp right margin plus 20dp. It
     * is subtracted from the body width when a card is clamped.
     */
    private int contactCardAvatarWidth;
    private int contactCardPaddingTop;
    private int contactCardPaddingBottom;
    private int contactCardPaddingRight;
    private int contactCardPaddingLeft;
    /**
     * Extra side padding on the side of a voice bubble where getEmptyStubsForVoiceMessage places
     * the seconds label.
     */
    private int voiceDurationSidePadding;
    private int startTimerIconMarginRight;
    private int startTimerBodyPaddingRight;

    private int screenWidth;
    private int screenHeight;
    /**
     * Horizontal shift driven by the setTimeVisibility animator. It starts at 0, which
     * isTimeVisible reads as hidden, and afterwards always lies between bubblesLeftRightMargins
     * and timeWidth.
     */
    private int currentTimeAnimationShiftValue;
    /**
     * Formats read times in solo chats; its pattern is fixed once by initReadStatusTimeFormatter
     * from the locale at construction.
     */
    private SimpleDateFormat readStatusTimeFormatter;

    /**
     * The chat being shown. It picks the solo or group paths, turns status labels off for pending
     * chats and supplies invite URLs; setChatContact can replace it.
     */
    private ContactObj chatContact;
    private int textColorLinkBlue;
    private int messageBubbleLightBlueColor;
    private int messageBubbleLightGrayColor;
    private int messageBubbleDarkColor;
    private int startTimerAndContactCardIconBottomMargin;
    /**
     * Set as a leading compound drawable on the status label of group messages in the read state;
     * every other status path clears it, because status views are recycled.
     */
    private Drawable readEyeDrawable;
    /**
     * While true, row taps and long taps, reaction changes and the reaction picker are ignored,
     * and the rock challenge always shows its play prompt.
     */
    private boolean isPreviewMode;
    /**
     * Whether the time column is wanted. setTimeVisibility sets it before its animation starts, so
     * it flips at the beginning of the slide, not the end.
     */
    private boolean showTime;

    /**
     * Wall-clock millisecond at which the voice note now playing should end, written by the
     * playback thread as its start time plus the voice duration.
     */
    private long voiceMessageStopPlayingAt;

    /**
     * The previous and current snapshots of the latest message id for each status type. Comparing
     * the two tells a row whether its label should fade in, fade out, cross-fade or stay.
     *
     * Current ids used for drawing. The second holder collects results until the animation ends.
     */
    private LastDeliveryStatusMessagesOfTypeIdHolder lastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();
    /**
     * refreshLastMessagesOfDeliveryStatusTypes(true) rebuilds this holder, and
     * setDeliveryStatusAnimate(false) moves it into lastDeliveryStatusMessagesOfTypeIds once an
     * animated pass is over.
     */
    private LastDeliveryStatusMessagesOfTypeIdHolder newLastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();

    /**
     * Group message id mapped to the roster jids that have read it, in a previous and a current
     * snapshot. A stored list may be empty.
     *
     * Maps an outgoing message id to the group members whose read mark is shown on it.
     */
    // Maps read message ids to group roster jids.
    private HashMap<String,ArrayList<String>> lastReadMessageIdsToGroupRosterJidsMap = new HashMap<String,ArrayList<String>>();
    /**
     * Rebuilt by refreshLastMessagesOfDeliveryStatusTypes(true); in group chats
     * setDeliveryStatusAnimate(false) copies it into lastReadMessageIdsToGroupRosterJidsMap.
     */
    private HashMap<String,ArrayList<String>> newLastReadMessageIdsToGroupRosterJidsMap = new HashMap<String,ArrayList<String>>();

    /**
     * Ids of outgoing group messages at or older than the newest outgoing message that was given
     * readers. renderDeliveryOrReadStatus treats any id in this set as read even when its
     * readTimestamp is 0.
     */
    private HashSet<String> loadedReadGroupMessageIds = new HashSet<String>();

    /**
     * While true, renderDeliveryOrReadStatus compares the new snapshot with the last one and
     * animates the difference; while false it only shows what the last snapshot names.
     */
    private boolean deliveryStatusAnimate = false;

    /**
     * Header id from the previous getHeaderId call. Group link action rows return it unchanged, so
     * they stay under the header of whichever row was asked about before them.
     */
    private long lastHeaderId = 0;
    /**
     * One Calendar reused by getHeaderId; since each call mutates it, header ids must be requested
     * from a single thread.
     */
    private Calendar cal = Calendar.getInstance();

    /**
     * Mirror of the adapter's own items, read by position for headers and view types. Every
     * mutator here updates both lists so that positions in each match.
     *
     * Synchronized, since getView reads both this position and the one before it.
     *
     * Synchronized so that single calls are atomic. Any iteration still has to hold the list's
     * lock, as contains() does.
     */
    protected final List<ChatHistoryRow> values = Collections.synchronizedList(new ArrayList<ChatHistoryRow>());

    /**
     * Rows selected while an action mode is active, in the order they were selected. Membership
     * uses List.contains, so it follows ChatHistoryRow.equals.
     */
    private List<ChatHistoryRow> mSelectedRows = new ArrayList<ChatHistoryRow>();
    /**
     * Rows whose link previews are being fetched. OnLinksParsedCallback adds a row when
     * constructed and removes it on completion, and renderMagicWord starts no second fetch for a
     * row listed here.
     */
    private ArrayList<ChatHistoryRow> linksBeingParsed = new ArrayList<ChatHistoryRow>();

    // Long clicks are ignored while the adapter is in preview mode.
    // long clicks are ignored while in preview mode
    private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Returning false in preview mode leaves the long click unconsumed.
            // Returning false leaves the long click unconsumed.
            // In preview mode the long-press is not consumed, and onLongClickCallback is never
            // called.
            if (isPreviewMode) {
                return false;
            }

            return onLongClickCallback(v);
        }
    };

    /**
     * Avatar taps: in selection mode they toggle the row just like a tap on the bubble; otherwise
     * they open the sender's profile.
     */
    View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Walks up from the tapped view to the nearest ancestor tagged with a
            // ChatRowViewHolder; a view outside any message row yields null and the tap is
            // dropped.
            ChatRowViewHolder viewHolder = findHolder(view);
            if (viewHolder == null) {
                return;
            }
            final ChatHistoryRow row = viewHolder.chatRow;

            // An action mode means selection is in progress, so the tap only toggles the row, and
            // only for rows isActionMenuAcceptable accepts.
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    toggleRowSelected(row);
                }
            } else {

                // getContactObj returns null for unknown senders; openProfileScreen then looks up
                // a null contactId and opens nothing unless that lookup returns a contact.
                final ContactObj contact = getContactObj(row);
                openProfileScreen(contact, null);
            }
        }
    };

    /**
     * Default tap handler for the row, its main bubble and its body. Besides toggling selection,
     * it plays voice notes and starts the countdown of incoming disappearing messages. Renderers
     * replace it on views where another action applies, and getView installs it again on each
     * bind.
     */
    View.OnClickListener rowClickListener = new View.OnClickListener() {

        // The voice row and holder last started. They are shared across all rows because only one
        // voice note plays at a time; the row field is written by the playback thread.
        private ChatHistoryRow currentPlayingRow;
        private ChatRowViewHolder currentPlayingViewHolder;

        @Override
        public void onClick(final View v) {
            // Preview mode ignores every tap handled here, including selection toggles.
            if (isPreviewMode) {
                return;
            }

            final ChatRowViewHolder viewHolder = findHolder(v);
            if (viewHolder == null) {
                return;
            }
            final ChatHistoryRow row = viewHolder.chatRow;
            // Selection takes precedence over playback and timers: while an action mode exists,
            // the tap only toggles the row.
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    toggleRowSelected(row);
                }
            } else {

                if (row.isVoice()) {
                    // A voice note whose file is not on disk does nothing when tapped, not even
                    // the read mark.
                    if (!isVoiceDataExist(row)) {
                        return;
                    }

                    // The first tap on an unread voice note persists it as read and rebinds its
                    // row, which hides the unread dot drawn by renderVoice.
                    if (row.ismediaunread) {
                        setVoiceMessageAsRead(row);
                        refreshView(row);
                    }

                    // Stop the voice note that is currently playing; tapping the playing one again only stops it.
                    if (System.currentTimeMillis() <= voiceMessageStopPlayingAt
                            && inAnimationState(currentPlayingViewHolder)) {
                        // Stopping applies only while the previous playback window has not passed
                        // and the holder that started it still pulses; otherwise the earlier track
                        // is simply replaced by the playback thread.
                        if (currentAudioTrack != null) {
                            currentAudioTrack.stop();
                            currentAudioTrack.release();
                            currentAudioTrack = null;
                        }
                        // Clearing the animation also makes inAnimationState report the old holder
                        // as idle, which ends its pulse loop.
                        currentPlayingViewHolder.message_main_bubble.clearAnimation();

                        if (currentPlayingRow == row) {
                            currentPlayingRow = null;
                            return;
                        }
                    }

                    // Incoming disappearing voice notes start their countdown on first play; -1
                    // makes startTimerBeforeRemove use the longer of the voice length, rounded up,
                    // and explodingtime.
                    if (isDisappearingButNotStarted(row) && !row.isoutgoing) {
                        startTimerBeforeRemove(row, -1);
                    }

                    // The bubble pulses while the audio plays; the attached animation is also what
                    // inAnimationState checks on the next tap.
                    startVoicePulseAnimation(viewHolder);

                    // Reading the file, decoding and AudioTrack.write block, so playback runs on
                    // its own thread and UI changes go back through post.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                currentPlayingRow = row;
                                // voiceDuration is in seconds: 2.5 gives 2500 ms, so
                                // voiceMessageStopPlayingAt lands 2.5 s after this point.
                                final long duration = (long)(row.voiceDuration * 1000f);
                                voiceMessageStopPlayingAt = System.currentTimeMillis() + duration;

                                // getVoicePath is parsed as a Uri and only its path part is used
                                // to open the file.
                                File file = new File(Uri.parse(row.getVoicePath()).getPath());

                                byte[] wavData = AndroidUtil.loadData(file);

                                // Mu-law data goes through AudioUtil.decodeMuLaw before playback;
                                // the track below is always configured for mono 16-bit PCM at the
                                // sample rate read from the data.
                                if (AudioUtil.isMuLaw(wavData)) {
                                    wavData = AudioUtil.decodeMuLaw(wavData);
                                }

                                int sampleRate = AudioUtil.getSampleRate(wavData);
                                int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                // The minimum buffer size is enough for MODE_STREAM, where write
                                // keeps refilling the buffer as playback drains it.
                                int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat );

                                // Any earlier track is released before the shared field is
                                // replaced, so at most one track stays allocated from this
                                // adapter.
                                AudioTrack previousAudioTrack = currentAudioTrack;
                                if (previousAudioTrack != null) {
                                    previousAudioTrack.release();
                                }
                                currentAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                                        audioFormat, minSize, AudioTrack.MODE_STREAM );
                                // play comes before write; in MODE_STREAM write then blocks until
                                // all samples are queued, so the steps after it run near the end
                                // of playback.
                                currentAudioTrack.play();
                                // Skip the 44-byte WAV header.
                                currentAudioTrack.write(wavData, 44, wavData.length - 44);
                                // Runs once write returns and removes the pulse that
                                // startVoicePulseAnimation attached to this row's bubble.
                                viewHolder.message_main_bubble.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.message_main_bubble.clearAnimation();
                                    }
                                });

                                // After one voice note, the next unread voice note further down
                                // the list is played automatically.
                                final int nextUnreadVoiceMessageID = getNextUnreadVoiceMessageID(row);
                                if (nextUnreadVoiceMessageID != -1) {
                                    // Posted to the UI thread. The check on currentAudioTrack
                                    // skips the chain when stopPlayingAudio or a tap-to-stop has
                                    // cleared the track in the meantime.
                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currentAudioTrack != null) {
                                                // A null convertView makes getView inflate a fresh
                                                // detached row bound to that position, so the click
                                                // handler can find its holder; this also points that
                                                // row's rowView at the new view.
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

                    // Set after the thread starts; the next tap compares against this holder to
                    // decide whether playback is still running.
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

        // Returns the position of the next unread voice row after fromRow, or -1. If fromRow is no
        // longer in values, indexOf gives -1 and the scan starts at position 0.
        private int getNextUnreadVoiceMessageID(ChatHistoryRow fromRow) {
            int rowID = values.indexOf(fromRow) + 1;
            for (; rowID < values.size(); rowID++) {
                ChatHistoryRow unreadRow = values.get(rowID);
                if (unreadRow.isVoice() && unreadRow.ismediaunread) {
                    return rowID;
                }
            }

            return -1;
        }

        // A holder counts as playing while its bubble still has an animation attached; the
        // clearAnimation calls at the end of playback or on a stop turn this false.
        private boolean inAnimationState(ChatRowViewHolder viewHolder) {
            return viewHolder != null && viewHolder.message_main_bubble.getAnimation() != null;
        }

        // Fades the bubble between full and 30% opacity, 750 ms each way. Each half restarts the
        // other only while the bubble still has an animation and the adapter's item count equals
        // the count captured here, so adding or removing any row ends the pulse.
        private void startVoicePulseAnimation(final ChatRowViewHolder viewHolder) {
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

    /**
     * Handles taps on the youtube card's overlay and play icon. Outside selection mode it opens
     * the video by the "id" in the row's magicInfo; a missing id only logs.
     */
    View.OnClickListener youtubeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Walks up to the nearest ancestor carrying a row tag; views outside a row are
            // ignored.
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
                    IntentHelper.openYoutube(mChatViewActivity, row.magicInfo.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles taps on the action prompt button. renderActionMessage only makes the button visible
     * when actionType is non-null, which the string switch below relies on.
     */
    View.OnClickListener actionPromptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatRowViewHolder chatItem = getChatMessageFromMessageView(v);
            if (chatItem == null) {
                return;
            }

            final ChatHistoryRow row = chatItem.chatRow;

            // Only "botinvite" and "grouplink" start anything; for any other type the row is still
            // rebound and persisted below.
            switch (row.actionType) {
                case "botinvite":
                    IntentHelper.sendInvite(mChatViewActivity);
                    break;

                case "grouplink":
                    IntentHelper.shareInviteLink(mChatViewActivity, chatContact);
                    break;
            }

            // Rebinding and persisting run for every action type, after any intent has been
            // started.
            refreshView(row);
            chatViewStateManager.updateMessage(row);
        }
    };


    /**
     * Long-press on the prompt copies the group invite URL for "grouplink" rows and shows a toast.
     * It returns true in every case, even when no row is found, so it never starts row selection.
     */
    View.OnLongClickListener actionPromptLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ChatRowViewHolder chatItem = getChatMessageFromMessageView(v);
            if (chatItem == null) {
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

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public ChatRowAdapter(ChatViewActivity c, ContactObj chatContact, int screenWidth, int screenHeight, StickyListHeadersListView lv) {
        // R.id.message_body is the ArrayAdapter's text field id, but getView is overridden and
        // never calls the superclass's binding.
        super(c, R.layout.message, R.id.message_body);
        // With notification off, adding rows does not refresh the list; callers call
        // notifyDataSetChanged, and the override below switches notification off again after each
        // call.
        setNotifyOnChange(false);
        mListView = lv;
        this.chatContact = chatContact;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        mChatViewActivity = c;
        // cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Follows the device's 12- or 24-hour setting at construction time.
        DATE_FORMAT = android.text.format.DateFormat.getTimeFormat(c);

        Resources resources = mChatViewActivity.getResources();
        // Initialize text colors
        outgoing_foreground = resources.getColor(R.color.chat_outgoing_foreground);
        incoming_foreground = resources.getColor(R.color.chat_incoming_foreground);
        systemMsgColor = resources.getColor(R.color.systemmsg_text_color);
        magicWordsTopTextColor = resources.getColor(R.color.magic_words_top_text_color);
        magicWordsBottomTextColor = resources.getColor(R.color.magic_words_bottom_text_color);

        LONG_DATE_FORMAT = android.text.format.DateFormat
                .getLongDateFormat(c);

        Context context = getContext();
        // Padding and margin constants are converted to pixels once here from the dp values in the
        // calls.
        bodyTopPadding = ViewUtils.getPxFromDP(context, 4);
        bodyBottomPadding = ViewUtils.getPxFromDP(context, 4);
        bodySidePadding = ViewUtils.getPxFromDP(context, 6);
        magicWordBubbleTopPadding = ViewUtils.getPxFromDP(context, 5);
        magicWordBubbleBottomPadding = (ViewUtils.getPxFromDP(context, 9) - 1);
        magicWordBubbleLeftPadding = ViewUtils.getPxFromDP(context, 10);
        magicWordBubbleRightPadding = ViewUtils.getPxFromDP(context, 12);
        bubblesLeftRightMargins = ViewUtils.getPxFromDP(context, 6);
        bubblesTopBottomMargins = ViewUtils.getPxFromDP(context, 1.333f);
        // Must be set before calculateMaxMessagesSize below, which subtracts it twice from the
        // screen width.
        avatarWithBodyPaddingWidth = ViewUtils.getPxFromDP(context, 46);
        // it's a constant - let's precalculate the width
        timeWidth = (int) resources.getDimension(R.dimen.time_width);
        bubbleCornerRadius = (int) Math.ceil(resources.getDimension(R.dimen.button_bubble_corner_radius));
        defaultMagicWordsImageSize = (int) resources.getDimension(R.dimen.magic_words_image_size);
        defaultMagicWordsTopTextTopPadding =
                (int) resources.getDimension(R.dimen.magic_words_default_top_text_top_padding);
        defaultMagicWordsBottomTextTopPadding =
                (int) resources.getDimension(R.dimen.magic_words_default_bottom_text_top_padding);
        defaultMagicWordsImageLeftMargin =
                (int) resources.getDimension(R.dimen.magic_words_default_image_left_margin);
        defaultMagicWordsImageRightMargin =
                (int) resources.getDimension(R.dimen.magic_words_default_image_right_margin);
        defaultEmojiSize = (int) resources.getDimension(R.dimen.default_message_emoji_size);
        systemMessageEmojiSize = (int) resources.getDimension(R.dimen.system_message_emoji_size);
        bigEmojiSize = (int) resources.getDimension(R.dimen.big_emoji_message_size);
        // Runs after bodySidePadding and avatarWithBodyPaddingWidth are set, since both feed the
        // widths it computes.
        calculateMaxMessagesSize(screenWidth, screenHeight);
        contactCardAvatarRightMargin = ViewUtils.getPxFromDP(context, 6);
        // The contact card icon's total width: its 6dp right margin plus 20dp.
        contactCardAvatarWidth = contactCardAvatarRightMargin + ViewUtils.getPxFromDP(context, 20);
        contactCardPaddingTop = ViewUtils.getPxFromDP(context, 6) + bodyTopPadding;
        contactCardPaddingBottom = ViewUtils.getPxFromDP(context, 6) + bodyBottomPadding;
        contactCardPaddingRight = ViewUtils.getPxFromDP(context, 2) + bodySidePadding;
        contactCardPaddingLeft = bodySidePadding;
        voiceDurationSidePadding = ViewUtils.getPxFromDP(context, 2) + bodySidePadding;
        startTimerIconMarginRight = ViewUtils.getPxFromDP(context, 4);
        startTimerBodyPaddingRight = ViewUtils.getPxFromDP(context, 2) + bodySidePadding;
        textColorLinkBlue = resources.getColor(R.color.message_bubble_blue_color);
        initReadStatusTimeFormatter();
        // Must follow calculateMaxMessagesSize, which sets maxMessageWithBigMagicWordWidth.
        ViewUtils.setPrefferedLocationWidth(maxMessageWithBigMagicWordWidth);
        // Overwrites the shared static labels with this activity's strings.
        DELIVERY_STATUS_NO_NETWORK = mChatViewActivity.getString(R.string.no_network);
        DELIVERY_STATUS_SENT = mChatViewActivity.getString(R.string.sent);
        DELIVERY_STATUS_DELIVERED = mChatViewActivity.getString(R.string.delivered);
        DELIVERY_STATUS_FAILED_TO_SEND = mChatViewActivity.getString(R.string.failed_to_send);
        messageBubbleLightBlueColor = resources.getColor(R.color.message_bubble_light_blue_color);
        messageBubbleLightGrayColor = resources.getColor(R.color.message_bubble_light_gray_color);
        messageBubbleDarkColor = resources.getColor(R.color.message_bubble_dark_color);
        startTimerAndContactCardIconBottomMargin = ViewUtils.getPxFromDP(context, 1);
        readEyeDrawable = context.getResources().getDrawable(R.drawable.read_eye);
    }

    public void setIsPreviewMode(boolean isPreviewMode) {
        this.isPreviewMode = isPreviewMode;
    }

    /**
     * Chooses the read-time pattern once from the default locale: a 12-hour pattern with an am/pm
     * marker when AndroidUtil.usesAmPm says so, otherwise a 24-hour one.
     */
    private void initReadStatusTimeFormatter() {
        String pattern;
        if (AndroidUtil.usesAmPm(Locale.getDefault())) {
            pattern = "h:mma";// 12-hour clock
        } else {
            pattern = "HH:mm";// 24-hour clock
        }

        readStatusTimeFormatter = new SimpleDateFormat(pattern, Locale.getDefault());
    }

    /**
     * Recomputes both width caps from the given screen size. With a 1080 px screen and 138 px
     * avatar columns, maxMessageWidth is (1080 − 276) × 0.9 = 723 and, with 18 px side padding,
     * the big width is 723 + 2 × 18 = 759. Rows bound earlier keep their old widths until they are
     * rebound.
     */
    public void calculateMaxMessagesSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // this is my attempt to get the actual width
        maxMessageWidth = (int) ((screenWidth - 2 * avatarWithBodyPaddingWidth) * 0.9f);
        maxMessageWithBigMagicWordWidth = bodySidePadding + maxMessageWidth + bodySidePadding;
    }

    /**
     * Removes from both lists so positions read from values keep matching getItem; an object
     * absent from a list is simply not removed there.
     */
    @Override
    public void remove(ChatHistoryRow object) {
        super.remove(object);
        values.remove(object);
    }

    /**
     * Appends to both lists; with notification off, the list shows it after the next
     * notifyDataSetChanged.
     */
    @Override
    public void add(ChatHistoryRow object) {
        super.add(object);
        values.add(object);
    }

    /**
     * Appends newer rows at the bottom: values first, under its lock, then the adapter's own
     * storage.
     */
    public void addAllNewHistory(Collection<ChatHistoryRow> c) {
        synchronized (values) {
            values.addAll(c);
        }
        super.addAll(c);
    }

    /**
     * Prepends older history above the current rows. In solo chats missing sender ids are filled
     * first, because avatar grouping and the top padding in getView compare senderId between
     * neighbours.
     */
    public void addAllHistory(List<ChatHistoryRow> c) {
        if (chatContact.isSoloChat()) {
            initSenderIDIfNeeded(c);
        }
        synchronized (values) {
            values.addAll(0, c);
        }
        // Insert at the top one by one in reverse so the original order is kept.
        List<ChatHistoryRow> reverseToInsert = new LinkedList<>();
        // For c = [a, b, c] the loop inserts c, then b, then a at index 0, leaving a, b, c above
        // the old first row, the same order values now holds.
        reverseToInsert.addAll(c);
        Collections.reverse(reverseToInsert);
        for (ChatHistoryRow row : reverseToInsert) {
            super.insert(row, 0);
        }
    }

    /**
     * Fills senderId for outgoing rows with the user's own public token and for incoming rows with
     * their publictoken. It stops at the first null row or the first row that already has a sender
     * id, leaving every row after it as it is.
     */
    private void initSenderIDIfNeeded(List<ChatHistoryRow> chatRows) {
        if (chatRows == null) {
            return;
        }
        for (int i = 0; i < chatRows.size(); i++) {
            ChatHistoryRow chatRow = chatRows.get(i);
            if (chatRow == null) {
                return;
            }
            if (chatRow.senderId == null) {
                if (chatRow.isoutgoing) {
                    chatRow.senderId = MyInfo.getMyPublicToken();
                } else {
                    chatRow.senderId = chatRow.publictoken;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        values.clear();
    }

    /**
     * The header displays the long-format date shared by the messages of the same day.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            // Header views carry a HeaderViewHolder under TAG_ROW_VIEW; getView checks for this
            // type so a header view is never reused as a message row.
            convertView = mInflater.inflate(R.layout.chatlistheader, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(R.id.TAG_ROW_VIEW, holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag(R.id.TAG_ROW_VIEW);
        }

        // Set the date
        if (position >= values.size()) {
            holder.text.setVisibility(View.GONE);
            return convertView;
        }
        ChatHistoryRow message = values.get(position);
        // Group link action rows get no visible date; getHeaderId also keeps them under the
        // previous header.
        if (message.isGroupLinkAction()) {
            holder.text.setVisibility(View.GONE);
            return convertView;
        }
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(LONG_DATE_FORMAT.format(message.timestamp));

        int headerTopPaddingPx = 0;
        // Only the first header gets 2.666dp of top padding; every other header's padding is set
        // back to zero because header views are recycled.
        if (position == 0) {
            headerTopPaddingPx = ViewUtils.getPxFromDP(getContext(), 2.666f);
        }
        convertView.setPadding(0, headerTopPaddingPx, 0, 0);

        return convertView;
    }

    /**
     * Remember that these have to be static, postion=1 should always return the same Id that is.
     */
    @Override
    public long getHeaderId(int position) {
        // Return the date as a unique identifier
        // combine the day of the year with the year it self
        if (position < values.size()) {
            ChatHistoryRow message = values.get(position);
            if (message.isGroupLinkAction()) {
                // Group link action rows take the id from the previous call, so their result
                // depends on call order; at position 0 there is no earlier row and the id falls
                // back to 0.
                if (position - 1 < 0) {
                    lastHeaderId = 0;
                }
                // We don't want to separate 2 messages with group link
                // action even if they are on different days.
                return lastHeaderId;
            }
            cal.setTimeInMillis(values.get(position).timestamp);
            // Year × 1000 plus day of year: day 33 of a year gives year × 1000 + 33. Day of year
            // never exceeds 366, so two different days never share an id.
            lastHeaderId = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
        }
        // Positions past values also return the previous call's id.
        return lastHeaderId;
    }

    /**
     * Finds every fixed child of a freshly inflated row once and installs the listeners that never
     * change: long-press on the row and its main children, the action prompt handlers and the
     * avatar taps. Tap listeners that depend on the row's content are set in getView and by the
     * renderers instead.
     */
    protected ChatRowViewHolder createViewHolder(View convertView) {
        ChatRowViewHolder holder = createChatRowViewHolder();
        holder.rowView = convertView;

        // Long click listeners are set on the row and its children programmatically.
        holder.rowView.setOnLongClickListener(rowLongClickListener);

        holder.messageWithReactionsParent =
                (LinearLayout) convertView.findViewById(R.id.message_with_reactions_container);
        holder.messageParent = (LinearLayout) convertView.findViewById(R.id.message_parent);
        holder.message_bubbles = (LinearLayout) convertView.findViewById(R.id.message_bubbles);
        holder.message_main_bubble = (RelativeLayout) convertView.findViewById(R.id.message_main_bubble);
        // Each child that handles clicks also gets the long-press listener, because a clickable
        // child takes the touch and the row's own long-press would never fire.
        holder.message_main_bubble.setOnLongClickListener(rowLongClickListener);
        holder.timeView = (TextView) convertView.findViewById(R.id.message_time);
        holder.highlightView = convertView.findViewById(R.id.message_highlight_view);
        holder.message_body_container = (LinearLayout) convertView.findViewById(R.id.message_body_container);
        holder.start_timer_and_contact_card_icon =
                (ImageView) convertView.findViewById(R.id.start_timer_and_contact_card_icon);

        holder.message_body = (EmojiconTextView) convertView.findViewById(R.id.message_body);
        holder.message_body.setOnLongClickListener(rowLongClickListener);
        holder.sender = (TextView) convertView.findViewById(R.id.message_sender);
        holder.actionPromptButton = (TextView) convertView.findViewById(R.id.actionprompt_button);
        holder.actionPromptButton.setOnClickListener(actionPromptClickListener);
        holder.actionPromptButton.setOnLongClickListener(actionPromptLongClickListener);

        holder.exploding_counter_left = (EmojiconTextView) convertView.findViewById(R.id.exploding_counter_left);
        holder.exploding_counter_right = (EmojiconTextView) convertView.findViewById(R.id.exploding_counter_right);

        holder.voice_unread_right = (ImageView) convertView.findViewById(R.id.voice_unread_right);

        holder.message_delivery_status = (TextSwitcher) convertView.findViewById(R.id.message_delivery_status);
        // Add the two text views the TextSwitcher alternates between, wrapped and aligned right.
        for (int i = 0; i < 2; i++) {
            TextView tv = (TextView) mChatViewActivity.getLayoutInflater().inflate(R.layout.delivery_status_textview,
                    null);
            holder.message_delivery_status.addView(tv);
            tv.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
            ((FrameLayout.LayoutParams) tv.getLayoutParams()).gravity = 0x15;
        }
        // These animations apply when the switcher's text changes through setText; setCurrentText,
        // which this class uses, swaps the current child's text without them.
        holder.message_delivery_status
                .setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_anim));
        holder.message_delivery_status
                .setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_anim));
        holder.reactions = (ReactionsView) convertView.findViewById(R.id.reactions);

        holder.leftAvatar = (ImageView) convertView.findViewById(R.id.user_avatar_left);
        holder.leftAvatar.setOnClickListener(avatarClickListener);
        holder.leftAvatar.setOnLongClickListener(rowLongClickListener);
        holder.rightAvatar = (ImageView) convertView.findViewById(R.id.user_avatar_right);
        holder.rightAvatar.setOnClickListener(avatarClickListener);
        holder.rightAvatar.setOnLongClickListener(rowLongClickListener);
        holder.reactionIconRight = (ImageView) convertView.findViewById(R.id.reaction_icon_right);
        // The borderless ripple attribute exists from API 21; older versions fall back to the
        // bordered selectable background.
        TypedValue outValue = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        } else {
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        }
        holder.reactionIconRight.setBackgroundResource(outValue.resourceId);
        holder.reactionIconLeftSpace = convertView.findViewById(R.id.reaction_icon_left_space);
        holder.reactionIconRightSpace = convertView.findViewById(R.id.reaction_icon_right_space);

        return holder;
    }

    /**
     * Factory hook so a subclass can return its own holder subclass; createViewHolder fills the
     * standard fields either way.
     */
    @NonNull
    protected ChatRowViewHolder createChatRowViewHolder() {
        return new ChatRowViewHolder();
    }

    /**
     * Installed again on every bind because renderers swap these for image, contact card or link
     * openers and the rock challenge clears the row's; without this a recycled row would keep the
     * previous row's handler.
     */
    private void setDefaultClickListners(ChatRowViewHolder holder) {
        holder.rowView.setOnClickListener(rowClickListener);
        holder.message_main_bubble.setOnClickListener(rowClickListener);
        holder.message_body.setOnClickListener(rowClickListener);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES_COUNT;
    }

    /**
     * Reads from values, not getItem, so it assumes both lists hold the same rows at the same
     * positions.
     */
    @Override
    public int getItemViewType(int position) {
        ChatHistoryRow chatRow = values.get(position);
        return getItemViewType(chatRow);
    }

    public int getItemViewType(ChatHistoryRow chatRow) {
        // BASE_VIEW_TYPE = normal message
        // MAGIC_POLL_VIEW_TYPE = poll
        // MAGIC_EVENT_VIEW_TYPE = event message
        // IMAGE_VIDEO_VIEW_TYPE = draw, google, location, youtube, image or video message
        int type = BASE_VIEW_TYPE;
        // Magic words not matched below, and all matching, are case-sensitive; unmatched ones fall
        // back to BASE_VIEW_TYPE.
        if (chatRow.isMagicWord()) {
            if ("poll".equals(chatRow.magicWord)) {
                type = MAGIC_POLL_VIEW_TYPE;
            } else if ("event".equals(chatRow.magicWord)) {
                type = MAGIC_EVENT_VIEW_TYPE;
            } else if ("draw".equals(chatRow.magicWord) || "google".equals(chatRow.magicWord)
                    || "location".equals(chatRow.magicWord) || "youtube".equals(chatRow.magicWord)) {
                type = IMAGE_VIDEO_VIEW_TYPE;
            }
        } else if (chatRow.hasImage() || chatRow.isVideo()) {
            type = IMAGE_VIDEO_VIEW_TYPE;
        }

        return type;
    }

  /**
   * Overridable layout id inflated for each new message row; createViewHolder expects the child
   * ids of R.layout.message.
   */
  protected int getMessageLayoutID() {return R.layout.message;}

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // start loading chat history if need be
    if (position < 5 && mChatViewActivity.isFinishedLoading() && !mChatViewActivity.isFinishedFetchingChatHistory() && !mChatViewActivity.isFetchingOrProcessingChatHistory() && !mChatViewActivity.waitToFetchChatHistoryAgain ())
    {
      // Only the first five positions can trigger this, and only after the initial load, while
      // more history remains, no fetch is running and the activity is not in its wait period.
      mChatViewActivity.fetchChatHistory();
    }

    ChatRowViewHolder viewHolder = null;

    // header views are not reused as message rows
    if (convertView != null && !(convertView.getTag(R.id.TAG_ROW_VIEW) instanceof HeaderViewHolder))
    {
      viewHolder = (ChatRowViewHolder)convertView.getTag(R.id.TAG_ROW_VIEW);
    }
    else
    {
      // A new row gets a holder tagged on its root view, which is how every listener and refresh
      // method in this class finds its row.
      convertView = mInflater.inflate(getMessageLayoutID(), parent, false);
      viewHolder = createViewHolder(convertView);
      convertView.setTag(R.id.TAG_ROW_VIEW, viewHolder);
    }

    if (viewHolder != null)
    {
      // values is read here, not getItem, so both lists must share positions.
      ChatHistoryRow row = values.get(position);

    // Set row object and row view reference
    row.rowView     = convertView;
    // row.rowView is what refreshView and the visible-row updaters use to rebind a row in place;
    // it is repointed to whichever view last showed the row. lazyUIInitialization then runs before
    // the resets below so any containers it adds exist when they are hidden.
    viewHolder.chatRow = row;

    // initiate all other lazy pieces of UI
    lazyUIInitialization(row, viewHolder);

    // assign default clickListeners
    setDefaultClickListners(viewHolder);

    // Cache vars
    boolean rowHasEmoji = row.isContainsEmoji();
    // Captured before rendering; a selection change later calls toggleRowSelected, which rebinds
    // the row.
    boolean isSelected = mSelectedRows.contains(row);

    // Clear row holder
    viewHolder.message_body_container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    // Hidden by default; each render branch that shows text or a start label makes it visible
    // again.
    viewHolder.message_body_container.setVisibility(View.GONE);

    // Height is reset because the emoji-only layout sets it to bigEmojiSize.
    ViewGroup.LayoutParams emojiiParams = viewHolder.message_body.getLayoutParams();
    emojiiParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    emojiiParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

    // The emoji size is only reset for rows with emoji; rows without them keep whatever size the
    // view had, which setContainsEmoji(false) makes irrelevant.
    if (rowHasEmoji)
    {
      // Set emoji size
      viewHolder.message_body.setEmojiconSize(defaultEmojiSize);
    }
    // The link movement method makes URL and mention spans tappable.
    viewHolder.message_body.setContainsEmoji(rowHasEmoji);
    viewHolder.message_body.setMovementMethod(LinkMovementMethod.getInstance());
    viewHolder.message_body.setGravity(GRAVITY_START);
    // force all messages to have maxWidth
    viewHolder.message_body.setMaxWidth(maxMessageWidth);

    // Only views of the image view type have this container; other views skip it.
    if (viewHolder.message_img_container != null)
    {
      viewHolder.message_img_container.setVisibility(View.GONE);
    }

    // The time text is only refreshed while the column is wanted; during the slide
    // updateTimestampMarginsForVisibleRows also refreshes it for visible rows.
    if (showTime)
      viewHolder.timeView.setText(DATE_FORMAT.format(row.timestamp));

    // Clear exploding messages timers
    viewHolder.exploding_counter_left.setVisibility(View.GONE);
    // Both counters are hidden here and refreshDisappearingCounter or the live badge shows one
    // again when needed.
    viewHolder.exploding_counter_right.setVisibility(View.GONE);

    //voice unread clear
    viewHolder.voice_unread_right.setVisibility(View.GONE);

      // Lazily added holders stay attached to recycled views, so each is hidden here and shown
      // again only by the renderer that needs it.
      if (viewHolder.magicWordsDefaultMessageHolder != null)
    {
      viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.GONE);
    }

    if (viewHolder.magicWordsPollHolder != null)
    {
      viewHolder.magicWordsPollHolder.setVisibility(View.GONE);
    }


    if (viewHolder.magicWordsEventHolder != null)
    {
      viewHolder.magicWordsEventHolder.setVisibility(View.GONE);
    }

      // System messages are centered at every level and lose their reaction space; incoming rows
      // align to the start, outgoing to the end.
      boolean isSystemMsg = row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG;
      if (isSystemMsg)
      {
        viewHolder.reactionIconRightSpace.setVisibility(View.GONE);
        viewHolder.messageWithReactionsParent.setGravity(Gravity.CENTER_HORIZONTAL);
        viewHolder.messageParent.setGravity(Gravity.CENTER_HORIZONTAL);
        viewHolder.message_body.setGravity(Gravity.CENTER);
        ((LinearLayout.LayoutParams)viewHolder.message_bubbles.getLayoutParams()).gravity = Gravity.CENTER;
      }
      else if (!row.isoutgoing)
      {
        viewHolder.messageWithReactionsParent.setGravity(GRAVITY_START);
        viewHolder.messageParent.setGravity(GRAVITY_START);
        ((LinearLayout.LayoutParams)viewHolder.message_bubbles.getLayoutParams()).gravity = Gravity.START;
      }
      else
      {
        viewHolder.messageWithReactionsParent.setGravity(GRAVITY_END);
        viewHolder.messageParent.setGravity(GRAVITY_END);
        ((LinearLayout.LayoutParams)viewHolder.message_bubbles.getLayoutParams()).gravity = Gravity.END;
      }
    // Sets bubble margins from the row's direction and the current time-column shift.
    updateTimeIfNeeded(viewHolder, row);

    int paddingTop = 0;
    int paddingBottom = 0;

    // A change of sender gets 7dp of space above the row; a system message on either side
    // suppresses it. Rows from A, A, B give padding only to the B row, and position 0 never gets
    // it.
    if (position > 0)
    {
      ChatHistoryRow rowPrevious = values.get(position - 1);
      boolean isPrevSystemMsg = rowPrevious.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG;
      if (!isSystemMsg && !isPrevSystemMsg
          && row.senderId     != null
          && !row.senderId.equals (rowPrevious.senderId))
      {
        paddingTop = ViewUtils.getPxFromDP(getContext(), 7);
      }
    }

    // Any chat that is not solo is treated as a group chat for names, avatars and read labels.
    boolean isGroupChat = !chatContact.isSoloChat();

    // Show sender name
    if (isFirstAvatarInGroup(position, row) && !row.isoutgoing)
    {
      // Show sender nick ONLY in GROUP CHAT
      if (isGroupChat && !isSystemMsg)
      {
        // Reached only for the first incoming row of a sender's run, in a group chat, and never
        // for a system message; getGroupNick is handed the contacts state manager to resolve the
        // nickname.
        viewHolder.sender.setText (row.getGroupNick (mChatViewActivity.getContactsStateManager()));
        viewHolder.sender.setVisibility (View.VISIBLE);
      }
      else
        viewHolder.sender.setVisibility (View.GONE);
    }
    else
      viewHolder.sender.setVisibility (View.GONE);

    //setting the padding
    viewHolder.rowView.setPadding (0, paddingTop, 0, paddingBottom);

    // Only refreshDisappearingCounter sets this, for incoming non-voice disappearing rows whose
    // countdown has not started.
    boolean startTimeVisible = false;

    if (row.isdisappearing)
      startTimeVisible = refreshDisappearingCounter (viewHolder, row); //start timer

    // The same icon also serves contact cards; renderContactCard makes it visible again after this
    // line.
    viewHolder.start_timer_and_contact_card_icon.setVisibility (startTimeVisible ? View.VISIBLE : View.GONE);

    // Reactions are set up before the content branches because the poll and event renderers read
    // vote data from holder.reactions.
    showReactions(viewHolder, row, isSystemMsg);
    updateReactionIconSpace(viewHolder, row, isSystemMsg);

    // render message as disappearing, location, media (+text) or text
    if (row.isdisappearing && row.isoutgoing)
    {
      // The branches are tried in order and the first match wins: an outgoing disappearing row is
      // drawn as plain gray text with no bubble, whatever media it carries.
      viewHolder.message_main_bubble.setBackgroundDrawable(null);
      viewHolder.message_body_container.setPadding (bodySidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
      viewHolder.message_body.setText(row.messagebody);
      viewHolder.message_body.setTextSize(16);
      viewHolder.message_body.setTextColor(systemMsgColor);

      viewHolder.message_body_container.setVisibility (View.VISIBLE);
    }
    else if (startTimeVisible)
    {
      // set start timer background
      viewHolder.message_body_container.setPadding (bodySidePadding, bodyTopPadding, startTimerBodyPaddingRight, bodyBottomPadding);
      // A landscape image, width above height, gets the R.string.start_timer label; equal
      // dimensions, such as both zero, give R.string.start.
      viewHolder.message_body.setText(row.imgWidth > row.imgHeight ? R.string.start_timer : R.string.start);
      viewHolder.message_body.setTextSize(16);
      viewHolder.message_body.setTextColor(outgoing_foreground);

      viewHolder.message_body_container.setVisibility (View.VISIBLE);

      // if this is a image content, set as media. otherwise, keep the incoming disappearing timer bg
      if (row.hasImage() && !row.isLocation()) renderMedia(viewHolder, row);
      else viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_incoming_disappearing);
    }
    else if (row.isMagicWord())
    {
      renderMagicWord(viewHolder, row);
    }
    else if (row.isVoice())
    {
      renderVoice(viewHolder, row);
    }
    else if (row.isLocation())
    {
      renderLocation(viewHolder, row);
    }
    else if (row.hasImage())
    {
      renderMedia(viewHolder, row);

    }
    else if (row.isContactCard())
    {
      renderContactCard(viewHolder, row);
    }
    else if (row.isdisappearing || row.messagebody == null)
    {
      // Incoming disappearing text, or any remaining row with a null body, shows explodingbody on
      // the disappearing background.
      viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_incoming_disappearing);

      viewHolder.message_body.setLinkTextColor (outgoing_foreground);
      viewHolder.message_body_container.setPadding (bodySidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
      viewHolder.message_body.setText(row.explodingbody);
      viewHolder.message_body.setTextSize(16);
      viewHolder.message_body.setTextColor(outgoing_foreground);

      viewHolder.message_body_container.setVisibility (View.VISIBLE);
    }
    else
    {
      //render emoji only message
      boolean emojisOnlyMessage = true;
      // Checks whether the body is one to three emoji and nothing else; such messages are drawn
      // large without a bubble. The loop fails on the first non-emoji or when a fourth emoji would
      // be read. An empty body never enters the loop and so counts as emoji-only.
      for (int i = 0, emojiCount = 0; i < row.messagebody.length(); )
      {
        if(emojiCount >= 3)
        {
          emojisOnlyMessage = false;
          break;
        }

        // Asks for the emoji starting at i within the remaining length; an icon of 0 means no
        // emoji begins there.
        EmojiconHandler.EmojiIconAndLength emojiIcon = EmojiconHandler.getEmojiIconAndLength(mChatViewActivity, row.messagebody, row.messagebody.length() - i, i);

        if(emojiIcon.icon == 0)
        {
          emojisOnlyMessage = false;
          break;
        }

        i += emojiIcon.length;
        emojiCount++;
      }

      if(emojisOnlyMessage)
      {
        // Emoji-only rows drop padding and bubble; height and emoji size both become bigEmojiSize,
        // and both are reset at the top of getView.
        viewHolder.message_body_container.setPadding(0, 0, 0, 0);
        viewHolder.message_body.getLayoutParams().height = bigEmojiSize;
        viewHolder.message_body.setEmojiconSize(bigEmojiSize);
        viewHolder.message_main_bubble.setBackgroundDrawable(null);
      }
      else
      {
        if (isSystemMsg)
        {
          viewHolder.message_main_bubble.setBackgroundDrawable(null);
          viewHolder.message_body.setTextColor(systemMsgColor);
          viewHolder.message_body.setTextSize(15);
          if (rowHasEmoji) viewHolder.message_body.setEmojiconSize(systemMessageEmojiSize);
          // System text may span the screen minus both avatar columns, wider than the
          // maxMessageWidth set earlier in this method.
          viewHolder.message_body.setMaxWidth(screenWidth - (avatarWithBodyPaddingWidth * 2));
        }
        else
        {
          if (row.isoutgoing)
          {
            viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_blue_button);
            viewHolder.message_body.setTextColor(outgoing_foreground);
          }
          else
          {
            viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_light_gray_button);
            viewHolder.message_body.setTextColor(incoming_foreground);
          }
          viewHolder.message_body.setTextSize(16);

        }
        viewHolder.message_body_container.setPadding (bodySidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
      }

      // Set link color accoring to message body bg color
      // For outgoing messages, set link color to outgoing body foreground, for incoming set to common link blue
      viewHolder.message_body.setLinkTextColor (row.isoutgoing ? outgoing_foreground : textColorLinkBlue);

      // render mentions is needed
      if (row.sortedMentions != null)
      {
        // Mentions present means renderMentions sets the text itself, with a tappable span per
        // mention.
        renderMentions(viewHolder, row);
      }
      else // render regular message body
      {
        viewHolder.message_body.setText(row.messagebody);
      }

      viewHolder.message_body_container.setVisibility (View.VISIBLE);
    }

    // --- Render delivery status
    renderDeliveryOrReadStatus(viewHolder, row, isGroupChat);

    // --- render action message
    renderActionMessage(viewHolder, row);

    // render SELECTION
    renderSelection (viewHolder, isSelected);

    // render USER AVATAR
    renderUserAvatar(position, viewHolder, row, isSystemMsg);

    }

    return convertView;
  }

  /**
   * Adds the extra views a row kind needs to the holder the first time a recycled view meets that
   * kind, then keeps them. The default magic word holder goes inside the main bubble; polls and
   * events go into the bubble column; the image container is inserted at index 0 of the main
   * bubble, ahead of the existing children.
   */
  protected void lazyUIInitialization(ChatHistoryRow row, ChatRowViewHolder viewHolder)
  {
    // Location rows reuse the default magic word holder for their name and address block.
    if (row.isMagicWord() || row.isLocation()) //lazy initialization
    {
      if (viewHolder.magicWordsDefaultMessageHolder == null)
      {
        viewHolder.magicWordsDefaultMessageHolder = (RelativeLayout)mInflater.inflate(R.layout.magicwordsmessage, viewHolder.message_main_bubble, false);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.magicWordsDefaultMessageHolder.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // Centered in the bubble by default; renderLocation and the magic word renderers replace
        // these params.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(params);

        viewHolder.magicWordsImage = (SimpleDraweeView)viewHolder.magicWordsDefaultMessageHolder.findViewById(R.id.magic_words_image);
        viewHolder.magicWordsInfoTop = (EmojiconTextView)viewHolder.magicWordsDefaultMessageHolder.findViewById(R.id.magic_words_info_top);
        viewHolder.magicWordsInfoBottom = (EmojiconTextView)viewHolder.magicWordsDefaultMessageHolder.findViewById(R.id.magic_words_info_bottom);
        viewHolder.message_main_bubble.addView(viewHolder.magicWordsDefaultMessageHolder);
      }
    }

    switch(getItemViewType(row))
    {
      case MAGIC_POLL_VIEW_TYPE: // poll
        if (viewHolder.magicWordsPollHolder == null)
        {
          viewHolder.magicWordsPollHolder = new MagicWordPoll(getContext());
          viewHolder.magicWordsPollHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          viewHolder.message_bubbles.addView(viewHolder.magicWordsPollHolder);
        }
        break;

      case MAGIC_EVENT_VIEW_TYPE: // event
        if (viewHolder.magicWordsEventHolder == null)
        {
          viewHolder.magicWordsEventHolder = new MagicWordEvent(getContext());
          viewHolder.magicWordsEventHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          viewHolder.message_bubbles.addView(viewHolder.magicWordsEventHolder);
        }
        break;

      case IMAGE_VIDEO_VIEW_TYPE: // image content
        // Image views are found once and long-press is installed on each, for the same reason as
        // in createViewHolder.
        if (viewHolder.message_img_container == null)
        {
          viewHolder.message_img_container = (FrameLayout)mInflater.inflate(R.layout.message_image, viewHolder.message_main_bubble, false);
          viewHolder.message_img_container.setOnLongClickListener(rowLongClickListener);
          viewHolder.message_img  = (SimpleDraweeView)viewHolder.message_img_container.findViewById(R.id.messageImageContent);
          viewHolder.message_img_left_top_corner  = (ImageView)viewHolder.message_img_container.findViewById(R.id.corner_left_top);
          viewHolder.message_img_right_top_corner  = (ImageView)viewHolder.message_img_container.findViewById(R.id.corner_right_top);
          viewHolder.message_img_left_bottom_corner  = (ImageView)viewHolder.message_img_container.findViewById(R.id.corner_left_bottom);
          viewHolder.message_img_right_bottom_corner  = (ImageView)viewHolder.message_img_container.findViewById(R.id.corner_right_bottom);
          viewHolder.video_overlay = (RelativeLayout)viewHolder.message_img_container.findViewById(R.id.video_overlay);
          viewHolder.video_overlay.setOnLongClickListener(rowLongClickListener);
          viewHolder.video_duration = (TextView)viewHolder.message_img_container.findViewById(R.id.video_duration);
          viewHolder.video_play     = (ImageView)viewHolder.message_img_container.findViewById(R.id.video_play);
          viewHolder.video_look_eyes = (ImageView)viewHolder.message_img_container.findViewById(R.id.video_look_eyes);
          viewHolder.video_look_play = (ImageView)viewHolder.message_img_container.findViewById(R.id.video_look_play);
          viewHolder.video_look_unread = (ImageView)viewHolder.message_img_container.findViewById(R.id.video_look_unread);
          viewHolder.video_play.setOnLongClickListener(rowLongClickListener);
          viewHolder.video_progress_bar = (ProgressBar)viewHolder.message_img_container.findViewById(R.id.video_progress_bar);
          viewHolder.message_main_bubble.addView(viewHolder.message_img_container, 0);
        }

        // Runs on every bind of an image row so the corner tint follows the current video-stream
        // visibility.
        refreshRoundedImageCornersColor(viewHolder);

        break;
    }
  }

  /**
   * Tints the four corner overlays black while the activity's video stream fragment is visible and
   * removes the tint otherwise. Only the top-left corner's filter is checked, since this method is
   * the only place here that changes the filters and it changes all four together.
   */
  protected void refreshRoundedImageCornersColor(ChatRowViewHolder viewHolder)
  {
    if (mChatViewActivity.isVideoStreamFragmentVisible())//if video activity is visible
    {
      if (viewHolder.message_img_left_top_corner.getColorFilter() == null)
      {
        int color = getContext().getResources().getColor(android.R.color.black);

        viewHolder.message_img_left_top_corner.setColorFilter(color);
        viewHolder.message_img_left_bottom_corner.setColorFilter(color);
        viewHolder.message_img_right_top_corner.setColorFilter(color);
        viewHolder.message_img_right_bottom_corner.setColorFilter(color);
      }
    }
    else
    {
      if (viewHolder.message_img_left_top_corner.getColorFilter() != null)
      {
        viewHolder.message_img_left_top_corner.setColorFilter(null);
        viewHolder.message_img_left_bottom_corner.setColorFilter(null);
        viewHolder.message_img_right_top_corner.setColorFilter(null);
        viewHolder.message_img_right_bottom_corner.setColorFilter(null);
      }
    }
  }

  /**
   * Sets the bubble group's margins and, while the time column is showing, slides the time label.
   * With timeWidth 120 and shift 60 the bubbles move 60 px right and the label's left margin is
   * −60, half off screen; at shift 120 the margin is 0 and the label is fully shown. Reaction
   * icons and spaces are hidden meanwhile.
   */
  protected void updateTimeIfNeeded(ChatRowViewHolder viewHolder, ChatHistoryRow row)
  {
    int leftMargin;
    int rightMargin;

    // Outgoing rows have no right margin; incoming rows get the side margin on both sides.
    if (row.isoutgoing)
    {
      leftMargin = bubblesLeftRightMargins;
      rightMargin = 0;
    }
    else
    {
      leftMargin = bubblesLeftRightMargins;
      rightMargin = bubblesLeftRightMargins;
    }

    if (isTimeVisible())
    {
      // The shift replaces the left margin, pushing the bubbles right as the time column grows.
      leftMargin = currentTimeAnimationShiftValue;

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.timeView.getLayoutParams();
      params.leftMargin = (timeWidth - currentTimeAnimationShiftValue) * -1;
      viewHolder.timeView.setLayoutParams(params);
      viewHolder.timeView.setVisibility(View.VISIBLE);

      viewHolder.reactionIconRight.setVisibility(View.GONE);
      viewHolder.reactionIconLeftSpace.setVisibility(View.GONE);
      viewHolder.reactionIconRightSpace.setVisibility(View.GONE);
    }
    else
    {
      viewHolder.timeView.setVisibility(View.GONE);
    }

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.messageWithReactionsParent.getLayoutParams();
    params.setMargins(leftMargin, bubblesTopBottomMargins, rightMargin, bubblesTopBottomMargins);
  }

    /**
     * Turns each mention into a tappable span. Entries of sortedMentions look like "N token",
     * where N counts the body's '@' characters from 1. The loop walks the '@' positions; when the
     * count equals the next entry's N, that entry's span runs from the '@' to the next space or
     * the body's end.
     */
    public void renderMentions(ChatRowViewHolder viewHolder, final ChatHistoryRow row) {
        int atCount = 0;
        int mentionsIndex = 0;
        int mentionsCount = row.sortedMentions.size();
        final String message = row.messagebody;
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);

        int atIndex = message.indexOf('@');
        try {
            // Body "hi @a @b" with entries ["2 t"]: the '@' at index 3 is count 1 and is skipped;
            // the '@' at 6 is count 2, so indexes 6 to 8 become a span for t. Entries must be in
            // ascending order, since an entry whose N has already been passed is never matched and
            // blocks the ones after it.
            while (atIndex != -1 && mentionsIndex < mentionsCount) {
                atCount++;
                try {
                    final String [] mentionAtNumberAndPublicTokenSplit = row.sortedMentions.get(mentionsIndex).split(" ");
                    int atNumberForMention = Integer.parseInt(mentionAtNumberAndPublicTokenSplit[0]);
                    if (atNumberForMention == atCount) {
                        mentionsIndex++;
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                // Mention taps are ignored while any row is selected.
                                if (mSelectedRows.size() == 0) {
                                    openProfileScreen(null, mentionAtNumberAndPublicTokenSplit[1]);
                                }
                            }
                        };

                        int nextSpaceIndex = message.indexOf(' ', atIndex + 1);
                        if (nextSpaceIndex == -1) {
                            nextSpaceIndex = message.length();
                        }
                        ssb.setSpan(clickableSpan,
                                atIndex, nextSpaceIndex,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    atIndex = message.indexOf('@', atIndex + 1);
                }
                catch (Exception e){
                    e.printStackTrace();
                    // A malformed entry stops the walk; the finally block still sets the text with
                    // the spans built so far.
                    return;
                }
            }
        }
        finally{
            // Runs on normal completion and on the early return alike, so the body never keeps the
            // previous row's text.
            viewHolder.message_body.setText(ssb);
        }
    }


    /**
     * Draws the status line under an outgoing message. It works out which status type the row
     * holds now, compares the row's id with the last and the new snapshots of the newest message
     * per type, and then shows, hides or hands the label to the animation helper. In group chats
     * read state comes from the reader-jid maps and the label lists reader first names.
     */
    private void renderDeliveryOrReadStatus(final ChatRowViewHolder viewHolder, final ChatHistoryRow row, boolean isGroupChat) {
        // While the row view has transient state, as set through View.setHasTransientState, its
        // label is left as it is.
        if (!ViewCompat.hasTransientState(viewHolder.rowView)) {
            // Pending chats, incoming messages and DELIVERY_STATUS_RECEIVED_SYSTEM_MSG rows never show a label. The
            // compound drawable is cleared because recycled views may still carry the group-read
            // eye icon.
            if (chatContact.shouldShowMessagesAsPending() || !row.isoutgoing || row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG) {
                viewHolder.message_delivery_status.setVisibility(View.GONE);
                ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);} else {
                // The type this row would hold now: read, delivered or sent in solo chats, only
                // sent in group chats; -1 when none applies.
                int deliveryStatusLastMessageType = -1;
                if(!isGroupChat) {
                    if (row.readTimestamp != 0)
                        deliveryStatusLastMessageType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_READ;
                    else if (row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_CLIENT_RECEIVED)
                        deliveryStatusLastMessageType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_DELIVERED;
                    else if (row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_SERVER_RECEIVED)
                        deliveryStatusLastMessageType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_SENT;
                }else{
                    if(row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_SERVER_RECEIVED)
                        deliveryStatusLastMessageType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_SENT;
                }

                // Non-null only when the row's current type has a newest message in the new
                // snapshot; compared with the row's id below.
                String newLastMessageOfDeliveryStatusTypeId = null;
                if (deliveryStatusLastMessageType != -1)
                    newLastMessageOfDeliveryStatusTypeId = newLastDeliveryStatusMessagesOfTypeIds
                            .getLastDeliveryStatusMessageOfTypeId(deliveryStatusLastMessageType);
                // Whether the previous snapshot named this row as the newest sent message; every
                // animated case uses it to pick its starting label.
                boolean wasPreviousLastSentMessage = row.xmppid
                        .equals(lastDeliveryStatusMessagesOfTypeIds
                                .getLastDeliveryStatusMessageOfTypeId(LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_SENT));

                boolean wasPreviousLastReceivedMessage = false;
                boolean wasPreviousLastReadMessage = false;
                boolean wasPreviousGroupReadMessage = false;
                boolean isCurrentGroupReadMessage = false;
                String previousGroupReadNames = "";
                String currentGroupReadNames = "";


                if(!isGroupChat) {
                    wasPreviousLastReceivedMessage = row.xmppid
                            .equals(lastDeliveryStatusMessagesOfTypeIds
                                    .getLastDeliveryStatusMessageOfTypeId(LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_DELIVERED));
                    wasPreviousLastReadMessage = row.xmppid
                            .equals(lastDeliveryStatusMessagesOfTypeIds
                                    .getLastDeliveryStatusMessageOfTypeId(LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_READ));
                }else{
                    wasPreviousGroupReadMessage = lastReadMessageIdsToGroupRosterJidsMap.containsKey(row.xmppid);
                    isCurrentGroupReadMessage = newLastReadMessageIdsToGroupRosterJidsMap.containsKey(row.xmppid);

                    // Builds up to four reader first names for the previous snapshot. Unknown
                    // contacts are skipped without counting, and the remainder counts every jid
                    // not named. Six jids with the second unknown give the names for jids 1, 3, 4
                    // and 5 followed by "+2".
                    if (wasPreviousGroupReadMessage) {
                        ArrayList<String> jidsThatReadMessage = lastReadMessageIdsToGroupRosterJidsMap.get(row.xmppid);
                        Iterator<String> oldReadNamesIter = jidsThatReadMessage.iterator();
                        if (oldReadNamesIter.hasNext()) // to make sure that there's something in the list since the map could've saved an empty array list
                        {
                            ContactsStateManager manager = mChatViewActivity.getContactsStateManager();
                            ArrayList<String> contactFirstNames = new ArrayList<>(5);
                            int i = 0;
                            int notFoundContactsCount = 0;
                            while (oldReadNamesIter.hasNext() && i < 4) {
                                ContactObj contact = manager.getContactByJIDOrPublicToken(oldReadNamesIter.next());
                                if(contact == null) {
                                    notFoundContactsCount++;
                                    continue;
                                }
                                contactFirstNames.add(contact.getFirstName());
                                i++;
                            }
                            int remainingReadNamesCount = jidsThatReadMessage.size() - i;
                            if (remainingReadNamesCount > 0)
                                contactFirstNames.add("+" + remainingReadNamesCount);
                            previousGroupReadNames = TextUtils.join(", ", contactFirstNames);
                        }
                    }if (isCurrentGroupReadMessage) {
                        // The same name list for the new snapshot; comparing it with the previous
                        // list decides between a cross-fade and a fade-in.
                        ArrayList<String> jidsThatReadMessage = newLastReadMessageIdsToGroupRosterJidsMap.get(row.xmppid);
                        Iterator<String> newReadNamesIter = jidsThatReadMessage.iterator();
                        if (newReadNamesIter.hasNext()) // to make sure that there's something in the list since the map could've saved an empty array list
                        {
                            ContactsStateManager manager = mChatViewActivity.getContactsStateManager();
                            ArrayList<String> contactFirstNames = new ArrayList<>(5);
                            int i = 0;
                            int notFoundContactsCount = 0;
                            while (newReadNamesIter.hasNext() && i < 4) {
                                ContactObj contact = manager.getContactByJIDOrPublicToken(newReadNamesIter.next());
                                if(contact == null) {
                                    notFoundContactsCount++;
                                    continue;
                                }
                                contactFirstNames.add(contact.getFirstName());
                                i++;
                            }
                            int remainingReadNamesCount = jidsThatReadMessage.size() - i;
                            if (remainingReadNamesCount > 0)
                                contactFirstNames.add("+" + remainingReadNamesCount);
                            currentGroupReadNames = TextUtils.join(", ", contactFirstNames);
                        }
                    }
                }



                // Cleared first so a recycled view doesn't keep the failed-message listener set in
                // the DELIVERY_STATUS_ERROR case.
                viewHolder.message_delivery_status.setOnClickListener(null);
                final int deliveryStatus;
                // DELIVERY_STATUS_READ is a synthetic "read" state, not a stored deliverystatus. It takes priority
                // over any delivery value the row holds.
                if(row.readTimestamp != 0  || loadedReadGroupMessageIds.contains(row.xmppid))
                    deliveryStatus = ChatHistoryRow.DELIVERY_STATUS_READ;
                else
                    deliveryStatus = row.deliverystatus;

                // The SERVER_RECEIVED, CLIENT_RECEIVED and READ cases share one pattern. If the row is now the latest of its type, it
                // cross-fades from the label it previously held, keeps that label, or fades in. If
                // it lost that role, it fades out its old label. Otherwise it is hidden.
                switch (deliveryStatus) {
                    case ChatHistoryRow.DELIVERY_STATUS_SENDING:

                        // A sending row shows the no-network label only while offline, otherwise
                        // no label. Connectivity is read on each bind, so the label only changes
                        // when the row is rebound.
                        if (!AndroidUtil.isConnectedToInternet(mChatViewActivity)) {
                            setMessageDeliveryStatusVisible(viewHolder);
                            viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_NO_NETWORK);
                        } else
                            viewHolder.message_delivery_status.setVisibility(View.GONE);
                        ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        break;

                    case ChatHistoryRow.DELIVERY_STATUS_SERVER_RECEIVED:
                        // Animated: the row that is now the newest sent one keeps its label or
                        // fades it in; the row that held that role fades its old label out; all
                        // others hide.
                        if (deliveryStatusAnimate) {
                            if (row.xmppid.equals(newLastMessageOfDeliveryStatusTypeId)) {
                                if (wasPreviousLastSentMessage) {
                                    setMessageDeliveryStatusVisible(viewHolder);
                                    viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                                } else {
                                    viewHolder.message_delivery_status.setCurrentText(
                                            DELIVERY_STATUS_SENT);
                                    ChatViewAnimationHelper.startDeliveryStatusFadeInAnim(mChatViewActivity, viewHolder, row);

                                }
                            } else if (wasPreviousLastSentMessage) {
                                viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                                ChatViewAnimationHelper.startDeliveryStatusFadeOutAnim(mChatViewActivity, viewHolder, row);
                            } else
                                viewHolder.message_delivery_status.setVisibility(View.GONE);
                        } else {
                            // Without animation only the previous snapshot counts, so the label
                            // appears only on the row it names.
                            setMessageDeliveryStatusVisible(viewHolder);
                            if (wasPreviousLastSentMessage)
                                viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                            else
                                viewHolder.message_delivery_status.setVisibility(View.GONE);
                        }
                        ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        break;

                    // Failed rows always show the label, whatever the snapshots say, and tapping
                    // it opens MessageErrorOptionsDialog for the row.
                    case ChatHistoryRow.DELIVERY_STATUS_ERROR:
                        viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_FAILED_TO_SEND);
                        setMessageDeliveryStatusVisible(viewHolder);
                        final View.OnClickListener errorClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new MessageErrorOptionsDialog(mChatViewActivity, row).show();
                            }
                        };
                        viewHolder.message_delivery_status.setOnClickListener(errorClickListener);
                        ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        break;

                    // A row that is now the newest delivered one cross-fades from "sent" if it was
                    // the newest sent, keeps "delivered" if it already held it, and otherwise
                    // fades in; losing the role fades out whichever label it had.
                    case ChatHistoryRow.DELIVERY_STATUS_CLIENT_RECEIVED:
                        if (deliveryStatusAnimate) {
                            if (row.xmppid
                                    .equals(newLastMessageOfDeliveryStatusTypeId)) {
                                if (wasPreviousLastSentMessage) {
                                    setMessageDeliveryStatusVisible(viewHolder);
                                    ChatViewAnimationHelper.initializeDeliveryStatusTextTransitionAnim(mChatViewActivity, viewHolder, DELIVERY_STATUS_SENT, DELIVERY_STATUS_DELIVERED, row);
                                } else if (wasPreviousLastReceivedMessage) {
                                    setMessageDeliveryStatusVisible(viewHolder);
                                    viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_DELIVERED);
                                } else {
                                    viewHolder.message_delivery_status.setCurrentText(
                                            DELIVERY_STATUS_DELIVERED);

                                    ChatViewAnimationHelper.startDeliveryStatusFadeInAnim(mChatViewActivity, viewHolder, row);


                                }
                            } else if (wasPreviousLastSentMessage) {
                                viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                                ChatViewAnimationHelper.startDeliveryStatusFadeOutAnim(mChatViewActivity, viewHolder, row);
                            } else if (wasPreviousLastReceivedMessage) {
                                viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_DELIVERED);
                                ChatViewAnimationHelper.startDeliveryStatusFadeOutAnim(mChatViewActivity, viewHolder, row);
                            } else
                                viewHolder.message_delivery_status.setVisibility(View.GONE);
                        } else {
                            setMessageDeliveryStatusVisible(viewHolder);
                            if (wasPreviousLastSentMessage)
                                viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                            else if (wasPreviousLastReceivedMessage)
                                viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_DELIVERED);
                            else
                                viewHolder.message_delivery_status.setVisibility(View.GONE);
                        }
                        ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        break;

                    case ChatHistoryRow.DELIVERY_STATUS_READ:
                        if(!isGroupChat) {
                            // The read label embeds the read time from readTimestamp, formatted
                            // with the pattern chosen in initReadStatusTimeFormatter.
                            final String readStatusString = getContext().getString(R.string.read, readStatusTimeFormatter.format(new Date(row.readTimestamp)));
                            if (deliveryStatusAnimate) {
                                if (row.xmppid.equals(newLastMessageOfDeliveryStatusTypeId)) {

                                    if (wasPreviousLastSentMessage) {
                                        setMessageDeliveryStatusVisible(viewHolder);
                                        ChatViewAnimationHelper.initializeDeliveryStatusTextTransitionAnim(mChatViewActivity, viewHolder, DELIVERY_STATUS_SENT, readStatusString, row);

                                    } else if (wasPreviousLastReceivedMessage) {
                                        setMessageDeliveryStatusVisible(viewHolder);
                                        ChatViewAnimationHelper.initializeDeliveryStatusTextTransitionAnim(mChatViewActivity, viewHolder, DELIVERY_STATUS_DELIVERED, readStatusString, row);
                                    } else if (wasPreviousLastReadMessage) {
                                        setMessageDeliveryStatusVisible(viewHolder);
                                        viewHolder.message_delivery_status.setCurrentText(readStatusString);
                                    } else {
                                        viewHolder.message_delivery_status.setCurrentText(readStatusString);

                                        ChatViewAnimationHelper.startDeliveryStatusFadeInAnim(mChatViewActivity, viewHolder, row);
                                    }
                                } else if (wasPreviousLastSentMessage) {
                                    viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                                    ChatViewAnimationHelper.startDeliveryStatusFadeOutAnim(mChatViewActivity, viewHolder, row);
                                } else if (wasPreviousLastReceivedMessage) {
                                    viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_DELIVERED);
                                    ChatViewAnimationHelper.startDeliveryStatusFadeOutAnim(mChatViewActivity, viewHolder, row);
                                } else if (wasPreviousLastReadMessage) {
                                    viewHolder.message_delivery_status.setCurrentText(readStatusString);
                                    ChatViewAnimationHelper.startDeliveryStatusFadeOutAnim(mChatViewActivity, viewHolder, row);
                                } else
                                    viewHolder.message_delivery_status.setVisibility(View.GONE);
                            } else {
                                setMessageDeliveryStatusVisible(viewHolder);
                                if (wasPreviousLastSentMessage)
                                    viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                                else if (wasPreviousLastReceivedMessage)
                                    viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_DELIVERED);
                                else if (wasPreviousLastReadMessage)
                                    viewHolder.message_delivery_status.setCurrentText(readStatusString);
                                else
                                    viewHolder.message_delivery_status.setVisibility(View.GONE);
                            }
                            ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        }else{
                            //read eye icon in front of text
                            if (deliveryStatusAnimate) {
                                // In group chats being the newest read row means having a reader
                                // list in the new map, not matching a single id; the label then
                                // lists reader names with the eye icon set in front of the current
                                // text view.
                                if (isCurrentGroupReadMessage) {

                                    if (wasPreviousLastSentMessage) {
                                        setMessageDeliveryStatusVisible(viewHolder);
                                        ChatViewAnimationHelper.initializeDeliveryStatusTextTransitionAnim(mChatViewActivity, viewHolder, DELIVERY_STATUS_SENT, currentGroupReadNames, row);

                                    } else if (wasPreviousGroupReadMessage) {
                                        setMessageDeliveryStatusVisible(viewHolder);
                                        // Cross-fades from the old reader names to the new ones,
                                        // for example when another member reads the same message.
                                        ChatViewAnimationHelper.initializeDeliveryStatusTextTransitionAnim(mChatViewActivity, viewHolder, previousGroupReadNames, currentGroupReadNames, row);
                                    } else {
                                        viewHolder.message_delivery_status.setCurrentText(currentGroupReadNames);

                                        ChatViewAnimationHelper.startDeliveryStatusFadeInAnim(mChatViewActivity, viewHolder, row);
                                    }
                                } else if (wasPreviousLastSentMessage) {
                                    viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                                    ChatViewAnimationHelper.startDeliveryStatusFadeOutAnim(mChatViewActivity, viewHolder, row);
                                } else if (wasPreviousGroupReadMessage) {
                                    viewHolder.message_delivery_status.setCurrentText(previousGroupReadNames);
                                    ChatViewAnimationHelper.startDeliveryStatusFadeOutAnim(mChatViewActivity, viewHolder, row);
                                }  else
                                    viewHolder.message_delivery_status.setVisibility(View.GONE);
                            } else {
                                setMessageDeliveryStatusVisible(viewHolder);
                                if (wasPreviousLastSentMessage)
                                    viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                                else if (wasPreviousGroupReadMessage)
                                    viewHolder.message_delivery_status.setCurrentText(previousGroupReadNames);
                                else
                                    viewHolder.message_delivery_status.setVisibility(View.GONE);
                            }
                            ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(readEyeDrawable, null, null, null);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Restores full opacity and zero bottom margin before showing the label, so values left on a
     * recycled view don't carry over to the new row.
     */
    private void setMessageDeliveryStatusVisible(ChatRowViewHolder viewHolder) {
        final ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) viewHolder.message_delivery_status.getLayoutParams());
        layoutParams.bottomMargin = 0;
        viewHolder.message_delivery_status.setAlpha(1.f);
        viewHolder.message_delivery_status.setVisibility(View.VISIBLE);
    }

    /**
     * True while the shift is moving or resting at timeWidth. It is false before any animation has
     * run (0) and once hiding has finished at bubblesLeftRightMargins.
     */
    private boolean isTimeVisible() {
        return currentTimeAnimationShiftValue != 0 && currentTimeAnimationShiftValue != bubblesLeftRightMargins;
    }

    /**
     * Shows the action prompt for rows with an actionType whose text is non-empty and removes the
     * bubble background. For group link actions both the body container and the button end up
     * hidden.
     */
    private void renderActionMessage(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        if (row.actionType != null) {
            // generateActionText returns null for types it does not know, which hides the button.
            SpannableString text = generateActionText(getContext(), row);
            if (text == null || text.length() <= 0) {
                viewHolder.actionPromptButton.setVisibility(View.GONE);
            } else {
                // default render of action message
                viewHolder.actionPromptButton.setText(text);
                viewHolder.actionPromptButton.setVisibility(View.VISIBLE);
                viewHolder.message_main_bubble.setBackgroundDrawable(null);

                if (isShowOnlyActionButton(row)) {
                    viewHolder.message_body_container.setVisibility(View.GONE);
                }

                viewHolder.actionPromptButton.setTextSize(15);
            }
            // render specific types of action message
            if (row.isGroupLinkAction()) {
                viewHolder.actionPromptButton.setVisibility(View.GONE);
            }
        } else {
            viewHolder.actionPromptButton.setVisibility(View.GONE);
        }
    }

    private boolean isShowOnlyActionButton(ChatHistoryRow row) {
        return row.isGroupLinkAction();
    }

    /**
     * Renders image, GIF, video and live video rows into the lazily added image container. It
     * sizes the container, then picks a blurred preview for disappearing media whose countdown has
     * not started, a video thumbnail, or the full image or GIF, and finally installs video or
     * image openers.
     */
    private void renderMedia(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        viewHolder.message_main_bubble.setBackgroundDrawable(null);
        viewHolder.message_img_container.setVisibility(View.VISIBLE);
        viewHolder.video_overlay.setVisibility(View.GONE);
        RelativeLayout.LayoutParams scaledImageParams = generateScaledImageParams(row);
        // Live videos use a fixed 200:120 box at 62.5% of maxMessageWidth; with 723 px that is 451
        // × 270.
        if (row.isLiveVideo()) {
            scaledImageParams.width = (int) (maxMessageWidth*2.5f/4);
            scaledImageParams.height = (int) (scaledImageParams.width*120f / 200);
            viewHolder.message_img_container.setLayoutParams(scaledImageParams);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledImageParams.width, scaledImageParams.height);
            viewHolder.message_img.setLayoutParams(params);
            // The exploding counter views double as the live badge here, so any countdown text
            // refreshDisappearingCounter set earlier is hidden first.
            viewHolder.exploding_counter_left.setVisibility(View.GONE);
            viewHolder.exploding_counter_right.setVisibility(View.GONE);
            if (mChatViewActivity.checkLiveVideoStatus(row.xmppid)) {
                final int hPadding = ViewUtils.getPxFromDP(getContext(), 6f);
                if (row.isoutgoing) {
                    // Outgoing rows put the badge in the left counter, incoming rows in the right
                    // one.
                    viewHolder.exploding_counter_left.setText(R.string.live_word);
                    viewHolder.exploding_counter_left.setVisibility(View.VISIBLE);
                    viewHolder.exploding_counter_left.setTextColor(Color.WHITE);
                    viewHolder.exploding_counter_left.setBackground(getContext().getResources().getDrawable(R.drawable.common_live_shape));
                    viewHolder.exploding_counter_left.setPadding(hPadding, 1, hPadding, 3);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.exploding_counter_left.getLayoutParams();
                    layoutParams.rightMargin = ViewUtils.getPxFromDP(getContext(), 8f);
                    viewHolder.exploding_counter_left.setGravity(Gravity.CENTER_VERTICAL);
                    viewHolder.exploding_counter_left.setLayoutParams(layoutParams);
                } else {
                    viewHolder.exploding_counter_right.setText(R.string.live_word);
                    viewHolder.exploding_counter_right.setVisibility(View.VISIBLE);
                    viewHolder.exploding_counter_right.setTextColor(Color.WHITE);
                    viewHolder.exploding_counter_right.setBackground(getContext().getResources().getDrawable(R.drawable.common_live_shape));
                    viewHolder.exploding_counter_right.setPadding(hPadding, 1, hPadding, 3);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.exploding_counter_right.getLayoutParams();
                    layoutParams.leftMargin = ViewUtils.getPxFromDP(getContext(), 8f);
                    viewHolder.exploding_counter_right.setGravity(Gravity.CENTER_VERTICAL);
                    viewHolder.exploding_counter_right.setLayoutParams(layoutParams);
                }
            }
        } else {
            viewHolder.message_img_container.setLayoutParams(scaledImageParams);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledImageParams.width, scaledImageParams.height);
            viewHolder.message_img.setLayoutParams(params);
        }
        // Media not yet opened shows a blurred, low-quality copy of the local image, decoded and
        // blurred on the calling thread. A failed load only logs and leaves the view's previous
        // image in place.
        if (isDisappearingButNotStarted(row)) {
            try {
                Bitmap bitmap = ImageUtils.loadFromUri(Uri.parse("file://" + row.getImagePath()));
                bitmap = ImageUtils.rescaleBitmapToLowQualityPreview(bitmap);
                bitmap = ImageUtils.blurBitmap(bitmap, 25f, getContext());
                viewHolder.message_img.setImageBitmap(bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (row.isGif()) {
                // GIFs are prefetched into the disk cache while their countdown waits to start.
                preloadGif(scaledImageParams, row);
            }
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, true, true, Color.BLACK, 0.8f);
            // Keeps the start label set by getView visible next to the blurred preview.
            viewHolder.message_body_container.setVisibility(View.VISIBLE);
        } else if (row.isVideo() && !row.isGif()) {
            renderVideo(viewHolder, row);
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, true, true, Color.WHITE, 0.95f);
        } else {
            if (row.isGif()) {
                renderGif(viewHolder, row);
            } else {
                renderImage(viewHolder, row);
            }
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, true, true, Color.WHITE, 1.0f);
        }

        // Video rows get a VideoOpener on the container and overlay; other rows get an ImageOpener
        // on the bubble and body as well, replacing the rowClickListener getView installed.
        if (row.isVideo()) {
            VideoOpener videoOpener = new VideoOpener(viewHolder, row);
            viewHolder.message_img_container.setOnClickListener(videoOpener);
            viewHolder.video_overlay.setOnClickListener(videoOpener);
        } else {
            ImageOpener imageOpener = new ImageOpener(viewHolder, row);
            viewHolder.message_main_bubble.setOnClickListener(imageOpener);
            viewHolder.message_body.setOnClickListener(imageOpener);
            viewHolder.message_img_container.setOnClickListener(imageOpener);
            viewHolder.video_overlay.setOnClickListener(imageOpener);
        }
    }

    /**
     * Draws a contact card as an avatar icon plus the contact's name and a '>' marker, clamps it
     * to the big width, and opens the card's profile on tap.
     */
    private void renderContactCard(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        ContactsStateManager contactsStateManager = mChatViewActivity.getContactsStateManager();
        Bitmap contactCardAvatar = row.getContactCardAvatar(contactsStateManager);
        if (contactCardAvatar != null) {
            viewHolder.start_timer_and_contact_card_icon.setImageBitmap(contactCardAvatar);
        } else {
            // Without a stored avatar, a temporary contact built from the card's name and jid
            // supplies a placeholder image.
            final ContactObj stubGroupContact = ContactObj.createTempUserContact(row.getContactCardName(), row.contactcardjid);
            viewHolder.start_timer_and_contact_card_icon.setImageBitmap(stubGroupContact.getPlaceholderAvatar(getContext()));
        }
        LinearLayout.LayoutParams contactAvatarParams = (LinearLayout.LayoutParams) viewHolder.start_timer_and_contact_card_icon.getLayoutParams();
        contactAvatarParams.rightMargin = contactCardAvatarRightMargin;
        contactAvatarParams.bottomMargin = startTimerAndContactCardIconBottomMargin;
        viewHolder.start_timer_and_contact_card_icon.setVisibility(View.VISIBLE);

        //set background
        if (row.isdisappearing) {
            viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_incoming_disappearing);
            viewHolder.message_body.setTextColor(outgoing_foreground);
        } else {
            viewHolder.message_main_bubble.setBackgroundResource(row.isoutgoing ? R.drawable.message_light_blue_button : R.drawable.message_light_gray_button);
            viewHolder.message_body.setTextColor(textColorLinkBlue);
        }
        //set text
        viewHolder.message_body_container.setPadding(contactCardPaddingLeft, contactCardPaddingTop, contactCardPaddingRight, contactCardPaddingBottom);
        String textForDisplay = row.getContactCardName() + " >";
        viewHolder.message_body.setText(textForDisplay);
        viewHolder.message_body.setTextSize(16);
        viewHolder.message_body.setGravity(Gravity.CENTER);
        viewHolder.message_body_container.setVisibility(View.VISIBLE);

        //this needs for setting correct container width
        viewHolder.message_body_container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int width = viewHolder.message_body_container.getMeasuredWidth();
        // The container is measured without constraints to get its natural width; a card wider
        // than maxMessageWithBigMagicWordWidth is clamped, and the body's text width shrinks by
        // the icon's width and 2dp so the name wraps instead.
        if (width > maxMessageWithBigMagicWordWidth) {
            viewHolder.message_body_container.getLayoutParams().width = maxMessageWithBigMagicWordWidth;
            viewHolder.message_body.setMaxWidth(maxMessageWidth - contactCardAvatarWidth - ViewUtils.getPxFromDP(getContext(), 2f));
        }

        //onClick open the contact card profile
        ContactCardOpener onContactClickListener = new ContactCardOpener(row);
        viewHolder.message_body.setOnClickListener(onContactClickListener);
        viewHolder.message_main_bubble.setOnClickListener(onContactClickListener);
    }

    /**
     * Draws a voice note as a bubble of spaces whose length grows with the duration, with a
     * seconds label on the side chosen by getEmptyStubsForVoiceMessage. The unread dot shows until
     * the first tap marks the row read.
     */
    private void renderVoice(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        if (row.isoutgoing) {
            viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_voice_right);
            viewHolder.message_body.setTextColor(textColorLinkBlue);
            viewHolder.message_body_container.setPadding(voiceDurationSidePadding, bodyTopPadding, bodySidePadding, bodyBottomPadding);
        } else {
            if (row.isdisappearing) {
                viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_voice_left_disappearing);
                viewHolder.message_body.setTextColor(outgoing_foreground);
            } else {
                viewHolder.message_main_bubble.setBackgroundResource(R.drawable.message_voice_left);
                viewHolder.message_body.setTextColor(textColorLinkBlue);
            }
            viewHolder.message_body_container.setPadding(bodySidePadding, bodyTopPadding, voiceDurationSidePadding, bodyBottomPadding);
        }
        // Durations below one second, including 0, show as 1; the fraction is dropped, so 4.9 s
        // shows as 4.
        int voiceDuration = Math.max((int) row.voiceDuration, 1);
        viewHolder.message_body.setText(getEmptyStubsForVoiceMessage(voiceDuration, row.isoutgoing));
        viewHolder.message_body.setTextSize(16);
        viewHolder.message_body_container.setVisibility(View.VISIBLE);
        viewHolder.voice_unread_right.setVisibility(row.ismediaunread ? View.VISIBLE : View.GONE);

    }

    /**
     * Draws a location as the local map image and, when locationInfo has content, a name and
     * address block below it with square top and rounded bottom corners.
     */
    private void renderLocation(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        // Size comes from the row's image dimensions; the params are applied to the image
        // container at the end, after the alignment rules below are added.
        RelativeLayout.LayoutParams scaledImageParams = generateScaledImageParams(row);
        viewHolder.video_overlay.setVisibility(View.GONE);
        renderImage(viewHolder, row);

        LocationOpener onLocationClickListener = new LocationOpener(row);
        viewHolder.message_img_container.setOnClickListener(onLocationClickListener);
        if (row.locationInfo != null && row.locationInfo.length() > 0) { // we have to render two parts - top part with image and bottom part with description
            viewHolder.magicWordsDefaultMessageHolder.setOnClickListener(onLocationClickListener);
            viewHolder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);
            viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);
            // GradientDrawable radii come in pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so the four leading zeros square the top corners where the
            // block meets the image.
            float[] corners = new float[]{0, 0, 0, 0, bubbleCornerRadius, bubbleCornerRadius, bubbleCornerRadius, bubbleCornerRadius};
            setBackgroundResourceCorners(viewHolder, corners, row);

            // Only the top corner overlays are shown, since the image's bottom edge joins the text
            // block.
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, false, false, Color.WHITE, 1f);

            // render inner images and texts
            scaledImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            scaledImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            int imageContainerId = viewHolder.message_img_container.getId();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledImageParams.width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, imageContainerId);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(layoutParams);
            viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);

            int iconSize = ViewUtils.getPxFromDP(getContext(), 14f);
            RelativeLayout.LayoutParams icLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            icLayoutParams.topMargin = ViewUtils.getPxFromDP(getContext(), 3f);
            icLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            icLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            viewHolder.magicWordsImage.setLayoutParams(icLayoutParams);
            viewHolder.magicWordsImage.setVisibility(View.VISIBLE);

            float textSize = getContext().getResources().getDimension(R.dimen.location_magic_text_size);
            RelativeLayout.LayoutParams topTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topTextLayoutParams.leftMargin = ViewUtils.getPxFromDP(getContext(), 6f);
            topTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, viewHolder.magicWordsImage.getId());
            topTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            viewHolder.magicWordsInfoTop.setLayoutParams(topTextLayoutParams);
            viewHolder.magicWordsInfoTop.setGravity(GRAVITY_START);
            viewHolder.magicWordsInfoTop.setTextSize(textSize);
            viewHolder.magicWordsInfoTop.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams bottomTestLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bottomTestLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            bottomTestLayoutParams.addRule(RelativeLayout.BELOW, viewHolder.magicWordsInfoTop.getId());
            bottomTestLayoutParams.topMargin = ViewUtils.getPxFromDP(getContext(), 2f);
            viewHolder.magicWordsInfoBottom.setLayoutParams(bottomTestLayoutParams);
            viewHolder.magicWordsInfoBottom.setGravity(GRAVITY_START);
            viewHolder.magicWordsInfoBottom.setTextSize(textSize);
            viewHolder.magicWordsInfoBottom.setVisibility(View.VISIBLE);

            if (row.isdisappearing) {
                viewHolder.magicWordsInfoTop.setTextColor(outgoing_foreground);
            } else {
                viewHolder.magicWordsInfoTop.setTextColor(textColorLinkBlue);
            }

            viewHolder.magicWordsInfoBottom.setTextColor(magicWordsBottomTextColor);

            // A missing key throws JSONException, leaving the icon or texts not yet set with
            // whatever this recycled view last showed.
            try {
                String iconUrl = row.locationInfo.getString("foursquareIconPrefix") + "bg_88.png";
                DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(ImageUtils.sanitizeUri(iconUrl)).build();
                viewHolder.magicWordsImage.setController(controller);

                String magicWordsText = row.locationInfo.getString("locationName");
                String magicWordsTextSecong = row.locationInfo.getString("address");

                viewHolder.magicWordsInfoTop.setText(magicWordsText != null ? magicWordsText : "");
                viewHolder.magicWordsInfoBottom.setText(magicWordsTextSecong != null ? magicWordsTextSecong : "");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, true, true, true, Color.WHITE, 1f);
        }

        viewHolder.message_img_container.setLayoutParams(scaledImageParams);
        viewHolder.message_img_container.setVisibility(View.VISIBLE);
    }

    /**
     * Renders a magic word row according to its word: link previews, drawings, system-style
     * notices, song, zoo, rock and speed cards, weather, events, polls and video links. A
     * JSONException from magicInfo ends rendering at that point and is only logged.
     */
    private void renderMagicWord(ChatRowViewHolder holder, ChatHistoryRow row) {
        try {
            // renderLinkMessage caps these at two lines and one line, so the limits are lifted
            // again for every other magic word.
            holder.magicWordsInfoTop.setMaxLines(Integer.MAX_VALUE);
            holder.magicWordsInfoBottom.setMaxLines(Integer.MAX_VALUE);

            // preset
            holder.magicWordsDefaultMessageHolder.setOnClickListener(rowClickListener);
            holder.magicWordsDefaultMessageHolder.setOnLongClickListener(rowLongClickListener);

            switch (row.magicWord) {

                case "google":
                    JSONObject link = null;
                    boolean onlyMessageText = true;
                    // Only non-disappearing rows show the link preview; disappearing ones show
                    // explodingbody with no preview.
                    if (!row.isdisappearing) {
                        link = row.magicInfo.getJSONArray("links").getJSONObject(0);
                        // without a title the link preview has not been fetched yet
                        if(!link.has("title")) {
                            // At most one fetch per row at a time; the callback's constructor adds
                            // the row to linksBeingParsed before the task starts.
                            if(!linksBeingParsed.contains(row))
                                AsyncTaskCompat.executeParallel(new MagicWordsUtils.ParseLinksTask(new OnLinksParsedCallback(row), row.magicInfo.getJSONArray("links")));
                        }
                        else{
                            // A fetched but empty title leaves the row as plain text with no
                            // preview.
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

                    // renderLinkMessage runs after the body is set up because it replaces the body
                    // container's layout params.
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
                    holder.message_body.setMaxWidth(screenWidth - (2 * avatarWithBodyPaddingWidth));
                    holder.message_body_container.setVisibility(View.VISIBLE);
                    break;

                case "song":
                    setupDefaultMagicMessageWithTitle(holder.magicWordsImage, holder.magicWordsInfoTop, holder.magicWordsInfoBottom);

                    int musicEmoji = EmojiconHandler.getEmojiIconAndLength(mChatViewActivity, "\uD83C\uDFB5", "\uD83C\uDFB5".length(), 0).icon;
                    holder.magicWordsImage.setImageResource(musicEmoji);
                    holder.magicWordsInfoTop.setText(R.string.listening_to);
                    holder.magicWordsInfoTop.setTextColor(magicWordsTopTextColor);

                    // A missing artist or title throws here and ends rendering before the tap
                    // listener is set.
                    final String artist = row.magicInfo.getString("artist");
                    final String songTitle = row.magicInfo.getString("title");
                    String songInfo = artist+"\n"+songTitle;
                    holder.magicWordsInfoBottom.setText(songInfo);
                    holder.magicWordsInfoBottom.setTextSize(16);
                    holder.magicWordsInfoBottom.setTextColor(row.isdisappearing ? outgoing_foreground : textColorLinkBlue);

                    holder.magicWordsDefaultMessageHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // In selection mode a tap only toggles the row.
                            if(mChatViewActivity.getActionMode()!=null) {
                                if(isActionMenuAcceptable(row))
                                    toggleRowSelected(row);
                                return;
                            }
                            // Asks one specific music app component to play by artist and title;
                            // resolveActivity checks that it is installed, and a toast reports
                            // when it is not.
                            Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                            intent.setComponent(new ComponentName("com.spotify.music","com.spotify.music.MainActivity"));
                            intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
                            intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
                            intent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, songTitle);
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

                    // The icon comes from the row's "icon" string and the caption from its
                    // "title".
                    String unicodeZooEmoji = row.magicInfo.getString("icon");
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

                    // The rock card shows a play prompt only while
                    // checkSpecialMessagesForType("rock") returns this same message, or in preview
                    // mode; otherwise the challenge flag is dropped and the result card is drawn.
                    if(row.magicInfo.has("is challenge") || isPreviewMode) {

                        // only the currently pending challenge (or the preview) shows the play prompt
                        ChatHistoryRow challengeWaitingAnswer = mChatViewActivity.checkSpecialMessagesForType("rock");
                        // Evaluated as (pending != null && same id) || isPreviewMode, so preview
                        // always shows the prompt.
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
                            // Clears long-press on the holder, bubble and row, and the row's tap,
                            // so the pending card cannot be selected; setDefaultClickListners puts
                            // the row's tap listener back on the next bind.
                            holder.magicWordsDefaultMessageHolder.setOnLongClickListener(null);
                            holder.message_main_bubble.setOnLongClickListener(null);
                            holder.rowView.setOnLongClickListener(null);
                            holder.rowView.setOnClickListener(null);
                            // Leaves the switch with the prompt drawn, skipping the result card
                            // below.
                            break;
                        }

                        // clear challenge
                        row.magicInfo.remove("is challenge");
                        // Once this message is no longer the pending challenge, the removed flag
                        // is persisted, so later binds go straight to the result.
                        chatViewStateManager.updateMessage(row);
                    }
                    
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

                    // Events and polls take the full big width.
                    holder.magicWordsEventHolder.setLayoutParams(new LinearLayout.LayoutParams(maxMessageWithBigMagicWordWidth, WRAP_CONTENT));

                    holder.magicWordsEventHolder.setVisibility(View.VISIBLE);
                    holder.magicWordsEventHolder.setOnEventDecisionListener(new MagicWordEvent.OnEventDecisionListener() {
                        @Override
                        public boolean onEventMainPressed() {
                            // Returns whether selection mode is active, after toggling the row in
                            // that case.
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

                        // Votes are the codes "100", "101" and "102" for the three options;
                        // pressing the option already chosen does nothing.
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

                    String myChoice = (holder.reactions.myMagicWordOptionVotes.size()>0) ? (String) holder.reactions.myMagicWordOptionVotes.toArray()[0] : null;

                    // The event view gets the event data, every voter grouped by option code, my
                    // vote and the direction.
                    holder.magicWordsEventHolder.setEventInfo(row.magicInfo);
                    holder.magicWordsEventHolder.setVoteJids(holder.reactions.magicWordsOptionsVotesJids);
                    holder.magicWordsEventHolder.setMyVote(myChoice);
                    holder.magicWordsEventHolder.setOutgoing(row.isoutgoing);
                    break;

                case "poll":
                    // preset
                    holder.message_main_bubble.setBackgroundDrawable(null);
                    holder.magicWordsDefaultMessageHolder.setVisibility(View.GONE);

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

                            // Each chosen option goes through storeOwnReaction, which adds it or
                            // removes it depending on whether it already exists.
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
                                // Skipping is stored in the row's own magicInfo as "skip", which
                                // setSkipped reads on the next bind.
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

                        // Maps each vote key, a choice index as text, to that answer's text with
                        // its voters: with answers [Yes, No], key "1" maps No to its voter list.
                        @NonNull
                        public HashMap<String, ArrayList<String>> prepareReactionsData() throws JSONException{
                            HashMap<String, ArrayList<String>> choiceAndVoters = new HashMap<>();
                            List<String> pollChoices = extractPollChoices(row);
                            // votes: choice index -> voter jids
                            Set<String> votes = holder.reactions.magicWordsOptionsVotesJids.keySet();
                            for (String voteBlock: votes) {
                                String choiceValue = pollChoices.get(Integer.parseInt(voteBlock));
                                ArrayList<String> voters = holder.reactions.magicWordsOptionsVotesJids.get(voteBlock);
                                choiceAndVoters.put(choiceValue, voters);
                            }
                            return choiceAndVoters;
                        }

                    });

                    // One choice unless "multi" gives another number.
                    int choices = 1;
                    if(row.magicInfo.has("multi"))
                        choices = row.magicInfo.getInt("multi");

                    // Submitted state is inferred from my having any vote among the reactions.
                    holder.magicWordsPollHolder.setSubmittedToServer(holder.reactions.myMagicWordOptionVotes.size()>0);
                    holder.magicWordsPollHolder.setPollChoices(extractPollChoices(row));
                    holder.magicWordsPollHolder.setPollName(row.magicInfo.getString("question"));
                    // Passes choices == 1, so true when "multi" is missing or equals 1.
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
                                // Shows the speed rounded to whole units, in mph for imperial
                                // locales and kph otherwise: 27.6 becomes "28mph".
                                String mph = MagicWordsUtils.isLocaleImperial() ? (((int)Math.round(speed.getDouble("mph")))+"mph") : (((int)Math.round(speed.getDouble("kph")))+"kph");
                                holder.magicWordsInfoBottom.setText(mph);
                                holder.magicWordsInfoBottom.setTextColor(magicWordsBottomTextColor);

                                setupDefaultMagicMessageParamsWithTitle(holder, row);
                                break;

                case "weather":
                                // Icon, location and temperature are each optional; a missing key
                                // hides its view instead of throwing.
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

                            // The overlay, duration and play button open the video; without
                            // magicInfo only the image is drawn.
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

                            // The preview is the row's local image file, loaded like any image.
                            renderImage(holder, row);
                            break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out an icon on the left, a small title to its right at the top, and a large value below
     * the title, also to the right of the icon.
     */
    public void setupDefaultMagicMessageWithTitle(ImageView magicWordsImage, TextView magicWordsInfoTop, TextView magicWordsInfoBottom) {
        int magicWordsImageId = magicWordsImage.getId();

        LayoutParams layoutMagicWordsImage = new RelativeLayout.LayoutParams(defaultMagicWordsImageSize, defaultMagicWordsImageSize);
        layoutMagicWordsImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutMagicWordsImage.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutMagicWordsImage.setMargins(defaultMagicWordsImageLeftMargin, 0, defaultMagicWordsImageRightMargin, 0);
        magicWordsImage.setLayoutParams(layoutMagicWordsImage);

        magicWordsImage.setVisibility(View.VISIBLE);

        LayoutParams layoutMagicWordsTopText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsTopText.addRule(RelativeLayout.RIGHT_OF, magicWordsImageId);
        layoutMagicWordsTopText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        magicWordsInfoTop.setLayoutParams(layoutMagicWordsTopText);
        magicWordsInfoTop.setPadding(0, defaultMagicWordsTopTextTopPadding, 0, 0);

        magicWordsInfoTop.setGravity(GRAVITY_START);
        magicWordsInfoTop.setTextSize(13);

        magicWordsInfoTop.setVisibility(View.VISIBLE);

        LayoutParams layoutMagicWordsBottomText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsBottomText.addRule(RelativeLayout.RIGHT_OF, magicWordsImageId);
        layoutMagicWordsBottomText.addRule(RelativeLayout.BELOW, magicWordsInfoTop.getId());
        magicWordsInfoBottom.setLayoutParams(layoutMagicWordsBottomText);
        magicWordsInfoBottom.setPadding(0, defaultMagicWordsBottomTextTopPadding, 0, 0);

        magicWordsInfoBottom.setGravity(GRAVITY_START);
        magicWordsInfoBottom.setTextSize(22);

        magicWordsInfoBottom.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the bubble look from the main bubble to the magic word holder: the main bubble loses
     * its background, the holder gets padding and a background by direction or disappearing state,
     * and it is clamped to the big width after an unconstrained measure.
     */
    public void setupDefaultMagicMessageParamsWithTitle(ChatRowViewHolder viewHolder, ChatHistoryRow currentRow) {
        viewHolder.message_main_bubble.setBackgroundDrawable(null);

        LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(layoutParams);

        viewHolder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED gives the natural width of the icon and texts, which is
        // compared with the cap below.
        viewHolder.magicWordsDefaultMessageHolder.measure(widthMeasureSpec, heightMeasureSpec);
        int magicMessageWidth = viewHolder.magicWordsDefaultMessageHolder.getMeasuredWidth();

        if (magicMessageWidth > maxMessageWithBigMagicWordWidth) {
            viewHolder.magicWordsDefaultMessageHolder.getLayoutParams().width = maxMessageWithBigMagicWordWidth;
        }

        if (currentRow.isdisappearing) {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundResource(R.drawable.message_incoming_disappearing);
        } else {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundResource(currentRow.isoutgoing ? R.drawable.message_light_blue_button : R.drawable.message_light_gray_button);
        }

        viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Lays out a centered icon at the top with a centered caption below it and no title.
     */
    public void setupDefaultMagicMessageWithoutTitle(View magicWordsImage, View magicWordsInfoTop, TextView magicWordsInfoBottom) {
        magicWordsInfoTop.setVisibility(View.GONE);

        LayoutParams layoutMagicWordsImage = new RelativeLayout.LayoutParams(defaultMagicWordsImageSize, defaultMagicWordsImageSize);
        layoutMagicWordsImage.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutMagicWordsImage.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        magicWordsImage.setLayoutParams(layoutMagicWordsImage);
        magicWordsImage.setVisibility(View.VISIBLE);

        LayoutParams layoutMagicWordsBottomText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsBottomText.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutMagicWordsBottomText.addRule(RelativeLayout.BELOW, magicWordsImage.getId());
        magicWordsInfoBottom.setLayoutParams(layoutMagicWordsBottomText);

        magicWordsInfoBottom.setGravity(Gravity.CENTER);
        magicWordsInfoBottom.setTextSize(14);

        magicWordsInfoBottom.setVisibility(View.VISIBLE);
    }

    /**
     * The same holder setup as the titled variant: background moved to the holder, padding,
     * measure and clamp, then visible.
     */
    public void setupDefaultMagicMessageParamsWithoutTitle(ChatRowViewHolder viewHolder, ChatHistoryRow currentRow) {
        viewHolder.message_main_bubble.setBackgroundDrawable(null);

        LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(layoutParams);

        viewHolder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        viewHolder.magicWordsDefaultMessageHolder.measure(widthMeasureSpec, heightMeasureSpec);
        int magicMessageWidth = viewHolder.magicWordsDefaultMessageHolder.getMeasuredWidth();

        if (magicMessageWidth > maxMessageWithBigMagicWordWidth) {
            viewHolder.magicWordsDefaultMessageHolder.getLayoutParams().width = maxMessageWithBigMagicWordWidth;
        }

        if (currentRow.isdisappearing) {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundResource(R.drawable.message_incoming_disappearing);
        } else {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundResource(currentRow.isoutgoing ? R.drawable.message_light_blue_button : R.drawable.message_light_gray_button);
        }

        viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a link preview below or in place of the message text: an optional square image at the
     * left, with the page title and simplified URL beside it or below the text. Corner radii of
     * the holder and image overlays are chosen so the pieces join into one bubble, and every part
     * opens the link.
     */
    private void renderLinkMessage(ChatRowViewHolder viewHolder, ChatHistoryRow currentRow, JSONObject jsonMagicInfo) {
        viewHolder.magicWordsDefaultMessageHolder.setPadding(magicWordBubbleLeftPadding, magicWordBubbleTopPadding, magicWordBubbleRightPadding, magicWordBubbleBottomPadding);

        boolean isTextVisible = false;
        float[] magicWordsBubbleRadii = new float[8];
        Arrays.fill(magicWordsBubbleRadii, bubbleCornerRadius);
        int linkImageContainerBackgroundColor = currentRow.isoutgoing ? messageBubbleLightBlueColor : messageBubbleLightGrayColor;

// Showing text and setup text params (if exist)
        String messageText = currentRow.messagebody;
        // A body with a space carries text besides the link, so the text stays on top and the
        // holder's top corners are squared; a body without one is hidden and only the preview
        // shows.
        if (messageText.contains(" ")) {
            isTextVisible = true;
            // Indexes 0 to 3 are the top-left and top-right radius pairs.
            magicWordsBubbleRadii[0] = 0;
            magicWordsBubbleRadii[1] = 0;
            magicWordsBubbleRadii[2] = 0;
            magicWordsBubbleRadii[3] = 0;

            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, false, false, true, false, linkImageContainerBackgroundColor, 1);

            LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            viewHolder.message_body_container.setLayoutParams(layoutParams);
            // The text width is fixed to maxMessageWidth so the text block lines up with the
            // preview.
            viewHolder.message_body.getLayoutParams().width = maxMessageWidth;
        } else {
            showImageCornersAndSetBackgroundColorAndAlpha(viewHolder, true, false, true, false, linkImageContainerBackgroundColor, 1);
            viewHolder.message_body_container.setVisibility(View.GONE);
        }

// Showing image and setup image params (if exist)
        int imageHeight = (int) mChatViewActivity.getResources().getDimension(R.dimen.link_message_image_size);
        LayoutParams layoutMagicWordsInfo;
        if (jsonMagicInfo.has("image")) {
            // With an image, the title area fills the rest of the big width beside a square image:
            // 759 − 150 = 609 px beside a 150 px image.
            layoutMagicWordsInfo = new RelativeLayout.LayoutParams(maxMessageWithBigMagicWordWidth - imageHeight, imageHeight);

            int linkImageContainerId = viewHolder.message_img_container.getId();
            layoutMagicWordsInfo.addRule(RelativeLayout.RIGHT_OF, linkImageContainerId);
            layoutMagicWordsInfo.addRule(RelativeLayout.ALIGN_BOTTOM, linkImageContainerId);
            layoutMagicWordsInfo.addRule(RelativeLayout.ALIGN_TOP, linkImageContainerId);

            LayoutParams layoutLinkImageContainer = new RelativeLayout.LayoutParams(imageHeight, imageHeight);
            layoutLinkImageContainer.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutLinkImageContainer.addRule(RelativeLayout.BELOW, viewHolder.message_body_container.getId());
            viewHolder.message_img_container.setLayoutParams(layoutLinkImageContainer);

            viewHolder.message_img_container.setVisibility(View.VISIBLE);

            // Overlay and spinner stay visible until the controller listener reports the final
            // image.
            viewHolder.video_overlay.setVisibility(View.VISIBLE);
            viewHolder.video_progress_bar.setVisibility(View.VISIBLE);
            viewHolder.video_progress_bar.getIndeterminateDrawable().setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            viewHolder.video_duration.setVisibility(View.GONE);
            viewHolder.video_play.setVisibility(View.GONE);
            viewHolder.video_look_eyes.setVisibility(View.GONE);
            viewHolder.video_look_play.setVisibility(View.GONE);
            viewHolder.video_look_unread.setVisibility(View.GONE);

            // Without text the image also forms the bubble's top-left, so that corner is squared
            // too.
            if (isTextVisible == false) {
                magicWordsBubbleRadii[0] = 0;
                magicWordsBubbleRadii[1] = 0;
            }

            // Indexes 6 and 7 are the bottom-left pair, where the image sits.
            magicWordsBubbleRadii[6] = 0;
            magicWordsBubbleRadii[7] = 0;
        } else {
            layoutMagicWordsInfo = new RelativeLayout.LayoutParams(maxMessageWithBigMagicWordWidth, imageHeight);
            layoutMagicWordsInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutMagicWordsInfo.addRule(RelativeLayout.BELOW, viewHolder.message_body_container.getId());
        }

        setBackgroundResourceCorners(viewHolder, magicWordsBubbleRadii, currentRow);

        viewHolder.magicWordsDefaultMessageHolder.setLayoutParams(layoutMagicWordsInfo);
        viewHolder.magicWordsDefaultMessageHolder.setVisibility(View.VISIBLE);

        viewHolder.magicWordsImage.setVisibility(View.GONE);

        LayoutParams layoutMagicWordsTopInfo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsTopInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutMagicWordsTopInfo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewHolder.magicWordsInfoTop.setLayoutParams(layoutMagicWordsTopInfo);

        viewHolder.magicWordsInfoTop.setGravity(GRAVITY_START);
        viewHolder.magicWordsInfoTop.setTextSize(13);
        viewHolder.magicWordsInfoTop.setMaxLines(2);

        viewHolder.magicWordsInfoTop.setVisibility(View.VISIBLE);

        LayoutParams layoutMagicWordsBottomInfo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutMagicWordsBottomInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutMagicWordsBottomInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewHolder.magicWordsInfoBottom.setLayoutParams(layoutMagicWordsBottomInfo);

        viewHolder.magicWordsInfoBottom.setGravity(GRAVITY_START);
        viewHolder.magicWordsInfoBottom.setTextSize(13);
        viewHolder.magicWordsInfoBottom.setMaxLines(1);

        viewHolder.magicWordsInfoBottom.setVisibility(View.VISIBLE);

        try {
            if (jsonMagicInfo.has("image")) {
                String imageUri = ImageUtils.sanitizeUri(jsonMagicInfo.getString("image"));
                ControllerListener<ImageInfo> controllerListener = null;
                // The image's default tag holds the URL it last loaded. A new URL clears the old
                // image and starts a request whose listener clears TAG_IS_LOADING when the final
                // image is set.
                if (!isInited(viewHolder.message_img, imageUri)) {
                    FrescoUtils.setBackgroundImage(viewHolder.message_img, null);
                    controllerListener = new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(
                                String id,
                                @Nullable ImageInfo imageInfo,
                                @Nullable Animatable anim) {
                            viewHolder.video_overlay.setVisibility(View.GONE);
                            viewHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
                        }
                    };

                    DraweeController linkImageDraweeController = Fresco.newDraweeControllerBuilder()
                            .setUri(imageUri)
                            .setControllerListener(controllerListener)
                            .build();
                    viewHolder.message_img.setController(linkImageDraweeController);
                    viewHolder.message_img.setTag(imageUri);
                    viewHolder.message_img.setTag(R.id.TAG_IS_LOADING, true);
                } else {
                    // Same URL already set: the overlay is hidden unless that request is still
                    // running.
                    if (!isLoading(viewHolder.message_img)) {
                        viewHolder.video_overlay.setVisibility(View.GONE);
                    }
                }
            }

            viewHolder.magicWordsInfoTop.setText(jsonMagicInfo.getString("title"));
            viewHolder.magicWordsInfoBottom.setText(jsonMagicInfo.getString("url simplified"));

            String link = jsonMagicInfo.getString("url").replace("\\/", "/");
            if (!link.contains("://")) {
                link = "http://" + link;
            }
            if (CommonUtils.isDeepLink(link)) {
                link = "https://" + link;
            }
            final String url = link;
            // The holder, body, image and overlay all open the same URL.
            LinkOpener linkOpener = new LinkOpener(currentRow, url);
            viewHolder.magicWordsDefaultMessageHolder.setOnClickListener(linkOpener);
            viewHolder.message_body.setOnClickListener(linkOpener);
            viewHolder.message_img_container.setOnClickListener(linkOpener);
            viewHolder.video_overlay.setOnClickListener(linkOpener);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the corner overlays named by the flags and hides the others, then sets the image
     * container's background color and the image's alpha. Callers always pass all four flags, so
     * no corner keeps a previous row's state.
     */
    private void showImageCornersAndSetBackgroundColorAndAlpha(ChatRowViewHolder viewHolder, boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight, int imageBackgroundColor, float imageAlpha) {
        viewHolder.message_img_left_top_corner.setVisibility(topLeft ? View.VISIBLE : View.GONE);
        viewHolder.message_img_right_top_corner.setVisibility(topRight ? View.VISIBLE : View.GONE);
        viewHolder.message_img_left_bottom_corner.setVisibility(bottomLeft ? View.VISIBLE : View.GONE);
        viewHolder.message_img_right_bottom_corner.setVisibility(bottomRight ? View.VISIBLE : View.GONE);
        viewHolder.message_img_container.setBackgroundColor(imageBackgroundColor);
        viewHolder.message_img.setAlpha(imageAlpha);
    }

    /**
     * Builds a fresh rounded rectangle for the magic word holder with the given radii, filled dark
     * for disappearing rows and light blue or light gray by direction; nothing is set when the
     * holder has not been created.
     */
    private void setBackgroundResourceCorners(ChatRowViewHolder viewHolder, float[] magicWordsBubbleRadii, ChatHistoryRow currentRow) {
        GradientDrawable magicWordsBubbleBackground = new GradientDrawable();
        magicWordsBubbleBackground.setShape(GradientDrawable.RECTANGLE);
        magicWordsBubbleBackground.setCornerRadii(magicWordsBubbleRadii);

        int defaultMagicWordBackGroundColor;
        if (currentRow.isdisappearing) {
            defaultMagicWordBackGroundColor = messageBubbleDarkColor;
        } else {
            defaultMagicWordBackGroundColor = currentRow.isoutgoing ? messageBubbleLightBlueColor : messageBubbleLightGrayColor;
        }

        magicWordsBubbleBackground.setColor(defaultMagicWordBackGroundColor);
        if (viewHolder.magicWordsDefaultMessageHolder != null) {
            viewHolder.magicWordsDefaultMessageHolder.setBackgroundDrawable(magicWordsBubbleBackground);
        }

    }

    /**
     * Changing an event vote sends the old vote through storeOwnReaction, which removes it because
     * it exists, then the new one, which adds it.
     */
    private void onEventOptionPressed(ChatHistoryRow row, String newValue, String oldValue) {
        if (oldValue!= null) storeOwnReaction(oldValue, row);
        storeOwnReaction(newValue, row);
    }

    /**
     * Returns the poll's answers in order, or an empty list when there is no "answers" array.
     */
    private List<String> extractPollChoices(ChatHistoryRow row) throws JSONException {
        List<String> result = new ArrayList<String>();
        if (row.magicInfo.has("answers")) {
            JSONArray answers = row.magicInfo.getJSONArray("answers");
            int count = answers.length();
            for (int i=0; i<count; i++) {
                result.add(answers.getString(i));
            }
        }
        return result;
    }

    private void renderSelection(ChatRowViewHolder viewHolder, boolean renderSelection) {
        if (renderSelection) {
            viewHolder.highlightView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.highlightView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sender's avatar on the row's side, left for incoming and right for outgoing, only
     * on the first row of a run. Later rows and unknown senders get INVISIBLE so the bubble stays
     * aligned with the one above.
     */
    private void renderUserAvatar(int position, ChatRowViewHolder viewHolder, ChatHistoryRow row, boolean isSystemMsg) {
        viewHolder.leftAvatar.setVisibility(View.GONE);
        viewHolder.rightAvatar.setVisibility(View.GONE);

        ImageView avatarView = null;
        if (row.isoutgoing) avatarView = viewHolder.rightAvatar;
        else avatarView = viewHolder.leftAvatar;

        // With no sender or with isSystemMsg set, both avatars stay GONE and take no space.
        if (row.senderId!= null && !isSystemMsg) {

            final ContactObj contact = getContactObj(row);

            if (contact!=null) {
                if (isFirstAvatarInGroup(position, row)) {
                    // The cached small avatar is preferred; the contact's placeholder fills in
                    // when none is cached.
                    Bitmap bm = contact.getCachedSmallAvatar();
                    if (bm!=null) {
                        avatarView.setImageBitmap(bm);
                    } else {
                        avatarView.setImageBitmap(contact.getPlaceholderAvatar(getContext()));
                    }
                    avatarView.setVisibility(View.VISIBLE);
                } else {
                    avatarView.setVisibility(View.INVISIBLE); // do not use GONE as it would screw positioning
                }
            } else {
                avatarView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets up the add-reaction icon and the reactions strip. The icon appears only on incoming
     * rows that are neither system nor disappearing, and only while the time column is hidden.
     */
    protected void showReactions(final ChatRowViewHolder viewHolder, final ChatHistoryRow row, boolean isSystemMsg) {
        if (!isSystemMsg && !row.isdisappearing) {
            //Show react icon
            View.OnClickListener reactClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isPreviewMode) {
                        Intent intent = new Intent(getContext(), AddReactionActivity.class);
                        intent.putExtra("xmppid", row.xmppid);
                        // The same ACTIVITY_RESULT_REQUEST_CODE_ADD_REACTION is used here and in onAddNewEmojiconClicked, so
                        // both return to one result handler.
                        mChatViewActivity.startActivityForResult(intent, ChatViewActivity.ACTIVITY_RESULT_REQUEST_CODE_ADD_REACTION);
                    }
                }
            };
            if (!row.isoutgoing && !isTimeVisible()) {
                viewHolder.reactionIconRight.setVisibility(View.VISIBLE);
                viewHolder.reactionIconRightSpace.setVisibility(View.VISIBLE);
                viewHolder.reactionIconRight.setOnClickListener(reactClickListener);

            } else {
                hideReactionIcons(viewHolder);
            }
        } else {
            hideReactionIcons(viewHolder);
        }

        // -1 means not yet known; the state manager's determineMessageHasReaction runs first, and
        // the check below reads containreaction afterwards.
        if (row.containreaction == -1) {
            mChatViewActivity.getChatViewStateManager().determineMessageHasReaction(row);
        }

        // display reactions
        if (row.containreaction == 1) {
            // renderReactions passes the message's reactions to holder.reactions.initReactions and
            // hides the add icon when standard reactions exist; the poll and event branches later
            // read vote data from that view.
            boolean areVisibleReactions = renderReactions(viewHolder, row);
            if (areVisibleReactions) {
                ReactionsView.OnEmojiconClickedListener emojiClickListener = new ReactionsView.OnEmojiconClickedListener() {
                    @Override
                    public void onEmojiconClicked(Emojicon emojicon) {
                        if (!isPreviewMode) {
                            // Tapping an emoji in the strip adds or removes my own reaction with
                            // that emoji.
                            storeOwnReaction(emojicon.getEmoji(), viewHolder.chatRow);
                        }
                    }

                    @Override
                    public void onAddNewEmojiconClicked() {
                        if (!isPreviewMode) {
                            Intent intent = new Intent(getContext(), AddReactionActivity.class);
                            intent.putExtra("xmppid", row.xmppid);
                            mChatViewActivity.startActivityForResult(intent, ChatViewActivity.ACTIVITY_RESULT_REQUEST_CODE_ADD_REACTION);
                        }
                    }
                };
                viewHolder.reactions.setOnEmojiconClickedListener(emojiClickListener);
                viewHolder.reactions.setVisibility(View.VISIBLE);
            } else {
                viewHolder.reactions.setVisibility(View.GONE);
            }
        } else {
            // Rows without reactions clear the strip so vote data from a previous row does not
            // reach the poll or event renderers.
            viewHolder.reactions.clearReactions();
            viewHolder.reactions.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps a gap on the side opposite the add icon: left of outgoing bubbles, right of incoming
     * ones. The left gap is hidden for system and disappearing rows and while the time column is
     * visible.
     */
    private void updateReactionIconSpace(ChatRowViewHolder viewHolder, ChatHistoryRow row, boolean isSystemMsg) {
        if (isSystemMsg || row.isdisappearing || isTimeVisible()) {
            viewHolder.reactionIconLeftSpace.setVisibility(View.GONE);
        } else {
            if (row.isoutgoing) {
                viewHolder.reactionIconLeftSpace.setVisibility(View.VISIBLE);
                viewHolder.reactionIconRightSpace.setVisibility(View.GONE);
            } else {
                viewHolder.reactionIconLeftSpace.setVisibility(View.GONE);
                viewHolder.reactionIconRightSpace.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideReactionIcons(final ChatRowViewHolder viewHolder) {
        viewHolder.reactionIconRight.setVisibility(View.GONE);
        viewHolder.reactionIconRightSpace.setVisibility(View.GONE);
    }

    /**
     * Looks up the sender by senderId, which may be a jid or a public token; null when the contact
     * is unknown.
     */
    @Nullable
    private ContactObj getContactObj(ChatHistoryRow row) {
        return mChatViewActivity
                .getContactsStateManager().getContactByJIDOrPublicToken(row.senderId);
    }

    /**
     * Position 0 is always first. A row with DELIVERY_STATUS_RECEIVED_SYSTEM_MSG or the "wave"/"late" magic word is
     * never first below position 0. Otherwise it is first unless the nearest row above that is not
     * a group link action has the same non-null sender. If that row has that status or is
     * "wave"/"late", or only group link actions lie above, it is first.
     */
    protected boolean isFirstAvatarInGroup(int position, ChatHistoryRow row) {
        boolean firstAvatar = true;
        if (position != 0) {
            if (row.deliverystatus != ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG &&
                    !(row.isMagicWord() && (row.magicWord.equals("wave") || row.magicWord.equals("late")))) {
                // Walks upward past group link action rows to the nearest other row.
                ChatHistoryRow prevAboveRow = null;
                int id = position - 1;
                // skip group link actions above this row
                while (id >= 0) {
                    prevAboveRow = values.get(id);
                    if (prevAboveRow.isGroupLinkAction()) {
                        id--;
                    } else {
                        break;
                    }
                }
                // id below 0 means only group link actions lie above, so the row stays first.
                if (id >= 0) {
                    if (prevAboveRow.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG ||
                            prevAboveRow.isMagicWord() && (prevAboveRow.magicWord.equals("wave") || prevAboveRow.magicWord.equals("late"))) {
                        firstAvatar = true;
                    } else if (row.senderId != null && row.senderId.equals(prevAboveRow.senderId)) {
                        firstAvatar = false;
                    }
                }
            } else {
                firstAvatar = false;
            }
        }
        return firstAvatar;
    }

    /**
     * Null and disappearing rows cannot be selected.
     */
    private boolean isActionMenuAcceptable(ChatHistoryRow row) {
        return row != null && !row.isdisappearing;
    }

    /**
     * Toggles my reaction on a message: status -1 removes it when the state manager already has it
     * from my jid, 1 adds it. The event gets a new random id and goes to
     * chatViewStateManager.storeOwnReaction with the ids of any earlier matching reactions, then
     * to MessageSender.sendReactionMessage.
     */
    public void storeOwnReaction(String reaction, ChatHistoryRow row) {
        if (row != null && !isPreviewMode) {
            if (row.senderId == null) {
                // Without a sender id the reactee defaults to myself, and the row keeps that
                // value.
                row.senderId = MyInfo.getMyPublicToken();
            }
            ReactionEventObj reactionEventObj = new ReactionEventObj();

            String myJID = MyInfo.getMyJID();
            boolean reactionAlreadyExist = chatViewStateManager.isReactionExists(row.xmppid, myJID, reaction);
            // -1 removes an existing reaction, 1 adds a new one
            int status =  reactionAlreadyExist ? -1 : 1;
            reactionEventObj.setReaction(reaction);
            reactionEventObj.setFromID(myJID);
            reactionEventObj.setMessageID(row.xmppid);
            reactionEventObj.setStatus(status);
            reactionEventObj.setReacteeID(row.senderId);
            String reactionXMPPIDs = chatViewStateManager.getReactionORM().getReactionXMPPIDs(row.xmppid, myJID, reaction);
            String xmppId = UUID.randomUUID().toString();
            chatViewStateManager.storeOwnReaction(xmppId, reactionEventObj, ChatViewActivity.getContact(), reactionXMPPIDs);
            MessageSender.sendReactionMessage(mChatViewActivity.getChatViewStateManager(), chatContact, xmppId, reaction, row.xmppid, row.senderId, Integer.toString(status));
        }
    }

    /**
     * Returns true when standard reactions are shown, in which case the add icon is hidden because
     * the strip offers its own.
     */
    private boolean renderReactions(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        List<ReactionEventObj> reactions = chatViewStateManager.getMessageReactions(row.xmppid);
        boolean anyStandardReactions = viewHolder.reactions.initReactions(reactions, row.isoutgoing);
        if (anyStandardReactions) {
            hideReactionIcons(viewHolder);
        }
        return anyStandardReactions;
    }

    /**
     * Starts or extends selection from a long-press. It resolves the row, returns false for rows
     * that cannot be selected so the press stays unconsumed, toggles the row, and starts the
     * support action mode when rows are now selected and none is running.
     */
    public boolean onLongClickCallback(View v) {
        ChatRowViewHolder viewHolder = findHolder(v);
        if(viewHolder == null)
        	return false;

        ChatHistoryRow row = viewHolder.chatRow;
        
        Object viewTagObject = v.getTag(R.id.TAG_ROW_VIEW);
        while(viewTagObject == null && v.getParent() != null) {
        	v = (View)v.getParent();
        	viewTagObject = v.getTag(R.id.TAG_ROW_VIEW);
        }
        
        if(viewTagObject != null) {
        	boolean isLongClickable = isActionMenuAcceptable(row);
        	if(!isLongClickable)
        		return false;
	        
        	toggleRowSelected(((ChatRowViewHolder)viewTagObject).chatRow);
        	if(mSelectedRows.size()!=0 && mChatViewActivity.getActionMode() == null) 
        		mChatViewActivity.setActionMode(mChatViewActivity.startSupportActionMode(mChatViewActivity.getActionModeCallback()));
        	return true;
        } else 
        	return false;
    }

    /**
     * Opens the profile for a contact, or for the id when no contact is given; an id that matches
     * no contact opens nothing.
     */
    public void openProfileScreen(ContactObj contact, String contactId) {
    	if(contact == null) {
    		contact = mChatViewActivity.getContactsStateManager()
        			.getContactByJIDOrPublicToken(contactId);
    		if(contact == null)
    			return;
    	}
    	Intent contactIntent = new Intent(getContext(), ProfileActivity.class);
		contactIntent.putExtra("CONTACT_ID", contact.getId());
		mChatViewActivity.startActivity(contactIntent);
    }
    
    /**
     * Builds the voice bubble's text: eight spaces, three more per second up to 15 seconds, and
     * the seconds followed by a '"' mark, before the spaces for outgoing rows and after them for
     * incoming ones. 4 s incoming gives 20 spaces then 4"; 30 s is capped at 8 + 45 spaces.
     */
    private String getEmptyStubsForVoiceMessage(int seconds, boolean isoutgoing) {
    	String result = "";
    	StringBuilder s = new StringBuilder();
		String secondsStr = Integer.toString(seconds) + "\"";
        s.append("        ");
		int maxLen = Math.min(seconds, 15);
		
		for(int i = 0; i < maxLen; i++) 
			s.append("   ");
		
		if(isoutgoing) {
			result = secondsStr + s.toString();
		} else {
			result = s.toString() + secondsStr;
		}
    	
		return result;    	
    }

    /**
     * Writes the countdown text for a disappearing row. A countdown not yet started shows
     * explodingtime in gray, a running one disappearingCounter in blue. For incoming non-voice
     * rows not yet started it also sets up the start icon and returns true, so getView draws the
     * start label.
     */
    protected boolean refreshDisappearingCounter(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
		int value;
		int color;
		boolean isStartTimer = false;

		if (isDisappearingButNotStarted(row)) {
            value = row.explodingtime;
            color = systemMsgColor;
            // Only incoming non-voice rows get the centered start layout; outgoing and voice rows
            // just show the counter.
            if (!row.isoutgoing && !row.isvoice) {
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                viewHolder.message_body_container.setLayoutParams(params1);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewHolder.start_timer_and_contact_card_icon.getLayoutParams();
                params2.rightMargin = startTimerIconMarginRight;
                // Video rows get a play icon, other rows an alarm icon.
                if (row.isVideo()) {
                    viewHolder.start_timer_and_contact_card_icon.setImageResource(R.drawable.play_icon);
                    params2.bottomMargin = 0;
                } else {
                    viewHolder.start_timer_and_contact_card_icon.setImageResource(R.drawable.ic_alarm_white_18dp );
                    params2.bottomMargin = startTimerAndContactCardIconBottomMargin;
                }
                viewHolder.start_timer_and_contact_card_icon.setPadding(1, 1, 1, 1);

                isStartTimer = true;
            }
		} else {
			value = row.disappearingCounter;
			color = textColorLinkBlue;
		}
		// The same escape literal as BOMB_EMOJI followed by the seconds and "s", e.g. that prefix
		// then "10s".
		String result = "\ud83d\udca3" + value + "s";

		// Outgoing rows use the left counter, incoming rows the right one.
		if(row.isoutgoing) {
			viewHolder.exploding_counter_left.setText(result);
			viewHolder.exploding_counter_left.setTextColor(color);
			viewHolder.exploding_counter_left.setVisibility(View.VISIBLE);
		} else {
			// Unread media shows the unread dot and moves the counter to bottom-start; read media
			// hides the dot and puts the counter at the vertical center.
			if(row.ismediaunread) {
                viewHolder.voice_unread_right.setVisibility(View.VISIBLE);
                ((FrameLayout.LayoutParams)viewHolder.exploding_counter_right.getLayoutParams()).gravity
                        = Gravity.BOTTOM | Gravity.START;
            } else {
                viewHolder.voice_unread_right.setVisibility(View.GONE);
                ((FrameLayout.LayoutParams)viewHolder.exploding_counter_right.getLayoutParams()).gravity
                        = GRAVITY_START;
            }
			viewHolder.exploding_counter_right.setText(result);
			viewHolder.exploding_counter_right.setTextColor(color);			
			viewHolder.exploding_counter_right.setVisibility(View.VISIBLE);						
		}

        return isStartTimer;
	}

    /**
     * -1 marks a countdown not started; startTimerBeforeRemove also sets -1 when a countdown ends,
     * right before the row is deleted.
     */
    private boolean isDisappearingButNotStarted(ChatHistoryRow row) {
        return row.explodingbody != null && row.disappearingCounter == -1;
    }

	/**
	 * Starts the countdown of a disappearing message and deletes it when the count reaches zero.
	 * For incoming rows in a solo chat a seen status is queued first.
	 */
	public void startTimerBeforeRemove(final ChatHistoryRow row, int seconds) {
		if(!row.isoutgoing && ChatViewActivity.getContact().isSoloChat()) // for unseen mark
            sendSeenStatusMessage(row);
		// A seconds value other than -1 is used as is. For -1, voice uses the longer of the
		// rounded-up duration and explodingtime (12.3 s with 10 gives 13), video the longer of its
		// parsed duration and explodingtime, and everything else explodingtime.
		if(seconds != -1)
			row.disappearingCounter = seconds;
		else if(row.isVoice())
			row.disappearingCounter = Math.max((int) Math.ceil(row.voiceDuration), row.explodingtime);
		else if(row.isVideo())
			row.disappearingCounter = Math.max(VideoUtil.fromFormattedTimeFormatToSec(row.videoDuration), row.explodingtime);
		else
			row.disappearingCounter = row.explodingtime;

		// Incoming zoo magic words also run the activity's drawable rain animation when their
		// countdown starts.
		if(row.isMagicWord() && !row.isoutgoing) {
			if ("zoo".equals(row.magicWord)) {
				mChatViewActivity.runDrawableRainAnimationForRow(row);
			}
		} 
		
		// Registers the id with the activity while it counts down; it is removed again when the
		// timer ends.
		ChatViewActivity.addDisappearingRow(row.xmppid);
        refreshView(row);

        // One Timer, and so one background thread, per countdown. Ticks start one second from now
        // and repeat every second, and each tick runs on the UI thread.
        final Timer timeoutTimer = new Timer();
        TimerTask task = new TimerTask() {
        	@Override
        	public void run() {
        		mChatViewActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Starting at 3, the ticks leave 2, then 1, then 0, and the third tick
						// deletes the row.
						row.disappearingCounter--;
						if(row.disappearingCounter <= 0) {
							row.disappearingCounter = -1;
							// Without a state manager nothing is deleted, but the timer still
							// stops and the id is unregistered.
							if(chatViewStateManager != null) {
				       			removeDisappearingMessage(row);
				       			mChatViewActivity.triggerUpdate(false);
							}
				        	timeoutTimer.cancel();
				        	ChatViewActivity.removeDisappearingRow(row.xmppid);
						} else {
							refreshView(row);
						}
					}
				});
        	}
        };
        
        Date startTime = new Date(System.currentTimeMillis() + 1000); 
        timeoutTimer.scheduleAtFixedRate(task, startTime, 1000);
	}

    /**
     * Queues a seen status for this message as an XMPP action on the activity.
     */
    private void sendSeenStatusMessage(ChatHistoryRow row) {
        mChatViewActivity.addXMPPAction(new XMPPActions.SendSeenStatusAction(mChatViewActivity
                .getChatViewStateManager(), row.contactjid, row.xmppid, row.getType()));
    }

    public void removeDisappearingMessage(ChatHistoryRow row) {
    	mChatViewActivity.deleteMessage(row);       
    }
	
	/**
	 * Only voice rows are marked read and persisted; other rows are left untouched.
	 */
	private void setVoiceMessageAsRead(ChatHistoryRow row) {
		if(row != null)	{
			if (row.isvoice) {
				row.ismediaunread = false;
				chatViewStateManager.updateMessage(row);
			}
		}
	}
    
	/**
	 * Walks up from v to the first view with a TAG_ROW_VIEW tag and returns it only if it is a
	 * message holder, so header views and views outside a row give null.
	 */
	private ChatRowViewHolder findHolder(View v) {
		Object viewTagObject = v.getTag(R.id.TAG_ROW_VIEW);
    	while(viewTagObject == null && v.getParent() != null) {
    		v = (View)v.getParent();
    		viewTagObject = v.getTag(R.id.TAG_ROW_VIEW);
    	}
    	
    	if(viewTagObject != null && viewTagObject instanceof ChatRowViewHolder) 
    		return (ChatRowViewHolder)viewTagObject;
    	else
    		return null;
	}

	/**
	 * Prefetches the GIF into the disk cache unless its encoded image is already there. Before
	 * KitKat one file name in the URL is swapped for another, as renderGif also does.
	 */
	private void preloadGif(RelativeLayout.LayoutParams params,
			ChatHistoryRow row) {
		String url = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			url = row.fullImgURL.replace("" + "giphy.gif", "200w.gif");
		} else {
			url = row.fullImgURL;
		}
		if (!isPrecached(Uri.parse(url))) {
			ImageRequest imageRequest = ImageRequest.fromUri(url);
			ImagePipeline imagePipeline = Fresco.getImagePipeline();
			imagePipeline.prefetchToDiskCache(imageRequest, getContext());
		}
	}

	/**
	 * Checks the main disk cache for the encoded cache key of the URI; a null URI gives false.
	 */
	private boolean isPrecached(Uri loadUri){
		if (loadUri == null) {
			return false;
		}
		ImageRequest imageRequest = ImageRequest.fromUri(loadUri);
		CacheKey cacheKey = DefaultCacheKeyFactory.getInstance()
				.getEncodedCacheKey(imageRequest, getContext());
		return ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey);
	}


	/**
	 * The image view's default tag holds the URL last set on it; equality means that image is
	 * already shown or loading.
	 */
	private boolean isInited(SimpleDraweeView photoView, String url) {
		return photoView != null && photoView.getTag() != null && photoView.getTag().equals(url);
	}

	/**
	 * TAG_IS_LOADING is non-null from the start of a request until its controller listener clears
	 * it.
	 */
	private boolean isLoading(SimpleDraweeView photoView) {
		return photoView != null && photoView.getTag(R.id.TAG_IS_LOADING) != null;
	}

    /**
     * Loads a GIF over the local still image, which serves as placeholder, with a spinner overlay
     * until the animation is set. Live video rows show eyes, play and unread controls on the
     * overlay once loaded, and use a cached preview.gif from disk when one exists.
     */
    private void renderGif(ChatRowViewHolder rowHolder, ChatHistoryRow currentItem) {
        String imageURL = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? currentItem.fullImgURL.replace("giphy.gif", "200w.gif") : currentItem.fullImgURL;
        String fullURL = ImageUtils.sanitizeUri(imageURL);

        rowHolder.video_overlay.setVisibility(View.VISIBLE);
        rowHolder.video_progress_bar.setVisibility(View.VISIBLE);
        rowHolder.video_progress_bar.getIndeterminateDrawable().setColorFilter(0xFFffffff, PorterDuff.Mode.SRC_ATOP);
        rowHolder.video_play.setVisibility(View.GONE);
        rowHolder.video_look_eyes.setVisibility(View.GONE);
        rowHolder.video_look_play.setVisibility(View.GONE);
        rowHolder.video_look_unread.setVisibility(View.GONE);
        rowHolder.video_duration.setVisibility(View.GONE);

        // A new URL starts a load only when the local still image can be decoded; otherwise
        // nothing loads and the tags stay unchanged.
        if(!isInited(rowHolder.message_img, fullURL)) {
            Drawable drawable = Drawable.createFromPath(currentItem.getImagePath());

            if(drawable != null) {
                boolean isHiResVideoAndLocalFileExists = false;

                // For live videos, use the cached GIF preview when it exists on disk
                if (currentItem.isLiveVideo()) {
                    Bitmap scaledBM = ImageUtils.scaleToGIFSize(((BitmapDrawable) drawable).getBitmap());
                    drawable = new BitmapDrawable(scaledBM);
                    File imageFile = new File(AndroidUtil.getCacheDir(mChatViewActivity), currentItem.xmppid + "/preview.gif");
                    // A preview GIF cached under the cache dir at <xmppid>/preview.gif replaces
                    // the remote URL, and the controls are shown at once.
                    if (imageFile.exists()) {
                        fullURL = ImageUtils.sanitizeUri("file://" + imageFile.getAbsolutePath());
                        isHiResVideoAndLocalFileExists = true;
                    }
                }

                FrescoUtils.setBackgroundImage(rowHolder.message_img, drawable);

                PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                        .setUri(fullURL)
                        .setAutoPlayAnimations(true);

                if (isHiResVideoAndLocalFileExists) {
                    rowHolder.video_overlay.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                    rowHolder.video_progress_bar.setVisibility(View.GONE);
                    rowHolder.video_look_eyes.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                    rowHolder.video_look_play.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                    rowHolder.video_look_unread.setVisibility(currentItem.isLiveVideo() && currentItem.ismediaunread ? View.VISIBLE : View.GONE );

                    // Explicitly disable the loading below
                    rowHolder.message_img.setTag(fullURL);
                    rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
                } else {
                    // Remote loads show the controls only when the final image is set.
                    controller.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(String s, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                            rowHolder.video_overlay.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                            rowHolder.video_progress_bar.setVisibility(View.GONE);
                            rowHolder.video_look_eyes.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                            rowHolder.video_look_play.setVisibility(currentItem.isLiveVideo() ? View.VISIBLE : View.GONE);
                            rowHolder.video_look_unread.setVisibility(currentItem.isLiveVideo() && currentItem.ismediaunread ? View.VISIBLE : View.GONE );
                            rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
                        }
                    });
                    rowHolder.message_img.setTag(fullURL);
                    rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, true);
                }

                rowHolder.message_img.setController(controller.build());
            }

        } else {
            // Same URL and loading finished: live rows show their controls and other rows hide the
            // overlay; while still loading nothing changes.
            if(!isLoading(rowHolder.message_img)) {
                if (currentItem.isLiveVideo()) {
                    rowHolder.video_progress_bar.setVisibility(View.GONE);
                    rowHolder.video_look_eyes.setVisibility(View.VISIBLE);
                    rowHolder.video_look_play.setVisibility(View.VISIBLE);
                    rowHolder.video_look_unread.setVisibility(currentItem.ismediaunread ? View.VISIBLE : View.GONE);
                    rowHolder.video_overlay.setVisibility( View.VISIBLE);
                } else {
                    rowHolder.video_overlay.setVisibility( View.GONE);
                }
            }
        }

    }

    /**
     * Draws a video thumbnail from the local image with play controls. Outgoing videos still
     * sending show a spinner; live videos show eyes, play and unread marks instead of the plain
     * play button.
     */
    private void renderVideo(ChatRowViewHolder rowHolder, ChatHistoryRow currentItem) {
        rowHolder.video_overlay.setVisibility(View.VISIBLE);

        String videoThumbURL = "file://" + currentItem.getImagePath();

        if (currentItem.isoutgoing) {
            // Outgoing videos with DELIVERY_STATUS_SENDING show the spinner and no play controls.
            if (currentItem.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_SENDING) {
                rowHolder.video_progress_bar.setVisibility(View.VISIBLE);
                rowHolder.video_progress_bar.getIndeterminateDrawable().setColorFilter(0xFFffffff, PorterDuff.Mode.SRC_ATOP);
                rowHolder.video_play.setVisibility(View.GONE);
                rowHolder.video_look_eyes.setVisibility(View.GONE);
                rowHolder.video_look_play.setVisibility(View.GONE);
                rowHolder.video_look_unread.setVisibility(View.GONE);
            } else {
                rowHolder.video_progress_bar.setVisibility(View.GONE);
                // The play button fades in when it was hidden, as it is while sending; once
                // visible it is just kept visible.
                if (rowHolder.video_play.getVisibility() == View.GONE && !currentItem.isLiveVideo()) {
                    AnimationHelper.startFadeInAnim(rowHolder.video_play);
                } else {
                    if (currentItem.isLiveVideo()) {
                        rowHolder.video_play.setVisibility(View.GONE);
                        rowHolder.video_look_eyes.setVisibility(View.VISIBLE);
                        rowHolder.video_look_play.setVisibility(View.VISIBLE);
                        rowHolder.video_look_unread.setVisibility(currentItem.ismediaunread ? View.VISIBLE : View.GONE);
                    } else {
                        rowHolder.video_play.setVisibility(View.VISIBLE);
                        rowHolder.video_look_eyes.setVisibility(View.GONE);
                        rowHolder.video_look_play.setVisibility(View.GONE);
                        rowHolder.video_look_unread.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            rowHolder.video_progress_bar.setVisibility(View.GONE);
            if (currentItem.isLiveVideo()) {
                rowHolder.video_play.setVisibility(View.GONE);
                rowHolder.video_look_eyes.setVisibility(View.VISIBLE);
                rowHolder.video_look_play.setVisibility(View.VISIBLE);
                rowHolder.video_look_unread.setVisibility(currentItem.ismediaunread ? View.VISIBLE : View.GONE);
            } else {
                rowHolder.video_play.setVisibility(View.VISIBLE);
                rowHolder.video_look_eyes.setVisibility(View.GONE);
                rowHolder.video_look_play.setVisibility(View.GONE);
                rowHolder.video_look_unread.setVisibility(View.GONE);
            }
        }

        // Thumbnail, duration and control listeners are set only when the thumbnail URL changes;
        // renderMedia installs its own VideoOpener on the container and overlay on every bind.
        if (!isInited(rowHolder.message_img, videoThumbURL)) {
            FrescoUtils.setBackgroundImage(rowHolder.message_img, null);
            DraweeController uriController = null;
            uriController = Fresco.newDraweeControllerBuilder()
                    .setUri(videoThumbURL)
                    .build();

            rowHolder.message_img.setController(uriController);

            // An empty or missing duration hides the label.
            if(currentItem.videoDuration != null && currentItem.videoDuration.length() > 0) {
                rowHolder.video_duration.setVisibility(View.VISIBLE);
                rowHolder.video_duration.setText(currentItem.videoDuration);
            } else {
                rowHolder.video_duration.setVisibility(View.GONE);
            }

            VideoOpener videoOpenerListener = new VideoOpener(rowHolder, currentItem);

            rowHolder.video_overlay.setOnClickListener(videoOpenerListener);
            rowHolder.video_play.setOnClickListener(videoOpenerListener);
            rowHolder.video_look_eyes.setOnClickListener(videoOpenerListener);
            rowHolder.video_look_play.setOnClickListener(videoOpenerListener);
            rowHolder.video_look_unread.setOnClickListener(videoOpenerListener);

            rowHolder.message_img.setTag(videoThumbURL);
            rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
        }
    }

    /**
     * Opens a video. .m3u8 playlists go to the activity's stream view; other videos need both
     * storage permissions, which the activity requests when missing, and otherwise open
     * VideoActivity with the thumbnail's on-screen position and size.
     */
    public void playVideo(ChatHistoryRow row, ChatRowViewHolder viewHolder) {
        if (isLiveVideo(row.videoURL)) {
            mChatViewActivity.showVideoStreamView(row);
        } else {
            if (!PermissionsHelper.hasPermissions(mChatViewActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                mChatViewActivity.askPlayVideoCachePermission(viewHolder.video_play);
            } else {
                int[] screenLocation = new int[2];
                viewHolder.message_img.getLocationOnScreen(screenLocation);
                Intent intent = new Intent(getContext(), VideoActivity.class);
                intent.putExtra("image_path", row.getImagePath());
                intent.putExtra("video_path", row.getVideoPath());
                intent.putExtra("video_url", row.videoURL);
                intent.putExtra("xmpp_id", row.xmppid);
                intent.putExtra("image_x", screenLocation[0]);
                // The y position is made relative to the area below the status bar.
                intent.putExtra("image_y", screenLocation[1] - AndroidUtil.getStatusBarHeight(mChatViewActivity));
                intent.putExtra("image_width", viewHolder.message_img.getWidth());
                intent.putExtra("image_height", viewHolder.message_img.getHeight());
                // For disappearing videos the countdown handed over is the remaining counter, or,
                // when not running (<= 0), the longer of the duration and explodingtime.
                if (row.explodingtime > 0) {
                    int startingTimer = row.disappearingCounter <= 0 ? Math.max(VideoUtil.fromFormattedTimeFormatToSec(row.videoDuration), row.explodingtime) : row.disappearingCounter;
                    intent.putExtra("starting_timer", startingTimer);
                }

                // The result comes back to the activity with ACTIVITY_RESULT_REQUEST_CODE_VIEWED_VIDEO.
                mChatViewActivity.startActivityForResult(intent, ChatViewActivity.ACTIVITY_RESULT_REQUEST_CODE_VIEWED_VIDEO);
            }
        }
    }

    /**
     * Live videos are recognised by an .m3u8 playlist URL.
     */
    private boolean isLiveVideo(String videoURL) {
        return videoURL != null && videoURL.endsWith(".m3u8");
    }

    /**
     * Loads the row's local image file, skipping the load when the view already shows that URL;
     * animated images play automatically.
     */
    private void renderImage(ChatRowViewHolder rowHolder, ChatHistoryRow currentItem) {
        String fullURL = "file://" + currentItem.getImagePath();

        if (!isInited(rowHolder.message_img, fullURL)) {
            FrescoUtils.setBackgroundImage(rowHolder.message_img, null);

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setUri(fullURL)
                    .build();

            rowHolder.message_img.setController(controller);
            rowHolder.message_img.setTag(fullURL);
            rowHolder.message_img.setTag(R.id.TAG_IS_LOADING, null);
        }
    }

    /**
     * Scales the stored image size uniformly to fit within a quarter of the screen height and 85%
     * of the big width, enlarging small images too.
     */
    private RelativeLayout.LayoutParams generateScaledImageParams(ChatHistoryRow currentItem) {
        RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        double gifHeight = currentItem.imgHeight;
        double gifWidth = currentItem.imgWidth;

        // Max height is 25% of the screen height, max width is 85% of the big magic word message width
        double maxHeight = screenHeight * 0.25;
        double maxWidth = maxMessageWithBigMagicWordWidth * 0.85;

        double hScale = maxHeight / gifHeight;
        double wScale = maxWidth / gifWidth;

        // With a 1920 px screen and a 759 px big width the bounds are 480 and 645; a 1000 × 500
        // image scales by min(0.645, 0.96) to 645 × 322. Zero dimensions make both scales infinite
        // and the products NaN, which cast to 0 × 0.
        double uniformScale = wScale < hScale ? wScale : hScale;

        layoutParams.height = (int) (gifHeight * uniformScale);
        layoutParams.width = (int) (gifWidth * uniformScale);

        return layoutParams;
    }

    /**
     * Takes the last path segment of an invite link as its short code and queues a
     * GetInvitedGroupInfoAction. When the reply arrives, a join dialog with the group's subject is
     * posted to the UI thread unless the activity is finishing.
     */
    private void handleGroupInviteIntent(String groupInviteLink) {
        String shortLinkFormat = groupInviteLink.substring(groupInviteLink.lastIndexOf("/") + 1);
        System.out.println("### shortLinkFormat: " + shortLinkFormat);

        mChatViewActivity.addXMPPAction(new XMPPActions.GetInvitedGroupInfoAction(shortLinkFormat, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
                try {
                    // Subject and group name are read from the reply body; any failure, including
                    // a packet that is not an XPacket, is only logged and no dialog appears.
                    String subject = ParseHelper.parseElementValueFromXML(((XPacket) packet).getBody(), "subject");
                    final String conferenceJIDUsername = ParseHelper.parseElementValueFromXML(((XPacket) packet).getBody(), "name");
                    System.out.println("### subject: " + subject);
                    System.out.println("### conferenceJIDUsername: " + conferenceJIDUsername);

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mChatViewActivity.isFinishing()) {
                                joinGroupAlertDialog = new AlertDialog.Builder(mChatViewActivity)
                                        .setTitle(R.string.join_group)
                                        .setMessage(mChatViewActivity.getString(R.string.join_group_chat_with_name, subject))
                                        .setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Joining queues another XMPP action with the parsed
                                                // group name.
                                                mChatViewActivity.addXMPPAction(new XMPPActions.JoinGroupAction(conferenceJIDUsername));
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .create();
                                joinGroupAlertDialog.show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }));
    }

    /**
     * Returns the live list, not a copy; changes through it change the selection directly.
     */
    public List<ChatHistoryRow> getSelectedRows() {
        return mSelectedRows;
    }

    /**
     * Adds or removes the row, ends the action mode when the last row is removed, rebinds the row
     * so its highlight follows, and refreshes the action menu.
     */
    public void toggleRowSelected(ChatHistoryRow row) {
        if (mSelectedRows.contains(row)) {
            mSelectedRows.remove(row);
            if (mSelectedRows.size() == 0) {
                if (mChatViewActivity.getActionMode() != null) {
                    mChatViewActivity.getActionMode().finish();
                }
            }
        } else {
            mSelectedRows.add(row);
        }

        refreshView(row);

        if (mChatViewActivity.getActionMode() != null) {
            mChatViewActivity.getActionMode().invalidate();
        }
    }

    /**
     * invalidateViews makes the list rebind its visible rows, which clears their highlights.
     */
    public void clearSelectedRows() {
        mSelectedRows.clear();
        mListView.invalidateViews();
    }

    /**
     * Builds the prompt label for an action type, or null for unknown types. For "grouplink" the
     * title and the invite URL sit on two lines: the title gets the action link color, and the
     * URL, starting after the newline at title.length() + 1, is drawn at 90% size.
     */
    public SpannableString generateActionText(Context context, ChatHistoryRow row) {
        SpannableString spannableMessage = null;
        switch (row.actionType) {
            case "verify":
                spannableMessage = new SpannableString("Verify");
                break;
            case "verified":
                spannableMessage = new SpannableString("Verified");
                break;
            case "botinvite":
                spannableMessage = new SpannableString("Chat Now");
                break;
            case "grouplink":
                String title = context.getResources().getString(R.string.group_invite_link);
                spannableMessage = new SpannableString(title + "\n" + chatContact.getGroupInviteUrl(null));
                spannableMessage.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.action_link_text_color)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableMessage.setSpan(new RelativeSizeSpan(0.9f), title.length() + 1, spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }

        return spannableMessage;
    }

    /**
     * Walks up to the nearest view with a TAG_ROW_VIEW tag and casts it to the message holder;
     * null when no ancestor has one.
     */
    private ChatRowViewHolder getChatMessageFromMessageView(View messageView) {
        Object tagRowView = messageView.getTag(R.id.TAG_ROW_VIEW);
        while(tagRowView == null && messageView.getParent() != null) {
            messageView = (View) messageView.getParent();
            tagRowView = messageView.getTag(R.id.TAG_ROW_VIEW);
        }

        if(tagRowView != null) {
            return (ChatRowViewHolder) tagRowView;
        } else {
            return null;
        }
    }

    /**
     * Sets the action menu for the current selection and returns its size. Delete, forward and
     * copy start visible, share and reaction hidden. One row: an image hides copy and may show
     * share, and reaction shows unless it is a system message. Several rows: copy hides only when
     * all have images, and share and reaction stay hidden.
     */
    public int refreshVisibleActionMenuItems(MenuItem copy, MenuItem share, MenuItem forward, MenuItem reaction, MenuItem delete) {
        delete.setVisible(true);
        forward.setVisible(true);
        copy.setVisible(true);
        share.setVisible(false);
        reaction.setVisible(false);

        int selectedItemsCount = mSelectedRows.size();
        if (selectedItemsCount == 1) {
            ChatHistoryRow currentItem = mSelectedRows.get(0);
            if (currentItem.hasImage()) {
                copy.setVisible(false);
                // Share needs a full image URL that does not contain ".gif".
                if (currentItem.fullImgURL != null && !currentItem.fullImgURL.contains(".gif")) {
                    share.setVisible(true);
                }
            }
            if (currentItem.isLiveVideo()) {
                // Allow the user to forward only his own live videos
                if (!currentItem.isoutgoing) {
                    forward.setVisible(false);
                }
            } else if (currentItem.isMagicWord()) {
                // Poll, event, rock and zoo rows cannot be forwarded.
                switch (currentItem.magicWord) {
                    case "poll":
                    case "event":
                    case "rock":
                    case "zoo":
                        forward.setVisible(false);
                        break;
                }
            }

            // Rows with DELIVERY_STATUS_RECEIVED_SYSTEM_MSG are treated as system messages and get no reaction.
            boolean isSystemMessage = currentItem.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG;

            if (isSystemMessage) {
                reaction.setVisible(false);
            } else {
                reaction.setVisible(true);
            }

        } else {
            // With nothing selected the loop never runs, so allRowsHavePhoto stays true and copy
            // is hidden.
            boolean allRowsHavePhoto = true;
            boolean currentRowContainLiveVideo = false;
            for (ChatHistoryRow selectedItem : mSelectedRows) {
                if (!selectedItem.hasImage()) {
                    allRowsHavePhoto = false;
                }
                if (selectedItem.isLiveVideo()) {
                    // Allow the user to forward only his own live videos
                    if (!selectedItem.isoutgoing) {
                        currentRowContainLiveVideo = true;
                    }
                } else if (selectedItem.isMagicWord()) {
                    switch (selectedItem.magicWord) {
                        case "poll":
                        case "event":
                        case "rock":
                        case "zoo":
                            // Poll, event, rock and zoo rows set the same flag, so they also hide
                            // forward.
                            currentRowContainLiveVideo = true;
                            break;
                    }
                }
            }
            if (allRowsHavePhoto) {
                copy.setVisible(false);
            }
            if (currentRowContainLiveVideo) {
                forward.setVisible(false);
            }
        }

        return selectedItemsCount;
    }

    /**
     * Required before rows with reactions are bound and before most taps; see the field.
     */
    public void setChatViewStateManager(ChatViewStateManager chatViewStateManager) {
        this.chatViewStateManager = chatViewStateManager;
    }

    /**
     * Clearing the field also stops the automatic move to the next unread voice note, which checks
     * it before playing.
     */
    public void stopPlayingAudio() {
        // Stop the current audio track
        if (currentAudioTrack != null) {
            currentAudioTrack.stop();
            currentAudioTrack.release();
            currentAudioTrack = null;
        }
    }

    /**
     * Closes the join dialog if it is still showing.
     */
    public void cancelDialogsIfNeeded() {
        if (joinGroupAlertDialog != null && joinGroupAlertDialog.isShowing()) {
            joinGroupAlertDialog.cancel();
        }
    }

    /**
     * Three slots holding the xmppid of the newest outgoing message in the sent, delivered and
     * read states. One instance is the snapshot last drawn, the other the one being drawn toward.
     */
    public class LastDeliveryStatusMessagesOfTypeIdHolder {
        public static final int DELIVERY_STATUS_TYPE_SENT = 0;
        public static final int DELIVERY_STATUS_TYPE_DELIVERED = 1;
        public static final int DELIVERY_STATUS_TYPE_READ = 2;

        private String sentLastMessageId;
        private String deliveredLastMessageId;
        private String readLastMessageId;

        /**
         * Unknown type codes are ignored.
         */
        public void setLastDeliveryStatusMessageOfTypeId(int deliveryStatus, String messageId) {
            switch (deliveryStatus) {
                case DELIVERY_STATUS_TYPE_SENT:
                    sentLastMessageId = messageId;
                    break;
                case DELIVERY_STATUS_TYPE_DELIVERED:
                    deliveredLastMessageId = messageId;
                    break;
                case DELIVERY_STATUS_TYPE_READ:
                    readLastMessageId = messageId;
                    break;
            }
        }

        /**
         * Returns null for unset slots and unknown codes.
         */
        public String getLastDeliveryStatusMessageOfTypeId(int deliveryStatus) {
            switch (deliveryStatus) {
                case DELIVERY_STATUS_TYPE_SENT:
                    return sentLastMessageId;
                case DELIVERY_STATUS_TYPE_DELIVERED:
                    return deliveredLastMessageId;
                case DELIVERY_STATUS_TYPE_READ:
                    return readLastMessageId;
                default:
                    return null;
            }
        }
    }

    /**
     * Shows or hides the time column with a 250 ms slide: the shift animates from
     * bubblesLeftRightMargins to timeWidth or back, each frame re-margins the visible rows, and
     * the end triggers a full rebind.
     */
    public void setTimeVisibility(boolean b) {
        showTime = b;
        ValueAnimator anim;
        if (showTime) {
            anim = ValueAnimator.ofInt(bubblesLeftRightMargins, timeWidth);
        } else {
            anim = ValueAnimator.ofInt(timeWidth, bubblesLeftRightMargins);
        }
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int v = (Integer) valueAnimator.getAnimatedValue();
                currentTimeAnimationShiftValue = v;

                // Each frame changes only margins and time text of visible rows, not their
                // content.
                updateTimestampMarginsForVisibleRows();
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The final rebind applies the end state, such as the reaction icons that depend
                // on isTimeVisible, to every row.
                notifyDataSetChanged();
            }
        });

        anim.setDuration(250);
        anim.start();
    }

    public boolean isTimeShown() {
        return showTime;
    }

    // Walks the rows from newest to oldest and records the last outgoing message of each delivery status.
    public void refreshLastMessagesOfDeliveryStatusTypes(boolean forNewDeliveryStatusMessageId) {
        // Reads the activity's static contact, not this adapter's chatContact field.
        ContactObj chatContact = ChatViewActivity.getContact();
        int datArraycount = getCount();

        LastDeliveryStatusMessagesOfTypeIdHolder updatedLastMessageTimestampsOfDeliveryStatusTypes;

        // true rebuilds the new snapshot and false the last one; the other snapshot is kept.
        if (forNewDeliveryStatusMessageId) {
            newLastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();
            updatedLastMessageTimestampsOfDeliveryStatusTypes = newLastDeliveryStatusMessagesOfTypeIds;
        } else {
            lastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();
            updatedLastMessageTimestampsOfDeliveryStatusTypes = lastDeliveryStatusMessagesOfTypeIds;
        }

        if (!chatContact.isSoloChat()) {
            HashMap<String, ArrayList<String>> updatedLastReadTimestampsToGroupRosterJidsMap;
            if (forNewDeliveryStatusMessageId) {
                newLastReadMessageIdsToGroupRosterJidsMap = new HashMap<>();
                updatedLastReadTimestampsToGroupRosterJidsMap = newLastReadMessageIdsToGroupRosterJidsMap;
            } else {
                lastReadMessageIdsToGroupRosterJidsMap = new HashMap<>();
                updatedLastReadTimestampsToGroupRosterJidsMap = lastReadMessageIdsToGroupRosterJidsMap;
            }

            // Cleared and rebuilt on either kind of call.
            loadedReadGroupMessageIds.clear();

            HashSet<String> readerJidsAlreadySeenAndShown = new HashSet<>();
            HashSet<String> readerJidsAlreadySeenButNotShown = new HashSet<>();

            // From newest to oldest, reader jids found on any row, incoming included, are given to
            // the first outgoing row reached at or before it in this walk, each jid only once.
            // With A out, B out with readers x and y, and C in with reader z, newest last: C adds
            // z, B takes x, y and z, and A gets none but joins loadedReadGroupMessageIds like B.
            for (int count = datArraycount - 1; count >= 0; count--) {
                ChatHistoryRow row = values.get(count);

                if (row.readJids != null) {
                    String[] readJids = row.readJids.split(",");
                    for (String readJID : readJids) {
                        if (!readerJidsAlreadySeenAndShown.contains(readJID)) {
                            readerJidsAlreadySeenButNotShown.add(readJID);
                        }
                    }
                }

                if (row.isoutgoing) {
                    if (readerJidsAlreadySeenButNotShown.size() > 0) {
                        updatedLastReadTimestampsToGroupRosterJidsMap.put(row.xmppid, new ArrayList<>(readerJidsAlreadySeenButNotShown));
                        readerJidsAlreadySeenAndShown.addAll(readerJidsAlreadySeenButNotShown);
                        readerJidsAlreadySeenButNotShown.clear();
                    } else if (readerJidsAlreadySeenAndShown.size() == 0 && row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_SERVER_RECEIVED && updatedLastMessageTimestampsOfDeliveryStatusTypes.getLastDeliveryStatusMessageOfTypeId(LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_SENT) == null) {
                        updatedLastMessageTimestampsOfDeliveryStatusTypes.setLastDeliveryStatusMessageOfTypeId(
                                LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_SENT,
                                row.xmppid
                        );
                    }

                    if (readerJidsAlreadySeenAndShown.size() > 0) {
                        loadedReadGroupMessageIds.add(row.xmppid);
                    }
                }
            }
        } else {
            // Each type records only its newest outgoing row; the walk stops once all three types
            // are found.
            int lastRowsOfDeliveryStatusTypesFound = 0;

            for (int count = datArraycount - 1; count >= 0; count--) {
                ChatHistoryRow row = values.get(count);
                if (row.isoutgoing) {
                    int deliveryStatusType = -1;
                    // A nonzero readTimestamp ranks as read whatever deliverystatus holds.
                    // Otherwise CLIENT_RECEIVED means delivered and SERVER_RECEIVED means sent.
                    if (row.readTimestamp != 0) {
                        deliveryStatusType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_READ;
                    } else if (row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_CLIENT_RECEIVED) {
                        deliveryStatusType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_DELIVERED;
                    } else if (row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_SERVER_RECEIVED) {
                        deliveryStatusType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_SENT;
                    }
                    if (deliveryStatusType != -1) {

                        if (updatedLastMessageTimestampsOfDeliveryStatusTypes.getLastDeliveryStatusMessageOfTypeId(deliveryStatusType) == null) {
                            updatedLastMessageTimestampsOfDeliveryStatusTypes.setLastDeliveryStatusMessageOfTypeId(deliveryStatusType, row.xmppid);

                            lastRowsOfDeliveryStatusTypesFound++;
                        }

                        if (lastRowsOfDeliveryStatusTypesFound == 3) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Switching from animated to not animated promotes the new snapshot to last and starts a fresh
     * new one; in group chats the new reader map is promoted too, while the new map itself is
     * kept. Other transitions only set the flag.
     */
    public void setDeliveryStatusAnimate(boolean deliveryStatusAnimate) {
        if (this.deliveryStatusAnimate && !deliveryStatusAnimate) {
            lastDeliveryStatusMessagesOfTypeIds = newLastDeliveryStatusMessagesOfTypeIds;
            newLastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();

            ContactObj chatContact = ChatViewActivity.getContact();
            if (!chatContact.isSoloChat()) {
                lastReadMessageIdsToGroupRosterJidsMap = newLastReadMessageIdsToGroupRosterJidsMap;
            }
        }
        this.deliveryStatusAnimate = deliveryStatusAnimate;
    }

    public boolean getDeliveryStatusAnimate() {
        return deliveryStatusAnimate;
    }

    /**
     * Rebinds one row in place if it is visible, scanning visible positions from the bottom and
     * matching by identity. getView reuses row.rowView, and the call goes through runOnUiThread,
     * so it runs on the UI thread even when started from the disappearing timer.
     */
    public void refreshView(final ChatHistoryRow row) {
        // A row that was never bound has no view to update.
        if ((row == null) || (row.rowView == null)) {
            return;
        }

        final int lastPosition = mListView.getLastVisiblePosition();
        int firstPosition = mListView.getFirstVisiblePosition();

        for (int index = lastPosition; index >= firstPosition; --index) {
            ChatHistoryRow data = getItem(index);
            if (row == data) {
                final int position = index;
                mChatViewActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getView(position, row.rowView, mListView);
                    }
                });
                return;
            }
        }
    }

    /**
     * Same as refreshView(row) but matched by xmppid, skipping rows without a bound view.
     */
    public void refreshView(String xmppId) {
        int lastPosition = mListView.getLastVisiblePosition();
        int firstPosition = mListView.getFirstVisiblePosition();
        for (int i = lastPosition; i >= firstPosition; i--) {
            ChatHistoryRow data = getItem(i);
            if (data != null && data.rowView != null && xmppId.equals(data.xmppid)) {
                final int k = i;
                final ChatHistoryRow row2 = data;
                mChatViewActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getView(k, row2.rowView, mListView);
                    }
                });
                break;
            }
        }
    }

    /**
     * Called on every animator frame of setTimeVisibility; rows without a bound view are skipped.
     */
    private void updateTimestampMarginsForVisibleRows() {
        int lastPosition = mListView.getLastVisiblePosition();
        int firstPosition = mListView.getFirstVisiblePosition();
        for (int index = lastPosition; index >= firstPosition; --index) {
            ChatHistoryRow data = getItem(index);
            if ((data == null) || (data.rowView == null)) {
                continue;
            }
            ChatRowViewHolder viewHolder = (ChatRowViewHolder) data.rowView.getTag(R.id.TAG_ROW_VIEW);
            if (showTime) {
                viewHolder.timeView.setText(DATE_FORMAT.format(data.timestamp));
            }
            updateTimeIfNeeded(viewHolder, data);
        }
    }

    /**
     * Refreshes the corner tint of visible image rows without a full rebind.
     */
    public void updateRoundedImageCornersForVisibleRows() {
        int lastPosition = mListView.getLastVisiblePosition();
        int firstPosition = mListView.getFirstVisiblePosition();
        for (int i = lastPosition; i >= firstPosition; i--) {
            ChatHistoryRow row = getItem(i);
            if (row != null && row.rowView != null) {
                if (row.hasImage()) {
                    ChatRowViewHolder viewHolder = (ChatRowViewHolder) row.rowView.getTag(R.id.TAG_ROW_VIEW);
                    refreshRoundedImageCornersColor(viewHolder);
                }
            }
        }
    }

    /**
     * Views of one row, found once per inflated row. The image, magic word, poll and event fields
     * stay null until lazyUIInitialization adds them; the rest are set by createViewHolder.
     * chatRow is the row last bound, which every listener uses.
     */
    public class ChatRowViewHolder {
        public LinearLayout messageParent = null;
        public SimpleDraweeView message_img;
        public FrameLayout message_img_container;
        public RelativeLayout video_overlay;
        public ImageView message_img_left_top_corner;
        public ImageView message_img_left_bottom_corner;
        public ImageView message_img_right_top_corner;
        public ImageView message_img_right_bottom_corner;
        public RelativeLayout message_main_bubble;
        public TextView video_duration;
        public ProgressBar video_progress_bar;
        public ImageView video_look_play;
        public ImageView video_look_unread;
        public ImageView video_look_eyes;
        public ImageView video_play;
        public ImageView voice_unread_right;
        public ImageView start_timer_and_contact_card_icon;
        public EmojiconTextView exploding_counter_right;
        public EmojiconTextView exploding_counter_left;
        public View reactionIconLeftSpace;
        public ImageView reactionIconRight;
        public View reactionIconRightSpace;
        public LinearLayout message_bubbles;
        public TextSwitcher message_delivery_status;
        public LinearLayout message_body_container;
        public LinearLayout messageWithReactionsParent;
        public ReactionsView reactions;
        public View highlightView;
        public EmojiconTextView message_body;
        public TextView sender;
        public TextView timeView;
        public View rowView;
        public ImageView leftAvatar;
        public ImageView rightAvatar;
        public ChatHistoryRow chatRow;
        public RelativeLayout magicWordsDefaultMessageHolder;
        public EmojiconTextView magicWordsInfoTop;
        public SimpleDraweeView magicWordsImage;
        public EmojiconTextView magicWordsInfoBottom;
        public MagicWordEvent magicWordsEventHolder;
        public MagicWordPoll magicWordsPollHolder;
        public TextView actionPromptButton;
    }

    /**
     * In selection mode a tap toggles the row's selection, if the row allows it, instead of
     * opening the link. Deep links go to the group invite handler. Everything else is opened with
     * ACTION_VIEW.
     *
     * Captures the row and the final URL for a link bubble's taps.
     */
    class LinkOpener implements View.OnClickListener {

        ChatHistoryRow row;
        String url;

        public LinkOpener(ChatHistoryRow chatRow, String url) {
            row = chatRow;
            this.url = url;
        }

        @Override
        public void onClick(View v) {

            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    ChatRowAdapter.this.toggleRowSelected(row);
                }
            } else {
                if (CommonUtils.isDeepLink(url)) {
                    ChatRowAdapter.this.handleGroupInviteIntent(url);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mChatViewActivity.startActivity(browserIntent);
                }
            }
        }
    }

    /**
     * Opens the row's location through the activity, or toggles selection while an action mode
     * exists.
     */
    class LocationOpener implements View.OnClickListener {

        ChatHistoryRow row;

        public LocationOpener(ChatHistoryRow chatRow) {
            row = chatRow;
        }

        @Override
        public void onClick(View v) {
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    ChatRowAdapter.this.toggleRowSelected(row);
                }
            } else {
                mChatViewActivity.openLocation(row);
            }
        }
    }

    /**
     * Opens the shared contact's profile with the card data and the row's current countdown value,
     * or toggles selection in action mode.
     */
    class ContactCardOpener implements View.OnClickListener {

        ChatHistoryRow row;

        public ContactCardOpener(ChatHistoryRow chatRow) {
            row = chatRow;
        }

        @Override
        public void onClick(View v) {
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    ChatRowAdapter.this.toggleRowSelected(row);
                }
            } else {
                Intent intent = new Intent(ChatRowAdapter.this.getContext(),
                        ProfileActivity.class);
                intent.putExtra("contactJID", row.contactcardjid);
                intent.putExtra("contactcard", row.contactcard);
                // disappearingCounter is passed as is, so -1 when no countdown is running.
                intent.putExtra("starting_timer", row.disappearingCounter);
                mChatViewActivity.startActivity(intent);
            }
        }
    }

    /**
     * Plays the row's video through playVideo, or toggles selection in action mode.
     */
    class VideoOpener implements View.OnClickListener {

        private ChatRowViewHolder viewHolder;
        private ChatHistoryRow row;

        public VideoOpener(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
            this.viewHolder = viewHolder;
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    ChatRowAdapter.this.toggleRowSelected(row);
                }
            } else {
                ChatRowAdapter.this.playVideo(row, viewHolder);
            }
        }
    }

    /**
     * Opens an image in the chat gallery. A disappearing media row not yet opened starts instead:
     * videos play, other rows start the countdown with its content-derived length.
     */
    class ImageOpener implements View.OnClickListener {

        private ChatRowViewHolder viewHolder;
        private ChatHistoryRow row;

        public ImageOpener(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
            this.viewHolder = viewHolder;
            this.row = row;
        }

        @Override
        public void onClick(View v) {

            if (mChatViewActivity.getActionMode() != null) {
                if (isActionMenuAcceptable(row)) {
                    ChatRowAdapter.this.toggleRowSelected(row);
                }
            } else {

                if (isDisappearingButNotStarted(row)) {
                    if (row.isVideo()) {
                        ChatRowAdapter.this.playVideo(row, viewHolder);
                    } else {
                        startTimerBeforeRemove(row, -1);
                    }
                } else {
                    Intent intent = new Intent(ChatRowAdapter.this.getContext(),
                            ImageGalleryActivity.class);
                    // The gallery starts at this row's image, identified by URL, local URI and
                    // message id, and receives its countdown value.
                    intent.putExtra("CONTACT_ID", chatContact.getId());
                    intent.putExtra("startingurl", row.fullImgURL);
                    intent.putExtra("startinguri", row.fullImgLocalUri);
                    intent.putExtra("startingid", row.msgid);
                    intent.putExtra("gallery_type", "gallery_type_chat_photos");
                    intent.putExtra("starting_timer", row.disappearingCounter);
                    ChatRowAdapter.this.getContext().startActivity(intent);
                }
            }
        }
    }

    /**
     * Bound rows pick up the new contact only when they are rebound.
     */
    public void setChatContact(ContactObj chatContact) {
        this.chatContact = chatContact;
    }

    /**
     * ArrayAdapter switches notify-on-change back on inside notifyDataSetChanged, so it is
     * switched off again to keep later adds from refreshing the list.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        setNotifyOnChange(false);
    }

    /**
     * Duplicate check by msgid, compared with ==, holding the list's lock while iterating.
     */
    public boolean contains(ChatHistoryRow rowForCheck) {
        boolean duplicate = false;
        if (values == null || values.size() == 0) {
            return false;
        }
        synchronized (values) {
            for (ChatHistoryRow chatHistoryRow : values) {
                if (chatHistoryRow.msgid == rowForCheck.msgid) {
                    duplicate = true;
                    break;
                }
            }
        }
        return duplicate;
    }

    /**
     * Position of the next live video after row, or -1; when row is not in values the scan starts
     * at 0.
     */
    public int getNextLiveVideoMessageID(ChatHistoryRow row) {
        int startIndex = values.indexOf(row) + 1;
        int nextID = -1;
        int iterator;
        for (iterator = startIndex; iterator < values.size(); iterator++) {
            if (values.get(iterator).isLiveVideo()) {
                nextID = iterator;
                break;
            }
        }
        return nextID;
    }

    /**
     * Every later unread live video, in list order.
     */
    public List<ChatHistoryRow> getNextUnreadLiveVideoMessages(ChatHistoryRow message) {
        List<ChatHistoryRow> liveVideoRowsToLoad = new LinkedList<>();
        int startIndex = values.indexOf(message) + 1;

        for (int i = startIndex; i < values.size(); i++) {
            ChatHistoryRow currentMessage = values.get(i);
            if (currentMessage.isLiveVideo() && currentMessage.ismediaunread) {
                liveVideoRowsToLoad.add(currentMessage);
            }
        }
        return liveVideoRowsToLoad;
    }

    /**
     * Holder stored on header views; its type tells getView and findHolder that the view is a
     * header.
     */
    public class HeaderViewHolder {
        TextView text;
    }

    /**
     * Receives the fetched link previews for one row. The constructor registers the row in
     * linksBeingParsed; completion unregisters it, stores the result in magicInfo, persists the
     * row only when the first link has a non-empty title, and rebinds it.
     */
    private class OnLinksParsedCallback implements MagicWordsUtils.MagicWordLoadedCallback {

        private ChatHistoryRow row;

        public OnLinksParsedCallback(ChatHistoryRow row) {
            this.row = row;
            linksBeingParsed.add(row);
        }

        @Override
        public void onLoadCompleted(Object data) {
            linksBeingParsed.remove(row);
            JSONArray parsedLinksArray = (JSONArray) data;

            // A null result leaves the row unparsed, so a later bind can start another fetch.
            if (parsedLinksArray != null) {
                try {
                    row.magicInfo.put("links", parsedLinksArray);
                    JSONObject object = parsedLinksArray.getJSONObject(0);

                    if (object.getString("title").length() != 0) {
                        chatViewStateManager.updateMessage(row);
                    }

                    refreshView(row);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
