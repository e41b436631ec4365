package com.zalleria.ui.activities;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.adapters.ChatRowAdapter;
import com.zalleria.ui.adapters.MentionsAdapter;
import com.zalleria.ui.fragments.LiveVideoCameraFragment;
import com.zalleria.ui.fragments.SubGroupsFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.widget.StickyListHeadersListViewExtended;
import com.zalleria.ui.widget.SwipeDismissVerticalBehavior;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ScreenshotsContentObserver;
import com.zalleria.utils.video.VideoResolutionChanger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;

/**
 * Chat screen that also receives emoji picker clicks, permission request results and actions from
 * bot chat rows.
 */
public class ChatViewActivity extends BaseProximityActionBarActivity implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener, EmojiconGridFragment.OnEmojiconClickedListener, ActivityCompat.OnRequestPermissionsResultCallback, BotChatRowAdapter.OnActionListener {
    boolean scrollToBottom;
    /**
     * Static, so one contact is shared by every instance of this activity rather than held per
     * screen.
     */
    static ContactObj contact;

    /**
     * Request codes from 12 to 24 identify which launched screen a result came from; each one must
     * stay unique.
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
    /**
     * U+00A0, a space at which text does not break onto a new line.
     */
    public static final String NON_BREAKING_SPACE = "\u00a0";

    private Handler showKeyboardHandler;

    /**
     * These keys are matched by their text, so the string value must stay stable even if the
     * constant is renamed.
     */
    public static final String CONTACT_JID_OR_PUBLIC_TOKEN = "CONTACT_JID_OR_PUBLIC_TOKEN";
    public static final String CONTACT_ID = "CONTACT_ID";

    public static final String HIDE_KEYBOARD = "com.zalleria.HIDE_KEYBOARD";
    public static final String OPEN_DRAWER = "OPEN_DRAWER";
    public static final String SUBGROUP_DRAWER_OPENED = "subgroup_drawer_opened";

    /**
     * DRAWER_STATIONARY is 0, the value an int field such as drawerStatus holds before any
     * assignment.
     */
    public static final int DRAWER_STATIONARY = 0;
    public static final int DRAWER_OPENING = 1;
    public static final int DRAWER_CLOSING = 2;
    private int drawerStatus;

    public static final int OPEN_DRAWER_NO = 0;
    public static final int OPEN_DRAWER_YES_NOT_ANIMATED = 1;
    public static final int OPEN_DRAWER_YES_ANIMATED = 2;

    public static final String ZALLERIA_BOT_JID = "269_9e12e557d841b74b27ac48965ebe7460@chat.example";
    public static final String ZALLERIA_BOT_PUBLIC_TOKEN = "pt_b5540181-e916-473f-808e-99bc065f0dbd@chat.example";

    private InputMethodManager im;
    private boolean mEmojisVisible;
    PopupWindow mEmojiPopupWindow;

    FrameLayout mChatbarContainer;
    ViewGroup mChatRootLayout;
    ImageView mEmojiButton;
    ImageView mGifButton;
    ImageView mPlusButton;
    public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck mOutEditText;
    FrameLayout mEmojiLayout;
    View mLiveVideoButton;
    FrameLayout mChannelPreviewContainer;
    ViewGroup mConversationContainer;
    SoftKeyboard mSoftKeyboard;
    CoordinatorLayout nonDrawerViewsContainer;

    public static final int HOLD_FOR_TALK_TIMEOUT = 250; // in millis
    public static final int MIN_KEYBOARD_HEIGHT = 200;

    private boolean requestedPermissionsGranted;
    private Runnable runnableAwaitingPermissionRequestResult;

    /**
     * Per-chat fetch states stored in fetchingChatHistoryChatStatusMap; the values must stay
     * distinct.
     */
    public static final int FETCHING_CHAT_HISTORY_NO = 0;
    public static final int FETCHING_CHAT_HISTORY_YES = 1;
    public static final int FETCHING_CHAT_HISTORY_PROCESSING = 2;
    public static final int FETCHING_CHAT_HISTORY_ALL_HISTORY_FETCHED = 3;

    /**
     * Static, so these entries outlive the activity and are shared across every chat screen.
     */
    private static final HashMap<String, Long> streamXmppIdToLastLiveStatusMap = new HashMap<>();
    private static final HashSet<String> streamUuidsWithCurrentS3UploadManager = new HashSet<>();
    /**
     * In milliseconds.
     */
    private static final int TIMEOUT_FOR_LOST_LIVE_VIDEO_STATUS = 5000;

    /**
     * Final, so the map instance is kept for the activity's whole life and only its entries
     * change.
     */
    private final HashMap<String, ArrayList<ChatHistoryRow>> pendingSpecialMessages;

    private MenuItem infoMenuItem;

    ChatRowAdapter mConversationArrayAdapter;
    StickyListHeadersListViewExtended mConversationView;
    boolean hideKeyboardOnInitialView;

    private boolean shouldCheckKeyboard;
    private int keyboardHeight;
    private boolean isKeyBoardVisible;
    private int previousScreenHeightDifference;

    int displayHeight;
    int displayWidth;
    private int lastOrientation;

    private ActionMode mActionMode;
    private boolean lastSeenActiveNow;
    private int needRefreshLastMessagesOfDeliveryStatusType;
    /**
     * Holds the value of needRefreshLastMessagesOfDeliveryStatusType; NO is 0 so the field's
     * default means nothing pending.
     */
    public static final int NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_NO = 0;
    public static final int NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES = 1;
    public static final int NEED_REFRESH_LAST_MESSAGES_OF_DELIVERY_STATUS_TYPES_YES_ANIMATE = 2;

