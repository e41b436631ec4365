package com.zalleria.ui.activities;
import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.adapters.ChatRowAdapter;
import com.zalleria.ui.adapters.MentionsAdapter;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.widget.StickyListHeadersListViewExtended;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.ScreenshotsContentObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

public class ChatViewActivity extends BaseProximityActionBarActivity implements
    EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener,
    EmojiconGridFragment.OnEmojiconClickedListener,
    ActivityCompat.OnRequestPermissionsResultCallback, BotChatRowAdapter.OnActionListener {

  /**
   * Static, so it is shared by every instance and read by the static helpers below. Whichever chat
   * loaded last is the one they act on.
   */
  static ContactObj contact;

  /**
   * These statics outlive any one activity instance, so onCreate and onNewIntent reset them
   * explicitly.
   */
  private static boolean needClearMessagesAdapter = false;
  private static int historyLimit = 30;
  private static int scrollSaveIndex = -1;
  private static int scrollSaveTop = -1;
  FrameLayout mChatbarContainer;
  //variable ViewGroup containing the mChatbar
  ViewGroup mChatRootLayout;
  //variable - EditText for the message that the user is typing
  public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck
      mOutEditText;
  //variable - Activity mView Array with the adapter to conversationview
  ChatRowAdapter mConversationArrayAdapter;
  //variable- The main mView used to display the conversation
  StickyListHeadersListViewExtended mConversationView;
  //variable the screen mSoftKeyboard object used to trigger functionality on the keyboard
  SoftKeyboard mSoftKeyboard;
  ImageView mPlusButton;
  ImageView mEmojiButton;
  ImageView mGifButton;
  View mLiveVideoButton;

  int displayWidth;
  int displayHeight;
  UIUpdater mTitleUpdater;
  private TextView mTitleTV;
  private TextView mSubtitleTV;
  private InputMethodManager im;
  private boolean mEmojisVisible;
  FrameLayout mEmojiLayout;
  PopupWindow mEmojiPopupWindow;
  FrameLayout mChannelPreviewContainer;
  private ScreenshotsContentObserver screenshotWatcher;

  boolean hideKeyboardOnInitialView;
  CoordinatorLayout nonDrawerViewsContainer;
  FrameLayout chatViewAndToolbarContainer;
  private boolean haveOpenedGroupDrawer;
  private boolean haveOpenedSubgroupDrawer;
  private boolean haveTappedSuperGroupSettings;
  private boolean haveCreatedSubgroup;

  private FrameLayout cameraLiveStatusWidget;
  private TextView cameraLiveStatusWidgetTitle;
  protected DrawerLayout drawerLayout;
  private int lastOrientation;
  ViewGroup mConversationContainer;
  View mMentionsTopShadowView;
  RecyclerView mMentionsView;
  boolean scrollToBottom;
  private Handler showKeyboardHandler;
  private LinearLayout videoStreamExplainer;
  private View videoStreamFragmentContainer;
  private boolean videoStreamFragmentVisible;
  private int videoStreamHeight;
  private final HashMap<String, ArrayList<ChatHistoryRow>> pendingSpecialMessages;
  private boolean newPendingSpecialMessage;
  public ArrayList<AndroidUtil.StringIntPair> mentionsPublicTokensAndAtNumbers;
  private boolean lastSeenActiveNow;
  private boolean sentTyping;
  private Timer typingTimer;
  private boolean waitToFetchChatHistoryAgain;
  private InfiniteScrollViewListener mInfiniteScrollListener;
  boolean firstUpdate;
  private int previousScreenHeightDifference;
  private int keyboardHeight;
  private boolean isKeyBoardVisible;
  private MentionsAdapter mentionsAdapter;
  private boolean mentionViewVisible;
  private boolean needSendTargetedActiveStateMessageTo;
  private int needRefreshLastMessagesOfDeliveryStatusType;
  private List<ContactObj> groupContacts;
  private Runnable runnableAwaitingPermissionRequestResult;
  private boolean isGroupNearby;
  private int subgroupPreviewMode;
  private DrawerLayout.DrawerListener drawerListener;
  private View.OnClickListener mLiveVideoClickListener;
  Runnable updateTitleRunnable;
  Runnable updateUIRunnable;
  private View.OnClickListener mGifClickListener;
  private View.OnClickListener plusButtonClickListener;
  private TextWatcher mOutEditTextTextWatcher;
  private TextView.OnEditorActionListener mOutEditTextEditorActionListener;
  View.OnClickListener emojiButtonClickListener;
  View.OnClickListener mOutEditTextClickListener;


  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    //Initiate the screen
    super.onCreate(savedInstanceState);

    setContentView(R.layout.chatview);

    // Capture any earlier chat screen whose recorder is still shutting down before setFragment
    // below replaces it as the current fragment. Swapping the order would make getCurrentFragment
    // return this activity and lose the earlier one.
    ChatViewActivity previousChatViewActivityWithActiveRecorder = null;
    if (getChatViewStateManager().getCurrentFragment() != null) {
      if (getChatViewStateManager().getCurrentFragment().oldRecorderIsNotShutDownYet()) {
        previousChatViewActivityWithActiveRecorder =
            getChatViewStateManager().getCurrentFragment();
      }
    }
    ChatViewStateManager.setFragment(this);
    ContactsStateManager.setChatViewActivity(this);
    firstUpdate = true;
    // Reset because the static value persists from a previous instance.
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
        if (isNotBotChat() && subgroupPreviewMode != 1) {
          showChatInfo();
          AnalyticsUtils.track("Tapped Chat Header");
        }
      }
    });

    // Bound to the main looper, so anything posted through it can touch views from any thread.
    showKeyboardHandler = new Handler(Looper.getMainLooper());

    Point displaySize = ViewUtils.getDisplaySize(this);

    displayWidth = displaySize.x;
    displayHeight = displaySize.y;
    // The video stream is 1.3 times the display width, so a 1080px wide display gives a height of
    // 1404px.
    this.videoStreamHeight = (int) (this.displayWidth * 1.3F);

    //Variable - The ListView where the chat is displayed in
    mConversationContainer = (ViewGroup) findViewById(R.id.message_list_layout);
    mConversationContainer.setBackgroundDrawable(this.createWhiteToBlackTransitionDrawable());

    mConversationView =
        (StickyListHeadersListViewExtended) findViewById(R.id.chatViewMessageList);

    // Without the message list none of the chat UI is set up, so the rest of onCreate is skipped.
    if (mConversationView == null) {
      return;
    }

    // Anchors the list to the bottom so the newest messages show first and short histories sit
    // above the chat bar.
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

    // Stored so later configuration changes can be compared against the starting orientation.
    lastOrientation = getResources().getConfiguration().orientation;
    setupKeyboardHeightCheck(mChatRootLayout);

    //Use the mSoftKeyboard utility
    mSoftKeyboard = new SoftKeyboard(mChatRootLayout, im);

    //Set the listener for the conversationview to receive infinite loading of the conversation
    mConversationView.setOnScrollListener(mInfiniteScrollListener);

    mConversationView.setSwipeDetectedListener(new StickyListHeadersListViewExtended.OnSwipeEventListener() {
      @Override
      public void swipeLeftDetected() {
        // A left swipe first hides timestamps if they are shown. Only when they are already hidden
        // does it open the drawer.
        if (mConversationArrayAdapter.isTimeShown()) {
          mConversationArrayAdapter.setTimeVisibility(false);
        } else {
          openDrawer(true);

          // Records the first drawer opening per chat type. The flag persists in preferences and
          // is read back in initDrawer.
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
    // Raises the chat root by the status bar height plus the estimated bar height. The sum is
    // rounded to whole pixels before being subtracted from the current top margin.
    layoutParams.topMargin -= Math.round(AndroidUtil.getStatusBarHeight(this) + estimatedMaxHeightOfTextEntryBar);

    videoStreamExplainer = (LinearLayout) mChatRootLayout.findViewById(R.id.video_stream_explainer);
    cameraLiveStatusWidget = (FrameLayout) findViewById(R.id.camera_live_status_widget);
    cameraLiveStatusWidgetTitle = (TextView) cameraLiveStatusWidget.findViewById(R.id.camera_live_status_widget_text);

    //Initiate the base class's UI updater and the periodic title updater
    setUIUpdater(new UIUpdater(updateUIRunnable));
    // Refreshes the title every 60000 ms, which is once a minute.
    mTitleUpdater = new UIUpdater(updateTitleRunnable, 60000);

    // Prepare the emoji popup once the mEmojiButton has been laid out
    mEmojiButton.post(new Runnable() {
      @Override
      public void run() {
        if (mEmojiLayout == null) {
          mEmojiLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.emojikbd, null)
              .findViewById(R.id.emojicon_parent);
        }
        mEmojiPopupWindow = new PopupWindow(mEmojiLayout, ViewGroup.LayoutParams.MATCH_PARENT, 0, false);
      }
    });

    // The screenshot watcher is created only when storage read permission is granted. Otherwise
    // screenshotWatcher stays null.
    setupScreenshotWatcher();

    needClearMessagesAdapter = false;

    initMentionsView();

    initDrawer();
    initSubgroupsFragment();

    videoStreamFragmentContainer = findViewById(R.id.video_stream);

    initVideoStreamFragment(previousChatViewActivityWithActiveRecorder);

    addToolbar();

    removeToolbarElevation();

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    getToolbar().setNavigationIcon(R.drawable.ic_action_back);
  }

  private void initDrawer() {
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

    drawerLayout.addDrawerListener(drawerListener);

    refreshDrawerLayout();

    haveOpenedGroupDrawer = PreferenceUtils.getBooleanPreference(this, "group_drawer_opened", false);
    haveOpenedSubgroupDrawer = PreferenceUtils.getBooleanPreference(this, "subgroup_drawer_opened", false);
    haveTappedSuperGroupSettings = PreferenceUtils.getBooleanPreference(this, "have_tapped_settings", false);
    haveCreatedSubgroup = PreferenceUtils.getBooleanPreference(this, "have_created_subgroup", false);
  }

  private void refreshDrawerLayout() {
    // The drawer is locked closed in bot chats and while the video stream is visible. Otherwise it
    // is unlocked.
    if (!isNotBotChat() || videoStreamFragmentVisible) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    } else {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
  }

  private void setupScreenshotWatcher() {
    if (PermissionsHelper
        .hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
      // A dedicated HandlerThread delivers observer callbacks off the main thread.
      HandlerThread handlerThread = new HandlerThread("screenshot_observer");
      handlerThread.start();
      Handler handler = new Handler(handlerThread.getLooper());
      screenshotWatcher = new ScreenshotsContentObserver(this, handler);
    }
  }

  /**
   * The other participants get a message with the user's nickname, while the local history stores
   * a second-person row. Both go to the static contact.
   */
  public static void sendScreenshotTakenMessage(BaseProximityInterface activity) {
    String nick = MyInfo.getMyNickName();
    MessageSender.sendSystemMessage(activity.getChatViewStateManager(), contact,
        nick + " took a screenshot!");
    saveSystemMessageImmediately(activity, "You took a screenshot!", true,
        System.currentTimeMillis());
  }

  /**
   * Builds a history row for a system message. Each row gets a fresh random xmppid, so two rows
   * with the same text and timestamp still stay distinct.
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
    myOutMessageEntry.deliverystatus = 3;
    myOutMessageEntry.xmppid = UUID.randomUUID().toString();

    return myOutMessageEntry;
  }

  /**
   * Lets callers on other threads save a system message. The save itself always runs on the UI
   * thread.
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
   * The contact's last-message preview is updated before the row is stored in the chat history.
   */
  public static void saveSystemMessageImmediatelyForChat(BaseProximityInterface activity,
      ContactObj contact, String systemMsg, boolean isOutgoing, long timestamp) {
    ChatHistoryRow systemMessage = constructSystemMessage(systemMsg, contact, timestamp, isOutgoing);
    activity.getContactsStateManager().updateLastMessage(contact, systemMessage, false);
    activity.getChatViewStateManager()
        .storeNewMessage(systemMessage, null, false, true, true, true);
  }

  /**
   * The same activity instance is reused for a different chat. Every per-chat field is reset here
   * to the defaults onCreate starts from, so no state from the previous conversation leaks into
   * the new one.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls, such as the one in loadContact, read
    // the new chat's extras rather than the launching ones.
    this.setIntent(intent);

    //Clear the image memory cache on a new intent
    Fresco.getImagePipeline().clearMemoryCaches();
    updateVideoStreamExitViaBack();

    if (anyRowsDisappearing()) {
      deleteDisappearingRows(this);
    }

    needClearMessagesAdapter = false;
    // The map is cleared while holding its own lock, so code that locks the same map never sees it
    // half-cleared.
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
    this.needRefreshLastMessagesOfDeliveryStatusType = 1;
    this.groupContacts = null;
    this.runnableAwaitingPermissionRequestResult = null;
    this.isGroupNearby = false;
    this.firstUpdate = true;

    this.initConversationAdapter();
    invalidateOptionsMenu();
    this.onStartLogic(false);
  }

  private void loadContact() {
    //Set the contact to be the one stored previously
    int oldContactID = -1;
    if (contact != null) {
      oldContactID = contact.getId();
    }

    Intent myIntent = getIntent();

    // An id of -1 means the extra is absent. In that case the contact is looked up by JID or
    // public token instead.
    int contactId = myIntent.getIntExtra("CONTACT_ID", -1);
    String contactJid = myIntent.getStringExtra("CONTACT_JID_OR_PUBLIC_TOKEN");
    // The keyboard stays hidden on first display unless the intent sets this extra to false.
    hideKeyboardOnInitialView = myIntent.getBooleanExtra("com.zalleria.HIDE_KEYBOARD", true);
    if (contactId != -1) {
      contact = getContactsStateManager().getContactByID(contactId);
    } else {
      //Get the ChatContact from the string in the intent
      contact = getContactsStateManager().getContactByJIDOrPublicToken(contactJid);
    }

    if (contact != null) {

      // The adapter is only retargeted when the requested id differs from the previous contact's
      // id and an adapter already exists. A contact loaded by JID has contactId -1, so it is
      // retargeted whenever a previous contact existed.
      if (oldContactID == contactId || mConversationArrayAdapter == null) {
        //Do nothing
      } else {
        //change the destination
        mConversationArrayAdapter.setChatContact(contact);
      }

      if (!contact.isSoloChat()) {
        // For non-solo chats, a membership status of 0 sets preview mode 1. In that mode tapping
        // the header does not open chat info.
        subgroupPreviewMode = (contact.getContactOrMembershipStatus() != 0) ? 0 : 1;
      }
    }
    // Runs even when no contact was found, because refresh skips its work for a null contact.
    refresh();
  }

  public void reloadContact() {
    contact = getContactsStateManager().reload(contact);
    refresh();
  }

  protected void refresh() {
    if (mChatRootLayout != null) {
      mChatRootLayout.post(new Runnable() {
        @Override
        public void run() {
          // contact is static and may change before this posted runnable runs, so it is checked at
          // run time, not at post time.
          if (contact != null && !contact.isSoloChat()) {
            GroupAvatarHelper.removeGroupAvatar(ChatViewActivity.this, contact);
            initIntro();
          }
        }
      });
    }
  }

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

        // Expects each mention item view's tag to hold its adapter position as an Integer.
        int itemPosition = (int) v.getTag();
        ChatViewActivity.this.clickOnMentionItem(itemPosition);

      }

    });
  }

}
