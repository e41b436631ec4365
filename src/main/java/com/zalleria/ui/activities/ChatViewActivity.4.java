package com.zalleria.ui.activities;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.zalleria.GCMReceiver;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.adapters.ChatRowAdapter;
import com.zalleria.ui.adapters.MentionsAdapter;
import com.zalleria.ui.fragments.LiveVideoCameraFragment;
import com.zalleria.ui.fragments.SubGroupsFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.ChatViewAnimationHelper;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.ui.widget.StickyListHeadersListViewExtended;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.ScreenshotsContentObserver;
import com.zalleria.xmpp.ProximityXMPPService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChatViewActivity extends BaseProximityActionBarActivity implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        BotChatRowAdapter.OnActionListener {

    /**
     * Static, so every instance of this activity shares one contact. Listeners read whatever value
     * it holds when they run.
     */
    static ContactObj contact;
    public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck mOutEditText;
    /**
     * Each pair holds a contact's public token and the 1-based ordinal of its '@' in the edit
     * text, so the pairs must be kept in step with every '@' added or removed.
     */
    public ArrayList<AndroidUtil.StringIntPair> mentionsPublicTokensAndAtNumbers;
    ChatRowAdapter mConversationArrayAdapter;
    StickyListHeadersListViewExtended mConversationView;
    FrameLayout mChatbarContainer;
    FrameLayout mChannelPreviewContainer;
    UIUpdater mTitleUpdater;
    int displayWidth;
    int displayHeight;
    CoordinatorLayout nonDrawerViewsContainer;
    ViewGroup mChatRootLayout;
    boolean firstUpdate;
    protected ProgressBar introChatHistoryProgressBar;
    protected LinearLayout introContainer;
    protected TextView introChatTitle;
    protected DrawerLayout drawerLayout;
    private InfiniteScrollViewListener mInfiniteScrollListener;
    private MentionsAdapter mentionsAdapter;
    private int needRefreshLastMessagesOfDeliveryStatusType;
    private List<ContactObj> groupContacts;
    private SubGroupsFragment subGroupsFragment;
    private int subgroupPreviewMode;
    private int drawerStatus;
    private Runnable closeDrawerAnimatedRunnable;
    private boolean doNotAnimateTitleOnUpdate;
    private boolean shouldCheckKeyboard;
    private boolean refreshDrawerContactOnClose;
    private Runnable openDrawerAnimatedRunnable;
    private LiveVideoCameraFragment videoStreamFragment;
    private boolean videoStreamFragmentVisible;
    private int videoStreamHeight;
    private Runnable videoStreamInitCompletionRunnable;
    private Runnable initVideoStreamFragmentRunnable;
    private boolean handleLiveVideoHardwareBackAsExit;
    private ScreenshotsContentObserver screenshotWatcher;

    public void clickOnMentionItem(int position) {
        ContactObj contact = mentionsAdapter.getFilteredItemByPosition(position);
        if (contact != null && contact.getPublictoken() != null) {
            String outString = mOutEditText.getText().toString();
            // The mention being completed starts at the last '@' before the cursor. If there is
            // none, nothing is inserted, but the popup is still hidden below.
            int at = outString.substring(0, mOutEditText.getSelectionEnd()).lastIndexOf("@");
            if (at != -1) {
                // atNum is the 1-based ordinal of this '@' among all '@' characters in the text.
                // For "hi @a @b" with the cursor after the second '@', at is 6, one '@' precedes
                // it, so atNum is 2.
                int atNum = 1;
                for (int i = 0; i < at; i++) {
                    if (outString.charAt(i) == '@') {
                        atNum++;
                    }
                }
                // When the cursor sits inside an existing mention, only the first pair with the
                // same ordinal is dropped. Otherwise the replacement would leave two tokens mapped
                // to one '@'.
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
                // Spaces in the name become non-breaking spaces, so the token holds no regular
                // space. That keeps the token end search below from stopping inside a multi-word
                // name. The trailing regular space ends the token.
                String newTokenName = "@" + (contact.getUsername() != null ? contact.getUsername() : contact.getFirstName()).replace(" ", "\u00A0") + " ";
                SpannableString spanableText = new SpannableString(newTokenName);
                // The span leaves out the trailing space, and being exclusive it does not grow, so
                // text typed afterwards is not coloured.
                spanableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.zalleria_text_blue)), 0, spanableText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int len = -1;
                // The replaced range runs from the '@' to the next regular space at or after the
                // cursor, or to the end of the text. This swallows both the partly typed name and
                // the rest of an old mention.
                int rem = outString.indexOf(' ', mOutEditText.getSelectionEnd());
                if (rem == -1) {
                    len = mOutEditText.length();
                } else {
                    len = rem;
                }
                // This stops the programmatic replace from refiltering the mentions list. It is
                // reset after the popup is hidden, on every path.
                mOutEditText.doNotUpdateMentionsAdapter = true;
                mOutEditText.getText().replace(at, len, spanableText);
                mOutEditText.setSelection(at + newTokenName.length());
                mentionsPublicTokensAndAtNumbers.add(new AndroidUtil.StringIntPair(contact.getPublictoken(), atNum));
            }
        }
        hideMentionIfNeeded(true);
        mOutEditText.doNotUpdateMentionsAdapter = false;
    }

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

    protected void initConversationAdapter() {
        mConversationArrayAdapter = new ChatRowAdapter(this, contact, displayWidth, displayHeight, mConversationView);
        mConversationArrayAdapter.setChatViewStateManager(getChatViewStateManager());
        StickyListHeadersListView listRoot = (StickyListHeadersListView) findViewById(R.id.chatViewMessageList);
        // The list keeps its header across adapter recreation, so the intro header is added only
        // once.
        if (listRoot.getHeaderViewsCount() == 0) {
            introContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.intro, null);
            // For example, top -10, no video stream, a 72 px status bar and 16 px padding give 10
            // + 0 + 72 + 16 = 98 px.
            int introTopPadding = mConversationView.getTop() * -1 + videoStreamHeight + AndroidUtil.getStatusBarHeight(this) + introContainer.getPaddingTop();
            introContainer.setPadding(introContainer.getPaddingLeft(), introTopPadding, introContainer.getPaddingRight(), introContainer.getPaddingBottom());
            listRoot.addHeaderView(introContainer);
            introChatHistoryProgressBar = (ProgressBar) introContainer.findViewById(R.id.intro_chat_history_progress_bar);
            introChatTitle = (TextView) introContainer.findViewById(R.id.intro_channel_name);
        }

        // The header is added before setAdapter, which older ListView versions require.
        mConversationView.setAdapter(mConversationArrayAdapter);
    }

    public void sendTargetedActiveStateMessageTo(List<ChatHistoryRow> history) {

        if (history.size() > 0) {

            // The last row is taken as the newest read message. An empty history sends nothing.
            ChatHistoryRow lastReadMessage = history.get(history.size() - 1);

            // Nothing is sent when this message was already reported as read.
            if (!lastReadMessage.getXMPPID().equals(contact.getLastReadMessageId())) {

                if (contact.isSoloChat()) {
                    addXMPPAction(new XMPPActions.SendSeenTargetMessageAction(getChatViewStateManager(), contact.getJid(), null, lastReadMessage.xmppid, lastReadMessage.getType()));
                } else {   // GROUP CHAT

                    HashSet<String> recipientJidUsernamesSet = new HashSet<String>();

                    if (contact.getLastReadMessageId() != null) {
                        ChatHistoryRow previousLastReadMessage = getChatViewStateManager().getMessage(contact.getLastReadMessageId());
                        // Only incoming senders between the previous and new read marks are
                        // targeted, and the previous mark itself is left out. If the previous
                        // message is unknown or newer, the set stays empty.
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

                    // An empty set is sent as null, not as an empty list.
                    ArrayList<String> recipientJidUsernames = recipientJidUsernamesSet.size() > 0  ? new ArrayList<>(recipientJidUsernamesSet) : null;
                    addXMPPAction(new XMPPActions.SendSeenTargetMessageAction(getChatViewStateManager(), contact.getJid(), recipientJidUsernames, lastReadMessage.xmppid, lastReadMessage.getType()));

                }

                // The mark is saved only after the action is queued, so a repeat call with the
                // same history is a no-op.
                contact.setLastReadMessageId(lastReadMessage.xmppid);
                getContactsStateManager().save(contact);

            }
        }

    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onStart() {
        // The overload taking false is called in place of the plain super.onStart(), hence the
        // lint suppression.
        super.onStart(false);

        // The isRegistered flag stops a second registration on repeated onStart. Descendant image
        // URIs are observed too.
        if (screenshotWatcher != null && !screenshotWatcher.isRegistered()) {
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, screenshotWatcher);
            screenshotWatcher.setIsRegistered(true);
        }

        onStartLogic(true);
    }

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
            layerDrawable.setLayerInset(0, 0, 0, 0, displayHeight - statusBarHeight);
            layerDrawable.setLayerInset(1, 0, statusBarHeight, 0, 0);
            nonDrawerViewsContainer.setBackground(layerDrawable);

            if (contact != null) {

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
            needRefreshLastMessagesOfDeliveryStatusType = 1;

            if (!contact.isSoloChat()) {
                //load group contacts if required
                AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
                    @Override
                    public Void doInBackground(Void... p) {
                        Set<String> rosterJIDs = contact.getGroupRosterShallowClone();
                        groupContacts = getContactsStateManager().getContactsByJIDOrPublicToken(rosterJIDs);
                        groupContacts.remove(MyInfo.getMyContact(ChatViewActivity.this));
                        mentionsAdapter.setContacts(groupContacts);
                        return null;
                    }
                });
                getContactsStateManager().refreshGroupRoster(contact);
            }

            Intent intent = getIntent();
            boolean shouldCloseDrawerOnUpdate = intent.getBooleanExtra("CLOSE_DRAWER", false); // check to see if we need to close the drawer
            refreshDrawerContactOnClose = shouldCloseDrawerOnUpdate;
            int openDrawerRequestStatus = intent.getIntExtra("OPEN_DRAWER", 0);

            // When the drawer will close, the subgroups refresh is left to the close handling
            // through refreshDrawerContactOnClose.
            if (!refreshDrawerContactOnClose) {
                subGroupsFragment.setContact(contact);
                subGroupsFragment.refresh();
            }

            initChannelPreviewIfNeeded();

            refreshDrawerLayout();

            if (videoStreamFragmentVisible && calledFromOnStart) {
                ViewUtils.setStatusBarVisible(this, false, false);
            }

            // From onStart the stream is only shown. From other callers its visibility is synced
            // both ways with shouldVideoStreamExitViaBack().
            if (firstUpdate) {
                handleLiveVideoHardwareBackAsExit = shouldVideoStreamExitViaBack();
                if (calledFromOnStart) {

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

            pickupForwardedContent();
            pickupCustomCameraMainScreenContent();

            updateOnce();

            // 0 means no drawer change, 1 an animated open is pending, and 2 an animated close is
            // pending.
            drawerStatus = 0;
            if (openDrawerRequestStatus != 0) {

                // The extra is removed so a later start with the same intent does not reopen the
                // drawer. The value 1 opens at once, and any other non-zero value opens with
                // animation.
                intent.removeExtra("OPEN_DRAWER");

                if (openDrawerRequestStatus == 1) {
                    openDrawer(false); // Open drawer without animation
                } else {
                    drawerStatus = 1;
                    mChatRootLayout.post(openDrawerAnimatedRunnable);
                }
            }

            if (shouldCloseDrawerOnUpdate) {

                intent.removeExtra("CLOSE_DRAWER");
                // This is set before triggerTitleUpdate() below, which it is meant to affect.
                doNotAnimateTitleOnUpdate = true;

                drawerStatus = 2;
                if (calledFromOnStart) {
                    // From onStart the close waits 350 ms for up to 5 rows, otherwise 500 ms.
                    mChatRootLayout.postDelayed(closeDrawerAnimatedRunnable, mConversationArrayAdapter.getCount() <= 5 ? 350L : 500L);
                } else {
                    mChatRootLayout.post(closeDrawerAnimatedRunnable);
                }
            }

            triggerTitleUpdate();
            mTitleUpdater.startUpdates();
            updateMentionViewIfNeeded(mOutEditText.getText().toString(), mOutEditText.getSelectionEnd(), false);

        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // This fires on every mode change, including leaving multi-window mode.
        if (videoStreamFragmentVisible) {
            closeVideoStreamFragment();
            Toast.makeText(this, R.string.cannot_stream_in_multi_window_mode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return true if the video stream fragment was initialized
     */
    public boolean initVideoStreamFragment(ChatViewActivity oldChatViewActivityWithActiveRecorder) {
        // Returns false when finishing, when any of the four permissions is missing, or when an
        // old activity is passed.
        boolean didInit = false;
        if (!isFinishing()) {
            if (PermissionsHelper.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {

                if (oldChatViewActivityWithActiveRecorder == null) {
                    // runOnUiThread runs the init at once only on the UI thread and posts it
                    // otherwise. The completion runnable then runs on a background executor, at
                    // most once, since it is cleared.
                    runOnUiThread(initVideoStreamFragmentRunnable);
                    if (videoStreamInitCompletionRunnable != null) {
                        AsyncTask.execute(videoStreamInitCompletionRunnable);
                        videoStreamInitCompletionRunnable = null;
                    }
                    didInit = true;
                }
            }
        }
        return didInit;
    }

    private boolean oldRecorderIsNotShutDownYet() {
        boolean oldRecorderIsNotShutDown = false;
        // Returns false when there is no current fragment.
        if (getChatViewStateManager().getCurrentFragment() != null) {
            if (!getChatViewStateManager().getCurrentFragment().recorderIsShutDown()) {
                oldRecorderIsNotShutDown = true;
            }
        }
        return oldRecorderIsNotShutDown;
    }

    private boolean recorderIsShutDown() {
        boolean recorderIsShutDown = true;
        // With no fragment the recorder counts as shut down.
        if (videoStreamFragment != null) {
            if (!videoStreamFragment.recorderIsShutDown()) {
                recorderIsShutDown = false;
            }
        }
        return recorderIsShutDown;
    }

    protected void initSubgroupsFragment() {

        subGroupsFragment = new SubGroupsFragment();
        subGroupsFragment.setContact(contact);
        subGroupsFragment.setDrawerLayout(drawerLayout);
        //noinspection ConstantConditions
        findViewById(R.id.subgroups).setPadding(0, AndroidUtil.getStatusBarHeight(this), 0, 0);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.subgroups, subGroupsFragment);
        // commit() is asynchronous, so the fragment is not attached when this method returns.
        fragmentTransaction.commit();
    }

    public void initChannelPreviewIfNeeded() {
        mConversationArrayAdapter.setIsPreviewMode(subgroupPreviewMode == 1);
        if (subgroupPreviewMode == 1) {
            // INVISIBLE rather than GONE keeps the chat bar's space in the layout, so the preview
            // panel can overlay it.
            mChatbarContainer.setVisibility(View.INVISIBLE);
            mChannelPreviewContainer.setVisibility(View.VISIBLE);
            TextView channelName = (TextView) findViewById(R.id.channel_name);
            TeamsHelper.applyTeamThemeToTextView(getResources(), channelName, contact);
            Button channelAdd = (Button) findViewById(R.id.channel_add);
            int color = contact.getResolvedColor(getResources());
            channelAdd.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            channelAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This reads the static contact when clicked, not the one present at setup.
                    joinChannel(contact);
                }
            });
        } else {
            mChatbarContainer.setVisibility(View.VISIBLE);
            mChannelPreviewContainer.setVisibility(View.INVISIBLE);
        }
    }
}