    private Date lastSeenTime;

    private TextView mTitleTV;
    private TextView mSubtitleTV;
    protected LinearLayout introContainer;
    protected TextView introChatTitle;
    protected ProgressBar introChatHistoryProgressBar;
    UIUpdater mTitleUpdater;
    public static final int TYPING_CHAT_STATUS_TIMEOUT = 5000; // in milliseconds

    private static final HashSet<String> disappearingRowsXMPPIDs = new HashSet<>();
    /**
     * 0 means the change has not yet happened since the class was loaded.
     */
    private static long timeOfLastChangeFromDisappearingRowsToNoDisappearingRows = 0;

    /**
     * Static, so cached histories outlive any one instance of this activity and are shared by all
     * of them, keyed by an int chat id.
     */
    private static final SparseArray<ArrayList<ChatHistoryRow>> chatHistories = new SparseArray<>();
    private static HashSet<Integer> finishedLoadingChats = new HashSet<>();
    /**
     * SparseIntArray.get returns 0 for an absent key, so a chat with no entry reads as
     * FETCHING_CHAT_HISTORY_NO; keep that constant at 0.
     */
    private static SparseIntArray fetchingChatHistoryChatStatusMap = new SparseIntArray();
    /**
     * Static and not final, so a change made through one instance applies to all later history
     * fetches.
     */
    private static int historyLimit = 30;

    private Timer typingTimer;
    private boolean waitToFetchChatHistoryAgain;
    private boolean sentTyping;
    public ArrayList<AndroidUtil.StringIntPair> mentionsPublicTokensAndAtNumbers;

    private MentionsAdapter mentionsAdapter;
    RecyclerView mMentionsView;
    View mMentionsTopShadowView;
    private InfiniteScrollViewListener mInfiniteScrollListener;
    private boolean mentionViewVisible;
    private List<ContactObj> groupContacts;

    private static boolean needClearMessagesAdapter = false;
    boolean firstUpdate;

    /**
     * Lookups match the string text, so changing a value makes anything stored under the old text
     * unreachable.
     */
    public static final String STREAMS_EXIT_SET = "streams_exit_via_back_set";
    public static final String GROUP_DRAWER_OPENED = "group_drawer_opened";
    public static final String CLOSE_DRAWER = "CLOSE_DRAWER";
    public static final String HAVE_CREATED_SUBGROUP = "have_created_subgroup";
    public static final String HAVE_TAPPED_SETTINGS = "have_tapped_settings";

    private boolean haveCreatedSubgroup;
    private boolean haveOpenedGroupDrawer;
    private boolean haveOpenedSubgroupDrawer;
    private boolean haveTappedSuperGroupSettings;

    /**
     * -1 sits outside the NO/YES pair, so the default mode can be told apart from an explicit
     * choice.
     */
    public static final int SUBGROUP_PREVIEW_MODE_DEFAULT = -1;
    public static final int SUBGROUP_PREVIEW_MODE_NO = 0;
    public static final int SUBGROUP_PREVIEW_MODE_YES = 1;
    private int subgroupPreviewMode;
    private SubGroupsFragment subGroupsFragment;

    public static final int DELAY_FOR_CORRECT_KEYBOARD_CLOSING = 150; // in milliseconds

    public static final int DELAY_IN_MILLIS_BEFORE_CHAT_HISTORY_ALLOWED_AGAIN = 3000;

    private boolean doNotAnimateTitleOnUpdate;

    private boolean newPendingSpecialMessage;

    private File mCapturedImage;
    private File mCapturedVideo;
    private VideoResolutionChanger videoResolutionChanger;
    private ScreenshotsContentObserver screenshotWatcher;

    private DrawerLayout.DrawerListener drawerListener;
    protected DrawerLayout drawerLayout;
    private Runnable initVideoStreamFragmentRunnable;
    private Runnable openDrawerAnimatedRunnable;
    private Runnable closeDrawerAnimatedRunnable;
    /**
     * -1 marks that no scroll position is saved; these are static, so a saved position survives
     * the activity being recreated.
     */
    private static int scrollSaveIndex = -1;
    private static int scrollSaveTop = -1;
    private boolean refreshDrawerContactOnClose;

    private boolean needSendTargetedActiveStateMessageTo;

    private boolean isGroupNearby;

    private LinearLayout videoStreamExplainer;
    FrameLayout chatViewAndToolbarContainer;
    private View videoStreamFragmentContainer;
    private LiveVideoCameraFragment videoStreamFragment;
    private boolean videoStreamFragmentVisible;
    private int videoStreamHeight;
    private Runnable videoStreamInitCompletionRunnable;
    /**
     * A blank final, so every constructor must assign it exactly once.
     */
    private final float VIDEO_STREAM_HEIGHT_WIDTH_RATIO;
    private SwipeDismissVerticalBehavior swipeDismissVideoStreamBehavior;

    private boolean handleLiveVideoHardwareBackAsExit;
    private FrameLayout cameraLiveStatusWidget;
    private TextView cameraLiveStatusWidgetTitle;

    private View.OnClickListener mLiveVideoClickListener;
    Runnable updateTitleRunnable;
    Runnable updateUIRunnable;
    private View.OnClickListener mGifClickListener;
    private View.OnClickListener plusButtonClickListener;
    private TextWatcher mOutEditTextTextWatcher;
    private TextView.OnEditorActionListener mOutEditTextEditorActionListener;
    private ActionMode.Callback mActionModeCallback;
    View.OnClickListener emojiButtonClickListener;
    View.OnClickListener mOutEditTextClickListener;

}
