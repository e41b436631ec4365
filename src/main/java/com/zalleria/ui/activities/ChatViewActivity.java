/*
 * Runs one chat screen. onCreate builds the views and listeners once. onStart and onNewIntent both
 * go through onStartLogic, which loads the chat named in the intent into the static contact field,
 * themes the window and schedules updateUIRunnable. That runnable copies the static per-chat
 * history cache into the list adapter and tops it up from the database up to historyLimit rows.
 * Every send path builds an outgoing ChatHistoryRow, stores it through the ChatViewStateManager,
 * schedules an update that scrolls down, and passes the row to MessageSender. Around the list, the
 * activity coordinates @-mention tracking in the text box, a right-hand drawer whose pending open
 * or close defers updates, a live video fragment that slides down over the chat, an emoji popup
 * sized to the keyboard, and permission prompts whose follow-up Runnable is replayed in
 * onPostResume.
 */
package com.zalleria.ui.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconHandler;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.segment.analytics.Properties;
import com.zalleria.GCMReceiver;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.UserAvatarsFSCache;
import com.zalleria.tasks.ShareImageTask;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.adapters.ChatRowAdapter;
import com.zalleria.ui.adapters.MentionsAdapter;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.fragments.LiveVideoCameraFragment;
import com.zalleria.ui.fragments.SubGroupsFragment;
import com.zalleria.ui.gifsearch.GifSearchActivity;
import com.zalleria.ui.magicwords.CreateEventActivity;
import com.zalleria.ui.magicwords.CreatePollActivity;
import com.zalleria.ui.magicwords.DrawActivity;
import com.zalleria.ui.magicwords.MagicWordsPopupFragment;
import com.zalleria.ui.magicwords.MagicWordsUtils;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.ChatViewAnimationHelper;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.ui.widget.StickyListHeadersListViewExtended;
import com.zalleria.ui.widget.SwipeDismissVerticalBehavior;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ClipboardUtils;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.IntentHelper;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.ScreenshotsContentObserver;
import com.zalleria.utils.VideoUtil;
import com.zalleria.utils.video.VideoResolutionChanger;
import com.zalleria.xmpp.IQPacketCallback;
import com.zalleria.xmpp.MessagePacketListener;
import com.zalleria.xmpp.ProximityXMPPService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Besides its own screen, the class is the callback target for the emoji keyboard (backspace, send
 * and emoji picked), for runtime permission results, and for action buttons in bot message rows,
 * so those components call straight back into this instance.
 */
public class ChatViewActivity extends BaseProximityActionBarActivity implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener, EmojiconGridFragment.OnEmojiconClickedListener, ActivityCompat.OnRequestPermissionsResultCallback, BotChatRowAdapter.OnActionListener {
    /**
     * One-shot scroll request. onCreate, onNewIntent and updateOnce/triggerUpdate raise it. The UI
     * runnable jumps to the last row when it is set and then clears it, unless a saved scroll
     * position is waiting to be restored.
     */
    boolean scrollToBottom;
    /**
     * Static, so one contact is shared by every instance of this activity rather than held per
     * screen.
     *
     * Static, so it is shared by every instance and read by the static helpers below. Whichever chat
     * loaded last is the one they act on.
     *
     * Static, so every instance of this activity shares one contact. Listeners read whatever value
     * it holds when they run.
     *
     * This field is static, so every instance of this activity shares the same current chat.
     *
     * Static, so it is shared by every instance of this activity and outlives any single one.
     */
    static ContactObj contact;

    /**
     * Request codes for startActivityForResult, matched in the switch in onActivityResult. They
     * must stay distinct from each other and from the TeamsHelper and SubGroupsFragment codes
     * routed through the same switch.
     */
    public static final int ACTIVITY_RESULT_REQUEST_CODE_CAMERA_IMAGE = 12;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_CAMERA_VIDEO = 13;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_GALLERY_MULTIPLE = 14;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_LOCATION = 15;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_CONTACT = 16;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_ADD_REACTION = 17;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_GIF = 18;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_DRAWING = 19;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_EVENT = 20;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_POLL = 21;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_CUSTOM_CAMERA = 22;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_VIEWED_VIDEO = 23;
    public static final int ACTIVITY_RESULT_REQUEST_CODE_CHAT_INFO = 24;

    public static final String LIVE_VIDEO_MESSAGE_EMOJI = "\uD83D\uDE1C";
    public static final String CONTACT_MESSAGE_EMOJI = "\uD83D\uDC66\uD83D\uDC67";
    public static final String GIF_MESSAGE_EMOJI = "\uD83D\uDE38";
    public static final String IMAGE_MESSAGE_EMOJI = "\uD83D\uDCF7";
    public static final String LOCATION_MESSAGE_EMOJI = "\uD83D\uDCCD";
    public static final String VIDEO_MESSAGE_EMOJI = "\uD83D\uDCF9";
    public static final String VOICE_MESSAGE_EMOJI = "\uD83C\uDF99";
    public static final String NON_BREAKING_SPACE = "\u00a0";

    private Handler showKeyboardHandler;

    /**
     * Intent extra keys read by loadContact. CONTACT_ID wins when present. The JID or public token
     * string is used only when the id extra is absent and reads as -1.
     */
    public static final String CONTACT_JID_OR_PUBLIC_TOKEN = "CONTACT_JID_OR_PUBLIC_TOKEN";
    public static final String CONTACT_ID = "CONTACT_ID";

    /**
     * Extra read by loadContact with a default of true. Unless a caller passes false, the first UI
     * update hides the keyboard.
     */
    public static final String HIDE_KEYBOARD = "com.zalleria.HIDE_KEYBOARD";
    /**
     * Drawer request extras read in onStartLogic. Each is removed from the intent once handled, so
     * a later onStart with the same intent does not repeat the drawer move.
     */
    public static final String OPEN_DRAWER = "OPEN_DRAWER";
    public static final String SUBGROUP_DRAWER_OPENED = "subgroup_drawer_opened";

    /**
     * Values of drawerStatus. Any value other than DRAWER_STATIONARY makes the UI runnable skip
     * its work. The drawer listener sets it back and runs the deferred triggerUpdate once the
     * drawer has fully opened or closed.
     */
    public static final int DRAWER_STATIONARY = 0;
    public static final int DRAWER_OPENING = 1;
    public static final int DRAWER_CLOSING = 2;
    // 0 when idle; 1 or 2 while an update waits for the drawer to open or to close
    private int drawerStatus;

    /**
     * Values of the OPEN_DRAWER extra. onStartLogic opens the drawer immediately for
     * YES_NOT_ANIMATED, and for any other non-zero value it posts an animated open and sets
     * drawerStatus to DRAWER_OPENING.
     */
    public static final int OPEN_DRAWER_NO = 0;
    public static final int OPEN_DRAWER_YES_NOT_ANIMATED = 1;
    public static final int OPEN_DRAWER_YES_ANIMATED = 2;

    public static final String ZALLERIA_BOT_JID = "269_9e12e557d841b74b27ac48965ebe7460@xmpp.example";
    public static final String ZALLERIA_BOT_PUBLIC_TOKEN = "pt_b5540181-e916-473f-808e-99bc065f0dbd@xmpp.example";

    /**
     * Obtained in onCreate. The UI runnable uses it to hide the keyboard on the first display of a
     * chat.
     */
    private InputMethodManager im;
    /**
     * Created in a runnable posted from onCreate, so it is null until the emoji button has been
     * laid out. showEmojis sets its height to keyboardHeight and shows it at the bottom of
     * mChatRootLayout, where it covers the keyboard.
     */
    PopupWindow mEmojiPopupWindow;

    /**
     * Its height is the distance the chat root moves when the live video view opens or closes, and
     * part of the toast offset in showToast. It is hidden while a channel is shown in preview
     * mode.
     */
    FrameLayout mChatbarContainer;
    //variable ViewGroup containing the mChatbar
    ViewGroup mChatRootLayout;
    /**
     * Chat bar buttons. onCreate attaches the emoji toggle, the GIF search launcher and the
     * attachment popup listeners declared below.
     */
    ImageView mEmojiButton;
    ImageView mGifButton;
    ImageView mPlusButton;
    //variable - EditText for the message that the user is typing
    public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck mOutEditText;
    /**
     * Inflated once from the emoji keyboard layout in the runnable posted from onCreate, and
     * reused as the popup's content afterwards.
     */
    FrameLayout mEmojiLayout;
    View mLiveVideoButton;
    /**
     * Shown in place of the chat bar while subgroupPreviewMode is SUBGROUP_PREVIEW_MODE_YES.
     * initChannelPreviewIfNeeded switches between the two.
     */
    FrameLayout mChannelPreviewContainer;
    /**
     * Its background is a white-to-black TransitionDrawable that the video stream open and close
     * animations run forward and back. It also hosts the drawable rain animation for special
     * messages.
     */
    ViewGroup mConversationContainer;
    //variable the screen mSoftKeyboard object used to trigger functionality on the keyboard
    SoftKeyboard mSoftKeyboard;
    /**
     * Given a two-layer background in onStartLogic: a status-bar-coloured strip at the top and
     * white below it.
     */
    CoordinatorLayout nonDrawerViewsContainer;

    public static final int HOLD_FOR_TALK_TIMEOUT = 250; // in millis
    /**
     * Pixel threshold used by the global layout listener. A visible-frame shortfall above 200
     * counts as a soft keyboard, so a 150 px difference leaves isKeyBoardVisible false and an 820
     * px one sets it.
     */
    public static final int MIN_KEYBOARD_HEIGHT = 200;

    /**
     * Set by onRequestPermissionsResult only when every requested permission was granted.
     * onPostResume then runs the stored retry once and clears both fields.
     */
    private boolean requestedPermissionsGranted;

    /**
     * States stored per chat in fetchingChatHistoryChatStatusMap. fetchChatHistory sets YES, a
     * successful reply moves the state to PROCESSING, and an error reply sets ALL_HISTORY_FETCHED
     * so that paging stops asking the server.
     */
    public static final int FETCHING_CHAT_HISTORY_NO = 0;
    public static final int FETCHING_CHAT_HISTORY_YES = 1;
    public static final int FETCHING_CHAT_HISTORY_PROCESSING = 2;
    public static final int FETCHING_CHAT_HISTORY_ALL_HISTORY_FETCHED = 3;

    /**
     * Maps a stream message's XMPP id to the time, in ms, of its last live status refresh.
     * checkLiveVideoStatus treats entries at least TIMEOUT_FOR_LOST_LIVE_VIDEO_STATUS old as no
     * longer live and removes them.
     */
    private static final HashMap<String, Long> streamXmppIdToLastLiveStatusMap = new HashMap<>();
    /**
     * Stream ids that currently have an upload manager, added and removed through the static
     * accessors near the end of the class. It is static, so it is shared across screens.
     */
    private static final HashSet<String> streamUuidsWithCurrentS3UploadManager = new HashSet<>();
    /**
     * Timeout in ms. A stream last refreshed 4999 ms ago still counts as live, and one refreshed
     * 5000 ms ago does not.
     */
    private static final int TIMEOUT_FOR_LOST_LIVE_VIDEO_STATUS = 5000;

    /**
     * Looked up in onPrepareOptionsMenu, where its title, icon and visibility are set for the chat
     * type.
     */
    private MenuItem infoMenuItem;

    //variable - Activity mView Array with the adapter to conversationview
    ChatRowAdapter mConversationArrayAdapter;
    //variable- The main mView used to display the conversation
    StickyListHeadersListViewExtended mConversationView;
    /**
     * Comes from the HIDE_KEYBOARD extra. It is consumed the first time the UI runnable runs its
     * keyboard check.
     */
    boolean hideKeyboardOnInitialView;

    /**
     * Set in initialize. The next UI update hides the keyboard if the chat already has rows or the
     * intent asked for it to be hidden, then clears this flag whether or not it hid anything.
     */
    private boolean shouldCheckKeyboard;

    /**
     * Display size measured in onCreate. displayWidth determines videoStreamHeight, and both
     * values are handed to the ChatRowAdapter and used for drawer background insets.
     */
    int displayHeight;
    int displayWidth;
    /**
     * Orientation at the previous layout pass. It lets the keyboard height check tell a keyboard
     * change apart from a rotation.
     */
    private int lastOrientation;

    /**
     * Set through setActionMode by whichever view starts row selection. It is cleared in
     * onDestroyActionMode, so it is non-null only while the selection menu is up.
     */
    private ActionMode mActionMode;
    /**
     * Values of needRefreshLastMessagesOfDeliveryStatusType. Within this class, YES_ANIMATE is set
     * only by setNeedAnimatedRefreshLastMessagesOfDeliveryStatusType.
     */
    public static final int NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_NO = 0;
    public static final int NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES = 1;
    public static final int NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES_ANIMATE = 2;

    /**
     * Written by setLastDate only when the time passed in is non-null, so an earlier value
     * survives a null update. The title runnable shows presence only while this is set.
     */
    private Date lastSeenTime;

    private TextView mTitleTV;
    /**
     * The subtitle of the title view
     */
    private TextView mSubtitleTV;
    /**
     * Intro header view. It stays null until initConversationAdapter inflates it for a list with
     * no header, and initIntro does nothing while it is null.
     */
    protected LinearLayout introContainer;
    protected TextView introChatTitle;
    /**
     * Shown while this chat's history is being fetched from the server or processed. See
     * refreshIntroChatHistoryProgressBarVisibility.
     */
    protected ProgressBar introChatHistoryProgressBar;
    /**
     * Drives updateTitleRunnable. It is created with 60000 as its second argument, started in
     * onStartLogic, stopped in onStop, and forced from triggerTitleUpdate.
     */
    UIUpdater mTitleUpdater;
    /**
     * After the last keystroke, the typing timer waits this long before CancelTypingTask sends the
     * "active" status again.
     */
    public static final int TYPING_CHAT_STATUS_TIMEOUT = 5000; // in milliseconds

    /**
     * XMPP ids of disappearing messages waiting to be deleted, shared by every instance and locked
     * by synchronizing on the set itself. onNewIntent and onDestroy delete them through
     * deleteDisappearingRows.
     */
    private static final HashSet<String> disappearingRowsXMPPIDs = new HashSet<>();
    /**
     * Stamped with the current time when removeDisappearingRow leaves the set empty, and exposed
     * through its static getter.
     */
    private static long timeOfLastChangeFromDisappearingRowsToNoDisappearingRows = 0;

    /**
     * Static, so cached histories outlive any one instance of this activity and are shared by all
     * of them, keyed by an int chat id.
     *
     * Shared by every instance of this activity for the life of the process, keyed by contact id.
     * Lists are created lazily by the accessors below, so callers never receive null.
     */
    private static final SparseArray<ArrayList<ChatHistoryRow>> chatHistories = new SparseArray<>();
    /**
     * Contact ids whose local history is exhausted. The UI runnable adds the current id when the
     * cache ends up with fewer rows than historyLimit asked for.
     */
    private static HashSet<Integer> finishedLoadingChats = new HashSet<>();
    /**
     * SparseIntArray.get returns 0 for an absent key, so a chat with no entry reads as
     * FETCHING_CHAT_HISTORY_NO; keep that constant at 0.
     *
     * The map is static and keyed by contact id, so every instance sees the same fetch states.
     */
    // Per-chat fetch status: 0 not fetching, 1 fetching, 2 processing, 3 initial fetching complete
    private static SparseIntArray fetchingChatHistoryChatStatusMap = new SparseIntArray();
    /**
     * Static and not final, so a change made through one instance applies to all later history
     * fetches.
     *
     * This limit and the saved scroll index are static, so they carry over between instances of
     * this activity. A value of -1 means no position is saved.
     *
     * These values are static, so they are shared by every instance of this activity.
     */
    private static int historyLimit = 30;

    /**
     * Mention suggestions list above the chat bar. updateMentionViewIfNeeded limits its height to
     * five rows when more contacts match.
     */
    RecyclerView mMentionsView;
    View mMentionsTopShadowView;

    /**
     * Static one-shot. The next UI update clears the adapter before re-adding rows from the cache.
     * It is set after disappearing rows are deleted and when a channel is joined.
     */
    private static boolean needClearMessagesAdapter = false;

    /**
     * Preference key for the set of chat JIDs whose live video view was open when the user left.
     * Those chats reopen the view on start, and back then leaves the chat.
     */
    public static final String STREAMS_EXIT_SET = "streams_exit_via_back_set";
    /**
     * Keys of one-time onboarding flags stored in preferences. initDrawer loads them into the
     * have* fields.
     */
    public static final String GROUP_DRAWER_OPENED = "group_drawer_opened";
    /**
     * When this extra is true, onStartLogic schedules an animated drawer close and holds back
     * giving the drawer the new contact until the drawer has closed.
     */
    public static final String CLOSE_DRAWER = "CLOSE_DRAWER";
    public static final String HAVE_CREATED_SUBGROUP = "have_created_subgroup";
    public static final String HAVE_TAPPED_SETTINGS = "have_tapped_settings";

    /**
     * Onboarding flags loaded in initDrawer. The drawer-opened flags are written to preferences
     * the first time the user opens the drawer in a group or in a channel.
     */
    private boolean haveCreatedSubgroup;
    private boolean haveOpenedGroupDrawer;
    private boolean haveOpenedSubgroupDrawer;
    private boolean haveTappedSuperGroupSettings;

    /**
     * Values of subgroupPreviewMode. DEFAULT is the starting value. loadContact assigns YES or NO
     * only for non-solo chats, so solo chats keep DEFAULT.
     */
    public static final int SUBGROUP_PREVIEW_MODE_DEFAULT = -1;
    public static final int SUBGROUP_PREVIEW_MODE_NO = 0;
    public static final int SUBGROUP_PREVIEW_MODE_YES = 1;
    /**
     * Drawer pane created in initSubgroupsFragment. It is refreshed after each UI update unless a
     * contact change is waiting for the drawer to close.
     */
    private SubGroupsFragment subGroupsFragment;

    /**
     * Delay in ms between hiding the keyboard and launching the location, contact or drawing
     * screen.
     */
    public static final int DELAY_FOR_CORRECT_KEYBOARD_CLOSING = 150; // in milliseconds

    public static final int DELAY_IN_MILLIS_BEFORE_CHAT_HISTORY_ALLOWED_AGAIN = 3000;

    /**
     * Set when onStartLogic handles a CLOSE_DRAWER request. The next subtitle change is applied
     * without animation, and that change clears the flag.
     */
    private boolean doNotAnimateTitleOnUpdate;

    /**
     * Output files of the system camera paths. They are created by the createCamera*File helpers
     * and nulled after onActivityResult sends them.
     */
    private File mCapturedImage;
    private File mCapturedVideo;
    /**
     * Created on first use by getVideoResolutionChanger.
     */
    private VideoResolutionChanger videoResolutionChanger;
    /**
     * Exists only if read storage permission was held in onCreate. It is registered in onStart,
     * unregistered in onStop only once the app has left the foreground, and its thread is ended in
     * onDestroy.
     */
    private ScreenshotsContentObserver screenshotWatcher;

    protected DrawerLayout drawerLayout;
    /**
     * Row index and pixel offset saved before fetched history is inserted. The UI runnable moves
     * the index down by the rows added above it, and updateMessagesScrollPosition restores both
     * values and resets them to -1.
     */
    private static int scrollSaveIndex = -1;
    private static int scrollSaveTop = -1;
    /**
     * True while a CLOSE_DRAWER start is waiting for the drawer to close. onDrawerClosed then sets
     * and refreshes the drawer's contact instead of onStartLogic doing it straight away.
     */
    private boolean refreshDrawerContactOnClose;

    /**
     * Text shown below the stream when the chat has no rows. Its height is set to the display
     * height left under the stream.
     */
    private LinearLayout videoStreamExplainer;
    FrameLayout chatViewAndToolbarContainer;
    private View videoStreamFragmentContainer;
    /**
     * Live video fragment. It is created only when storage, camera and audio permissions are held,
     * and it is added hidden so that opening it later only needs to slide it in.
     */
    private LiveVideoCameraFragment videoStreamFragment;
    /**
     * Set in onCreate as displayWidth × 1.3, truncated. For example, a 1080 px wide display gives
     * 1404 px and a 720 px one gives 936 px.
     */
    private int videoStreamHeight;
    /**
     * An open request saved while the fragment could not be created. After a later successful
     * initVideoStreamFragment it runs on a background thread and is cleared.
     */
    private Runnable videoStreamInitCompletionRunnable;

    /**
     * When true, back while the video view is shown leaves the chat instead of only closing the
     * view. It is computed on the first update from the per-JID preference set.
     */
    private boolean handleLiveVideoHardwareBackAsExit;
    /**
     * Pulsing live badge. showLiveStatus positions it just below the stream and hideLiveStatus
     * removes it.
     */
    private FrameLayout cameraLiveStatusWidget;
    private TextView cameraLiveStatusWidgetTitle;

    /**
     * Height-to-width ratio of the live video view.
     */
    private final float VIDEO_STREAM_HEIGHT_WIDTH_RATIO = 1.3f;
    
    /**
     * Final, so the map instance is kept for the activity's whole life and only its entries
     * change.
     *
     * Written from other threads; access it only inside synchronized on this map.
     */
    // Pending special messages grouped by their magic word
    private final HashMap<String, ArrayList<ChatHistoryRow>> pendingSpecialMessages = new HashMap<>();
    /**
     * Set by setNewPendingSpecialMessage. The next UI update runs
     * performImmediateSpecialMsgActions and clears it.
     */
    private boolean newPendingSpecialMessage = false;
    public ArrayList<AndroidUtil.StringIntPair> mentionsPublicTokensAndAtNumbers = new ArrayList<>();
    /**
     * Set by setLastDate. When true, the title shows "online" instead of a last-seen time.
     */
    private boolean lastSeenActiveNow = false;
    /**
     * True after a "composing" status has been sent, until CancelTypingTask fires or the text box
     * becomes blank. setTyping sends "composing" only when this is false.
     */
    private boolean sentTyping = false;
    /**
     * Replaced by setTyping on each keystroke after cancelling the previous timer, so only the
     * latest timeout can fire.
     */
    private Timer typingTimer = null;
    
    /**
     * Throttle flag for server history fetches. Clearing it through the setter starts a fetch if
     * the top five rows are in view and the server history is not yet complete.
     */
    private boolean waitToFetchChatHistoryAgain = false;
    
    /**
     * Scroll listener that pages older history in. Its scrolling and loading state also decides
     * whether updates may force a scroll to the bottom.
     */
    private InfiniteScrollViewListener mInfiniteScrollListener = new InfiniteScrollViewListener(this);
    
    /**
     * True until the first UI update after onCreate or onNewIntent has shown the first page. That
     * same update also loads the pending special messages and sends the first seen receipt.
     */
    boolean firstUpdate = true;
    /**
     * State of the layout listener: the previous visible-frame shortfall and the last keyboard
     * height in px. keyboardHeight keeps its value after the keyboard closes and sizes the emoji
     * popup and the toast offset.
     */
    private int previousScreenHeightDifference = 0, keyboardHeight = 0;
    /**
     * Emoji popup state, and whether the soft keyboard is up as judged by the layout listener.
     */
    private boolean mEmojisVisible, isKeyBoardVisible = false;
    
    /**
     * Filters group members by the text typed after an '@'. Its contacts are filled once the
     * roster has loaded in onStartLogic.
     */
    private MentionsAdapter mentionsAdapter = new MentionsAdapter(this);
    /**
     * Read by the text box to tell whether a caret move landed inside an existing mention while
     * suggestions are showing.
     */
    private boolean mentionViewVisible = false;
    /**
     * One-shot. The next UI update sends a seen receipt for the newest row and clears it. It is
     * raised again through setNeedSendTargetedActiveStateMessageTo and onNewIntent.
     */
    private boolean needSendTargetedActiveStateMessageTo = true;
    private int needRefreshLastMessagesOfDeliveryStatusType = NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES; // NO : don't update, YES : update without effect, YES_ANIMATE : update with effect
    
    /**
     * Group members other than the user, loaded on a background thread. It stays null until then,
     * and while it is null mention suggestions stay hidden.
     */
    private List<ContactObj> groupContacts = null;
    /**
     * Action to retry after a permission prompt. Each new request replaces it, and onPostResume
     * runs it only after all requested permissions were granted.
     */
    private Runnable runnableAwaitingPermissionRequestResult = null;
    
    private boolean isGroupNearby = false;
    
    /**
     * Assigned from the contact's membership status in loadContact. The join callback and
     * triggerTitleUpdate move it to NO once the membership status reaches 5.
     */
    private int subgroupPreviewMode = SUBGROUP_PREVIEW_MODE_DEFAULT;
    
    /**
     * Coordinator behaviour attached to the video container in initVideoStreamFragmentRunnable.
     * Its release runnable closes the stream, starting from the offset where the drag was
     * released.
     */
    private SwipeDismissVerticalBehavior swipeDismissVideoStreamBehavior = new SwipeDismissVerticalBehavior();
    
    /**
     * Keeps the keyboard and the drawer pane in step with the right-hand drawer, and completes any
     * update the UI runnable skipped while drawerStatus was DRAWER_OPENING or DRAWER_CLOSING.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener()
    {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset)
        {
        }
        
        @Override
        public void onDrawerOpened(View drawerView)
        {
            hideKeyboardAndPopups();// dismiss emoji popup and keyboard
            
            if (subGroupsFragment != null)
            {
                subGroupsFragment.onDrawerOpened();
                AnalyticsUtils.track("Opened Super Group Drawer", "fromScreen", "Chat View");
            }
            
            // An update that was deferred while drawerStatus was DRAWER_OPENING is run here, once the drawer is
            // fully open.
            if (drawerStatus == DRAWER_OPENING)
            {
                drawerStatus = DRAWER_STATIONARY;
                triggerUpdate(scrollToBottom);
            }
        }
        
        @Override
        public void onDrawerClosed(View drawerView)
        {
            // Focus returns to the message box every time the drawer closes.
            requestEditTextFocus();
            
            // A CLOSE_DRAWER start postponed giving the drawer the new contact until this point,
            // so the pane does not change while it slides shut.
            if (refreshDrawerContactOnClose)
            {
                refreshDrawerContactOnClose = false;
                if (subGroupsFragment != null)
                {
                    subGroupsFragment.setContact(contact);
                    subGroupsFragment.refresh();
                }
            }
            // Runs the UI update that was skipped while the close was pending, keeping any scroll
            // request that was set.
            if (drawerStatus == DRAWER_CLOSING)
            {
                drawerStatus = DRAWER_STATIONARY;
                triggerUpdate(scrollToBottom);
            }
        }
        
        @Override
        public void onDrawerStateChanged(int i)
        {
        }
    };
    
    /**
     * Toggles the live video view. An open emoji popup is closed first by reusing the emoji
     * button's listener.
     */
    private View.OnClickListener mLiveVideoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mEmojisVisible)
            {
                emojiButtonClickListener.onClick(v);
            }
            
            if (videoStreamFragmentVisible)
            {
                closeVideoStreamFragment();
            }
            else
            {
                hideKeyboardAndPopups();
                showVideoStreamView();
            }
            AnalyticsUtils.track("Opened Chat View Camera");
        }
    };
    
    
    /**
     * Posted by onStartLogic for animated OPEN_DRAWER requests, so the open starts after the start
     * logic has finished.
     */
    private Runnable openDrawerAnimatedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            openDrawer(true);
        }
    };
    /**
     * Posted, or delayed by 350 or 500 ms, from onStartLogic for CLOSE_DRAWER requests.
     */
    private Runnable closeDrawerAnimatedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            closeDrawerIfNeeded(true);
        }
    };
    
    /**
     * Creates the live video fragment with CUSTOM_HEIGHT set to videoStreamHeight, attaches
     * swipe-to-dismiss to its container, sizes the explainer, and adds the fragment hidden. It
     * does nothing when canCommitFragment reports that a transaction cannot be committed.
     */
    private Runnable initVideoStreamFragmentRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (canCommitFragment())
            {
                videoStreamFragment = new LiveVideoCameraFragment();
                videoStreamFragment.setChatViewActivity(ChatViewActivity.this);
                
                Bundle bundle = new Bundle();
                bundle.putInt("CUSTOM_HEIGHT", videoStreamHeight);
                videoStreamFragment.setArguments(bundle);
                
                // A released drag closes the stream, and closeVideoStreamFragment shortens the
                // slide in proportion to the part already dragged off screen.
                swipeDismissVideoStreamBehavior
                        .setDraggingReleaseForDismissRunnable(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                closeVideoStreamFragment(swipeDismissVideoStreamBehavior
                                        .getVerticalOffsetOnViewReleased());
                            }
                        });
                swipeDismissVideoStreamBehavior.setSwipeDirection(1);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) videoStreamFragmentContainer
                        .getLayoutParams();
                params.setBehavior(swipeDismissVideoStreamBehavior);
                // The explainer fills the space below the stream. For example, a 1920 px display
                // with a 1404 px stream leaves 516 px.
                videoStreamExplainer.getLayoutParams().height = (displayHeight - videoStreamHeight);
                
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.replace(R.id.video_stream, videoStreamFragment);
                // Added hidden. openVideoStreamFragment slides the container in later, once the
                // fragment's view is visible.
                fragmentTransaction.hide(videoStreamFragment);
                fragmentTransaction.commit();
            }
        }
    };
    
    /**
     * Rewrites the toolbar title and subtitle from the current contact. Solo chats show typing,
     * online or a last-seen time; channels show their team name; groups show a member count. It
     * acts only while this screen is in the foreground, and it mirrors the result onto the video
     * fragment.
     */
    Runnable updateTitleRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (contact != null && MyInfo.isInForeground(ChatViewActivity.class))
            {
                String title = contact.getDisplayableName();
                mTitleTV.setText(title);
                String subtitle = null;
                
                if (contact.isSoloChat())
                {
                    // A "composing" status takes priority over presence in solo chats.
                    String status = ContactsStateManager.getChatStatus(contact);
                    if (status != null && status.equals("composing"))
                    {
                        subtitle = getString(R.string.typing_notice);
                        setSubtitleWithAnimation(subtitle);
                    }
                    else
                    {
                        // Presence is shown only for subscription status 4, non-phone users with a
                        // known last-seen time. Otherwise the subtitle collapses to zero weight.
                        if (contact.getSubscriptionStatus() == 4 && !contact.isPhoneUser()
                                && lastSeenTime != null)
                        {
                            if (lastSeenActiveNow)
                            {
                                subtitle = getString(R.string.online);
                                setSubtitleWithAnimation(subtitle);
                            }
                            else
                            {
                                subtitle = formatLastSeenDate(lastSeenTime);
                                // Going from one last-seen text to another only swaps the text,
                                // with no collapse or fade.
                                if (mSubtitleTV.getText().toString()
                                        .startsWith(getString(R.string.active) + " "))
                                {
                                    mSubtitleTV.setText(subtitle);// last seen simply goes from one to another
                                }
                                else
                                {
                                    setSubtitleWithAnimation(subtitle);
                                }
                            }
                        }
                        else
                        {
                            collapseSubtitle();
                        }
                    }
                }
                else
                {
                    
                    int rosterCount = contact.getGroupRosterCount();
                    if (contact.isChannel())
                    {
                        subtitle = contact.getTeamNameForChannel();
                        setSubtitleWithAnimation(subtitle);
                    }
                    else
                    {
                        // A count of 1 uses the singular string. Any other count, including 0,
                        // uses the count format.
                        if (rosterCount == 1)
                        {
                            subtitle = getString(R.string.single_member);
                        }
                        else
                        {
                            subtitle = getString(R.string.members_count, rosterCount);
                        }
                        
                        setSubtitleWithAnimation(subtitle);
                    }
                }
                
                if (videoStreamFragment != null)
                {
                    videoStreamFragment.setTitle(title);
                    videoStreamFragment.setSubTitle(subtitle);
                }
            }
        }
    };
    
    /**
     * Brings the adapter in step with the static history cache for the current contact, fills the
     * cache from the database up to historyLimit rows, appends newly arrived rows, restores or
     * follows the scroll position, and runs the pending one-shot tasks. It is posted by the base
     * class's UIUpdater after updateOnce or triggerUpdate.
     */
    Runnable updateUIRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (MyInfo.isInForeground(ChatViewActivity.class))
            {
                // Updates are skipped until the drawer settles (DRAWER_STATIONARY) and while this
                // contact's fetch status is FETCHING_CHAT_HISTORY_PROCESSING. SparseIntArray.get returns 0 for an unknown id, so
                // an unknown contact does not block the update.
                if (getChatViewStateManager() != null && contact != null &&
                        mConversationArrayAdapter != null &&
                        drawerStatus == DRAWER_STATIONARY &&
                        fetchingChatHistoryChatStatusMap.get(contact.getId()) != FETCHING_CHAT_HISTORY_PROCESSING) {
        
                    // Adapter size before any change. It is used below to shift a saved scroll
                    // index by the number of rows added.
                    int messagesInAdapterPreviousCount = mConversationArrayAdapter.getCount();
                    // After disappearing rows were deleted or a channel was joined, the adapter is
                    // emptied so that it is rebuilt from the cache.
                    if (needClearMessagesAdapter) {
                        mConversationArrayAdapter.clear();
                        needClearMessagesAdapter = false;
                    }
                    // Works on a copy, so rows prepended here reach the shared cache only through
                    // addToHistoryFront.
                    List<ChatHistoryRow> history = getHistoryShallowClone();
                    // On the first update the limit is raised to at least the cached size, so 45
                    // cached rows lift a limit of 30 to 45, and the whole cache goes into the
                    // adapter at once.
                    if (firstUpdate) {
                        if (historyLimit < history.size()) historyLimit = history.size();
                        mConversationArrayAdapter.addAllHistory(history);
                    }
                    // Measured before rows are added, so auto-scrolling follows new rows only when
                    // the user was already at the bottom.
                    boolean isLastMessageVisible = isLastMessageVisible();
        
                    // Rows still wanted from the database. For example, a limit of 30 with 12
                    // cached rows asks for 18 older ones.
                    int limitDifference = historyLimit - history.size();
                    if (limitDifference > 0) // We have some left to fetch
                    {
                        // The first cached row that is not a group link action is the anchor for
                        // loading older rows. If there is none, the newest rows are fetched
                        // instead.
                        ChatHistoryRow referenceMessage = null;
                        for (ChatHistoryRow row : history) {
                            if (!row.isGroupLinkAction()) {
                                referenceMessage = row;
                                break;
                            }
                        }
                        // Fetch more history from database
                        List<ChatHistoryRow> fetchedHistory;
                        if (referenceMessage != null)
                        {
                            
                            // The received time is used when it is set, and the send timestamp
                            // otherwise.
                            long referenceMessageTimestamp = referenceMessage.receivedTimestamp != 0 ? referenceMessage.receivedTimestamp :
                                    referenceMessage.timestamp;
                            fetchedHistory = getChatViewStateManager().getChatHistoryBeforeMessage
                                    (contact, referenceMessage.getXMPPID(), referenceMessageTimestamp, limitDifference);
                        }
                        else
                        {
                            fetchedHistory = getChatViewStateManager().getChatHistory(contact,
                                    limitDifference);
                        }
                        
                        if (fetchedHistory.size() > 0) {
                            // Drops fetched rows whose msgid is already in the cache.
                            LinkedList<ChatHistoryRow> rowsToAdd = removeDuplicatedChatHistoryRows(fetchedHistory);
                            if (rowsToAdd.size() == 0) {
                                // keep fetching, because of duplicated rows here.
                                ChatHistoryRow diffFirstBottomRow = fetchedHistory.get(0);
                                while (diffFirstBottomRow != null) {
                                    int oldSize = fetchedHistory.size();
                                    fetchedHistory = getChatViewStateManager().getChatHistoryBeforeMessage(contact, diffFirstBottomRow.getXMPPID(), diffFirstBottomRow.timestamp, limitDifference);
                                    if (fetchedHistory.size() == 0)
                                        break;
                                    rowsToAdd = removeDuplicatedChatHistoryRows(fetchedHistory);
                                    if (rowsToAdd.size() > 0 || oldSize == fetchedHistory.size())
                                        break;
                        
                                    // Each round widens the request by the original shortfall. A
                                    // shortfall of 18 asks for 18, then 36, then 54 rows.
                                    limitDifference += historyLimit - history.size();
                                    if (fetchedHistory.size() > 0)
                                        diffFirstBottomRow = fetchedHistory.get(0);
                                    else
                                        diffFirstBottomRow = null;
                                }
                            }
                
                            if (rowsToAdd.size() > 0) {
                                // Lowers the limit by the number of duplicates. For example, 18
                                // fetched with 3 duplicates lowers 30 to 27, so 12 + 15 = 27 rows
                                // exactly meet the limit and the chat is not marked finished.
                                if (rowsToAdd.size() != fetchedHistory.size()) {
                                    // Did not account for the duplicated rows.
                                    historyLimit = historyLimit - (fetchedHistory.size() -
                                            rowsToAdd.size());
                                }
                    
                                // Older rows go to the front of the shared cache, the local copy
                                // and the adapter, keeping the three in the same order.
                                addToHistoryFront(rowsToAdd, contact.getId());
                                history.addAll(0, rowsToAdd);
                                mConversationArrayAdapter.addAllHistory(rowsToAdd);
                            }
                        }
                    }
                    boolean addedNewMessages = false;
                    // Rows beyond the adapter's count are new arrivals and are appended at the
                    // bottom.
                    if (history.size() > mConversationArrayAdapter.getCount()) {
                        Collection<ChatHistoryRow> newmsgs = history.subList(mConversationArrayAdapter
                                .getCount(), history.size());
            
                        mConversationArrayAdapter.addAllNewHistory(newmsgs);
                        addedNewMessages = true;
                    }
                    // Getting fewer rows than asked for means the database has no older rows for
                    // this chat. The chat is marked finished and the limit is lowered to the rows
                    // that exist.
                    if (history.size() < historyLimit) {
                        finishedLoadingMessages();
                        historyLimit = history.size();
                    }
        
                    // The keyboard is hidden on a chat's first display if there is history to read
                    // or the intent asked for it.
                    if (shouldCheckKeyboard) {
                        if (mConversationArrayAdapter.getCount() != 0 || hideKeyboardOnInitialView) {
                            im.hideSoftInputFromWindow(mOutEditText.getWindowToken(), 0);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams
                                    .SOFT_INPUT_STATE_HIDDEN);
                            hideKeyboardOnInitialView = false;
                        }
                        shouldCheckKeyboard = false;
                    }
                    // Scrolls to the bottom on an explicit request, or when new rows arrive while
                    // the bottom is visible. The jump is skipped while a saved position is waiting
                    // to be restored.
                    if (scrollToBottom || addedNewMessages && isLastMessageVisible)
                    {
                        if (scrollSaveIndex == -1)
                            mConversationView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isLastMessageVisible())
                                        mConversationView.setSelection(mConversationArrayAdapter.getCount() - 1);
                                }
                            });
                        scrollToBottom = false;
                    }
        
                    // Shift the saved scroll index by the number of rows added above it.
                    if (scrollSaveIndex != -1) {
                        // Moves the saved index down by the rows added above it. For example,
                        // index 3 with 0 rows before and 20 after becomes 23, so the same message
                        // returns to its saved offset.
                        scrollSaveIndex += (history.size() - messagesInAdapterPreviousCount);
                        mConversationView.post(new Runnable() {
                            @Override
                            public void run() {
                                updateMessagesScrollPosition();
                            }
                        });
                        // Restoring a position also schedules a non-animated delivery status
                        // refresh, which the block below runs.
                        needRefreshLastMessagesOfDeliveryStatusType = NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES;
                    }
                    else {
                        // Without a saved position the adapter is redrawn here; with one,
                        // updateMessagesScrollPosition notifies it after posting.
                        mConversationArrayAdapter.notifyDataSetChanged();
                    }
        
                    if (firstUpdate) {
                        // this is where we do special operations with only the first page of chat history here.
                        if (contact.pendingSpecialMsgIdsAndTimestampsMap.length() > 0) {
                            // pendingSpecialMsgIdsAndTimestampsMap maps each magic word to an
                            // array of objects whose "id" is a message XMPP id. All of those
                            // messages are loaded in one query and grouped by magic word under the
                            // map's lock. A malformed entry aborts the whole block and is logged.
                            try {
                                ArrayList<String> specialMsgIds = new ArrayList<>();
                    
                                // Get all the msgXMPPIds for this contact from the cached JSON
                                Iterator<String> keysIterator = contact.pendingSpecialMsgIdsAndTimestampsMap.keys();
                    
                                while (keysIterator.hasNext()) {
                                    final String magicWord = keysIterator.next();
                                    JSONArray specialMsgTypeIdsAndTimestamps =
                                            contact.pendingSpecialMsgIdsAndTimestampsMap.getJSONArray(magicWord);
                                    int length = specialMsgTypeIdsAndTimestamps.length();
                                    for (int i = 0; i < length; i++)
                                        specialMsgIds.add(specialMsgTypeIdsAndTimestamps.getJSONObject(i)
                                                .getString("id"));
                                }
                                // Fetch the messages from DB in one shebang
                                List<ChatHistoryRow> pendingSpecialMessages = getChatViewStateManager()
                                        .getPendingSpecialMessages(specialMsgIds);
                                // And store them in this cache to be used till the chat is active.
                        
                                synchronized (ChatViewActivity.this.pendingSpecialMessages) {
                                    for (ChatHistoryRow row : pendingSpecialMessages) {
                                        ArrayList<ChatHistoryRow> specialMessageTypeArray =
                                                ChatViewActivity.this.pendingSpecialMessages.get(row.magicWord);
                                        if (specialMessageTypeArray == null) {
                                            specialMessageTypeArray = new ArrayList<>();
                                            specialMessageTypeArray.add(row);
                                            ChatViewActivity.this.pendingSpecialMessages.put(row.magicWord,
                                                    specialMessageTypeArray);
                                        }
                                        else {
                                            specialMessageTypeArray.add(row);
                                        }
                                    }
                                }
                        
                                // Plays the animations that are due for the messages just loaded.
                                performImmediateSpecialMsgActions();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Hook for subclasses; empty in this class.
                        notifyLastMessagesLoaded();
                
                        firstUpdate = false;
                    }
        
                    if (newPendingSpecialMessage) {
                        performImmediateSpecialMsgActions();
                        newPendingSpecialMessage = false;
                    }
        
                    if (needSendTargetedActiveStateMessageTo) {
                        // Sends a seen receipt for the newest row, once per start or new intent.
                        sendTargetedActiveStateMessageTo(history);
                        needSendTargetedActiveStateMessageTo = false;
                    }
        
                    // The status refresh is a one-shot. Any value other than NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_NO runs it once, and
                    // it is reset to NO afterwards.
                    if (needRefreshLastMessagesOfDeliveryStatusType != NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_NO) {
                        boolean animate = needRefreshLastMessagesOfDeliveryStatusType == NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES_ANIMATE;
                        setDeliveryStatusAnimate(animate);
                        mConversationArrayAdapter.refreshLastMessagesOfDeliveryStatusTypes(animate);
                        needRefreshLastMessagesOfDeliveryStatusType = NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_NO;
                    }
        
                    // While a contact change is waiting for the drawer to close, the drawer is not
                    // refreshed with the old contact.
                    if (!refreshDrawerContactOnClose && subGroupsFragment != null) {
                        subGroupsFragment.refresh();
                    }
                }
            }
        }

        // Keys the fetched rows by msgid, so a repeated id within the batch keeps only its last
        // row, then removes every msgid present in the cache. The LinkedHashMap keeps the batch
        // order for insertion at the front.
        @NonNull
        private LinkedList<ChatHistoryRow> removeDuplicatedChatHistoryRows(List<ChatHistoryRow> fetchedHistory) {
            LinkedHashMap<Integer, ChatHistoryRow> rowsToAdd = new LinkedHashMap<>();
            for (ChatHistoryRow row : fetchedHistory)
                rowsToAdd.put(row.msgid, row);
            List<ChatHistoryRow> local_history = getHistoryShallowClone();
            for (ChatHistoryRow localHistoryRow : local_history) {
                if (rowsToAdd.containsKey(localHistoryRow.msgid)) {
                    rowsToAdd.remove(localHistoryRow.msgid);
                }
            }
            return new LinkedList<>(rowsToAdd.values());
        }
    };
    
    private View.OnClickListener mGifClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            AnalyticsUtils.track("GIF Button Pressed");
            // Opens GIF search seeded with the current draft. The chosen GIF comes back as a "url"
            // and "still" bitmap and is sent by sendGif.
            Intent intent = new Intent(ChatViewActivity.this, GifSearchActivity.class);
            intent.putExtra("gif_value", mOutEditText.getText().toString());
            // The current draft is passed along. The result comes back to onActivityResult under
            // ACTIVITY_RESULT_REQUEST_CODE_GIF.
            startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_CODE_GIF);
        }
    };
    
    /**
     * Shows the attachment popup anchored to the plus button. Each item launches its picker, most
     * behind a permission check that retries after the prompt.
     */
    private View.OnClickListener plusButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            PopupMenu popup = new PopupMenu(ChatViewActivity.this, mPlusButton);
            popup.getMenuInflater().inflate(R.menu.chatview_plus_popup_menu, popup.getMenu());
            
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Closes the emoji popup before any picker opens.
                    if (mEmojisVisible)
                    {
                        mEmojiButton.callOnClick();
                    }
                    switch (item.getItemId())
                    {
                        case R.id.action_open_gallery:
                            showGallery();
                            break;
                        case R.id.action_open_custom_camera:
                            // The camera opens only once storage, camera and audio permissions are
                            // held.
                            askCustomCameraPermissions();
                            AnalyticsUtils.track("Opened Chat View Camera");
                            break;
                        case R.id.action_open_location_picker:
                            openLocationPicker();
                            break;
                        case R.id.action_open_contact_picker:
                            showContactScreen();
                            break;
                        case R.id.action_open_poll:
                            startActivityForResult(new Intent(ChatViewActivity.this, CreatePollActivity.class), ACTIVITY_RESULT_REQUEST_CODE_POLL);
                            break;
                        case R.id.action_open_event:
                            startActivityForResult(new Intent(ChatViewActivity.this, CreateEventActivity.class), ACTIVITY_RESULT_REQUEST_CODE_EVENT);
                            break;
                        case R.id.action_open_drawing:
                            showDrawerScreen();
                            break;
                    }
                    return true;
                }
            });
            popup.show();
        }
    };
    
    /**
     * In group chats, keeps mention ordinals right as the text is edited. beforeTextChanged drops
     * or lowers ordinals when '@' signs are removed, onTextChanged raises them when '@' signs are
     * inserted, and afterTextChanged recolours the remaining mentions after one was dropped. It
     * also sends the typing status and turns a pasted object-replacement character into a media
     * send.
     */
    private TextWatcher mOutEditTextTextWatcher = new TextWatcher()
    {
        // Set when an edit removed a mention, so that afterTextChanged repaints the remaining
        // spans.
        private boolean deletedMention = false;
        // True only around the setText in afterTextChanged, so the watcher ignores its own rewrite
        // of the text.
        private boolean reInitingSpans = false;
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Solo chats have no mentions to track.
            if (contact == null || contact.isSoloChat())
                return;
            if (reInitingSpans)
                //If this is a scenario in which we're reintializing spans, NOT the user typing, then we should not
                // be modifying the startTokens indices for mentions.
            {
                mOutEditText.isCursorMovementByUser = false;
                return;
            }
            String text = s.toString();
            
            // Counts the '@' signs in the range being replaced and before it, and remembers the
            // last '@' before the edit.
            int atSymbolsBeingReplacedCount = 0,
                    indexOfLastAtSymbolBeforeReplacedText = -1,
                    atSymbolCountOffsetFromLastAtSymbolBeingRemoved = 0,
                    atSymbolsBeforeReplacedTextCount = 0;
            // First find the number of '@' characters in the deleted or changed text
            for (int i = start; i < start + count; i++)
            {
                if (text.charAt(i) == '@')
                    atSymbolsBeingReplacedCount++;
            }
            // Find the number of '@' characters before the text being deleted
            for (int i = 0; i < start; i++)
            {
                if (text.charAt(i) == '@')
                {
                    atSymbolsBeforeReplacedTextCount++;
                    indexOfLastAtSymbolBeforeReplacedText = i;
                }
                
            }
            // Check for a space character after the last '@' symbol before the replaced text.
            if (indexOfLastAtSymbolBeforeReplacedText != -1)
            for (int i = indexOfLastAtSymbolBeforeReplacedText; i < start; i++)
            {
                if (text.charAt(i) == ' ')
                {
                    atSymbolCountOffsetFromLastAtSymbolBeingRemoved = 1;
                    break;
                }
            }
            
            // Attempt to update the startTokens of mentions according to the new indices.
            if (atSymbolsBeingReplacedCount != 0 || (indexOfLastAtSymbolBeforeReplacedText != -1 && atSymbolCountOffsetFromLastAtSymbolBeingRemoved == 0))
            {
                // Mentions at or above one past the preceding '@' count are affected when '@'
                // signs are removed or the edit falls inside the word of the last '@' (no space
                // since it). Those within the removed range are dropped, and later ones move down.
                // For example, with mentions 1 and 3, deleting the second '@' after a space drops
                // nothing and moves mention 3 to 2. Editing inside a mention word drops that
                // mention.
                Iterator<AndroidUtil.StringIntPair> iter = mentionsPublicTokensAndAtNumbers.iterator();
                while (iter.hasNext())
                {
                    AndroidUtil.StringIntPair mention = iter.next();
                    if (mention.integer >= (atSymbolsBeforeReplacedTextCount + atSymbolCountOffsetFromLastAtSymbolBeingRemoved))
                    {
                        if (mention.integer <= (atSymbolsBeforeReplacedTextCount +
                                atSymbolsBeingReplacedCount))
                        {
                            iter.remove();
                            deletedMention = true;
                        }
                        else
                        {
                            mention.integer -= atSymbolsBeingReplacedCount;
                        }
                    }
                }
            }
            
            // The selection change caused by this edit is not treated as a user caret move.
            // onSelectionChanged skips it once.
            mOutEditText.isCursorMovementByUser = false;
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (contact == null || contact.isSoloChat() || reInitingSpans)
                // If the span is being reinitialized; the tokens shouldn't get mucked with.
                return;
            String text = s.toString();
            // First find the number of '@' characters in the added or replaced text.
            int atSymbolsBeingAddedCount = 0;
            for (int i = start; i < start + count; i++)
            {
                if (text.charAt(i) == '@')
                    atSymbolsBeingAddedCount++;
            }
            
            if (atSymbolsBeingAddedCount != 0) // Update startTokens of all mentions ahead of the change
            {
                // Count the number of '@' symbols before the added text.
                int atSymbolsBeforeAddedTextCount = 0;
                for (int i = 0; i < start; i++)
                {
                    if (text.charAt(i) == '@') atSymbolsBeforeAddedTextCount++;
                }
                // Now loop through all the mentions and find those ahead of this change and update its startTokens
                for (AndroidUtil.StringIntPair mention : mentionsPublicTokensAndAtNumbers)
                {
                    // Only mentions after the insertion point move up. Inserting one '@' after the
                    // first of three '@' signs moves mentions 2 and 3 to 3 and 4.
                    if (mention.integer > atSymbolsBeforeAddedTextCount)
                    {
                        mention.integer += atSymbolsBeingAddedCount;
                    }
                }
            }
            
            // Suggestions follow the caret after every edit, with a fade.
            updateMentionViewIfNeeded(text, mOutEditText.getSelectionEnd(), true);
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
            if (contact == null)
                return;
            
            if (reInitingSpans)
            {
                return;
            }
            
            String str = s.toString();
            if (deletedMention)
            {
                // Reprint the spans for mentions
                
                // Sort the mention tokens so as to prevent more than one pass over the outgoing text.
                int length = mentionsPublicTokensAndAtNumbers.size();
                int[] mentionAtNumbers = new int[length];
                for (int i = 0; i < length; i++)
                    mentionAtNumbers[i] = mentionsPublicTokensAndAtNumbers.get(i).integer;
                
                Arrays.sort(mentionAtNumbers);
                
                // Find the positions of the '@' symbols of each mention
                int atNumber = 0, i = 0;
                // Walks the '@' signs in order and colours each mentioned one up to the next
                // space, or to the end of the text if there is none.
                SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                int indexOfSymbol = str.indexOf('@');
                while (indexOfSymbol != -1 && i < length)
                {
                    atNumber++;
                    if (mentionAtNumbers[i] == atNumber) // We have a match for a mentionToken
                    {
                        i++;
                        int finalIndex = str.indexOf(' ', indexOfSymbol + 1);
                        if (finalIndex == -1)
                            finalIndex = str.length();
                        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.zalleria_text_blue)),
                                indexOfSymbol,
                                finalIndex,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    indexOfSymbol = str.indexOf('@', indexOfSymbol + 1);
                }
                deletedMention = false;
                // reInitingSpans stops this setText from being counted as user edits. The caret is
                // put back where it was.
                reInitingSpans = true;
                int cursorPos = mOutEditText.getSelectionStart();
                mOutEditText.setText(ssb);
                mOutEditText.setSelection(cursorPos);
                reInitingSpans = false;
            }
            
            
            // Non-blank text counts as typing. Clearing the box ends a typing status early and
            // cancels its timer.
            if (!str.trim().equals(""))
            {
                setTyping();
            
                // 65532 is the object replacement character left by pasted media
                int lastCharInt = s.toString().codePointAt(s.length() - 1);
                if (lastCharInt == 65532 && Build.VERSION.SDK_INT >= 11)
                {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip != null)
                    {
                        ClipData.Item item = clip.getItemAt(0);
                        Uri pasteUri = item.getUri();
                        if (pasteUri != null)
                        {
                            s.delete(s.length() - 1, s.length());
                            sendMedia(pasteUri);
                        }
                        else if (item.getText() != null)
                        {
                            s.delete(s.length() - 1, s.length());
    
                            String text = item.getText().toString();
                            if (text.startsWith("http://"))
                            {
                                AsyncTaskCompat.executeParallel(new ShareImageTask(ChatViewActivity.this,
                                        new String[]{text},
                                        new ShareImageTask.ForwardImageCallback()
                                        {
                                            @Override
                                            public void forwardImages(String[] imageUris)
                                            {
                                                sendMedia(Uri.parse("file://" + imageUris[0]));
                                            }
                                        }), new Void[0]);
                            }
                        }
                    }
                }
            }
            else if (sentTyping)
            {
                sentTyping = false;
                // typingTimer is set whenever sentTyping is true, because setTyping raises the
                // flag and creates the timer in the same call.
                typingTimer.cancel();
            }
        }
    };

    /**
     * The IME send action sends the trimmed box text and consumes the event. Other actions return
     * false and get the default handling.
     */
    private TextView.OnEditorActionListener mOutEditTextEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean returnValue = false;
            if (actionId == EditorInfo.IME_ACTION_SEND)
            {
                sendMessage();
                returnValue = true;
            }
            return returnValue;
        }
    };
    
    /**
     * Toggles the emoji popup. Focus goes to the message box so that the keyboard and popup attach
     * to it.
     */
    View.OnClickListener emojiButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            
            if (mEmojisVisible)
            {
                showEmojis(false);
                requestEditTextFocus();
            }
            else
            {
                requestEditTextFocus();
                showEmojis(true);
            }
        }
    };
    
    /**
     * Tapping the text box closes the emoji popup and reopens the soft keyboard.
     */
    View.OnClickListener mOutEditTextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showEmojis(false);
                    requestEditTextFocus();
                    mSoftKeyboard.openSoftKeyboard();
                }
            });
        }
    };
    
    /**
     * Contextual menu for selected message rows. The adapter decides which items are visible and
     * reports how many rows are selected, and that count becomes the title.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {
        private MenuItem copy;
        private MenuItem share;
        private MenuItem forward;
        private MenuItem add_reaction;
        private MenuItem delete;
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.chat_view_action_mode_menu, menu);
            copy = menu.findItem(R.id.action_copy_message);
            share = menu.findItem(R.id.action_share_image);
            forward = menu.findItem(R.id.action_forward_message);

            add_reaction = menu.findItem(R.id.action_add_reaction);
            delete = menu.findItem(R.id.action_delete_message);
            return true;
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Called each time the selection changes, so item visibility and the count stay
            // current.
            int selectedRowsCount = mConversationArrayAdapter.refreshVisibleActionMenuItems(copy, share, forward, add_reaction, delete);
            mode.setTitle(String.format(getString(R.string.selected_count_title),
                    selectedRowsCount));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_copy_message:
                    // Copies the selection as text: a single row as its bare body, several rows as
                    // dated lines. Then the action mode ends.
                    ClipboardUtils.copyToClipboard(ChatViewActivity.this,
                            getFormattedCopiedMessage(mConversationArrayAdapter.getSelectedRows()));
                    Toast.makeText(ChatViewActivity.this, getString(R.string.text_copied_toast),
                            Toast.LENGTH_SHORT).show();
                    finishActionMode();
                    result = true;
                    break;
                case R.id.action_share_image:
                    // Shares the first selected row's full image. ShareImageTask saves it locally,
                    // and the callback opens a chooser for that file as image/jpeg if a path came
                    // back.
                    AsyncTaskCompat.executeParallel(new ShareImageTask(ChatViewActivity.this,
                            new String[]{mConversationArrayAdapter.getSelectedRows().get(0).fullImgURL},
                            new ShareImageTask.ForwardImageCallback()
                            {
                                @Override
                                public void forwardImages(String[] imageUris)
                                {
                                    if (imageUris.length != 0)
                                    {
                                        Intent shareIntent = new Intent();
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                                Uri.fromFile(new File(imageUris[0])));
                                        shareIntent.setType("image/jpeg");
                                        startActivity(Intent.createChooser(shareIntent,
                                                getResources().getText(R.string.share)));
                                    }
                                }
                            }), new Void[0]);
                    finishActionMode();
                    result = true;
                    break;
                case R.id.action_forward_message:
                    // Copied before the action mode ends, because ending it clears the adapter's
                    // selection.
                    List<ChatHistoryRow> rows = new ArrayList<>(mConversationArrayAdapter.getSelectedRows());
                    openForwardActivityForContent(rows);
                    finishActionMode();
                    result = true;
                    break;
                case R.id.action_add_reaction:
                    List<ChatHistoryRow> selectedRows = new ArrayList<>(mConversationArrayAdapter.getSelectedRows());
                    // Reactions apply to the first selected row. The choice returns under
                    // ACTIVITY_RESULT_REQUEST_CODE_ADD_REACTION with the same xmppid.
                    if (selectedRows.size() > 0) {
                        Intent intent = new Intent(ChatViewActivity.this, AddReactionActivity.class);
                        intent.putExtra("xmppid", selectedRows.get(0).xmppid);
                        startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_CODE_ADD_REACTION);
                        finishActionMode();
                    }
                    result = true;
                    break;
                case R.id.action_delete_message:
                    // The selection is captured now and deleted later from the dialog's confirm
                    // callback.
                    final List<ChatHistoryRow> rowsForRemove = mConversationArrayAdapter.getSelectedRows();
                    String message;
                    boolean containsOutgoingLiveVideoMessage = false;
                    boolean containsIncomingLiveVideoMessage = false;
                    for (ChatHistoryRow row : rowsForRemove) {
                        if (row.isLiveVideo()) {
                            if (row.isoutgoing) {
                                containsOutgoingLiveVideoMessage = true;
                            }
                            else {
                                containsIncomingLiveVideoMessage = true;
                            }
                        }
                    }
                    // Live video rows get explainer text for outgoing, incoming or both. Otherwise
                    // the prompt depends on whether one row or several are selected.
                    if (containsIncomingLiveVideoMessage && containsOutgoingLiveVideoMessage) {
                        message = getString(R.string.deleting_outgoing_look_message_explainer)
                                + "\n\n" + getString(R.string.deleting_incoming_look_message_explainer);
                    }
                    else if (containsOutgoingLiveVideoMessage) {
                        message = getString(R.string.deleting_outgoing_look_message_explainer);
                    }
                    else if (containsIncomingLiveVideoMessage) {
                        message = getString(R.string.deleting_incoming_look_message_explainer);
                    }
                    else if (rowsForRemove.size() == 1) {
                        message = getString(R.string.are_you_sure_delete_1);
                    }
                    else {
                        message = getString(R.string.are_you_sure_delete_n);
                    }
                    new AlertDialog.Builder(ChatViewActivity.this)
                            .setMessage(message)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    deleteMessages(rowsForRemove);
                                    finishActionMode();
                                    clearSelectedItems();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    result = true;
                    break;
            }
            return result;
        }

        // Sorts with MessageDateComparator, then formats each row as date, h:mma time, sender and
        // body through the copied_message string, with blank lines between rows. A single row is
        // copied as its body only. A null list returns null.
        private String getFormattedCopiedMessage(List<ChatHistoryRow> rows)
        {
            String s;
            if (rows == null) {
                s = null;
            }
            else {
                Collections.sort(rows, new MessageDateComparator());
                StringBuilder toCopy = new StringBuilder();
                int rowCount = rows.size();
                if (rowCount == 1) {
                    toCopy.append(rows.get(0).messagebody);
                }
                else {
                    for (int i = 0; i < rowCount; i++) {
                        ChatHistoryRow row = rows.get(i);
                        // The date follows the device's locale date format.
                        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                        String date = dateFormat.format(row.timestamp);
                        String time = (String) android.text.format.DateFormat.format("h:mma", row.timestamp);
                        String sender;
                        // Rows with DELIVERY_STATUS_RECEIVED_SYSTEM_MSG get no sender label. Otherwise the name
                        // carries a leading space and a trailing colon.
                        if (row.deliverystatus == ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG)
                        {
                            sender = "";
                        }
                        else
                        {
                            sender = " ";
                            if (row.isoutgoing)
                                sender += MyInfo.getMyContact(ChatViewActivity.this).getDisplayableName();
                            else if (contact.isSoloChat())
                                sender += contact.getDisplayableName();
                            else
                                sender += row.groupnick;
                            sender += ":";
                        }
                        toCopy.append(String.format(getString(R.string.copied_message), date, time, sender, row.messagebody));
                        if (i < rowCount - 1) {
                            toCopy.append("\n\n");
                        }
                    }
                }
                s = toCopy.toString();
            }
            return s;
        }

        private void clearSelectedItems()
        {
            mConversationArrayAdapter.clearSelectedRows();
        }
        
        @Override
        public void onDestroyActionMode(ActionMode arg0)
        {
            // Clearing the field lets a new action mode start, and the selection is reset with it.
            mActionMode = null;
            clearSelectedItems();
        }
        
    };

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    //Initiate the screen
    super.onCreate(savedInstanceState);

    // Builds views and listeners once. The chat itself is loaded later, in onStart through
    // onStartLogic, so the static contact here may still be the previous chat's.
    setContentView(R.layout.chatview);

    // If the previous chat screen's video recorder is still running, it is passed on so that a
    // second fragment is not created now.
    ChatViewActivity previousChatViewActivityWithActiveRecorder = null;
    if (getChatViewStateManager().getCurrentFragment() != null) {
      if (getChatViewStateManager().getCurrentFragment().oldRecorderIsNotShutDownYet()) {
        previousChatViewActivityWithActiveRecorder =
            getChatViewStateManager().getCurrentFragment();
      }
    }
    // Registers this instance as the current chat screen. It must come after the check above,
    // which reads the previously registered one.
    ChatViewStateManager.setFragment(this);
    ContactsStateManager.setChatViewActivity(this);
    firstUpdate = true;
    // historyLimit is static, so every new screen starts again from a first page of 30 rows.
    historyLimit = 30;

    nonDrawerViewsContainer = (CoordinatorLayout) findViewById(R.id.non_drawer_views_container);

    chatViewAndToolbarContainer =
        (FrameLayout) findViewById(R.id.chatview_and_toolbar_container);

    //Set up the input methods manager
    im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    //Initiate variable - scrollToBottom
    scrollToBottom = true;

    mChatRootLayout = (ViewGroup) findViewById(R.id.chatview);
    //Instantiate actionbar
    mTitleTV = (TextView) findViewById(R.id.actionbar_contact_info_title);
    mSubtitleTV = (TextView) findViewById(R.id.actionbar_contact_info_subtitle);

    ViewGroup titleContainer = (ViewGroup) findViewById(R.id.actionbar_contact_info_group);
    titleContainer.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The header opens chat info except in bot chats and channel previews.
        if (isNotBotChat() && subgroupPreviewMode != SUBGROUP_PREVIEW_MODE_YES) {
          showChatInfo();
          AnalyticsUtils.track("Tapped Chat Header");
        }
      }
    });

    showKeyboardHandler = new Handler(Looper.getMainLooper());

    Point displaySize = ViewUtils.getDisplaySize(this);

    displayWidth = displaySize.x;
    displayHeight = displaySize.y;
    // Stream height is 1.3 times the display width. For example, 720 px wide gives 936 px.
    this.videoStreamHeight = (int) (this.displayWidth * 1.3F);

    //Variable - The ListView where the chat is displayed in
    mConversationContainer = (ViewGroup) findViewById(R.id.message_list_layout);
    // List and chat bar each get their own TransitionDrawable, because the video view animations
    // cast each background and run its transition separately.
    mConversationContainer.setBackgroundDrawable(this.createWhiteToBlackTransitionDrawable());

    mConversationView =
        (StickyListHeadersListViewExtended) findViewById(R.id.chatViewMessageList);

    // Without the list view none of the remaining setup can run, so onCreate stops here.
    if (mConversationView == null) {
      return;
    }

    // Rows stack from the bottom, the way chat messages read.
    mConversationView.getWrappedList().setStackFromBottom(true);
    mConversationView.setAreHeadersSticky(false);
    mConversationView.setDivider(null);
    mConversationView.setVerticalFadingEdgeEnabled(false);

    //Variable - The ViewGroup of the chatbar at the bottom of the mView
    mChatbarContainer = (FrameLayout) findViewById(R.id.chatbar_container);
    mChatbarContainer.setBackground(this.createWhiteToBlackTransitionDrawable());

    mChannelPreviewContainer = (FrameLayout) findViewById(R.id.channel_preview_container);

    //Variable button for the user to get options
    mPlusButton = (ImageView) findViewById(R.id.chatview_plus_button);
    mPlusButton.setOnClickListener(plusButtonClickListener);

    //Variable- The button to control the emoji tray
    mEmojiButton = (ImageView) findViewById(R.id.chatview_emoji_button);
    mEmojiButton.setOnClickListener(emojiButtonClickListener);

    //Variable- The button to open the GIF picker
    mGifButton = (ImageView) findViewById(R.id.chatview_gif_button);
    mGifButton.setOnClickListener(mGifClickListener);

    mLiveVideoButton = findViewById(R.id.chatview_look_button);
    mLiveVideoButton.setOnClickListener(mLiveVideoClickListener);

    lastOrientation = getResources().getConfiguration().orientation;
    setupKeyboardHeightCheck(mChatRootLayout);

    //Use the mSoftKeyboard utility
    mSoftKeyboard = new SoftKeyboard(mChatRootLayout, im);

    //Set the listener for the conversationview to receive infinite loading of the conversation
    mConversationView.setOnScrollListener(mInfiniteScrollListener);

    mConversationView.setSwipeDetectedListener(new StickyListHeadersListViewExtended.OnSwipeEventListener() {
      @Override
      public void swipeLeftDetected() {
        // A left swipe first hides row times if they are shown. Otherwise it opens the drawer and
        // records the first drawer opening for groups and for channels.
        if (mConversationArrayAdapter.isTimeShown()) {
          mConversationArrayAdapter.setTimeVisibility(false);
        } else {
          openDrawer(true);

          if (contact.isGroupChat() && !haveOpenedGroupDrawer) {
            PreferenceUtils.setBooleanPreference(ChatViewActivity.this, "group_drawer_opened", true);
            haveOpenedGroupDrawer = true;

          } else if (contact.isChannel() && !haveOpenedSubgroupDrawer) {
            PreferenceUtils.setBooleanPreference(ChatViewActivity.this, "subgroup_drawer_opened", true);
            haveOpenedSubgroupDrawer = true;
          }
        }
      }

      @Override
      public void swipeRightDetected() {
        if (!mConversationArrayAdapter.isTimeShown()) {
          mConversationArrayAdapter.setTimeVisibility(true);
        }
      }
    });

    //Edit Text Object to create the characters the user is typing. Set the OnEditorAction so that the ENTER key will listened to
    mOutEditText =
        (EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck)
            findViewById(R.id.edit_text_out);
    mOutEditText.setChatViewActivity(this);

    mOutEditText.addTextChangedListener(mOutEditTextTextWatcher);

    mOutEditText.setOnEditorActionListener(mOutEditTextEditorActionListener);

    mOutEditText.setOnClickListener(mOutEditTextClickListener);

    registerForContextMenu(mOutEditText);

    //Calculate the maximum height of the text entry box
    float estimatedMaxHeightOfTextEntryBar = getResources().getDimension(R.dimen.chat_view_text_entry_bar_height )
        + ViewUtils.getPxFromSP(this, 4.0f)
        + mOutEditText.getTextSize() * (getResources().getInteger(R.integer.max_chat_text_entry_rows) - 1);

    //Shift the chat root up by the status bar height and the maximum text entry bar height
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mChatRootLayout.getLayoutParams();
    // The chat root starts pulled up by the status bar height plus the largest chat bar height.
    // For example, a 48 px bar, 8 px for 4 sp, 40 px text and 5 rows give 48 + 8 + 160 = 216, plus
    // a 63 px status bar, for a 279 px shift. The video view animations later move this margin by
    // the chat bar height.
    layoutParams.topMargin -= Math.round(AndroidUtil.getStatusBarHeight(this) + estimatedMaxHeightOfTextEntryBar);

    videoStreamExplainer = (LinearLayout) mChatRootLayout.findViewById(R.id.video_stream_explainer);
    cameraLiveStatusWidget = (FrameLayout) findViewById(R.id.camera_live_status_widget);
    cameraLiveStatusWidgetTitle = (TextView) cameraLiveStatusWidget.findViewById(R.id.camera_live_status_widget_text);

    //Initiate the base class's UI updater and the periodic title updater
    setUIUpdater(new UIUpdater(updateUIRunnable));
    // Two separate updaters: the base class's runs updateUIRunnable, and mTitleUpdater runs the
    // title refresh.
    mTitleUpdater = new UIUpdater(updateTitleRunnable, 60000);

    // Prepare the emoji popup once the mEmojiButton has been laid out
    mEmojiButton.post(new Runnable() {
      @Override
      public void run() {
        if (mEmojiLayout == null) {
          mEmojiLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.emojikbd, null)
              .findViewById(R.id.emojicon_parent);
        }
        // The popup starts at height 0 and is not focusable, so the text box keeps the keyboard.
        // showEmojis sets the real height.
        mEmojiPopupWindow = new PopupWindow(mEmojiLayout, ViewGroup.LayoutParams.MATCH_PARENT, 0, false);
      }
    });

    setupScreenshotWatcher();

    // Static, so a flag left set by an earlier screen is reset before this screen's first update.
    needClearMessagesAdapter = false;

    initMentionsView();

    initDrawer();
    initSubgroupsFragment();

    videoStreamFragmentContainer = findViewById(R.id.video_stream);

    // Creates the hidden video fragment now, unless an earlier screen's recorder is still shutting
    // down.
    initVideoStreamFragment(previousChatViewActivityWithActiveRecorder);

    addToolbar();

    removeToolbarElevation();

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    getToolbar().setNavigationIcon(R.drawable.ic_action_back);
  }

  /**
   * Attaches the drawer listener, sets the lock mode, and loads the onboarding flags from
   * preferences.
   */
  private void initDrawer() {
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

    drawerLayout.addDrawerListener(drawerListener);

    refreshDrawerLayout();

    haveOpenedGroupDrawer = PreferenceUtils.getBooleanPreference(this, "group_drawer_opened", false);
    haveOpenedSubgroupDrawer = PreferenceUtils.getBooleanPreference(this, "subgroup_drawer_opened", false);
    haveTappedSuperGroupSettings = PreferenceUtils.getBooleanPreference(this, "have_tapped_settings", false);
    haveCreatedSubgroup = PreferenceUtils.getBooleanPreference(this, "have_created_subgroup", false);
  }

  /**
   * Locked closed in bot chats, before any contact is loaded, and while the video stream is shown;
   * unlocked otherwise.
   */
  private void refreshDrawerLayout() {
    if (!isNotBotChat() || videoStreamFragmentVisible) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    } else {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
  }

  /**
   * Requires read storage permission. The observer gets its own HandlerThread, so media change
   * callbacks run off the main thread.
   */
  private void setupScreenshotWatcher() {
    if (PermissionsHelper
        .hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
      HandlerThread handlerThread = new HandlerThread("screenshot_observer");
      handlerThread.start();
      Handler handler = new Handler(handlerThread.getLooper());
      screenshotWatcher = new ScreenshotsContentObserver(this, handler);
    }
  }

  /**
   * Sends a system message to the chat naming the user, then stores a local system line for the
   * user. Static, so it acts on whichever chat the static contact holds.
   */
  public static void sendScreenshotTakenMessage(BaseProximityInterface activity) {
    String nick = MyInfo.getMyNickName();
    MessageSender.sendSystemMessage(activity.getChatViewStateManager(), contact,
        nick + " took a screenshot!");
    saveSystemMessageImmediately(activity, "You took a screenshot!", true,
        System.currentTimeMillis());
  }

  /**
   * Builds a local row marked DELIVERY_STATUS_RECEIVED_SYSTEM_MSG with a fresh random XMPP id and
   * no temp token. Nothing is stored or sent here.
   */
  public static ChatHistoryRow constructSystemMessage(String systemMessage, ContactObj contact,
      long timestamp, boolean isOutgoing) {
    ChatHistoryRow myOutMessageEntry = new ChatHistoryRow();
    myOutMessageEntry.fulljidwithresource = MyInfo.getMyJID();
    myOutMessageEntry.isoutgoing = isOutgoing;
    myOutMessageEntry.contactjid = contact.getJid();
    myOutMessageEntry.publictoken = contact.getPublictoken();
    myOutMessageEntry.temptoken = null;
    myOutMessageEntry.messagebody = systemMessage;
    myOutMessageEntry.timestamp = timestamp;
    myOutMessageEntry.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG;
    myOutMessageEntry.xmppid = UUID.randomUUID().toString();

    return myOutMessageEntry;
  }

  /**
   * For callers that are not on the UI thread.
   */
  public void saveSystemMessageOnUIThread(final String systemMsg, final boolean isOutgoing,
      final long timestamp) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        saveSystemMessageImmediately(ChatViewActivity.this, systemMsg, isOutgoing, timestamp);
      }
    });
  }

  public static void saveSystemMessageImmediately(BaseProximityInterface activity, String systemMsg,
      boolean isOutgoing, long timestamp) {
    saveSystemMessageImmediatelyForChat(activity, contact, systemMsg, isOutgoing, timestamp);
  }

  /**
   * Updates the chat list's last message first, then stores the row through the
   * ChatViewStateManager.
   */
  public static void saveSystemMessageImmediatelyForChat(BaseProximityInterface activity,
      ContactObj contact, String systemMsg, boolean isOutgoing, long timestamp) {
    ChatHistoryRow systemMessage = constructSystemMessage(systemMsg, contact, timestamp, isOutgoing);
    activity.getContactsStateManager().updateLastMessage(contact, systemMessage, false);
    activity.getChatViewStateManager()
        .storeNewMessage(systemMessage, null, false, true, true, true);
  }

  /**
   * Reuses this screen for another chat. It clears per-chat state, resets the static paging and
   * scroll values, builds a new adapter, and runs the same start logic as onStart with
   * calledFromOnStart false.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    this.setIntent(intent);

    //Clear the image memory cache on a new intent
    Fresco.getImagePipeline().clearMemoryCaches();
    // Runs before loadContact switches chats, so it records whether the stream view was open for
    // the chat being left.
    updateVideoStreamExitViaBack();

    // Disappearing rows from the chat being left are deleted before switching.
    if (anyRowsDisappearing()) {
      deleteDisappearingRows(this);
    }

    needClearMessagesAdapter = false;
    // pendingSpecialMessages is written from other threads, so clearing it takes its lock.
    synchronized (this.pendingSpecialMessages) {
      this.pendingSpecialMessages.clear();
    }
    this.newPendingSpecialMessage = false;
    this.mentionsPublicTokensAndAtNumbers.clear();
    if (this.mentionsAdapter != null) {
      this.mentionsAdapter.setContacts(new ArrayList<>());
    }
    this.mentionViewVisible = false;
    this.mEmojisVisible = false;
    this.lastSeenActiveNow = false;
    this.sentTyping = false;
    this.typingTimer = null;
    ChatViewActivity.this.scrollToBottom = true;
    ChatViewActivity.historyLimit = 30;
    ChatViewActivity.scrollSaveIndex = -1;
    ChatViewActivity.scrollSaveTop = -1;
    this.waitToFetchChatHistoryAgain = false;
    this.previousScreenHeightDifference = 0;
    this.keyboardHeight = 0;
    this.isKeyBoardVisible = false;
    this.needSendTargetedActiveStateMessageTo = true;
    this.needRefreshLastMessagesOfDeliveryStatusType = NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES;
    this.groupContacts = null;
    this.runnableAwaitingPermissionRequestResult = null;
    this.isGroupNearby = false;
    this.firstUpdate = true;

    this.initConversationAdapter();
    invalidateOptionsMenu();
    this.onStartLogic(false);
  }

  /**
   * Resolves the intent's chat into the static field: by id when CONTACT_ID is present, otherwise
   * by JID or public token. A failed lookup leaves contact null, and onStartLogic then finishes.
   * Non-solo chats also get their preview mode from the membership status.
   */
  private void loadContact() {
    //Set the contact to be the one stored previously
    int oldContactID = -1;
    if (contact != null) {
      oldContactID = contact.getId();
    }

    Intent myIntent = getIntent();

    int contactId = myIntent.getIntExtra("CONTACT_ID", -1);
    String contactJid = myIntent.getStringExtra("CONTACT_JID_OR_PUBLIC_TOKEN");
    hideKeyboardOnInitialView = myIntent.getBooleanExtra("com.zalleria.HIDE_KEYBOARD", true);
    if (contactId != -1) {
      contact = getContactsStateManager().getContactByID(contactId);
    } else {
      //Get the ChatContact from the string in the intent
      contact = getContactsStateManager().getContactByJIDOrPublicToken(contactJid);
    }

    if (contact != null) {

      // The existing adapter is repointed when the intent's id differs from the previous contact's
      // id. With no CONTACT_ID the id is -1, so only an empty previous contact skips the repoint.
      if (oldContactID == contactId || mConversationArrayAdapter == null) {
        //Do nothing
      } else {
        //change the destination
        mConversationArrayAdapter.setChatContact(contact);
      }

      if (!contact.isSoloChat()) {
        // For non-solo chats, a membership status of 0 sets SUBGROUP_PREVIEW_MODE_YES. In that mode tapping
        // the header does not open chat info.
        subgroupPreviewMode = (contact.getContactOrMembershipStatus() != 0) ? SUBGROUP_PREVIEW_MODE_NO : SUBGROUP_PREVIEW_MODE_YES;
      }
    }
    refresh();
  }

  /**
   * Replaces the static contact with the state manager's reloaded copy, then queues an intro
   * redraw.
   */
  public void reloadContact() {
    contact = getContactsStateManager().reload(contact);
    refresh();
  }

  /**
   * Posted to the root view. For groups and channels it drops the cached group avatar and rebuilds
   * the intro header.
   */
  protected void refresh() {
    if (mChatRootLayout != null) {
      mChatRootLayout.post(new Runnable() {
        @Override
        public void run() {
          if (contact != null && !contact.isSoloChat()) {
            GroupAvatarHelper.removeGroupAvatar(ChatViewActivity.this, contact);
            initIntro();
          }
        }
      });
    }
  }

  /**
   * Each suggestion row's position is read from the clicked view's tag and passed to
   * clickOnMentionItem.
   */
  public void initMentionsView() {
    mMentionsTopShadowView = findViewById(R.id.chatbar_mentions_top_shadow);
    mMentionsView = (RecyclerView) findViewById(R.id.chatbar_mentions);

    LinearLayoutManager llm = new LinearLayoutManager(this);
    llm.setOrientation(LinearLayoutManager.VERTICAL);
    mMentionsView.setLayoutManager(llm);
    mMentionsView.setAdapter(this.mentionsAdapter);

    this.mentionsAdapter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        int itemPosition = (int) v.getTag();
        ChatViewActivity.this.clickOnMentionItem(itemPosition);

      }

    });
  }

    public void clickOnMentionItem(int position) {
        ContactObj contact = mentionsAdapter.getFilteredItemByPosition(position);
        if (contact != null && contact.getPublictoken() != null) {
            String outString = mOutEditText.getText().toString();
            int at = outString.substring(0, mOutEditText.getSelectionEnd()).lastIndexOf("@");
            if (at != -1) {
                // The ordinal is one plus the '@' signs before this one. With "@a @b" and the
                // caret after the second '@', it is 2.
                int atNum = 1;
                for (int i = 0; i < at; i++) {
                    if (outString.charAt(i) == '@') {
                        atNum++;
                    }
                }
                // Picking over an existing mention drops its old mapping before the new one is
                // added.
                if (mOutEditText.cursorMovedToWithinMention) {
                    //remove the mentionsPublicTokensAndAtNumbers mapping of the previous mention before making more changes
                    Iterator<AndroidUtil.StringIntPair> iter = mentionsPublicTokensAndAtNumbers.iterator();
                    while (iter.hasNext()) {
                        AndroidUtil.StringIntPair value = iter.next();
                        if (value.integer == atNum) {
                            iter.remove();
                            break;
                        }
                    }
                    mOutEditText.cursorMovedToWithinMention = false;
                }
                String newTokenName = "@" + (contact.getUsername() != null ? contact.getUsername() : contact.getFirstName()).replace(" ", "\u00A0") + " ";
                SpannableString spanableText = new SpannableString(newTokenName);
                // The colour covers the token but not its trailing space, so text typed after it
                // is not coloured.
                spanableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.zalleria_text_blue)), 0, spanableText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int len = -1;
                int rem = outString.indexOf(' ', mOutEditText.getSelectionEnd());
                if (rem == -1) {
                    len = mOutEditText.length();
                } else {
                    len = rem;
                }
                // Keeps the watcher from reopening suggestions during the replace. The flag is
                // cleared at the end of the method.
                mOutEditText.doNotUpdateMentionsAdapter = true;
                mOutEditText.getText().replace(at, len, spanableText);
                mOutEditText.setSelection(at + newTokenName.length());
                mentionsPublicTokensAndAtNumbers.add(new AndroidUtil.StringIntPair(contact.getPublictoken(), atNum));
            }
        }
        hideMentionIfNeeded(true);
        mOutEditText.doNotUpdateMentionsAdapter = false;
    }

    /**
     * Per-start setup once a contact is loaded: resumes paging, builds the adapter if needed,
     * redraws the intro, clears this chat's notifications and marks it read.
     */
    private void initialize() {

        mInfiniteScrollListener.onResume();

        if (mConversationArrayAdapter == null)
            initConversationAdapter();

        initIntro();

        GCMReceiver.clearNotificationsBar(this);
        GCMReceiver.clearMessagesFor(contact.getId());

        shouldCheckKeyboard = true;

        if (mOutEditText.getText().toString().equals("")) {
            mOutEditText.setSelection(mOutEditText.getText().length()); // move cursor to end of text box
        }

        mOutEditText.setCursorVisible(true);

        getContactsStateManager().setChatToRead(contact);

    }

    /**
     * Creates the adapter for the current contact. The intro header is added only while the list
     * has no header, with top padding that places it below the stream area.
     */
    protected void initConversationAdapter() {
        mConversationArrayAdapter = new ChatRowAdapter(this, contact, displayWidth, displayHeight, mConversationView);
        mConversationArrayAdapter.setChatViewStateManager(getChatViewStateManager());
        StickyListHeadersListView listRoot = (StickyListHeadersListView) findViewById(R.id.chatViewMessageList);
        if (listRoot.getHeaderViewsCount() == 0) {
            introContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.intro, null);
            // For example, list top 0, stream 1404, status bar 63 and padding 16 give 0 + 1404 +
            // 63 + 16 = 1483 px.
            int introTopPadding = mConversationView.getTop() * -1 + videoStreamHeight + AndroidUtil.getStatusBarHeight(this) + introContainer.getPaddingTop();
            introContainer.setPadding(introContainer.getPaddingLeft(), introTopPadding, introContainer.getPaddingRight(), introContainer.getPaddingBottom());
            listRoot.addHeaderView(introContainer);
            introChatHistoryProgressBar = (ProgressBar) introContainer.findViewById(R.id.intro_chat_history_progress_bar);
            introChatTitle = (TextView) introContainer.findViewById(R.id.intro_channel_name);
        }

        mConversationView.setAdapter(mConversationArrayAdapter);
    }

    /**
     * Sends a seen receipt when the newest row differs from the stored last-read id, then stores
     * the new id. In groups the receipt is addressed to the senders of incoming rows since the
     * previous last-read row; when none are found, null recipients are passed.
     */
    public void sendTargetedActiveStateMessageTo(List<ChatHistoryRow> history) {

        if (history.size() > 0) {

            ChatHistoryRow lastReadMessage = history.get(history.size() - 1);

            if (!lastReadMessage.getXMPPID().equals(contact.getLastReadMessageId())) {

                if (contact.isSoloChat()) {
                    addXMPPAction(new XMPPActions.SendSeenTargetMessageAction(getChatViewStateManager(), contact.getJid(), null, lastReadMessage.xmppid, lastReadMessage.getType()));
                } else {   // GROUP CHAT

                    HashSet<String> recipientJidUsernamesSet = new HashSet<String>();

                    if (contact.getLastReadMessageId() != null) {
                        ChatHistoryRow previousLastReadMessage = getChatViewStateManager().getMessage(contact.getLastReadMessageId());
                        // Recipients are gathered only when the previous last-read row is still
                        // stored and is not newer than the newest row.
                        if (previousLastReadMessage != null && previousLastReadMessage.timestamp <= lastReadMessage.timestamp) {
                            List<ChatHistoryRow> unreadMessages = getChatViewStateManager().getChatHistoryBetweenTimestamps(contact, previousLastReadMessage.timestamp, lastReadMessage.timestamp);
                            for (ChatHistoryRow message : unreadMessages) {
                                if (!message.getXMPPID().equals(contact.getLastReadMessageId())) {
                                    if (!message.isoutgoing) {
                                        recipientJidUsernamesSet.add(ProximityXMPPService.getResource(message.fulljidwithresource));
                                    }
                                }
                            }
                        }
                    }

                    ArrayList<String> recipientJidUsernames = recipientJidUsernamesSet.size() > 0  ? new ArrayList<>(recipientJidUsernamesSet) : null;
                    addXMPPAction(new XMPPActions.SendSeenTargetMessageAction(getChatViewStateManager(), contact.getJid(), recipientJidUsernames, lastReadMessage.xmppid, lastReadMessage.getType()));

                }

                contact.setLastReadMessageId(lastReadMessage.xmppid);
                getContactsStateManager().save(contact);

            }
        }

    }

    /**
     * Calls the base onStart with false, registers the screenshot observer if it is not registered
     * yet, and runs the shared start logic.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onStart() {
        super.onStart(false);

        if (screenshotWatcher != null && !screenshotWatcher.isRegistered()) {
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, screenshotWatcher);
            screenshotWatcher.setIsRegistered(true);
        }

        onStartLogic(true);
    }

    /**
     * Shared by onStart and onNewIntent. It loads the contact (finishing if none), themes the
     * window, queries presence and roster, resolves drawer and video requests from the intent,
     * picks up forwarded or camera content, and schedules the UI update. calledFromOnStart changes
     * how the video view and the drawer close are handled.
     */
    private void onStartLogic(boolean calledFromOnStart) {

        loadContact();

        if (contact == null) {
            finish();
        } else {

            // set the background drawable of nonDrawerViewsContainer
            ShapeDrawable statusBarBackgroundDrawable = new ShapeDrawable(new RectShape());
            ShapeDrawable whiteBackgroundDrawable = new ShapeDrawable(new RectShape());
            whiteBackgroundDrawable.getPaint().setColor(getResources().getColor(android.R.color.white));
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{statusBarBackgroundDrawable, whiteBackgroundDrawable});
            int statusBarColor;
            if (contact.isChannel()) {
                int teamColor = TeamsHelper.initChannelTheme(this, contact);
                statusBarColor = AndroidUtil.calcStatusBarColor(teamColor);
                AnalyticsUtils.trackViewedChannel(contact);
            } else {
                statusBarColor = getResources().getColor(R.color.status_bar_color);

                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_primary_color)));
                    ViewUtils.setStatusBarColor(this, statusBarColor);
                }

            }
            statusBarBackgroundDrawable.getPaint().setColor(statusBarColor);
            int statusBarHeight = AndroidUtil.getStatusBarHeight(this);
            // The top layer is inset at the bottom by the display height minus the status bar, so
            // it covers only the status bar strip. The white layer starts below that strip.
            layerDrawable.setLayerInset(0, 0, 0, 0, displayHeight - statusBarHeight);
            layerDrawable.setLayerInset(1, 0, statusBarHeight, 0, 0);
            nonDrawerViewsContainer.setBackground(layerDrawable);

            if (contact != null) {

                // Presence and the active state are exchanged only for subscription status 4.
                if (contact.getSubscriptionStatus() == 4) {
                    addXMPPAction(new XMPPActions.GetLastStatusAction(contact.getJid(), contact.getPublictoken()));
                    addXMPPAction(new XMPPActions.SendChatStatusAction(contact, "active"));
                }

                if (!contact.isPhoneUser() || !contact.hasPhoneNumber()) {
                    addXMPPAction(new XMPPActions.GetSubscriptionStatusAction(getContactsStateManager(), contact.getJid()));
                }
            }
            initialize();
            ChatViewAnimationHelper.clearDeliveryStatusAnimations(this);
            needRefreshLastMessagesOfDeliveryStatusType = NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES;

            if (!contact.isSoloChat()) {
                //load group contacts if required
                AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, List<ContactObj>>() {
                    @Override
                    public List<ContactObj> doInBackground(Void... p) {
                        // Runs on a background thread. The user's own contact is removed, and the
                        // result feeds the mention suggestions on the UI thread.
                        Set<String> rosterJIDs = contact.getGroupRosterShallowClone();
                        List<ContactObj> loadedContacts = getContactsStateManager().getContactsByJIDOrPublicToken(rosterJIDs);
                        loadedContacts.remove(MyInfo.getMyContact(ChatViewActivity.this));
                        return loadedContacts;
                    }

                    @Override
                    protected void onPostExecute(List<ContactObj> loadedContacts) {
                        groupContacts = loadedContacts;
                        mentionsAdapter.setContacts(loadedContacts);
                    }
                });
                getContactsStateManager().refreshGroupRoster(contact);
            }

            Intent intent = getIntent();
            boolean shouldCloseDrawerOnUpdate = intent.getBooleanExtra("CLOSE_DRAWER", false); // check to see if we need to close the drawer
            refreshDrawerContactOnClose = shouldCloseDrawerOnUpdate;
            int openDrawerRequestStatus = intent.getIntExtra("OPEN_DRAWER", OPEN_DRAWER_NO);

            // With a pending CLOSE_DRAWER, the drawer keeps its old contact until onDrawerClosed.
            if (!refreshDrawerContactOnClose) {
                subGroupsFragment.setContact(contact);
                subGroupsFragment.refresh();
            }

            initChannelPreviewIfNeeded();

            refreshDrawerLayout();

            if (videoStreamFragmentVisible && calledFromOnStart) {
                ViewUtils.setStatusBarVisible(this, false, false);
            }

            // Only on the first update of a screen or new intent: decides whether the video view
            // should be open and clears the text box.
            if (firstUpdate) {
                handleLiveVideoHardwareBackAsExit = shouldVideoStreamExitViaBack();
                if (calledFromOnStart) {

                    // From onStart the view is only opened. From onNewIntent it is also closed
                    // when the new chat does not want it.
                    if (handleLiveVideoHardwareBackAsExit) {
                        showVideoStreamView();
                    }

                } else {
                    if (handleLiveVideoHardwareBackAsExit && !videoStreamFragmentVisible) {
                        showVideoStreamView();
                    } else if (!handleLiveVideoHardwareBackAsExit && videoStreamFragmentVisible) {
                        closeVideoStreamFragment();
                    }
                }
                mOutEditText.setText(""); //clean out edit text so that it will not restore the previously-typed text
            }

            // Both consume their intent extras, so a later start does not send the same content
            // again.
            pickupForwardedContent();
            pickupCustomCameraMainScreenContent();

            // Schedules the UI runnable that fills the list for this chat.
            updateOnce();

            // DRAWER_STATIONARY means no drawer change, DRAWER_OPENING an animated open is pending, and DRAWER_CLOSING an animated close is
            // pending.
            drawerStatus = DRAWER_STATIONARY;
            if (openDrawerRequestStatus != OPEN_DRAWER_NO) {

                // The extra is removed so a later start with the same intent does not reopen the
                // drawer. OPEN_DRAWER_YES_NOT_ANIMATED opens at once, and any other value except OPEN_DRAWER_NO opens with
                // animation.
                intent.removeExtra("OPEN_DRAWER");

                if (openDrawerRequestStatus == OPEN_DRAWER_YES_NOT_ANIMATED) {
                    openDrawer(false); // Open drawer without animation
                } else {
                    drawerStatus = DRAWER_OPENING;
                    mChatRootLayout.post(openDrawerAnimatedRunnable);
                }
            }

            if (shouldCloseDrawerOnUpdate) {

                intent.removeExtra("CLOSE_DRAWER");
                doNotAnimateTitleOnUpdate = true;

                drawerStatus = DRAWER_CLOSING;
                if (calledFromOnStart) {
                    // From onStart, the close waits 350 ms for up to five rows and 500 ms for
                    // more; from onNewIntent it is only posted.
                    mChatRootLayout.postDelayed(closeDrawerAnimatedRunnable, mConversationArrayAdapter.getCount() <= 5 ? 350L : 500L);
                } else {
                    mChatRootLayout.post(closeDrawerAnimatedRunnable);
                }
            }

            triggerTitleUpdate();
            mTitleUpdater.startUpdates();
            // Restores suggestions for any text already in the box, without animation.
            updateMentionViewIfNeeded(mOutEditText.getText().toString(), mOutEditText.getSelectionEnd(), false);

        }
    }

    /**
     * Streaming is not kept in multi-window mode: an open video view closes with a toast.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (videoStreamFragmentVisible) {
            closeVideoStreamFragment();
            Toast.makeText(this, R.string.cannot_stream_in_multi_window_mode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return true if the video stream fragment was initialized
     */
    public boolean initVideoStreamFragment(ChatViewActivity oldChatViewActivityWithActiveRecorder) {
        // Requires all four permissions and no earlier recorder still running. Otherwise it
        // returns false, and any saved open request keeps waiting.
        boolean didInit = false;
        if (!isFinishing()) {
            if (PermissionsHelper.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {

                if (oldChatViewActivityWithActiveRecorder == null) {
                    runOnUiThread(initVideoStreamFragmentRunnable);
                    if (videoStreamInitCompletionRunnable != null) {
                        // The saved open request polls for the fragment's view, so it runs on a
                        // background thread.
                        AsyncTask.execute(videoStreamInitCompletionRunnable);
                        videoStreamInitCompletionRunnable = null;
                    }
                    didInit = true;
                }
            }
        }
        return didInit;
    }

    /**
     * True when the screen registered as current has a video fragment whose recorder is not shut
     * down.
     */
    private boolean oldRecorderIsNotShutDownYet() {
        boolean oldRecorderIsNotShutDown = false;
        if (getChatViewStateManager().getCurrentFragment() != null) {
            if (!getChatViewStateManager().getCurrentFragment().recorderIsShutDown()) {
                oldRecorderIsNotShutDown = true;
            }
        }
        return oldRecorderIsNotShutDown;
    }

    /**
     * A screen with no video fragment counts as shut down.
     */
    private boolean recorderIsShutDown() {
        boolean recorderIsShutDown = true;
        if (videoStreamFragment != null) {
            if (!videoStreamFragment.recorderIsShutDown()) {
                recorderIsShutDown = false;
            }
        }
        return recorderIsShutDown;
    }

    /**
     * The drawer pane is padded by the status bar height. The fragment gets whatever contact the
     * static field holds during onCreate, and onStartLogic sets the loaded one later.
     */
    protected void initSubgroupsFragment() {

        subGroupsFragment = new SubGroupsFragment();
        subGroupsFragment.setContact(contact);
        subGroupsFragment.setDrawerLayout(drawerLayout);
        //noinspection ConstantConditions
        findViewById(R.id.subgroups).setPadding(0, AndroidUtil.getStatusBarHeight(this), 0, 0);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.subgroups, subGroupsFragment);
        fragmentTransaction.commit();
    }

    /**
     * In preview mode the chat bar is replaced by a join panel tinted with the channel colour, and
     * its add button joins the channel. Otherwise the chat bar is shown.
     */
    public void initChannelPreviewIfNeeded() {
        mConversationArrayAdapter.setIsPreviewMode(subgroupPreviewMode == SUBGROUP_PREVIEW_MODE_YES);
        if (subgroupPreviewMode == SUBGROUP_PREVIEW_MODE_YES) {
            mChatbarContainer.setVisibility(View.INVISIBLE);
            mChannelPreviewContainer.setVisibility(View.VISIBLE);
            TextView channelName = (TextView) findViewById(R.id.channel_name);
            TeamsHelper.applyTeamThemeToTextView(getResources(), channelName, contact);
            Button channelAdd = (Button) findViewById(R.id.channel_add);
            int color = contact.getResolvedColor(getResources());
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other views that share the same background.
            channelAdd.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            channelAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinChannel(contact);
                }
            });
        } else {
            mChatbarContainer.setVisibility(View.VISIBLE);
            mChannelPreviewContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the list header for the chat type: channel details with a notification switch; up
     * to seven member avatars and an invite link for groups; or one avatar and a privacy note for
     * solo chats. Avatar rows from an earlier call are found through the tags on the icon and
     * title views and removed first.
     */
    public void initIntro() {
        if (introContainer != null) {
            // init views
            final ImageView channelIcon = (ImageView) introContainer.findViewById(R.id.intro_channel_icon);
            TextView channelCount = (TextView) introContainer.findViewById(R.id.intro_channel_count);
            TextView teamName = (TextView) introContainer.findViewById(R.id.intro_team_name);
            TextView chatPrivacyDescription = (TextView) introContainer.findViewById(R.id.into_chat_privacy_description);
            TextView introLink = (TextView) introContainer.findViewById(R.id.intro_link);
            LinearLayout introNotificationContainer = (LinearLayout) introContainer.findViewById(R.id.intro_notification);
            FrameLayout addUserRoot = (FrameLayout) introContainer.findViewById(R.id.add_user_button);
            View avatarsFirstTagView = channelIcon; // use icon view as tag for removing avtars first group
            View avatarsSecondTagView = introChatTitle; // use title view as tag for removing avatars second group

            Object avatarsFirstView = channelIcon.getTag();
            if (avatarsFirstView != null) {
                introContainer.removeView((View) avatarsFirstView);
            }
            Object avatarsSecondView = introChatTitle.getTag();
            if (avatarsSecondView != null) {
                introContainer.removeView((View) avatarsSecondView);
            }
            Set<String> roster = contact.getGroupRosterShallowClone();
            if (contact.isChannel()) { // channel
                final int color = contact.getResolvedColor(getResources());
                channelIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                introChatTitle.setText(contact.getDisplayableName());
                updateComplexEllipsize(introChatTitle);
                // A null roster counts as zero members.
                final int usersCount = (roster != null) ? roster.size() : 0;
                if (usersCount == 1) {
                    channelCount.setText(usersCount + " member");
                } else {
                    channelCount.setText(usersCount + " members");
                }
                String teamNameTitle = contact.getTeamNameForChannel();
                teamName.setText(teamNameTitle);
                teamName.setTextColor(color);
                introChatTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDrawer(true);
                    }
                });
                teamName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openDrawer(true);
                    }
                });
                if (contact.type == ContactObj.TYPE_PRIVATE_CHANNEL) {
                    channelIcon.setImageDrawable(getResources().getDrawable(R.drawable.team_lock_lightweight));
                } else {
                    channelIcon.setImageDrawable(getResources().getDrawable(R.drawable.team_channel));
                }
                chatPrivacyDescription.setVisibility(View.GONE);
                // In SUBGROUP_PREVIEW_MODE_YES, the switch is left without a listener or initial state.
                if (subgroupPreviewMode != SUBGROUP_PREVIEW_MODE_YES) {
                    introNotificationContainer.setVisibility(View.VISIBLE);
                    initNotificationTextAndSwitch(introNotificationContainer);
                }
                addUserRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddUserToSubgroupScreen();
                    }
                });
                channelIcon.setVisibility(View.VISIBLE);
                channelCount.setVisibility(View.VISIBLE);
                teamName.setVisibility(View.VISIBLE);
                introNotificationContainer.setVisibility(View.VISIBLE);
                addUserRoot.setVisibility(View.VISIBLE);
                chatPrivacyDescription.setVisibility(View.GONE);
                introLink.setVisibility(View.GONE);
            } else if (!contact.isSoloChat()) { // group chat
                // Avatars go four to a row. When there are more than four members, the full first
                // row is inserted at index 0 and a new row starts. The loop stops after seven
                // avatars, and more than seven members adds a "+n" tile that opens the member
                // list. For example, 10 members show 7 avatars and "+3".
                List<ContactObj> contacts = getContactsStateManager().getContactsByJIDOrPublicToken(roster);
                // show 2 lines with 4 items on each line
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                int i = 0;
                RoundedImageView imageView;
                imageView = null;
                for (final ContactObj contact : contacts) {
                    imageView = prepareIntroAvatar(contact, i % 4);
                    imageView.setClickable(true);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ChatViewActivity.this, ProfileActivity.class);
                            intent.putExtra("CONTACT_ID", contact.getId());
                            startActivity(intent);
                        }
                    });
                    linearLayout.addView(imageView);
                    i++;
                    if (i == 4) { // next row if total number of contacts is bigger than 4
                        if (contacts.size() > 4) {
                            introContainer.addView(linearLayout, 0);
                            avatarsFirstTagView.setTag(linearLayout);
                            linearLayout = new LinearLayout(this);
                            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        }
                    } else if (i == 7) { // if users more than 7 - show "+n"
                        break;
                    }
                }
                if (contacts.size() > 7) { // if users more than 7 - show "+n"
                    int additionalCount = contacts.size() - 7;
                    TextView additionalCountTextView = new TextView(this);
                    // The "+n" tile copies the last avatar's size and margins.
                    LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageLayoutParams.width, imageLayoutParams.height);
                    layoutParams.leftMargin = imageLayoutParams.leftMargin;
                    layoutParams.bottomMargin = imageLayoutParams.bottomMargin;
                    additionalCountTextView.setLayoutParams(layoutParams);
                    additionalCountTextView.setTextColor(Color.parseColor("#737373"));
                    additionalCountTextView.setTextSize(30);
                    additionalCountTextView.setText("+" + additionalCount);
                    additionalCountTextView.setGravity(Gravity.CENTER);
                    additionalCountTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_light_gray_normal));
                    additionalCountTextView.setClickable(true);
                    additionalCountTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ChatViewActivity.this, UsersListActivity.class);
                            intent.putExtra("CONTACT_ID", contact.getId());
                            startActivity(intent);
                        }
                    });
                    linearLayout.addView(additionalCountTextView);
                }
                // With two rows the second goes under the first at index 1 and is tagged on the
                // title view; a single row is tagged on the icon view.
                if (contacts.size() > 4) {
                    introContainer.addView(linearLayout, 1);
                    avatarsSecondTagView.setTag(linearLayout);
                } else {
                    introContainer.addView(linearLayout, 0);
                    avatarsFirstTagView.setTag(linearLayout);
                }
                String namesTitle = TeamsHelper.getNamesTitle(contacts, 7);
                introChatTitle.setText(namesTitle);
                // Only the link after the fixed label is coloured.
                SpannableStringBuilder ssb = new SpannableStringBuilder("Group invite link: " + ChatViewActivity.contact.getGroupInviteUrl(null));
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#1194f6")),
                        "Group invite link: ".length(),
                        ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                introLink.setText(ssb);
                introLink.setVisibility(View.VISIBLE);
                introLink.setClickable(true);
                introLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.shareInviteLink(ChatViewActivity.this, ChatViewActivity.contact);
                    }
                });
                introLink.setVisibility(View.VISIBLE);
                chatPrivacyDescription.setVisibility(View.GONE);
                channelIcon.setVisibility(View.GONE);
                channelCount.setVisibility(View.GONE);
                teamName.setVisibility(View.GONE);
                introNotificationContainer.setVisibility(View.GONE);
                addUserRoot.setVisibility(View.GONE);
            } else { // solo chats
                final RoundedImageView imageView = prepareIntroAvatar(contact, 0);
                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChatViewActivity.this, ProfileActivity.class);
                        intent.putExtra("CONTACT_ID", contact.getId());
                        startActivity(intent);
                    }
                });
                introContainer.addView(imageView, 0);
                avatarsFirstTagView.setTag(imageView);
                introChatTitle.setText(contact.getDisplayableName());
                chatPrivacyDescription.setText(R.string.this_chat_is_private_and_encrypted);
                chatPrivacyDescription.setVisibility(View.VISIBLE);
                channelIcon.setVisibility(View.GONE);
                channelCount.setVisibility(View.GONE);
                teamName.setVisibility(View.GONE);
                introNotificationContainer.setVisibility(View.GONE);
                addUserRoot.setVisibility(View.GONE);
                introLink.setVisibility(View.GONE);
            }

            // if group chat is empty (do not know about members), get group roster
            if ((roster == null || roster.size() == 0) && !contact.isSoloChat()) {
                addXMPPAction(new XMPPActions.GetGroupRosterAction(contact));
            }
            refreshIntroChatHistoryProgressBarVisibility();
            // Title colour follows the stream: white over the dark background while the video view
            // is shown, black otherwise.
            introChatTitle.setTextColor(getResources().getColor(isVideoStreamFragmentVisible() ? android.R.color.white : android.R.color.black));
            // show
            introContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After layout, a title that fits wraps its content with no weight, and an ellipsized one
     * takes the remaining width with weight 1.
     */
    protected void updateComplexEllipsize(final TextView channelName) {
        channelName.post(new Runnable() {
            @Override
            public void run() {
                boolean ellipsized = ViewUtils.isEllipsized(channelName);
                if (!ellipsized) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) channelName.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.weight = 0;
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) channelName.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.weight = 1;
                }
            }
        });
    }

    /**
     * The switch is on if the chat is not hidden or its notifications are enabled. The listener is
     * detached while the initial state is set, so setting it does not hide or unhide the channel.
     */
    private void initNotificationTextAndSwitch(View notificationContainer) {
        final Switch notificationSwitch = (Switch) notificationContainer.findViewById(R.id.intro_notification_switch);
        final TextView notificationText = (TextView) notificationContainer.findViewById(R.id.intro_notification_text);
        // switch is on if the chat is not hidden or notifications are enabled for this chat
        boolean isNotificationEnabled = !contact.isChatHidden();
        isNotificationEnabled = isNotificationEnabled | PreferenceUtils.getChatNotificationEnabled(getApplicationContext(), contact);
        notificationSwitch.setOnCheckedChangeListener(null);
        notificationSwitch.setChecked(isNotificationEnabled);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                if (isChecked) {//unhide
                    getContactsStateManager().unHideChannel(contact);
                    AndroidUtil.applyColorForView(notificationSwitch, contact.getColor());
                    notificationText.setText(R.string.show_in_chat_list);
                } else {//hide
                    getContactsStateManager().hideChannel(contact);
                    AndroidUtil.applyColorForView(notificationSwitch, "#ECECEC");
                    notificationText.setText(R.string.hide_from_chat_list);
                    AnalyticsUtils.track("Muted Subgroup", "fromScreen", "Chat Placeholder");
                }
                if (subGroupsFragment != null) {
                    subGroupsFragment.refresh();
                }
            }
        });
        if (notificationSwitch.isChecked() == true) {
            AndroidUtil.applyColorForView(notificationSwitch, contact.getColor());
            notificationText.setText(R.string.show_in_chat_list);
        } else {
            AndroidUtil.applyColorForView(notificationSwitch, "#ECECEC");
            notificationText.setText(R.string.hide_from_chat_list);
        }
    }

    /**
     * Builds an oval avatar sized for four per row: screen width minus twice (outer padding minus
     * gap), minus eight gaps, divided by four. For example, 1080 px wide, 48 px padding and 8 px
     * gaps give (1080 − 80 − 64) / 4 = 234 px. The first column has no left margin and the fourth
     * no right margin.
     */
    @NonNull
    private RoundedImageView prepareIntroAvatar(ContactObj contact, int count) {
        RoundedImageView imageView = new RoundedImageView(this);
        imageView.setOval(true);
        // round images
        int leftRightIntroPadding = (int) (getResources().getDimension(R.dimen.intro_left_right_padding));
        float internalPadding = getResources().getDimension(R.dimen.intro_internal_padding);
        int width = (int) (ViewUtils.getScreenWidth(this) - 2 * (leftRightIntroPadding - internalPadding) - 8 * internalPadding) / 4;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
        layoutParams.bottomMargin = ViewUtils.getPxFromDP(this, 6);
        layoutParams.leftMargin = (count == 0) ? 0 : (int) internalPadding;
        layoutParams.rightMargin = (count == 3) ? 0 : (int) internalPadding;
        imageView.setLayoutParams(layoutParams);

        setAvatar(imageView,contact);

        return imageView;
    }

    /**
     * Uses the full avatar when it is available, and the medium placeholder otherwise.
     */
    private void setAvatar(ImageView imageView, ContactObj contactObj) {
        Bitmap bm = contactObj.getFullAvatar();
        if (bm != null) {
            imageView.setImageBitmap(bm);
        } else {
            imageView.setImageBitmap(contactObj.getMediumPlaceholderAvatar(this));
        }
    }

    /*
    join channel
     */
    public void joinChannel(final ContactObj contact) {
        // Clears the preview history and pending special messages, then asks the server to join.
        // On success the stored contact gets membership status 5 and the user is added to its
        // roster, and preview mode ends on the UI thread. On an error a server error is shown
        // unless the screen is finishing.
        clearHistoryForContact(contact);
        setNeedClearMessagesAdapter();
        // reset also special lists
        contact.pendingSpecialMsgIdsAndTimestampsMap = new JSONObject();
        getContactsStateManager().save(contact);
        String teamJID = contact.teamIDs;
        String channelName = contact.getChannelName();
        addXMPPAction(new XMPPActions.JoinSubgroupAction(teamJID, channelName, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
                // Success means there is no packet error and the packet is not an IQ of type
                // error.
                if (packet.getError() == null &&
                        !((packet instanceof IQ) && ((IQ) packet).getType() == IQ.Type.error)) {
                    ContactObj channelContact = getContactsStateManager().getContactByJIDOrPublicToken(contact.getJid());
                    if (channelContact != null) {
                        if (channelContact.getContactOrMembershipStatus() != 5) {
                            channelContact.addToGroupRosterIfNotAlready(MyInfo.getMyJID());
                            channelContact.setContactOrMembershipStatus(5);
                        }
                        GroupAvatarHelper.removeGroupAvatar(ChatViewActivity.this, channelContact);
                        if (channelContact.hasChat()) {
                            ChatListFragment.updateChatContact(channelContact);
                        }
                        getContactsStateManager().save(channelContact);
                    }
                    // View work is handed to runOnUiThread from here.
                    subgroupPreviewMode = SUBGROUP_PREVIEW_MODE_NO;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initChannelPreviewIfNeeded();
                            initIntro();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                AndroidUtil.showErrorMessage(ChatViewActivity.this, "Server error");
                            }
                        }
                    });
                }
            }
        }));
    }

    /**
     * False while no contact is loaded, as well as for the bot chat.
     */
    private boolean isNotBotChat() {
        return contact != null && !contact.isZalleriaBot();
    }


    /**
     * check if there is some forwarded content
     */
    private void pickupForwardedContent() {
        // Forwarded message ids take precedence over forwarded text and images. Each extra is
        // removed when it is used, so a later start does not send it again.
        Intent intent = getIntent();
        ArrayList<String> forwardedMessageXMPPIDs = intent.getStringArrayListExtra("forwardedMessagesXMPPIDs");
        if (forwardedMessageXMPPIDs != null && forwardedMessageXMPPIDs.size() > 0) {
            // remove to do not duplicate
            intent.removeExtra("forwardedMessagesXMPPIDs");
            List<ChatHistoryRow> forwardedMessages = new ArrayList<ChatHistoryRow>();
            for (String forwardedMessageXMPPID : forwardedMessageXMPPIDs) {
                ChatHistoryRow chatHistoryRow = getChatViewStateManager().getMessage(forwardedMessageXMPPID);
                if (chatHistoryRow != null) {
                    forwardedMessages.add(chatHistoryRow);
                }
            }
            // Forwards oldest first. The comparison reduces the long difference to -1, 0 or 1
            // instead of casting it to int.
            Collections.sort(forwardedMessages, new Comparator<ChatHistoryRow>() {
                @Override
                public int compare(ChatHistoryRow lhs, ChatHistoryRow rhs) {
                    long result = lhs.timestamp - rhs.timestamp;
                    return (result < 0) ? -1 : ((result > 0) ? 1 : 0);
                }
            });

            for (ChatHistoryRow chatHistoryRow : forwardedMessages) {
                forwardMessage(chatHistoryRow);
            }
        } else {
            String forwardText = intent.getStringExtra("proximity.forwardtext");
            String forwardImage = intent.getStringExtra("proximity.forwardimage");
            ArrayList<Uri> forwardImages = intent.getParcelableArrayListExtra("proximity.forwardimages");

            if (forwardText != null) {
                // remove to do not duplicate
                intent.removeExtra("proximity.forwardtext");

                // Forwarded text is placed in the box for the user to send, with the keyboard
                // opened.
                mOutEditText.setText(forwardText);
                mOutEditText.setSelection(forwardText.length());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showEmojis(false);
                        mSoftKeyboard.openSoftKeyboard();
                    }
                });
            }
            if (forwardImage != null) {
                // remove to do not duplicate
                intent.removeExtra("proximity.forwardimage");
                sendMedia(Uri.parse(forwardImage));
            }
            if (forwardImages != null) {
                // remove to do not duplicate
                intent.removeExtra("proximity.forwardimages");
                for (Uri uri : forwardImages) {
                    sendMedia(uri);
                }
            }
        }
    }

    /**
     * Check if some media came from custom camera
     */
    private void pickupCustomCameraMainScreenContent() {
        String customCameraDataPath = getIntent().getStringExtra("proximity.forwardcustomcamera");
        // The path and time are copied into the result extras, and the intent is replayed through
        // onActivityResult with ACTIVITY_RESULT_REQUEST_CODE_CUSTOM_CAMERA. A missing time extra defaults to 0.
        if (customCameraDataPath != null && customCameraDataPath.length() > 0) {
            Integer customCameraDataDisappearingTime = getIntent().getIntExtra("proximity.forwardcustomcameratime", 0);
            getIntent().putExtra("result_path", customCameraDataPath);
            getIntent().putExtra("result_time", customCameraDataDisappearingTime);

            onActivityResult(ACTIVITY_RESULT_REQUEST_CODE_CUSTOM_CAMERA, ChatViewActivity.RESULT_OK, getIntent());
        }
        // The path extra is removed whether or not it was used.
        getIntent().removeExtra("proximity.forwardcustomcamera");
    }

    /**
     * Turns an existing row into a new outgoing one for this chat, with a fresh XMPP id and
     * timestamp and the sending status. Image and voice files are copied from the path read before
     * the row was changed to the path read afterwards.
     */
    private void forwardMessage(ChatHistoryRow row) {
        String prevImagePath = row.getImagePath();
        String prevVoicePath = row.getVoicePath();

        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;//queued
        row.xmppid = UUID.randomUUID().toString();
        if (row.hasImage()) {
            if (row.fullImgLocalUri != null) {
                row.fullImgLocalUri = "file://" + row.getImagePath();
            }
            File prevFile = new File(prevImagePath);
            File newFile = new File(row.getImagePath());
            AndroidUtil.copy(prevFile, newFile);
        }

        if (row.isVoice()) {
            File prevFile = new File(prevVoicePath);
            File newFile = new File(row.getVoicePath());
            AndroidUtil.copy(prevFile, newFile);
        }
        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);//to see the message queued
        MessageSender.sendMessage(this, row);
    }

    /**
     * A subtitle weight of 0 means it is collapsed. It then expands either at once (weight 0.5) or
     * through collapseTitleAndShowSubtitle. When already expanded, only the text changes, with a
     * 250 ms fade unless doNotAnimateTitleOnUpdate is set. Null or unchanged text does nothing.
     */
    private void setSubtitleWithAnimation(String text) {
        if (text == null || text.equals(mSubtitleTV
                .getText().toString())) {
            // nothing to set
            return;
        }
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mSubtitleTV
                .getLayoutParams();
        if (p.weight == 0) {
            // subtitle field is hidden
            if (doNotAnimateTitleOnUpdate) {
                doNotAnimateTitleOnUpdate = false;
                mSubtitleTV.setText(text);

                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f);
                mSubtitleTV.setLayoutParams(param2);
                mSubtitleTV.setAlpha(1);
            } else {
                collapseTitleAndShowSubtitle(text);
            }
        } else {
            // subtitle field is expanded
            mSubtitleTV.setText(text);
            if (doNotAnimateTitleOnUpdate) {
                doNotAnimateTitleOnUpdate = false;
            } else {
                mSubtitleTV.setAlpha(0);
                fadeIn(mSubtitleTV, 250);
            }
        }
    }

    /**
     * Weight 0 marks the subtitle as collapsed for setSubtitleWithAnimation.
     */
    private void collapseSubtitle() {
        mSubtitleTV.setText("");
        mSubtitleTV.setAlpha(0);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f);
        mSubtitleTV.setLayoutParams(param);
    }

    /**
     * Animates alpha from 0 to 1 over the given duration and keeps the final state.
     */
    private void fadeIn(final View view, int duration) {
        Animation fadeInAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.setAlpha(interpolatedTime);
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };

        fadeInAnimation.setDuration(duration);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        view.startAnimation(fadeInAnimation);
    }

    /**
     * Prefixes the formatted time with the "active" string. updateTitleRunnable checks for that
     * prefix to tell a last-seen subtitle apart.
     */
    private String formatLastSeenDate(Date lastSeenDate) {
        String formatedDate = AndroidUtil.prettyTimeFormat(lastSeenDate);
        return getString(R.string.active) + " " + formatedDate;
    }

    /**
     * Drops the cached list. The next accessor call creates an empty one.
     */
    public static void clearHistoryForContact(ContactObj contact) {
        chatHistories.remove(contact.getId());
    }

    /**
     * Requires a loaded contact; it reads the static contact's id.
     */
    public static ArrayList<ChatHistoryRow> getHistoryShallowClone() {
        return getContactHistoryShallowClone(contact.getId());
    }

    /**
     * Creates the list if it is missing and returns a shallow copy. The copy's rows are the cached
     * objects, so changing a row's fields changes the cache.
     */
    public static ArrayList<ChatHistoryRow> getContactHistoryShallowClone(int contactid) {
        if (chatHistories.get(contactid) == null) {
            chatHistories.put(contactid, new ArrayList<ChatHistoryRow>());
        }
        return (ArrayList<ChatHistoryRow>) chatHistories.get(contactid).clone();
    }

    public static ArrayList<ChatHistoryRow> getHistoryForEditing() {
        return getContactHistoryForEditing(contact.getId());
    }

    /**
     * Returns the cached list itself. Callers that change it synchronize on the list, as the
     * delete methods do.
     */
    public static ArrayList<ChatHistoryRow> getContactHistoryForEditing(int contactid) {
        if (chatHistories.get(contactid) == null) {
            chatHistories.put(contactid, new ArrayList<ChatHistoryRow>());
        }
        return chatHistories.get(contactid);
    }

    /**
     * Searches newest first and returns null if no row has that id.
     */
    public static ChatHistoryRow getContactHistoryRowByXMPPID(int contactid, String xmpp_id) {
        List<ChatHistoryRow> iter = getContactHistoryShallowClone(contactid);
        for (int i = iter.size() - 1; i >= 0; i--) {
            ChatHistoryRow row = iter.get(i);
            if (row.xmppid.equals(xmpp_id)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Removes by identity rather than equals, scanning from the end, and only the first match.
     */
    public static void removeContactHistoryRow(int contactid, ChatHistoryRow row) {
        ArrayList<ChatHistoryRow> list = getContactHistoryForEditing(contactid);
        synchronized (list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                ChatHistoryRow candidate = list.get(i);
                if (row == candidate) {
                    list.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Inserts before the existing rows, keeping the collection's own order.
     */
    public static void addToHistoryFront(Collection<ChatHistoryRow> msgs, int contactid) {
        if (chatHistories.get(contactid) == null) {
            chatHistories.put(contactid, new ArrayList<ChatHistoryRow>());
        }
        chatHistories.get(contactid).addAll(0, msgs);
    }

    public static void addToHistoryEnd(Collection<ChatHistoryRow> msgs, int contactid) {
        if (chatHistories.get(contactid) == null) {
            chatHistories.put(contactid, new ArrayList<ChatHistoryRow>());
        }
        chatHistories.get(contactid).addAll(msgs);
    }

    // Tries to find and replace a message that has the same id in chatHistories
    public static void updateCachedHistory(int contactid, ChatHistoryRow row) {
        // Replaces the first cached row with the same msgid in place. A row with no match is not
        // added.
        if (chatHistories.get(contactid) == null) {
            chatHistories.put(contactid, new ArrayList<ChatHistoryRow>());
        }

        final ArrayList<ChatHistoryRow> cachedHistory = chatHistories.get(contactid);
        if (cachedHistory != null && cachedHistory.size() > 0){
            for (ChatHistoryRow r : cachedHistory) {
                if (r.msgid == row.msgid) {
                    int i = cachedHistory.indexOf(r);
                    cachedHistory.set(i, row);
                    break;
                }
            }
        }
    }

    /**
     * Marks the current contact as having no older local rows.
     */
    private void finishedLoadingMessages() {
        finishedLoadingChats.add(contact.getId());
    }

    /**
     * Says if this chat's history was fully loaded
     */
    public boolean isFinishedLoading() {
        if (contact == null){
            return false;
        }
        return finishedLoadingChats.contains(contact.getId());
    }

    /**
     * Says if chat history was fully loaded from the server
     */
    public boolean isFinishedFetchingChatHistory() {
        if (contact == null) {
            return false;
        }
        // Solo chats and SUBGROUP_PREVIEW_MODE_YES count as complete because no server fetch is
        // tracked for them. SparseIntArray returns 0 for unknown ids, which reads as "not
        // fetching".
        return contact.isSoloChat()
                || subgroupPreviewMode == SUBGROUP_PREVIEW_MODE_YES
                || fetchingChatHistoryChatStatusMap.get(contact.getId()) == FETCHING_CHAT_HISTORY_ALL_HISTORY_FETCHED;
    }

    /**
     * True only for groups and channels the user is a member of, while a server fetch is
     * outstanding or its reply is being processed.
     */
    public boolean isFetchingOrProcessingChatHistory() {
        return contact != null
                && !contact.isSoloChat()
                && subgroupPreviewMode != SUBGROUP_PREVIEW_MODE_YES
                && (fetchingChatHistoryChatStatusMap.get(contact.getId()) == FETCHING_CHAT_HISTORY_YES
                || fetchingChatHistoryChatStatusMap.get(contact.getId()) == FETCHING_CHAT_HISTORY_PROCESSING);
    }

    /**
     * Ids of 0 or below are ignored, so they never get a status and always read as FETCHING_CHAT_HISTORY_NO.
     */
    public static void setFetchingAllChatHistoryComplete(int contactID) {
        if (contactID > 0) {
            fetchingChatHistoryChatStatusMap.put(contactID, FETCHING_CHAT_HISTORY_ALL_HISTORY_FETCHED);
        }
    }

    /**
     * Ids of 0 or below are ignored here as well.
     */
    public static void setFetchingChatHistory(int contactID, boolean state) {
        if (contactID > 0) {
            fetchingChatHistoryChatStatusMap.put(contactID, state
                    ? FETCHING_CHAT_HISTORY_YES
                    : FETCHING_CHAT_HISTORY_NO);
        }
    }

    public static void setProcessingFetchedChatHistory(int contactID) {
        if (contactID > 0) {
            fetchingChatHistoryChatStatusMap.put(contactID, FETCHING_CHAT_HISTORY_PROCESSING);
        }
    }

    /**
     * Decides if last message is visible to make a decision whether we should
     * scroll down to it
     *
     * @return true if last message is visible
     */
    public boolean isLastMessageVisible() {
        int lastVisibleItem = mConversationView.getLastVisiblePosition();
        int totalCount = mConversationArrayAdapter.getCount();
        return (lastVisibleItem == (totalCount - 1));
    }

    /**
     * Removes from the passed collection the messages that the adapter already contains
     */
    protected void removeDuplications(Collection<ChatHistoryRow> newmsgs) {
        // Removal goes through the iterator, so the collection passed in must support it.
        // Membership is whatever the adapter's contains reports.
        if (mConversationArrayAdapter != null && newmsgs != null && newmsgs.size() > 0) {
            final Iterator<ChatHistoryRow> newMsgsIter = newmsgs.iterator();
            while (newMsgsIter.hasNext()) {
                final ChatHistoryRow newmsg = newMsgsIter.next();
                if (mConversationArrayAdapter.contains(newmsg)) {
                    newMsgsIter.remove();
                }
            }
        }
    }

    /**
     * Both tap actions open the start-chat flow. Any other id is only logged.
     */
    @Override
    public void onAction(String actionId) {
        // TODO: refactor if there will be more actions
        switch (actionId) {
            case "tap-to-groupchat":
            case "tap-to-chat": {
                showStartChatScreen(actionId);
                break;
            }
            default: {
                Log.w(TAG, "### NOT HANDLED ACTION: " + actionId);
            }
        }
    }

    /**
     * Returns to the main screen, clearing the activities above it, with the action id in
     * "from_bot", and closes this chat.
     */
    private void showStartChatScreen(String actionId) {
        Intent creatingIntent = new Intent(this, MainActivity.class);
        creatingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        creatingIntent.putExtra("from_bot", actionId);
        startActivity(creatingIntent);
        finish();
    }

    /**
     * Hook called once after the first page has loaded; empty here.
     */
    protected void notifyLastMessagesLoaded() {

    }

    /**
     * Stops title updates, sends "inactive" for subscription status 4, stops audio and dialogs,
     * and closes the emoji popup. The screenshot observer stays registered while the app is still
     * in the foreground. The stream-exit preference is saved for the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        mTitleUpdater.stopUpdates();
        if (contact != null) {
            if (contact.getSubscriptionStatus() == 4) {
                addXMPPAction(new XMPPActions.SendChatStatusAction(contact, "inactive"));
            }
        }

        if (mConversationArrayAdapter != null) {
            mConversationArrayAdapter.stopPlayingAudio();
            mConversationArrayAdapter.cancelDialogsIfNeeded();
        }

        if (mEmojisVisible) {
            hideKeyboardAndPopups();
        }

        if (screenshotWatcher != null && MyInfo.isInForeground() == false) {
            ChatViewActivity.this.getContentResolver().unregisterContentObserver(screenshotWatcher);
            screenshotWatcher.setIsRegistered(false);
        }

        updateVideoStreamExitViaBack();
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * Only the adapter's maximum message size is recalculated here. The display fields from
     * onCreate keep their values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mConversationArrayAdapter != null) {
            int w = ViewUtils.getDisplaySize(this).x;
            int h = ViewUtils.getDisplaySize(this).y;
            mConversationArrayAdapter.calculateMaxMessagesSize(w, h);
        }
    }

    /**
     * Reloads the contact and finishes if it is gone. For channels, a preview turns into a full
     * chat once the membership status is 5, and a member whose status is no longer 5 leaves the
     * screen. Otherwise the title updater is forced to run.
     */
    public void triggerTitleUpdate() {
        if (mTitleUpdater != null) {
            reloadContact();
            if (contact == null) {
                finish();
            } else {
                if (subGroupsFragment != null && !refreshDrawerContactOnClose) {
                    subGroupsFragment.refresh();
                }
                if (contact.isChannel()) {
                    if (subgroupPreviewMode == SUBGROUP_PREVIEW_MODE_YES && contact.getContactOrMembershipStatus() == 5) {
                        subgroupPreviewMode = SUBGROUP_PREVIEW_MODE_NO;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initChannelPreviewIfNeeded();
                                initIntro();
                            }
                        });
                    } else if (subgroupPreviewMode == SUBGROUP_PREVIEW_MODE_NO
                            && contact.getContactOrMembershipStatus() != 5) {
                        finish();
                        return;
                    }
                }
                mTitleUpdater.forceRemoteUpdate();
            }
        }
    }

    /**
     * No menu is inflated while no contact is loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (contact == null) {
            return false;
        }
        inflater.inflate(R.menu.chatviewmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The info item's title and icon follow the chat type and it is hidden for the bot. Add-person
     * shows only for channels the user is a full member of.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        infoMenuItem = menu.findItem(R.id.action_show_chat_info);

        if (contact.isSoloChat()) {
            infoMenuItem.setTitle(R.string.action_show_chat_settings);
            infoMenuItem.setIcon(R.drawable.ic_person_white_24dp);
        } else {
            infoMenuItem.setTitle(R.string.action_show_group_settings);
            infoMenuItem.setIcon(R.drawable.ic_group_drawer_icon);
        }
        infoMenuItem.setVisible(isNotBotChat());

        MenuItem addPersonMenuItem = menu.findItem(R.id.action_add_person);
        if (!contact.isChannel() || subgroupPreviewMode != SUBGROUP_PREVIEW_MODE_NO) {
            addPersonMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_add_person:
                showAddUserToSubgroupScreen();
                break;
            case R.id.action_show_chat_info:
                // The info item opens the drawer, not the info screen.
                openDrawer(true);
                if (contact != null) {
                    if (contact.isGroupChat() && !haveOpenedGroupDrawer) {
                        PreferenceUtils.setBooleanPreference(this, "group_drawer_opened", true);
                        haveOpenedGroupDrawer = true;
                    } else if (contact.isChannel() && !haveOpenedSubgroupDrawer) {
                        PreferenceUtils.setBooleanPreference(this, "subgroup_drawer_opened", true);
                        haveOpenedSubgroupDrawer = true;
                    }
                }
                AnalyticsUtils.track("Group Drawer Pressed");

                break;

            default:
                res = super.onOptionsItemSelected(item);
            break;
        }
        return res;
    }

    private void showAddUserToSubgroupScreen() {
        Intent intent = new Intent(this, ContactSelectionActivity.class);
        intent.putExtra("contactid", contact.getId());
        intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_INVITE_TO_CHANNEL);
        // Current roster members are excluded from selection. The result comes back with request
        // code SubGroupsFragment.ADD_MEMBERS_TO_GROUP.
        intent.putIntegerArrayListExtra("excluded", getGroupRosterContactsIDs(contact));
        // The channel colour is passed as the picker theme when the contact has one.
        if (contact.getColor() != null) {
            intent.putExtra("theme_color", contact.getColor());
        }
        startActivityForResult(intent, SubGroupsFragment.ADD_MEMBERS_TO_GROUP);
    }

    /**
     * Maps the roster's JIDs or public tokens to the ids of the matching stored contacts.
     */
    @NonNull
    public ArrayList<Integer> getGroupRosterContactsIDs(ContactObj contactObj) {
        ArrayList<Integer> currentContacts = new ArrayList<Integer>();
        Set<String> rosterJIDs = contactObj.getGroupRosterShallowClone();
        List<ContactObj> contacts = getContactsStateManager().getContactsByJIDOrPublicToken(rosterJIDs);
        for (ContactObj contact : contacts) {
            currentContacts.add(contact.getId());
        }
        return currentContacts;
    }

    private boolean openDrawer(boolean isInertial) {
        // The drawer is refused when it is missing or already open, for bot chats, and while video
        // streaming is shown. A pending DRAWER_OPENING is reset to DRAWER_STATIONARY in that case.
        if (drawerLayout == null || drawerLayout.isDrawerOpen(Gravity.RIGHT) || !isNotBotChat() || videoStreamFragmentVisible) {
            if (drawerStatus == DRAWER_OPENING) {
                drawerStatus = DRAWER_STATIONARY;
            }
            return false;
        } else {
            drawerLayout.openDrawer(Gravity.RIGHT, isInertial);
            return true;
        }
    }

    private void showChatInfo() {
        Intent intent = new Intent(this, ChatInfoActivity.class);
        intent.putExtra("CONTACT_ID", contact.getId());
        // Only channels expect a result, with ACTIVITY_RESULT_REQUEST_CODE_CHAT_INFO. Other chats open the info screen
        // without one.
        if (contact.isChannel()) {
            AnalyticsUtils.track("Subgroup Settings Pressed");
            startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_CODE_CHAT_INFO);
        } else {
            startActivity(intent);
            return;
        }
    }

    /**
     * This checks if something went wrong so the message should not be sent.
     */
    private boolean shouldNotSendMessageDueToIssue() {
        // Blocks only when no contact is loaded or the solo contact is blocked. A pending contact
        // only gets a warning toast, and the send goes ahead.
        boolean blockSending = false;

        if (contact == null) {
            showToast(getResources().getString(R.string.sending_message_error));
            blockSending = true;
        } else if (contact.isSoloChat()) {
            if (PreferenceUtils.getUserIsBlocked(this, contact.getJid())) {
                showToast(getResources().getString(R.string.sending_message_to_blocked_user_error));
                blockSending = true;
            } else if (contact.shouldShowMessagesAsPending() && !contact.isZalleriaBot()) {
                showToast(getResources().getString(R.string.pendinge_message, contact.getDisplayableName()));
            }
        }
        return blockSending;
    }

    /**
     * The toast sits above the keyboard and the chat bar. For example, an 800 px keyboard and a
     * 120 px bar give a 920 px offset from the bottom.
     */
    private void showToast(String errorMessage) {
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                keyboardHeight + mChatbarContainer.getHeight());
        toast.show();
    }

    /**
     * Same sequence as the other sends: store the outgoing row, schedule an update that scrolls
     * down, then hand the row to MessageSender.
     */
    public void sendVoice(byte[] voice, float duration) {
        if (!shouldNotSendMessageDueToIssue()) {
            ChatHistoryRow row = new ChatHistoryRow();
            row.fulljidwithresource = MyInfo.getMyJID();
            row.isoutgoing = true;
            addPhoneNumberResourceIfNecessary(row);
            row.publictoken = this.contact.getPublictoken();
            row.temptoken = this.contact.getLastSeenTempTokenWithExpiry();
            row.senderId = MyInfo.getMyPublicToken();
            row.messagebody = "🎙 voice message";
            row.timestamp = System.currentTimeMillis();
            row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;
            row.xmppid = UUID.randomUUID().toString();
            row.setVoiceData(voice);
            row.setVoiceDuration(duration);
            getChatViewStateManager().storeNewMessage(row);
            updateOnce(true);
            MessageSender.sendMessage(this, row);
        }
    }

    /**
     * Builds a row from a local URI. The body and videoURL depend on whether the URI names a
     * video. contactjid is set directly here rather than through
     * addPhoneNumberResourceIfNecessary.
     */
    public void sendMedia(Uri uri) {
        if (!shouldNotSendMessageDueToIssue()) {
            ChatHistoryRow row = new ChatHistoryRow();
            row.fulljidwithresource = MyInfo.getMyJID();
            row.isoutgoing = true;
            row.contactjid = contact.getJid();
            row.fullImgLocalUri = uri.toString();
            row.publictoken = this.contact.getPublictoken();
            row.temptoken = this.contact.getLastSeenTempTokenWithExpiry();
            row.senderId = MyInfo.getMyPublicToken();
            row.timestamp = System.currentTimeMillis();
            row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;
            row.xmppid = UUID.randomUUID().toString();

            if (VideoUtil.isVideo(row.fullImgLocalUri)) {
                row.messagebody = "📹 video";
                row.videoURL = "";
            } else {
                row.messagebody = "📷 image";
            }
            row.imgWidth = -1; // -1 means no known size
            getChatViewStateManager().storeNewMessage(row);
            updateOnce(true);
            MessageSender.sendMessage(this, row);
        }
    }

    /**
     * A failure to attach the preview bitmap is logged, and the GIF is still sent with its URL.
     */
    public void sendGif(String gifURL, Bitmap gifPreviewBitmap){
        if (!shouldNotSendMessageDueToIssue()) {
            ChatHistoryRow row = new ChatHistoryRow();
            row.fulljidwithresource = MyInfo.getMyJID();
            row.isoutgoing = true;
            addPhoneNumberResourceIfNecessary(row);
            row.publictoken = this.contact.getPublictoken();
            row.temptoken = this.contact.getLastSeenTempTokenWithExpiry();
            row.senderId = MyInfo.getMyPublicToken();
            row.messagebody = "😸 gif";
            row.timestamp = System.currentTimeMillis();
            row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;
            row.xmppid = UUID.randomUUID().toString();
            row.fullImgURL = gifURL;
            try {
                row.setImage(gifPreviewBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getChatViewStateManager().storeNewMessage(row);
            updateOnce(true);
            MessageSender.sendMessage(this, row);
            Properties properties = new Properties();
            properties.putValue("from", "GIF Fullscreen");
            properties.putValue("category", "Android");
            properties.putValue("count", "");
            AnalyticsUtils.track("Sent GIF", properties);
            return;
        }
    }

    /**
     * Sends the trimmed box text. Blank text does nothing and leaves the box unchanged.
     */
    public void sendMessage() {
        if(shouldNotSendMessageDueToIssue()) return;

        final String msg = mOutEditText.getText().toString().trim();
        if(msg.length() !=0)
            sendMessage(msg);
    }

    /**
     * Sends a contact card. If the contact has no vCard yet, only a lookup is queued and nothing
     * is sent in this call.
     */
    public void sendContact(ContactObj sendContact) {
        if(shouldNotSendMessageDueToIssue()) return;
        ChatHistoryRow row = new ChatHistoryRow();

        row.fulljidwithresource= MyInfo.getMyJID();
        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.messagebody = "\ud83d\udc66";
        row.messagebody += "\ud83d\udc67";
        row.messagebody += " contact";
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;
        row.xmppid = UUID.randomUUID().toString();
        row.contactcardjid = sendContact.getJid();
        
        // Contacts without a JID are identified by their public token.
        if(row.contactcardjid == null)
            row.contactcardjid = sendContact.getPublictoken();
        
        row.contactcard = sendContact.getVcardOrInfoAsString();
        if(row.contactcard == null) {
            // look up the vcard
            addXMPPAction(new XMPPActions.LookUpVCardAction(sendContact.getJid(), sendContact.getPublictoken(), null));
        } else {
            // The cached avatar is embedded in the vCard before sending.
            row.contactcard = addAvatarToVcardStringIfNeeded(sendContact, row.contactcard);

            getChatViewStateManager().storeNewMessage(row);
            updateOnce(true);
            MessageSender.sendMessage(this, row);
        }



    }

    /**
     * locationData must be non-null, since its locationName key feeds the analytics call after
     * sending.
     */
    public void sendLocation(double latitude, double longitude, byte[] thumbnail, JSONObject locationData) {
        if(shouldNotSendMessageDueToIssue()) return;
        ChatHistoryRow row = new ChatHistoryRow();

        row.fulljidwithresource= MyInfo.getMyJID();
        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.messagebody = "\ud83d\udccd location";
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;
        row.locationInfo = locationData;

        row.xmppid = UUID.randomUUID().toString();
        row.latitude = latitude;
        row.longitude = longitude;
        row.setImage(thumbnail);

        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);

        MessageSender.sendMessage(this, row);
        AnalyticsUtils.track("Sent Location", "hasName",
                Integer.valueOf(locationData.has("locationName") ? 1 : 0));
    }

    protected void sendMessage(String msg) {
        // A magic word (song, weather, forecast, youtube, late, rock) opens its popup instead of being sent.
        if (MagicWordsUtils.magicWordsEmojiAndDescriptions.containsKey(msg)) {
            mOutEditText.setText("");
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, MagicWordsPopupFragment.newInstance(msg)).addToBackStack(null).commit();
            return;
        }
        ChatHistoryRow row = new ChatHistoryRow();

        // Mentions are attached as "ordinal token" strings sorted as text, for example "1 tokA"
        // and "2 tokB". The list is cleared for the next message.
        if (mentionsPublicTokensAndAtNumbers.size() != 0) {
            final ArrayList<String> sortedMentions = new ArrayList<>(mentionsPublicTokensAndAtNumbers.size());
            for (AndroidUtil.StringIntPair mention : mentionsPublicTokensAndAtNumbers) {
                sortedMentions.add(mention.integer+" "+mention.string);
            }
            Collections.sort(sortedMentions);
            row.sortedMentions = sortedMentions;
            mentionsPublicTokensAndAtNumbers.clear();
        }

        // Linkify marks web URLs in the box. If any are found, the message goes out as a "google"
        // magic word carrying the escaped URLs instead of as plain text, and a JSON error falls
        // back to plain text.
        Linkify.addLinks(mOutEditText, Linkify.WEB_URLS);
        final URLSpan[] urls = mOutEditText.getUrls();
        if (urls.length > 0) {
            try {
                JSONArray linkArray = new JSONArray();
                for (URLSpan url : urls) {
                    String preppedUrl = MagicWordsUtils.escapeFullUrl(url.getURL());
                    linkArray.put(new JSONObject().put("url", preppedUrl));
                }
                mOutEditText.setText("");
                sendMagicWordMessage(msg, "google", new JSONObject().put("links", linkArray));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        row.fulljidwithresource= MyInfo.getMyJID();
        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.messagebody = msg;
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;

        row.xmppid = UUID.randomUUID().toString();


        // The box is cleared before storing, so the update that follows shows an empty input.
        mOutEditText.setText("");
        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);

        MessageSender.sendMessage(this, row);

    }

    /**
     * Convenience overloads without an image, or with only a bitmap.
     */
    public ChatHistoryRow sendMagicWordMessage(String plainBody, String magicWord, JSONObject magicInfo) {
        return sendMagicWordMessage(plainBody, magicWord, magicInfo, null, null, false);
    }

    public ChatHistoryRow sendMagicWordMessage(String plainBody, String magicWord, JSONObject magicInfo, Bitmap img) {
        return sendMagicWordMessage(plainBody, magicWord, magicInfo, img, null, false);
    }

    /**
     * Returns the stored row, or null when sending is blocked. With preAdjustedSrc, the image is
     * decoded to chat size and uploaded before the row is stored, and the plain send afterwards is
     * skipped. A temporary or disappearing image is flagged to MessageSender.
     */
    public ChatHistoryRow sendMagicWordMessage(String plainBody, String magicWord, JSONObject magicInfo, Bitmap img, Uri preAdjustedSrc, boolean isTempImage) {
        ChatHistoryRow row = null;

        if(shouldNotSendMessageDueToIssue()) return row;
        row = new ChatHistoryRow();

        row.fulljidwithresource= MyInfo.getMyJID();

        switch (magicWord) {
            case "late":
            case "wave":
                // wave and late messages start with a different delivery status
                row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG;
                break;
            default:
                row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;
                break;
        }

        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.messagebody = plainBody;
        row.timestamp = System.currentTimeMillis();
        row.xmppid = UUID.randomUUID().toString();

        row.magicWord = magicWord;
        row.magicInfo = magicInfo;

        if (img != null) {
            row.setImage(img);
        }

        boolean alreadyUploadedImageData = false;
        if (preAdjustedSrc != null) {
            alreadyUploadedImageData = true;
            try {
                Bitmap scaledBitmap = ImageUtils.decodeUriToChatSize(this.getApplicationContext(), preAdjustedSrc);
                row.setImage(scaledBitmap);
                row.fullImgLocalUri = preAdjustedSrc.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            MessageSender.sendMessage(this, row, row.isdisappearing || isTempImage);
        }

        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);

        if (!alreadyUploadedImageData) {
            MessageSender.sendMessage(this, row);
        }

        // Analytics per magic word. A poll reports its answer count, or 0 if magicInfo has no
        // "answers".
        switch (magicWord) {
            case "wave":
                AnalyticsUtils.track("Sent Wave", "waveType", row.messagebody);
                break;
            case "late":
                AnalyticsUtils.track("Sent Late Time", "lateTime", row.messagebody);
                break;
            case "poll":
                int optionCount = 0;
                try {
                    JSONArray options = magicInfo.getJSONArray("answers");
                    optionCount = options.length();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AnalyticsUtils.track("Sent Poll", "options", Integer.valueOf(optionCount));
                break;
            default:
                break;
        }

        return row;
    }

    /**
     * Stores a local outgoing row for a live stream under the stream's own XMPP id, with a
     * placeholder playlist path, and updates the chat list. It is not sent from here.
     */
    public void saveLiveStreamMessage(byte[] thumbnailBytes, String xmppidOfMessage) {
        if(shouldNotSendMessageDueToIssue()) return;
        ChatHistoryRow row = new ChatHistoryRow();

        row.fulljidwithresource= MyInfo.getMyJID();
        row.isoutgoing = true;
        addPhoneNumberResourceIfNecessary(row);
        row.publictoken = contact.getPublictoken();
        row.temptoken = contact.getLastSeenTempTokenWithExpiry();
        row.senderId = MyInfo.getMyPublicToken();
        row.timestamp = System.currentTimeMillis();
        row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;
        row.xmppid = xmppidOfMessage;
        row.messagebody = "\ud83d\ude1c live video";
        row.fullImgLocalUri = "/temp.m3u8";
        row.videoURL = "/temp.m3u8";
        row.setImage(thumbnailBytes);

        // store and update
        getChatViewStateManager().storeNewMessage(row);
        updateOnce(true);

        getContactsStateManager().updateLastMessage(contact, row, false);
    }

    public void sendLiveVideoGIFMessage(ChatHistoryRow videoBeingUploaded, String justUploadedPreviewGIFName) {
        addXMPPAction(new XMPPActions.SendLiveVideoGifAction(getChatViewStateManager(), videoBeingUploaded, justUploadedPreviewGIFName));
    }




    /**
     * Clears delivery status animations before the base class schedules the update.
     */
    @Override
    public void updateOnce() {
        ChatViewAnimationHelper.clearDeliveryStatusAnimations(this);

        super.updateOnce();
    }

    /**
     * While delivery status rows are animating, the refresh is parked in ChatViewAnimationHelper.
     * Otherwise scrollToBottom can only be raised, and only while the list is not scrolling: true
     * stays true even when false is passed.
     */
    public void updateOnce(boolean scrollTo) {
        if (!getDeliveryStatusAnimate()) {
            if (!mInfiniteScrollListener.isScrolling() && !scrollToBottom) {
                // only increase chance to scroll to bottom
                scrollToBottom = scrollTo;
            }
            super.updateOnce();


        } else {
            ChatViewAnimationHelper.setPendingChatRefresh(this, scrollTo);
        }
    }


    @Override
    public void triggerUpdate() {

        ChatViewAnimationHelper.clearDeliveryStatusAnimations(this);

        super.triggerUpdate();
    }

    /**
     * Like updateOnce(boolean), but it checks that no page is loading instead of scrolling, and it
     * calls the base triggerUpdate.
     */
    public void triggerUpdate(boolean scrollTo) {
        if (!getDeliveryStatusAnimate()) {
            if (!mInfiniteScrollListener.isLoading() && !scrollToBottom) {
                // only increase chance to scroll to bottom
                scrollToBottom = scrollTo;
            }
            super.triggerUpdate();
        } else {
            ChatViewAnimationHelper.setPendingChatRefresh(this, scrollTo);
        }
    }

    /**
     * Opens the multiple-picker action once storage permissions are held. Otherwise it requests
     * them and stores itself as the retry.
     */
    private void showGallery() {

        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            AnalyticsUtils.track("Paperclip Pressed Choose Photo");
            Intent i = new Intent("com.zalleria.ACTION_MULTIPLE_PICK");
            i.putExtra("requestCode", ACTIVITY_RESULT_REQUEST_CODE_GALLERY_MULTIPLE);
            startActivityForResult(i, ACTIVITY_RESULT_REQUEST_CODE_GALLERY_MULTIPLE);
        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    showGallery();
                }
            };

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            },
                PermissionsHelper.PERMISSION_REQUEST_OPEN_GALLERY);
        }
    }

    /**
     * Same retry pattern as showGallery, for the camera's four permissions.
     */
    private void askCustomCameraPermissions() {
        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        })) {
            showCustomCamera();
        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    showCustomCamera();
                }
            };

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, PermissionsHelper.PERMISSION_REQUEST_CUSTOM_CAMERA);
        }
    }

    /**
     * The camera is refused in multi-window mode on Android N and later.
     */
    private void showCustomCamera() {
        AnalyticsUtils.track("Paperclip Pressed Take Photo");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                && isInMultiWindowMode()) {
            Toast.makeText(this, R.string.cannot_use_camera_in_multi_window_mode, Toast.LENGTH_SHORT).show();
        } else {
            final Intent intent = new Intent(this, CustomCameraActivity.class);
            startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_CODE_CUSTOM_CAMERA);
        }
    }

    public void showVideoStreamView() {
        showVideoStreamView(null);
    }

    /**
     * Requires storage, camera and audio permissions. If the fragment exists or can be created
     * now, a background poller opens it once its view is ready; otherwise the open request waits
     * in videoStreamInitCompletionRunnable. The permission request uses request code 7.
     */
    public void showVideoStreamView(final ChatHistoryRow rowWithVideoToPlay) {
        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        })) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && isInMultiWindowMode()) {
                Toast.makeText(this, R.string.cannot_use_camera_in_multi_window_mode, Toast.LENGTH_SHORT).show();
            } else {

                boolean videoStreamFragmentIsInited = true;
                if(videoStreamFragment == null) videoStreamFragmentIsInited = initVideoStreamFragment(null);

                if(videoStreamFragmentIsInited) {
                    AsyncTask.execute(createOpenVideoStreamFragmentRunnable(rowWithVideoToPlay));
                } else {
                    videoStreamInitCompletionRunnable = createOpenVideoStreamFragmentRunnable(rowWithVideoToPlay);
                }
            }

        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    showVideoStreamView(rowWithVideoToPlay);
                }
            };

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 7);
        }
    }

    /**
     * Polls every 100 ms on a background thread until the fragment exists and its view is visible,
     * then opens it on the UI thread.
     */
    private Runnable createOpenVideoStreamFragmentRunnable(final ChatHistoryRow rowWithVideoToPlay) {
        return new Runnable() {
            @Override
            public void run() {
                // wait until the fragment exists and its view is visible
                while((videoStreamFragment == null) || (!videoStreamFragment.isGetViewVisible())) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openVideoStreamFragment(rowWithVideoToPlay);
                    }
                });
            }
        };
    }

    /**
     * Runs the action that was waiting for permissions once, after onRequestPermissionsResult
     * reported all of them granted, unless the screen is finishing.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();

        if(runnableAwaitingPermissionRequestResult != null && requestedPermissionsGranted && !isFinishing()) {
            runnableAwaitingPermissionRequestResult.run();
            runnableAwaitingPermissionRequestResult = null;
            requestedPermissionsGranted = false;
        }
    }

    /**
     * Location permission request with code 5, retried by itself after the grant.
     */
    private void openLocationPicker() {
        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        })) {
            showLocationScreen();
        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    openLocationPicker();
                }
            };
            ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    },
                    5);
        }
    }

    private void showLocationScreen() {
        hideKeyboardAndPopups();
        // The DELAY_FOR_CORRECT_KEYBOARD_CLOSING delay gives the keyboard and popups time to close before the next screen
        // starts.
        mOutEditText.postDelayed(new Runnable() {
            public void run() {
                final Intent intent = new Intent(ChatViewActivity.this, LocationPickerActivity.class);
                startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_CODE_LOCATION);
                AnalyticsUtils.track("Paperclip Pressed Share Location");
            }
        }, DELAY_FOR_CORRECT_KEYBOARD_CLOSING);
    }

    private void showContactScreen() {
        hideKeyboardAndPopups();
        mOutEditText.postDelayed(new Runnable() {
            public void run() {
                final Intent intent = new Intent(ChatViewActivity.this, ContactSelectionActivity.class);

                intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_SELECT_USER);

                startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_CODE_CONTACT);
                AnalyticsUtils.track("Paperclip Pressed Send Contact");
            }
        }, DELAY_FOR_CORRECT_KEYBOARD_CLOSING);
    }

    private void showDrawerScreen() {
        hideKeyboardAndPopups();
        mOutEditText.postDelayed(new Runnable() {
            public void run() {
                final Intent intent = new Intent(ChatViewActivity.this, DrawActivity.class);
                startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_CODE_DRAWING);
            }
        }, DELAY_FOR_CORRECT_KEYBOARD_CLOSING);
    }

    /**
     * Stores a click on the play button as the retry and asks for storage permissions. It always
     * returns false.
     */
    public boolean askPlayVideoCachePermission(final ImageView videoPlayButton) {
        runnableAwaitingPermissionRequestResult = new Runnable() {
            @Override
            public void run() {
                videoPlayButton.callOnClick();
            }
        };
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, PermissionsHelper.PERMISSION_REQUEST_PLAY_VIDEO);
        return false;
    }

    /**
     * Passes the coordinates, the disappearing counter and every locationInfo key, each as a
     * string extra, to the location viewer.
     */
    public void openLocation(final ChatHistoryRow row) {
        // check if necessary permissions are granted
        if(PermissionsHelper.hasPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        })) {
            final Intent intent = new Intent(this, LocationViewActivity.class);
            // put all the information the location view activity needs
            intent.putExtra("latitude", row.latitude);
            intent.putExtra("longitude", row.longitude);
            intent.putExtra("starting_timer", row.disappearingCounter);
            if(row.locationInfo != null) {
                try {
                    final Iterator<String> keys = row.locationInfo.keys();
                    while(keys.hasNext()) {
                        final String key = keys.next();
                        intent.putExtra(key, row.locationInfo.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            startActivity(intent);
        } else {
            runnableAwaitingPermissionRequestResult = new Runnable() {
                @Override
                public void run() {
                    openLocation(row);
                }
            };

            ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    },
                    PermissionsHelper.PERMISSION_REQUEST_OPEN_LOCATION_MESSAGE);
        }
    }

    /**
     * On the UI thread, takes all pending "zoo" messages out under the lock, removes that type
     * from the contact's pending map, saves the contact, and plays one rain animation per message.
     */
    public void performImmediateSpecialMsgActions() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadContact();

                ArrayList<ChatHistoryRow> animalSurprisesToPerform = null;
                synchronized (pendingSpecialMessages) {
                    animalSurprisesToPerform = pendingSpecialMessages.remove("zoo");
                }
                if(animalSurprisesToPerform != null) {
                    contact.removeSpecialMsgOrMsgType("zoo", null);
                    getContactsStateManager().save(contact);

                    for(ChatHistoryRow currRow : animalSurprisesToPerform) {
                        runDrawableRainAnimationForRow(currRow);
                    }

                }
            }
        });
    }

    /**
     * Runs on the Timer's thread after the typing timeout and sends "active" for subscription
     * status 4.
     */
    class CancelTypingTask extends TimerTask {
        @Override
        public void run() {
            if (contact != null && contact.getSubscriptionStatus() == 4) {
                addXMPPAction(new XMPPActions.SendChatStatusAction(contact, "active"));
                sentTyping = false;
            }
        }
    }

    /**
     * Looks up the emoji stored under magicInfo "icon". An emoji with no drawable (resource id 0)
     * plays nothing.
     */
    public void runDrawableRainAnimationForRow(ChatHistoryRow row) {

        try {
            String animalEmoji = row.magicInfo.getString("icon");
            int resourceId = EmojiconHandler.getEmojiIconAndLength(this,
                    animalEmoji,
                    animalEmoji.length(), 0).icon;
            if (resourceId != 0) {
                MagicWordsUtils.runDrawableRainAnimation(this, mConversationContainer,
                        getResources().getDrawable(resourceId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first pending message for "rock" and null for any other type. It does not remove
     * the message.
     */
    public ChatHistoryRow checkSpecialMessagesForType(String magicWordType) {
        reloadContact();

        ArrayList<ChatHistoryRow> magicWordTypeArray = null;
        ChatHistoryRow ret = null;

        synchronized (pendingSpecialMessages) {
            magicWordTypeArray = pendingSpecialMessages.get(magicWordType);

            if (magicWordTypeArray != null) {
                switch (magicWordType) {
                    case "rock":
                        ret = magicWordTypeArray.get(0);
                        break;

                }
            }
        }

        return ret;

    }

    /**
     * Sends "composing" once per burst of typing and restarts the timeout on each call. Keystrokes
     * at 0 s and 3 s send one status and reset to "active" at 8 s.
     */
    private void setTyping() {
        if (contact != null && contact.getSubscriptionStatus() == 4) {
            if (!sentTyping) {
                addXMPPAction(new XMPPActions.SendChatStatusAction(contact, "composing"));
                sentTyping = true;
            }
            if (typingTimer != null) {
                typingTimer.cancel();
            }
            typingTimer = new Timer();
            typingTimer.schedule(new CancelTypingTask(), TYPING_CHAT_STATUS_TIMEOUT);
        }
    }


    /**
     * Shows suggestions when the last '@' before the caret starts the text or follows a space,
     * filtering by what follows it with non-breaking spaces read as spaces. At most five rows of
     * height are shown. Any other case hides the list.
     */
    public void updateMentionViewIfNeeded(String value, int start, boolean withAnimation) {
        boolean shouldRemove = true;
        // show @ mentions autocomplete if needed
        if (groupContacts != null
                && groupContacts.size() > 0
                && !mOutEditText.doNotUpdateMentionsAdapter
                && value.contains("@")) {
            // start is the caret position, so text after the caret does not affect the filter.
            String actualString = value.substring(0, start);
            int mentionsIndex = actualString.lastIndexOf("@");
            if (mentionsIndex == 0
                    || (mentionsIndex != -1
                    && actualString.charAt(mentionsIndex - 1) == ' ')) {
                String wordFilter = "";
                if (actualString.length() > 0) {
                    wordFilter = actualString.substring(mentionsIndex + 1)
                            .replace("\u00A0", " ");
                }

                if (mentionsAdapter.isAtLeastOneUserFiltered(wordFilter)) {
                    shouldRemove = false;

                    mentionsAdapter.setContacts(groupContacts);

                    if (mMentionsView.getVisibility() != View.VISIBLE) {
                        mMentionsView.setVisibility(View.VISIBLE);
                        mMentionsTopShadowView.setVisibility(View.VISIBLE);

                        mentionViewVisible = true;
                        if (withAnimation) {
                            AnimationHelper.startFadeInAnim(mMentionsView, 300);
                            AnimationHelper.startFadeInAnim(mMentionsTopShadowView, 300);
                        }
                    }

                    mentionsAdapter.filter(wordFilter);
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) mMentionsView.getLayoutParams();
                    if (mentionsAdapter.getItemCount() > 5) {
                        layoutParams.height = (int) getResources()
                                .getDimension(R.dimen.mention_row_height) * 5;
                    } else {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    mMentionsView.setLayoutParams(layoutParams);
                    mentionsAdapter.notifyDataSetChanged();
                }

            }
        }

        if (shouldRemove) {
            hideMentionIfNeeded(withAnimation);
        }
    }

    /**
     * Both views are hidden together, faded or at once, and the visible flag is cleared.
     */
    public void hideMentionIfNeeded(boolean withAnimation) {
        if (mMentionsView.getVisibility() == View.VISIBLE) {
            if (withAnimation) {
                AnimationHelper.startFadeOutAnim(mMentionsView, 300);
                AnimationHelper.startFadeOutAnim(mMentionsTopShadowView, 300);
            } else {
                mMentionsView.setVisibility(View.GONE);
                mMentionsTopShadowView.setVisibility(View.GONE);
            }

            mentionViewVisible = false;
        }


    }

    /**
     * Null unless this screen is in the foreground.
     */
    public static ContactObj getShowingContact() {
        return MyInfo.isInForeground(ChatViewActivity.class) ? contact : null;
    }

    public static ContactObj getContact() {
        return contact;
    }


    public void setLastDate(Date time, boolean activeNow) {
        if (time != null) {
            lastSeenTime = time;
        }

        lastSeenActiveNow = activeNow;
    }

    /**
     * Kept in a field so that onActivityResult can send the file once the capture returns.
     */
    private File createCameraVideoFile() throws IOException {
        mCapturedVideo = ImageUtils.createImageFile(this, null, ".mp4");

        return mCapturedVideo;
    }

    private File createCameraImageFile() throws IOException {
        mCapturedImage = ImageUtils.createImageFile(this);

        return mCapturedImage;
    }

    /**
     * Photos are also added to the gallery; videos are not.
     */
    public void sendMediaFromCustomCamera(final Intent data) {
        String resultPath = data.getStringExtra("result_path");
        final boolean withDrawings = data.getBooleanExtra("result_drawings", false);

        if (resultPath != null) {
            final File mediaFile = new File(resultPath);
            sendMedia(Uri.fromFile(mediaFile));

            // Avoid adding videos
            if (!VideoUtil.isVideo(resultPath)) {
                ImageUtils.addMediaToGallery(this, mediaFile);

                AnalyticsUtils.track("Sent Photo from Chat Camera", "hasDrawing", withDrawings);

            } else {
                AnalyticsUtils.track("Sent Video from Chat Camera", "hasDrawing", false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests are handled only on RESULT_OK. The one exception is a cancelled return from
        // ACTIVITY_RESULT_REQUEST_CODE_CHAT_INFO that carries "kicked_from_subgroup", which closes this chat.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                // Any rotation is fixed in the file before it is sent and added to the gallery.
                case ACTIVITY_RESULT_REQUEST_CODE_CAMERA_IMAGE: //camera

                    if (mCapturedImage != null) {
                        final int rotation = ImageUtils.getImageRotation(mCapturedImage);
                        if (rotation > 0) {
                            ImageUtils.fixRotation(mCapturedImage, rotation);
                        }
                        sendMedia(Uri.fromFile(mCapturedImage));

                        ImageUtils.addMediaToGallery(this, mCapturedImage);

                        mCapturedImage = null;
                    }
                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_CAMERA_VIDEO: // video capture
                    if (mCapturedVideo != null) {
                        sendMedia(Uri.fromFile(mCapturedVideo));

                        mCapturedVideo = null;
                    }
                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_GALLERY_MULTIPLE: // media selector

                    // Each picked path is rotation-fixed if needed and sent as its own message.
                    final String[] all_path = data.getStringArrayExtra("all_path");

                    for (String path1 : all_path) {
                        Uri imageUri = Uri.fromFile(new File(path1));
                        if (imageUri != null) {
                            final File imageFile = new File(imageUri.getPath());
                            final int rotation = ImageUtils.getImageRotation(imageFile);
                            if (rotation > 0) {
                                ImageUtils.fixRotation(imageFile, rotation);
                            }
                            sendMedia(imageUri);
                        }
                    }

                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_LOCATION: // location selector
                    // Missing coordinates read as 0.
                    double lat = data.getDoubleExtra("latitude", 0);
                    double lon = data.getDoubleExtra("longitude", 0);
                    byte[] thumb = data.getByteArrayExtra("thumbnail");
                    JSONObject additionalParams = new JSONObject();
                    try {
                        additionalParams.put("locationName", data.getStringExtra("locationName"))
                                .put("address", data.getStringExtra("address"))
                                .put("foursquareID", data.getStringExtra("foursquareID"))
                                .put("foursquareIconPrefix", data.getStringExtra("foursquareIconPrefix"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendLocation(lat, lon, thumb, additionalParams);
                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_CONTACT: // contact selector

                    // Only the first picked contact is sent.
                    final ArrayList<Integer> found_contact_ids =
                            data.getIntegerArrayListExtra("ids");
                    if (found_contact_ids != null && found_contact_ids.size() > 0) {
                        //sending first contact
                        ContactObj sendContact =
                                getContactsStateManager().getContactByID(found_contact_ids.get(0));
                        sendContact(sendContact);
                    }
                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_ADD_REACTION: // reaction

                    final String selectedReaction = data.getStringExtra("selected_reaction");
                    final String xmppid = data.getStringExtra("xmppid");

                    final ChatHistoryRow videoMessage = getContactHistoryRowByXMPPID(contact.getId(),
                            xmppid);
                    // This result can arrive before the adapter exists, so it is created first.
                    if (mConversationArrayAdapter == null) {
                        initConversationAdapter();
                    }
                    mConversationArrayAdapter.storeOwnReaction(selectedReaction, videoMessage);
                    break;


                case ACTIVITY_RESULT_REQUEST_CODE_GIF: //gif

                    String url = data.getStringExtra("url");
                    Bitmap bmp = data.getParcelableExtra("still");

                    sendGif(url, bmp);
                    mOutEditText.setText("");
                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_DRAWING: //draw on image

                    // A drawing is sent as a "draw" magic word with the image uploaded up front.
                    // delete_local_image marks it as temporary.
                    Uri imageUri = Uri.parse(data.getStringExtra("local_uri_string"));
                    boolean deleteLocalImage = data.
                            getBooleanExtra("delete_local_image", false);

                    sendMagicWordMessage("drawing", "draw", null,
                            null, imageUri, deleteLocalImage);
                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_EVENT: //event

                    JSONObject jsonData = new JSONObject();
                    try {
                        String name = data.getStringExtra("name");
                        jsonData.put("name", name);
                        String date = data.getStringExtra("date");
                        jsonData.put("date", date);
                        JSONObject location = new JSONObject();
                        double latitude = data.getDoubleExtra("latitude", 0);
                        double longitude = data.getDoubleExtra("longitude", 0);
                        // Coordinates are included only when at least one of them is non-zero.
                        if (latitude != 0 || longitude != 0) {
                            JSONObject coordinates = new JSONObject()
                                    .put("latitude", latitude)
                                    .put("longitude", longitude);
                            location.put("coordinates", coordinates);
                        }
                        location.put("name", data.getStringExtra("locationName"))
                                .put("address", data.getStringExtra("address"))
                                .put("foursquareID", data.getStringExtra("foursquareID"));
                        jsonData.put("location", location);

                        sendMagicWordMessage(name, "event", jsonData);
                        Properties analyticsProps = new Properties();
                        analyticsProps.putValue("location", location.has("coordinates") ? 1 : 0);
                        analyticsProps.putValue("date", (date != null && date.length() > 0) ? 1 : 0);
                        AnalyticsUtils.track("Sent Event", analyticsProps);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mOutEditText.setText("");
                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_POLL: //poll
                    try {
                        String question = data.getStringExtra("question");
                        // Defaults when absent: duration 43200 and multi 1.
                        Integer duration = data.getIntExtra("duration", 43200);
                        ArrayList<String> answers = data.getStringArrayListExtra("answers");
                        Integer multi = data.getIntExtra("multi", 1);

                        // The body lists the answers with letters, for example "Lunch? A. Pizza B.
                        // Soup".
                        StringBuilder sb = new StringBuilder(question);
                        for (int i = 0; i < answers.size(); i++) {
                            sb.append(" ").append((char) ('A' + i)).append(". ").append(answers.get(i));
                        }

                        JSONObject pollInfo = new JSONObject();
                        pollInfo.put("question", question);
                        pollInfo.put("duration", duration);
                        pollInfo.put("answers", new JSONArray(answers));
                        pollInfo.put("multi", multi);

                        sendMagicWordMessage(sb.toString(), "poll", pollInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mOutEditText.setText("");
                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_CUSTOM_CAMERA: //camera

                    sendMediaFromCustomCamera(data);
                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_VIEWED_VIDEO: // disappearing timer page
                    String xmppID = data.getStringExtra("xmpp_id");
                    if (xmppID != null) {
                        ChatHistoryRow disappearingMsg = getContactHistoryRowByXMPPID(contact.getId(), xmppID);

                        // Only rows whose counter is -1 are handled. A remaining time of 0 deletes
                        // the row now; any other value lets the adapter count it down.
                        if (disappearingMsg != null && disappearingMsg.disappearingCounter == -1) {
                            final int remainingDisappearingTime = data.getIntExtra("remaining_timer", 0);

                            if (remainingDisappearingTime == 0) {
                                deleteMessage(disappearingMsg);
                                removeDisappearingRow(disappearingMsg.xmppid);
                                triggerUpdate(false);

                            } else {
                                if (mConversationArrayAdapter == null) {
                                    initConversationAdapter();
                                }
                                mConversationArrayAdapter.startTimerBeforeRemove(disappearingMsg, remainingDisappearingTime);
                            }
                        }
                    }

                    break;

                case ACTIVITY_RESULT_REQUEST_CODE_CHAT_INFO: // back from super group screen
                    boolean superGroupPressed = data.getBooleanExtra("super_group_pressed", false);
                    if (superGroupPressed) {
                        // The drawer opens with animation on the next start.
                        getIntent().putExtra("OPEN_DRAWER", OPEN_DRAWER_YES_ANIMATED);
                    }
                    break;
                case TeamsHelper.MULTIPLE_CONTACTS_SELECTED_RESULT:
                case TeamsHelper.CREATE_CHANNEL_RESULT:
                case SubGroupsFragment.ADD_MEMBERS_TO_GROUP:

                    // Team and member results are forwarded to the drawer fragment.
                    if (subGroupsFragment != null) {
                        subGroupsFragment.onActivityResult(requestCode, resultCode, data);
                    }

                    break;

            }
        } else {
            if (requestCode == ACTIVITY_RESULT_REQUEST_CODE_CHAT_INFO
                    && resultCode == RESULT_CANCELED && data != null && data.getBooleanExtra("kicked_from_subgroup", false)) {
                finish();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Chat View";
    }


    /**
     * Walks the cache newest to oldest, skips rows after endTimestampOfUnreadMessages, and stops
     * at the first row already read. Outgoing rows that are not sending or failed get
     * readTimestamp. It works on a shallow copy, so the cached row objects themselves are updated.
     */
    public static void updateReadStatusForInMemoryRecord(
            int contactId,
            long endTimestampOfUnreadMessages,
            long readTimestamp
    ) {

        List<ChatHistoryRow> history = getContactHistoryShallowClone(contactId);

        for (int i = history.size() - 1; i >= 0; --i) {
            ChatHistoryRow currentRow = history.get(i);

            // skip messages received after the current event
            if (currentRow.timestamp > endTimestampOfUnreadMessages) {
                continue;
            }

            // if all rows that occurred before any message received after
            // are already updated - stop proceeding further back in time
            if (currentRow.readTimestamp != 0) {
                break;
            }

            // mark outgoing rows as read, skipping DELIVERY_STATUS_SENDING and DELIVERY_STATUS_ERROR
            if ((currentRow.timestamp <= endTimestampOfUnreadMessages)
                    && currentRow.isoutgoing
                    && (currentRow.deliverystatus != ChatHistoryRow.DELIVERY_STATUS_SENDING)
                    && (currentRow.deliverystatus != ChatHistoryRow.DELIVERY_STATUS_ERROR)) {


                currentRow.readTimestamp = readTimestamp;
            }
        }
    }

    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public ActionMode.Callback getActionModeCallback() {
        return mActionModeCallback;
    }

    /**
     * The user's own live video rows also send a remove action. All rows are then removed from the
     * screen and from the store.
     */
    public void deleteMessages(List<ChatHistoryRow> rows) {
        for (ChatHistoryRow currentRow : rows) {
            if (currentRow.isLiveVideo() && currentRow.isoutgoing) {
                addXMPPAction(new XMPPActions.SendRemoveMessageAction(
                        getChatViewStateManager(), currentRow));
            }
        }

        deleteMessagesUI(rows);
        getChatViewStateManager().deleteRows(rows);
    }

    /**
     * Runs on the list's queue: removes the rows from the cache and the adapter under the cache
     * lock, then refreshes the delivery status rows and the chat list's last message.
     */
    public void deleteMessagesUI(List<ChatHistoryRow> rows) {
        final List<ChatHistoryRow> forRemove = new ArrayList<>(rows);

        mConversationView.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChatHistoryRow> historyRows = getHistoryForEditing();
                synchronized (historyRows) {
                    for (ChatHistoryRow row : forRemove) {
                        historyRows.remove(row);
                        mConversationArrayAdapter.remove(row);
                    }
                }
                mConversationArrayAdapter.refreshLastMessagesOfDeliveryStatusTypes(false);
                getContactsStateManager().updateLastMessageAndCachedChat(contact);
                mConversationArrayAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * For each id, removes the newest matching row from the current contact's cache, then deletes
     * the removed rows from the store. Static, so it acts on the static contact.
     */
    public static void deleteMessagesByXMPPID(Collection<String> rowIDs, BaseProximityInterface activity) {
        ArrayList<ChatHistoryRow> removedRows = new ArrayList<>(rowIDs.size());
        ArrayList<ChatHistoryRow> historyRows = getHistoryForEditing();
        synchronized (historyRows) {

            for (String id : rowIDs) {
                for (int i = historyRows.size() - 1; i >= 0; --i) {
                    if (historyRows.get(i).xmppid.equals(id)) {
                        removedRows.add(historyRows.remove(i));
                        break;
                    }
                }
            }

        }

        activity.getChatViewStateManager().deleteRows(removedRows);
        activity.getContactsStateManager().updateLastMessageAndCachedChat(contact);

    }

    public void deleteMessage(ChatHistoryRow message) {
        List<ChatHistoryRow> toBeDeleted = new ArrayList<>();
        toBeDeleted.add(message);

        deleteMessages(toBeDeleted);
    }

    /**
     * Keeps only the file name from localUri, including its leading slash, deletes that file from
     * the full image folder, and removes its MediaStore entry by canonical path.
     */
    public static void deleteImage(Context ctx, String localUri) {
        if (localUri != null) {
            String filename = localUri.substring(localUri.lastIndexOf("/"));
            String filepath = ImageUtils.getFullImagePathForFilename(filename);
            File file = new File(Uri.parse(filepath).getPath());
            if (file.exists()) {
                file.delete();
                try {
                    String canonicalPath = file.getCanonicalPath();
                    final Uri uri = MediaStore.Files.getContentUri("external");
                    final ContentResolver resolver = ctx.getContentResolver();

                    resolver.delete(uri,  MediaStore.MediaColumns.DATA + "=?", new String[]{ canonicalPath });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openForwardActivityForContent(List<ChatHistoryRow> rows) {
        Intent fwdintent = new Intent(this, ForwardContentActivity.class);
        fwdintent.putStringArrayListExtra("forwardedMessagesXMPPIDs", getXMPPIDs(rows));
        startActivity(fwdintent);
    }

    private ArrayList<String> getXMPPIDs(List<ChatHistoryRow> rows) {
        ArrayList<String> result = new ArrayList<>();
        for (ChatHistoryRow chatHistoryRow : rows) {
            result.add(chatHistoryRow.xmppid);
        }
        return result;
    }

    /**
     * Over 750 ms, grows the subtitle weight from 0 to 0.5. At the halfway point it sets the text
     * and fades it in over 500 ms.
     */
    private void collapseTitleAndShowSubtitle(final String subtitle) {

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private boolean secondAnimationStarted = false;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float interpolatedTime = animation.getAnimatedFraction();

                // show subtitle when the title is halfway collapsed
                mSubtitleTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, interpolatedTime/2));
                mSubtitleTV.requestLayout();
                mSubtitleTV.invalidate();
                if (interpolatedTime >= 0.5f && !secondAnimationStarted) {
                    mSubtitleTV.setText(subtitle);
                    fadeIn(mSubtitleTV, 500);
                    secondAnimationStarted = true;
                }

            }
        });
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(750).start();
    }

    /**
     * Set when the slide-in starts and cleared when the slide-out starts, not when either
     * animation ends.
     */
    private boolean videoStreamFragmentVisible = false;

    /**
     * Starts white; startTransition moves to black and reverseTransition moves back.
     */
    public TransitionDrawable createWhiteToBlackTransitionDrawable() {
        return new TransitionDrawable(new ColorDrawable[]{new ColorDrawable(Color.WHITE),
                new ColorDrawable(Color.BLACK)});
    }

    /**
     * In order: an open emoji popup closes. With the video view open, back is ignored while
     * recording, leaves the chat when it should exit via back, and otherwise closes the view. Then
     * an open drawer closes. Otherwise back goes to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (mEmojisVisible) {
            showEmojis(false);
        } else if (videoStreamFragmentVisible) {
            if (videoStreamFragment.isRecording()) {
                return;
            } else if (handleLiveVideoHardwareBackAsExit) {
                super.onBackPressed();
            } else {
                closeVideoStreamFragment();
                return;
            }
        }
        else if (!closeDrawerIfNeeded(true))
            super.onBackPressed();
    }

    /**
     * Requires a fragment with a session config. If the view is already open, a given row and the
     * unread live videos after it start playing. Otherwise the screen locks to portrait, waits for
     * the keyboard to close if needed, and then slides the stream down while pushing the chat down
     * and darkening the backgrounds.
     */
    public void openVideoStreamFragment(final ChatHistoryRow row) {
        if (videoStreamFragment != null && videoStreamFragment.getSessionConfig() != null) {
            if (videoStreamFragmentVisible) {
                if(row != null){
                    List<ChatHistoryRow> nextRows = mConversationArrayAdapter.getNextUnreadLiveVideoMessages(row);
                    LinkedList<ChatHistoryRow> rows = new LinkedList<>();
                    rows.add(row);
                    rows.addAll(nextRows);
                    videoStreamFragment.playLiveVideo(rows, true);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (isKeyBoardVisible) {
                    hideKeyboardAndPopups();
                    // Reopens once the keyboard is down, then unregisters this callback.
                    mSoftKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChangedCallback() {
                        @Override
                        public void onSoftKeyboardHide() {
                            videoStreamFragmentContainer.post(new Runnable() {
                                @Override
                                public void run() {
                                    openVideoStreamFragment(row);
                                }
                            });
                            mSoftKeyboard.unRegisterSoftKeyboardCallback();
                        }

                        @Override
                        public void onSoftKeyboardShow() {
                        }
                    });
                } else {
                    hideMentionIfNeeded(true);
                    videoStreamFragment.prepareBroadcaster();
                    // The status bar is hidden, so the container is offset by its height to keep
                    // the content where it was.
                    ViewUtils.setStatusBarVisible(this, false, false);
                    ((ViewGroup.MarginLayoutParams) chatViewAndToolbarContainer.getLayoutParams()).topMargin = AndroidUtil.getStatusBarHeight(this);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    videoStreamFragmentContainer.getLayoutParams().height = videoStreamHeight;
                    final int animationDuration = getResources().getInteger(R.integer.video_stream_slide_duration);
                    // Slides from one own height above into place.
                    Animation shiftVideoDownAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                            Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
                    shiftVideoDownAnimation.setDuration(animationDuration);
                    shiftVideoDownAnimation.setInterpolator(new DecelerateInterpolator());
                    shiftVideoDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            videoStreamFragmentContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    videoStreamFragmentContainer.startAnimation(shiftVideoDownAnimation);
                    // Set as the slide starts, so other handlers treat the view as open straight
                    // away.
                    videoStreamFragmentVisible = true;
                    // The chat root's top margin moves down by the chat bar height.
                    Animation shiftChatDownAnimation = new ChatViewAnimationHelper.AdjustTopMarginAnimation(mChatRootLayout,
                            mChatbarContainer.getHeight(), animationDuration);
                    shiftChatDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mChatRootLayout.getLayoutParams();
                            // Height is fixed for the move; closeVideoStreamFragment restores
                            // MATCH_PARENT.
                            layoutParams.height = mChatRootLayout.getHeight();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if(row != null){
                                scrollToLiveVideoRow(row);
                            }
                        }
                    });
                    mChatRootLayout.startAnimation(shiftChatDownAnimation);
                    ((TransitionDrawable) mConversationContainer.getBackground()).startTransition(animationDuration);
                    ((TransitionDrawable) mChatbarContainer.getBackground()).startTransition(animationDuration);
                    mConversationView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            introChatTitle.setTextColor(getResources().getColor(android.R.color.white));
                            mConversationArrayAdapter.updateRoundedImageCornersForVisibleRows();
                        }
                    }, animationDuration / 2);

                    // Empty chats get the explainer, with the word START underlined.
                    if (mConversationArrayAdapter.getCount() == 0) {
                        final TextView explainerTextView = (TextView) videoStreamExplainer.findViewById(R.id.video_stream_explainer_text_2);
                        final String text = getResources().getString(R.string.live_explainer_2,
                                contact.isSoloChat() ? contact.getFirstName() : "the group");
                        final SpannableStringBuilder ssb = new SpannableStringBuilder(text);

                        int start = text.indexOf("START");
                        int end = start + "START".length();
                        ssb.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        explainerTextView.setText(ssb);
                        AnimationHelper.startFadeInAnim(videoStreamExplainer, 300);
                    }
                    if (row != null) {
                        List<ChatHistoryRow> nextRows = mConversationArrayAdapter.getNextUnreadLiveVideoMessages(row);
                        LinkedList<ChatHistoryRow> rows = new LinkedList<>();
                        rows.add(row);
                        rows.addAll(nextRows);
                        videoStreamFragment.playLiveVideo(rows, false);
                    } else
                        videoStreamFragment.showUIForRecordingStream();
                }
            }
        }
    }

    /**
     * Smooth-scrolls the row to just under the stream. If a scroll is still running, a one-time
     * listener snaps to the exact position once scrolling goes idle.
     */
    public void scrollToLiveVideoRow(final ChatHistoryRow row) {
        final int position = mConversationArrayAdapter.getPosition(row);
        final int offsetFromListViewTop = Math.round(introContainer.getPaddingTop() -
                AndroidUtil.getStatusBarHeight(this) -
                getResources().getDimension(R.dimen.intro_top_bottom_padding));
        mConversationView.smoothScrollToPositionFromTop(position, offsetFromListViewTop, 100);
        mConversationView.post(new Runnable() {
            @Override
            public void run() {
                if(mInfiniteScrollListener.isScrolling()){
                    mInfiniteScrollListener.setAdditionalOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                                mInfiniteScrollListener.setAdditionalOnScrollListener(null);
                                mConversationView.setSelectionFromTop(position, offsetFromListViewTop);
                            }
                        }
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
                    });
                }
            }
        });
    }

    public void hideLiveVideoExplainer() {
        AnimationHelper.startFadeOutAnim(videoStreamExplainer, 300);
    }

    public void closeVideoStreamFragment() {
        closeVideoStreamFragment(0);
    }

    /**
     * The duration scales with how much of the stream is still on screen: a 1400 px stream dragged
     * −700 px gives half the slide duration. The status bar returns 100 ms after the slide. When
     * the slide ends, orientation and drawer are unlocked, the container collapses, and the
     * fragment is stopped off the UI thread.
     */
    public void closeVideoStreamFragment(final int currentVerticalOffsetOfStreamView) {
        if (videoStreamFragment != null) {
            hideLiveStatus();
            final float fractionOfViewStillVisible = (float) (videoStreamHeight + currentVerticalOffsetOfStreamView) / videoStreamHeight;
            final int animationDuration = (int) (getResources().getInteger(R.integer.video_stream_slide_duration) * fractionOfViewStillVisible);
            videoStreamFragmentContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setStatusBarVisible(ChatViewActivity.this, true, false);
                    ((ViewGroup.MarginLayoutParams) chatViewAndToolbarContainer.getLayoutParams()).topMargin = 0;
                }
            }, animationDuration + 100);
            Animation shiftVideoUpAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, currentVerticalOffsetOfStreamView, Animation.RELATIVE_TO_SELF, -1);
            // The start state is held before the animation only when the explainer is showing.
            if (videoStreamExplainer.getVisibility() == View.VISIBLE) {
                shiftVideoUpAnimation.setFillBefore(true);
            } else {
                shiftVideoUpAnimation.setFillBefore(false);
            }
            shiftVideoUpAnimation.setDuration(animationDuration);
            shiftVideoUpAnimation.setInterpolator(new DecelerateInterpolator());
            shiftVideoUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    videoStreamFragmentContainer.getLayoutParams().height = 0;
                    videoStreamFragmentContainer.setVisibility(View.GONE);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            videoStreamFragment.stopLogicAndResetStreamConfigIfNeeded();
                            relaxBroadcaster();
                        }
                    });
                }
            });
            videoStreamFragmentContainer.startAnimation(shiftVideoUpAnimation);
            videoStreamFragmentVisible = false;
            Animation shiftChatUpAnimation = new ChatViewAnimationHelper.AdjustTopMarginAnimation(mChatRootLayout,
                    mChatbarContainer.getHeight() * -1, animationDuration);
            shiftChatUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mChatRootLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mChatRootLayout.getLayoutParams();
                            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                            mChatRootLayout.setLayoutParams(layoutParams);
                        }
                    });
                }
            });
            mChatRootLayout.startAnimation(shiftChatUpAnimation);
            ((TransitionDrawable) mConversationContainer.getBackground()).reverseTransition(animationDuration);
            ((TransitionDrawable) mChatbarContainer.getBackground()).reverseTransition(animationDuration);
            mConversationView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    introChatTitle.setTextColor(getResources().getColor(android.R.color.black));
                    mConversationArrayAdapter.updateRoundedImageCornersForVisibleRows();
                }
            }, animationDuration / 2);
            videoStreamExplainer.setVisibility(View.GONE);
            updateMentionViewIfNeeded(mOutEditText.getText().toString(),
                    mOutEditText.getSelectionEnd(), true);
        }
    }

    protected void relaxBroadcaster() {
        if (videoStreamFragment != null) {
            videoStreamFragment.relaxBroadcaster();
        }
    }

    /**
     * Returns whether it started a close. A pending DRAWER_CLOSING with no open drawer is reset,
     * so updates are not held back.
     */
    public boolean closeDrawerIfNeeded(boolean animate) {
        boolean didClose = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            didClose = true;
        } else if (drawerStatus == DRAWER_CLOSING) {
            drawerStatus = DRAWER_STATIONARY;
        }
        return didClose;
    }

    /**
     * On each layout, estimates the keyboard as the root height minus the visible frame's bottom
     * minus any software button bar. For example, root 1920, frame bottom 1100 and no bar give 820
     * px, which is above MIN_KEYBOARD_HEIGHT, so the keyboard counts as shown.
     */
    private void setupKeyboardHeightCheck(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);

                final int screenHeight = parentLayout.getRootView().getHeight(); // Height of root view, kind of screen height

                int softwareButtonsBarHeight = 0; // Height of software buttons bar if it is present on device
                final DisplayMetrics metrics = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);
                int usableHeight = metrics.heightPixels; // Height of area in which the toolbar, app content and navbar are laid out
                // From API 17 the real display height reveals the button bar. Earlier versions
                // call getRawHeight by reflection, and failures are logged with the bar counted as
                // 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealMetrics(metrics);
                    int realHeight = metrics.heightPixels; // Height including bars which are not laid out inside screen content
                    if (realHeight > usableHeight) // If real height is greater we have software buttons bar
                        softwareButtonsBarHeight = realHeight - usableHeight;

                } else {
                    try {
                        Method mGetRawH = Display.class.getMethod("getRawHeight");
                        int realHeight = (Integer) mGetRawH.invoke(display);
                        if (realHeight > usableHeight) // If real height is greater we have software buttons bar
                            softwareButtonsBarHeight = realHeight - usableHeight;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                int heightDifference = screenHeight - r.bottom - softwareButtonsBarHeight;

                final int orientation = getResources().getConfiguration().orientation;

                final int heightDifferencesDifference = previousScreenHeightDifference - heightDifference;

                // A shrinking shortfall without a rotation, or a growing one across a rotation,
                // closes the emoji popup and records the orientation.
                if (heightDifferencesDifference > 0 && lastOrientation == orientation
                        || heightDifferencesDifference < 0 && lastOrientation != orientation) {
                    showEmojis(false);
                    lastOrientation = orientation;
                }

                previousScreenHeightDifference = heightDifference;

                // keyboardHeight only changes above the MIN_KEYBOARD_HEIGHT threshold, so it keeps the last
                // keyboard height after the keyboard hides.
                if (heightDifference > MIN_KEYBOARD_HEIGHT) { // if more than MIN_KEYBOARD_HEIGHT pixels, its probably a keyboard...
                    isKeyBoardVisible = true;
                    keyboardHeight = heightDifference;

                    // Shows the popup again so it takes the new keyboard height.
                    if (mEmojisVisible)
                        showEmojis(true);

                } else {
                    isKeyBoardVisible = false;
                }

                mSoftKeyboard.setKeyboardShown(isKeyBoardVisible);
            }
        });

    }

    /**
     * Hiding clears mEmojisVisible at once, while the popup itself is changed later through the UI
     * updater. Showing opens the keyboard if needed and shows the popup only once a keyboard
     * height is known.
     */
    public void showEmojis(final boolean show) {
        if (!show)
            mEmojisVisible = false;

        getUIUpdater().post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    if (!isKeyBoardVisible)
                        mSoftKeyboard.openSoftKeyboard();

                    if (keyboardHeight != 0) {
                        mEmojiPopupWindow.setHeight(keyboardHeight);
                        mEmojiPopupWindow.showAtLocation(mChatRootLayout, Gravity.BOTTOM, 0, 0);
                    }
                    mEmojisVisible = true;
                    mEmojiButton.setImageResource(R.drawable.chat_keyboard);
                } else {
                    AndroidUtil.dismiss(mEmojiPopupWindow);
                    mEmojiButton.setImageResource(R.drawable.chat_emoji_icon);
                }
            }
        });
    }

    /**
     * Sends a delete key event as if it came from the soft keyboard, so the text watcher sees an
     * ordinary deletion.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        mOutEditText.dispatchKeyEvent(new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    @Override
    public void onEmojiconSendClicked(View v) {
        sendMessage();
    }

    /**
     * Replaces the current selection with the emoji. Nothing happens when there is no selection.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        int start = mOutEditText.getSelectionStart();
        int end = mOutEditText.getSelectionEnd();
        if (start == -1 || end == -1)
            return;
        mOutEditText.getText().replace(start, end, emojicon.getEmoji());
    }

    /**
     * Groups the message by type under the map's lock.
     */
    public void addPendingSpecialMessage(final String specialMessageType, final ChatHistoryRow specialMessage) {
        synchronized (pendingSpecialMessages) {
            ArrayList<ChatHistoryRow> pendingSpecialMessagesOfType = pendingSpecialMessages.get(specialMessageType);
            if (pendingSpecialMessagesOfType == null) {
                pendingSpecialMessagesOfType = new ArrayList<>();
                pendingSpecialMessagesOfType.add(specialMessage);
                pendingSpecialMessages.put(specialMessageType, pendingSpecialMessagesOfType);
            } else {
                pendingSpecialMessagesOfType.add(specialMessage);
            }
        }
    }

    public void setNewPendingSpecialMessage() {
        newPendingSpecialMessage = true;
    }

    public void removeRockChallengePendingSpecialMessage() {
        synchronized (pendingSpecialMessages) {
            pendingSpecialMessages.remove("rock");
        }
    }

    public void setDeliveryStatusAnimate(final boolean deliveryStatusAnimate) {
        if (mConversationArrayAdapter != null) {
            mConversationArrayAdapter.setDeliveryStatusAnimate(deliveryStatusAnimate);
        }
    }

    public boolean getDeliveryStatusAnimate() {
        return mConversationArrayAdapter != null && mConversationArrayAdapter.getDeliveryStatusAnimate();
    }

    public void setNeedSendTargetedActiveStateMessageTo() {
        needSendTargetedActiveStateMessageTo = true;
    }

    public void setNeedAnimatedRefreshLastMessagesOfDeliveryStatusType() {
        this.needRefreshLastMessagesOfDeliveryStatusType = NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES_ANIMATE;
    }

    private void requestEditTextFocus() {
        mOutEditText.requestFocus();
    }

    /**
     * Acts only while the keyboard is seen as visible, and closes the emoji popup with it.
     */
    public void hideKeyboardAndPopups() {
        if (isKeyBoardVisible) {
            if (mEmojisVisible) {
                showEmojis(false);
            }
            mSoftKeyboard.closeSoftKeyboard();
        }
    }

    public ChatRowAdapter getAdapter() {
        return mConversationArrayAdapter;
    }

    /**
     * Every launch from this screen is blocked while recording. Otherwise the keyboard is hidden
     * and the launch is posted to the UI updater, so it happens after the hide.
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
        if (videoStreamFragment == null || !videoStreamFragment.isRecording()) {
            hideKeyboardAndPopups();
            getUIUpdater().post(new Runnable() {
                @Override
                public void run() {
                    ChatViewActivity.super.startActivityForResult(intent, requestCode, options);
                }
            });
        }
    }

    /**
     * Ignored while recording. Removes the hidden stream fragment synchronously, then posts the
     * real finish. If this is the task root, the main screen is started in a fresh task first.
     */
    @Override
    public void finish() {
        if (videoStreamFragment != null) {
            if (videoStreamFragment.isRecording()) {
                // ignore attempts to finish the activity while recording
                return;
            }

            // remove the hidden video stream fragment on finish
            if (!videoStreamFragmentVisible && canCommitFragment()) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(videoStreamFragment);
                fragmentTransaction.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
        hideKeyboardAndPopups();
        getUIUpdater().post(new Runnable() {
            @Override
            public void run() {
                if (isTaskRoot()) {
                    Intent intent = new Intent(ChatViewActivity.this,
                            com.zalleria.ui.activities.MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                ChatViewActivity.super.finish();
            }
        });
    }

    private void showLocationUnavailableToast() {
        Toast.makeText(getApplicationContext(), R.string.current_location_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * All grants are required, and an empty result counts as denied. A denial shows the helper's
     * dialog, and the stored retry is not run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        boolean permissionsGranted;

        if (grantResults.length > 0) {
            permissionsGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        } else {
            permissionsGranted = false;
        }

        if (permissionsGranted) {
            requestedPermissionsGranted = true;
        } else {
            PermissionsHelper.showPermissionDialog(this, requestCode, permissions);
        }
    }

    public static void addDisappearingRow(String XMPPID) {
        synchronized (disappearingRowsXMPPIDs) {
            disappearingRowsXMPPIDs.add(XMPPID);
        }
    }

    public static void removeDisappearingRow(String XMPPID) {
        synchronized (disappearingRowsXMPPIDs) {
            disappearingRowsXMPPIDs.remove(XMPPID);
        }
        // Stamps the time when the set becomes empty.
        if (disappearingRowsXMPPIDs.isEmpty()) {
            timeOfLastChangeFromDisappearingRowsToNoDisappearingRows = System.currentTimeMillis();
        }
    }

    public static boolean anyRowsDisappearing() {
        return !disappearingRowsXMPPIDs.isEmpty();
    }

    public static long getTimeOfLastChangeFromDisappearingRowsToNoDisappearingRows() {
        return timeOfLastChangeFromDisappearingRowsToNoDisappearingRows;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (screenshotWatcher != null) {
            if (screenshotWatcher.isRegistered()) {
                getContentResolver().unregisterContentObserver(screenshotWatcher);
                screenshotWatcher.setIsRegistered(false);
            }
            screenshotWatcher.endHandlerThread();
        }
        if (anyRowsDisappearing()) {
            deleteDisappearingRows(this);
        }
    }

    /**
     * Deletes the rows while holding the set's lock, then flags the adapter to be rebuilt on the
     * next update.
     */
    public static void deleteDisappearingRows(BaseProximityInterface activity) {
        synchronized (disappearingRowsXMPPIDs) {
            deleteMessagesByXMPPID(disappearingRowsXMPPIDs, activity);
            disappearingRowsXMPPIDs.clear();
        }
        needClearMessagesAdapter = true;
    }

    public static void setNeedClearMessagesAdapter() {
        needClearMessagesAdapter = true;
    }

    public VideoResolutionChanger getVideoResolutionChanger() {
        if (videoResolutionChanger == null) {
            videoResolutionChanger = new VideoResolutionChanger();
        }
        return videoResolutionChanger;
    }

    /**
     * Feeds the scroll listener a fling state (2) and a scroll at the top, so it checks again
     * whether to load more.
     */
    public void refreshInfiniteScroller() {
        ListView listView = mConversationView.getWrappedList();
        mInfiniteScrollListener.onScrollStateChanged(listView, 2);
        mInfiniteScrollListener.onScroll(listView, 0, 0, mConversationView.getCount());
    }

    /**
     * For phone users, the row's JID gets the phone number as its resource, in the form
     * jid/number, and a vCard lookup is queued one second later when none is stored.
     */
    public void addPhoneNumberResourceIfNecessary(ChatHistoryRow row) {
        if (contact.getJid() == null) {
            return;
        }
        final String contactJid = contact.getJid();
        row.contactjid = contact.getJid();
        if (contact.isPhoneUser()) {
            row.contactjid = row.contactjid + "/" + contact.getPhoneNumber();
            if (contact.isPhoneUserWithoutVCard()) {
                mConversationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addXMPPAction(new XMPPActions.LookUpVCardAction(contactJid, null, null));
                    }
                }, 1000);
            }
        }
    }

    /**
     * Inserts a base64 PHOTO element before the last closing vCard tag when a cached avatar
     * exists. Otherwise it returns the text unchanged, or null for null input.
     */
    public String addAvatarToVcardStringIfNeeded(ContactObj contact, String vcardString) {
        if (vcardString == null) {
            return null;
        }
        int indexOfClosingVcardTag = vcardString.lastIndexOf("</vCard>");
        if (indexOfClosingVcardTag == -1) {
            return vcardString;
        }
        byte[] avatarBytes = UserAvatarsFSCache.loadFSCacheIfExists(contact);
        if (avatarBytes == null) {
            return vcardString;
        }
        String avatarBytesString = StringUtils.encodeBase64(avatarBytes);
        return vcardString.substring(0, indexOfClosingVcardTag) + "<PHOTO><BINVAL>" + avatarBytesString
                + "</BINVAL><TYPE>image/jpeg</TYPE></PHOTO>" + vcardString.substring(indexOfClosingVcardTag);
    }

    /**
     * Keeps the bottom row in view when a delivery status view grows, unless the user is
     * scrolling.
     */
    public void scrollWithExpandingDeliveryStatusViewIfNeeded() {
        if (isLastMessageVisible() && !mInfiniteScrollListener.isScrolling()) {
            mConversationView.setSelection(mConversationArrayAdapter.getCount() - 1);
        }
    }

    public void setVideoStreamFragmentSwipeToDismissDisabled(boolean isDisabled) {
        swipeDismissVideoStreamBehavior.setIsDisabled(isDisabled);
    }

    /**
     * true refreshes the stream's live timestamp; false forgets it.
     */
    public static void updateLiveVideoStatus(String xmppID, boolean liveStatus) {
        if (liveStatus) {
            refreshLiveVideoStatus(xmppID);
        } else {
            clearLiveVideoStatus(xmppID);
        }
    }

    public void updateLiveVideoStatusUI(final String xmppID, final boolean stillLive) {
        refreshView(xmppID);
        if (videoStreamFragmentVisible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStreamFragment.updateLiveVideoStatus(xmppID, stillLive);
                }
            });
        }
    }

    public void updateLiveVideoWatcher(ContactObj contactObj, String xmppID, boolean isWatching) {
        if (videoStreamFragment != null) {
            videoStreamFragment.updateLiveVideoWatcher(contactObj, xmppID, isWatching);
        }
    }

    /**
     * The bottom margin places the badge just below the stream: screen height minus stream height
     * minus badge height.
     */
    public void showLiveStatus() {
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams)cameraLiveStatusWidget.getLayoutParams();
        margins.bottomMargin = ViewUtils.getScreenHeight(this) - videoStreamFragmentContainer.getHeight()
                - (int)getResources().getDimension(R.dimen.live_video_status_height);
        cameraLiveStatusWidget.setLayoutParams(margins);
        AnimationHelper.startFadeInAnim(cameraLiveStatusWidget);
        cameraLiveStatusWidgetTitle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_pulse_anim));
    }

    public void hideLiveStatus() {
        cameraLiveStatusWidgetTitle.clearAnimation();
        cameraLiveStatusWidget.setVisibility(View.GONE);
    }

    public boolean isVideoStreamFragmentVisible() {
        return videoStreamFragmentVisible;
    }

    public static void newStreamS3UploadManager(String streamXMPPID) {
        streamUuidsWithCurrentS3UploadManager.add(streamXMPPID);
    }

    public static void streamS3UploadManagerDone(String streamXMPPID) {
        streamUuidsWithCurrentS3UploadManager.remove(streamXMPPID);
    }

    public static boolean streamHasCurrentS3UploadManager(String streamXMPPID) {
        return streamUuidsWithCurrentS3UploadManager.contains(streamXMPPID);
    }

    public static void refreshLiveVideoStatus(String xmppid) {
        streamXmppIdToLastLiveStatusMap.put(xmppid, System.currentTimeMillis());
    }

    public static void clearLiveVideoStatus(String xmppid) {
        streamXmppIdToLastLiveStatusMap.remove(xmppid);
    }

    // a stream counts as live if its status was refreshed within the last 5 seconds
    public boolean checkLiveVideoStatus(String xmppid) {
        Long lastTime = streamXmppIdToLastLiveStatusMap.get(xmppid);
        if (lastTime == null) {
            return false;
        }
        // Stale entries are removed when they are read.
        if (System.currentTimeMillis() - lastTime >= TIMEOUT_FOR_LOST_LIVE_VIDEO_STATUS) {
            streamXmppIdToLastLiveStatusMap.remove(xmppid);
            return false;
        }
        return true;
    }

    public void refreshView(String xmppID) {
        if (mConversationArrayAdapter != null) {
            mConversationArrayAdapter.refreshView(xmppID);
        }
    }

    /**
     * True when this chat's JID is in the stream-exit preference set.
     */
    public boolean shouldVideoStreamExitViaBack() {
        if (contact == null || contact.getJid() == null) {
            return false;
        }
        HashSet<String> backSet = PreferenceUtils.getStringSetPreference(getApplicationContext(), "streams_exit_via_back_set");
        return backSet.contains(contact.getJid());
    }

    /**
     * Keeps the set in step with whether the stream view is open, writing preferences only when
     * membership changed.
     */
    public void updateVideoStreamExitViaBack() {
        if (contact == null || contact.getJid() == null) {
            return;
        }
        HashSet<String> backSet = PreferenceUtils.getStringSetPreference(getApplicationContext(), "streams_exit_via_back_set");
        if (videoStreamFragmentVisible) {
            if (backSet.add(contact.getJid())) {
                PreferenceUtils.setStringSetPreference(getApplicationContext(), "streams_exit_via_back_set", backSet);
            }
        } else {
            if (backSet.remove(contact.getJid())) {
                PreferenceUtils.setStringSetPreference(getApplicationContext(), "streams_exit_via_back_set", backSet);
            }
        }
    }

    protected void changeBottomMargin(View view, int dy) {
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams)view.getLayoutParams();
        margins.bottomMargin += dy;
        view.setLayoutParams(margins);
    }

    /**
     * Restores the saved row and offset, resets both to -1, and tells the paging listener the load
     * is done. smoothScrollBy(0, 0) stops a running fling before the jump.
     */
    public void updateMessagesScrollPosition() {
        if (scrollSaveIndex != -1) {
            mConversationArrayAdapter.notifyDataSetChanged();
            mConversationView.smoothScrollBy(0, 0);
            mConversationView.setSelectionFromTop(scrollSaveIndex, scrollSaveTop);
            scrollSaveIndex = scrollSaveTop = -1;
            mInfiniteScrollListener.loadFinished();
        }
    }

    /**
     * The visibility is checked again inside the post, so the bar matches the fetch state when the
     * post runs.
     */
    public void refreshIntroChatHistoryProgressBarVisibility() {
        int visibility = isFetchingOrProcessingChatHistory() ? View.VISIBLE : View.GONE;
        if (introContainer != null && introChatHistoryProgressBar.getVisibility() != visibility) {
            introContainer.post(new Runnable() {
                @Override
                public void run() {
                    introChatHistoryProgressBar.setVisibility(
                            isFetchingOrProcessingChatHistory() ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    public void fetchChatHistory() {
        setFetchingChatHistory(contact.getId(),true);
        refreshIntroChatHistoryProgressBarVisibility();
        // The oldest message timestamp is that of the first row that is not a group link action,
        // converted from ms to whole seconds, for example 1500000123456 becomes 1500000123. If
        // there is no such row, the current time is used.
        double oldestMessageTimestamp = -1;
        for (ChatHistoryRow row : getHistoryShallowClone()) {
            if (!row.isGroupLinkAction()) {
                oldestMessageTimestamp = row.timestamp / 1000;
                break;
            }
        }
        if (oldestMessageTimestamp == -1 ) {
            oldestMessageTimestamp= System.currentTimeMillis() / 1000;
        }
        final String contactJID = contact.getJid();
        final int fetchedContactID = contact.getId();
        // An error reply marks all history fetched, so paging stops. Otherwise the state moves to
        // processing, the scroll position is saved, and the bundled messages are handed to the
        // packet listener.
        addXMPPAction(new XMPPActions.FetchChatHistoryAction(contactJID, oldestMessageTimestamp, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
                if (packet.getError() != null || (packet instanceof IQ && ((IQ)packet).getType() == IQ.Type.error)) {
                    setFetchingAllChatHistoryComplete(fetchedContactID);
                    return;
                }
                setProcessingFetchedChatHistory(fetchedContactID);
                List<Packet> packets = MessagePacketListener.parseBundledMessagesPacket(packet);

                InfiniteScrollViewListener.saveScrollIndexAndTop(mConversationView.getWrappedList());
                MessagePacketListener.processHistoryMessages(packets, getXMPPBinder(), contactJID, true, true);
            }
        }));
    }

    public boolean waitToFetchChatHistoryAgain() {
        return waitToFetchChatHistoryAgain;
    }

    /**
     * Clearing the flag fetches again when the top five rows are visible and the server history is
     * not complete.
     */
    public void setWaitToFetchChatHistoryAgain(boolean waitToFetchChatHistoryAgain) {
        this.waitToFetchChatHistoryAgain = waitToFetchChatHistoryAgain;
        if (!waitToFetchChatHistoryAgain) {
            if (!isFinishedFetchingChatHistory() && mConversationView.getFirstVisiblePosition() < 5) {
                fetchChatHistory();
            }
        }
    }

    public static int getHistoryLimit() {
        return historyLimit;
    }

    public static void setHistoryLimit(int _historyLimit) {
        historyLimit = _historyLimit;
    }

    public static void setScrollSaveIndex(int index) {
        scrollSaveIndex = index;
    }

    public static void setScrollSaveTop(int top) {
        scrollSaveTop = top;
    }

    /**
     * Dropped when the list view is missing.
     */
    public void post(Runnable runnable) {
        if (mConversationView != null) {
            mConversationView.post(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        if (mConversationView != null) {
            mConversationView.postDelayed(runnable, delayMillis);
        }
    }

    public boolean isLiveVideoExplainerVisible() {
        return videoStreamExplainer.getVisibility() == View.VISIBLE;
    }

    public ScreenshotsContentObserver getScreenshotWatcher() {
        return screenshotWatcher;
    }

    public boolean areTyping() {
        return sentTyping;
    }

    /**
     * Message box that reports caret moves to the activity for mention handling, keeps the IME
     * enter action, and turns suggestions off. Its three public flags are shared with the
     * activity's watcher and mention code.
     */
    public static class EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck extends EmojiconEditText {

        private ChatViewActivity chatViewActivity;
        public boolean cursorMovedToWithinMention = false;
        public boolean isCursorMovementByUser = true;
        public boolean doNotUpdateMentionsAdapter = false;
        public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck(Context context) {
            super(context);
        }

        public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void setChatViewActivity(ChatViewActivity chatViewActivity) {
            this.chatViewActivity = chatViewActivity;
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            if ((contact == null) || contact.isSoloChat() || (chatViewActivity == null)) {
                return;
            }

            // isCursorMovementByUser works as a one-shot skip: it is set back to true here before
            // the check, so only one code-made change is ignored.
            boolean isCursorMovementByUserTemp = isCursorMovementByUser;
            isCursorMovementByUser = true;
            if (!isCursorMovementByUserTemp) {
                // selection change made by code, not by the user
                return;
            }

            if (length() == 0) {
                return;
            }

            String text = getText().toString();

            // A bare caret refreshes suggestions and, while they are showing, checks whether it
            // sits inside a mention by counting the '@' signs before it. A selected range hides
            // suggestions.
            if (selStart == selEnd) {
                chatViewActivity.updateMentionViewIfNeeded(text, selStart, true);

                if (chatViewActivity.mentionViewVisible) {
                    // Find the mention the cursor is inside
                    int atNumber = 0;
                    for (int i=0; i<selStart; i++) {
                        if (text.charAt(i) == '@') {
                            atNumber++;
                        }
                    }
                    for (AndroidUtil.StringIntPair mentionInfo : chatViewActivity.mentionsPublicTokensAndAtNumbers) {
                        if (mentionInfo.integer == atNumber) {
                            cursorMovedToWithinMention = true;
                            break;
                        }
                    }
                } else {
                    cursorMovedToWithinMention = false;
                }
            } else {
                chatViewActivity.hideMentionIfNeeded(true);
                cursorMovedToWithinMention = false;
            }
        }

        // clear IME_FLAG_NO_ENTER_ACTION so the keyboard shows its enter action
        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            return inputConnection;
        }

        /**
         * Text suggestions are turned off for this box.
         */
        @Override
        public boolean isSuggestionsEnabled() {
            return false;
        }
    }
}
