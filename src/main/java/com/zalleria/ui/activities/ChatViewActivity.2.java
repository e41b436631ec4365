package com.zalleria.ui.activities;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.tasks.ShareImageTask;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.adapters.ChatRowAdapter;
import com.zalleria.ui.adapters.MentionsAdapter;
import com.zalleria.ui.fragments.LiveVideoCameraFragment;
import com.zalleria.ui.fragments.SubGroupsFragment;
import com.zalleria.ui.gifsearch.GifSearchActivity;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.widget.StickyListHeadersListViewExtended;
import com.zalleria.ui.widget.SwipeDismissVerticalBehavior;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ClipboardUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;

public class ChatViewActivity extends BaseProximityActionBarActivity
        implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener, ActivityCompat.OnRequestPermissionsResultCallback,
        BotChatRowAdapter.OnActionListener
{
    static ContactObj contact;
    private static boolean needClearMessagesAdapter = false;
    
    private View videoStreamFragmentContainer;
    private LiveVideoCameraFragment videoStreamFragment;
    private boolean videoStreamFragmentVisible;
    
    private LinearLayout videoStreamExplainer;
    int displayHeight;
    private int videoStreamHeight;
    private final float VIDEO_STREAM_HEIGHT_WIDTH_RATIO = 1.3f;
    
    // Pending special messages grouped by their magic word
    private final HashMap<String, ArrayList<ChatHistoryRow>> pendingSpecialMessages = new HashMap<>();
    private boolean newPendingSpecialMessage = false;
    public ArrayList<AndroidUtil.StringIntPair> mentionsPublicTokensAndAtNumbers = new ArrayList<>();
    private boolean lastSeenActiveNow = false;
    private boolean sentTyping = false;
    private Timer typingTimer = null;
    
    private boolean waitToFetchChatHistoryAgain = false;
    
    private InfiniteScrollViewListener mInfiniteScrollListener = new InfiniteScrollViewListener(this);
    SoftKeyboard mSoftKeyboard;
    
    public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck mOutEditText;
    private InputMethodManager im;
    ChatRowAdapter mConversationArrayAdapter;
    StickyListHeadersListViewExtended mConversationView;
    private ActionMode mActionMode;
    private TextView mTitleTV;
    private TextView mSubtitleTV;
    ImageView mEmojiButton;
    ImageView mPlusButton;
    boolean firstUpdate = true;
    private Date lastSeenTime;
    private int previousScreenHeightDifference = 0, keyboardHeight = 0;
    private boolean mEmojisVisible, isKeyBoardVisible = false;
    
    private MentionsAdapter mentionsAdapter = new MentionsAdapter(this);
    private boolean mentionViewVisible = false;
    private boolean needSendTargetedActiveStateMessageTo = true;
    private int needRefreshLastMessagesOfDeliveryStatusType = 1; // 0 : don't update, 1 : update without effect, 2 : update with effect
    
    private SubGroupsFragment subGroupsFragment;
    private List<ContactObj> groupContacts = null;
    /**
     * The map is static and keyed by contact id, so every instance sees the same fetch states.
     */
    private static SparseIntArray fetchingChatHistoryChatStatusMap = new SparseIntArray();
    private Runnable runnableAwaitingPermissionRequestResult = null;
    
    private boolean isGroupNearby = false;
    
    private int subgroupPreviewMode = -1;
    
    private SwipeDismissVerticalBehavior swipeDismissVideoStreamBehavior = new SwipeDismissVerticalBehavior();
    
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
            
            // An update that was deferred while drawerStatus was 1 is run here, once the drawer is
            // fully open.
            if (drawerStatus == 1)
            {
                drawerStatus = 0;
                triggerUpdate(scrollToBottom);
            }
        }
        
        @Override
        public void onDrawerClosed(View drawerView)
        {
            requestEditTextFocus();
            
            // setContact is held back until the drawer has closed, and onDrawerClosed applies it
            // once and clears the flag.
            if (refreshDrawerContactOnClose)
            {
                refreshDrawerContactOnClose = false;
                if (subGroupsFragment != null)
                {
                    subGroupsFragment.setContact(contact);
                    subGroupsFragment.refresh();
                }
            }
            if (drawerStatus == 2)
            {
                drawerStatus = 0;
                triggerUpdate(scrollToBottom);
            }
        }
        
        @Override
        public void onDrawerStateChanged(int i)
        {
        }
    };
    
    private View.OnClickListener mLiveVideoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The emoji toggle listener is reused to close the emoji panel first, and only when
            // the panel is open, because it toggles.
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
    
    
    private Runnable openDrawerAnimatedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            openDrawer(true);
        }
    };
    private Runnable closeDrawerAnimatedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            closeDrawerIfNeeded(true);
        }
    };
    
    private Runnable initVideoStreamFragmentRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing is created when canCommitFragment refuses, so videoStreamFragment keeps its
            // previous value.
            if (canCommitFragment())
            {
                videoStreamFragment = new LiveVideoCameraFragment();
                videoStreamFragment.setChatViewActivity(ChatViewActivity.this);
                
                Bundle bundle = new Bundle();
                bundle.putInt("CUSTOM_HEIGHT", videoStreamHeight);
                videoStreamFragment.setArguments(bundle);
                
                swipeDismissVideoStreamBehavior
                        .setDraggingReleaseForDismissRunnable(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The release offset is handed to the close call, so the dismissal
                                // continues from wherever the drag ended.
                                closeVideoStreamFragment(swipeDismissVideoStreamBehavior
                                        .getVerticalOffsetOnViewReleased());
                            }
                        });
                swipeDismissVideoStreamBehavior.setSwipeDirection(1);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) videoStreamFragmentContainer
                        .getLayoutParams();
                params.setBehavior(swipeDismissVideoStreamBehavior);
                // The explainer fills the screen space the stream does not cover. Example: 1920 -
                // 1400 = 520.
                videoStreamExplainer.getLayoutParams().height = (displayHeight - videoStreamHeight);
                
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.replace(R.id.video_stream, videoStreamFragment);
                // The fragment is attached but stays hidden until showVideoStreamView reveals it.
                fragmentTransaction.hide(videoStreamFragment);
                fragmentTransaction.commit();
            }
        }
    };
    
    Runnable updateTitleRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // This runnable is posted, so it may run after the activity has left the foreground or
            // the contact is gone. In either case it does nothing.
            if (contact != null && MyInfo.isInForeground(ChatViewActivity.class))
            {
                String title = contact.getDisplayableName();
                mTitleTV.setText(title);
                String subtitle = null;
                
                if (contact.isSoloChat())
                {
                    String status = ContactsStateManager.getChatStatus(contact);
                    if (status != null && status.equals("composing"))
                    {
                        subtitle = getString(R.string.typing_notice);
                        setSubtitleWithAnimation(subtitle);
                    }
                    else
                    {
                        // Last-seen text is shown only for subscription status 4, for non-phone
                        // users, and when a time is known. Otherwise the subtitle is collapsed and
                        // stays null.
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
                                // An "Active ..." subtitle is replaced with another last-seen text
                                // without animating.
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
                        // A roster of exactly 1 uses the singular string; every other count,
                        // including 0, uses the plural format.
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
                
                // The video stream header mirrors the title and subtitle, and the subtitle may be
                // null when it is collapsed.
                if (videoStreamFragment != null)
                {
                    videoStreamFragment.setTitle(title);
                    videoStreamFragment.setSubTitle(subtitle);
                }
            }
        }
    };
    
    private boolean shouldCheckKeyboard;
    /**
     * This limit and the saved scroll index are static, so they carry over between instances of
     * this activity. A value of -1 means no position is saved.
     */
    private static int historyLimit = 30;
    private static int scrollSaveIndex = -1;
    boolean scrollToBottom;
    Runnable updateUIRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (MyInfo.isInForeground(ChatViewActivity.class))
            {
                // Updates are skipped until the drawer settles (drawerStatus 0) and while this
                // contact's fetch status is 2. SparseIntArray.get returns 0 for an unknown id, so
                // an unknown contact does not block the update.
                if (getChatViewStateManager() != null && contact != null &&
                        mConversationArrayAdapter != null &&
                        drawerStatus == 0 &&
                        fetchingChatHistoryChatStatusMap.get(contact.getId()) != 2) {
        
                    int messagesInAdapterPreviousCount = mConversationArrayAdapter.getCount();
                    // The flag is static, so a clear requested by any instance is done, and reset,
                    // by whichever instance updates first.
                    if (needClearMessagesAdapter) {
                        mConversationArrayAdapter.clear();
                        needClearMessagesAdapter = false;
                    }
                    List<ChatHistoryRow> history = getHistoryShallowClone();
                    // The first update loads the whole history and raises the limit if more rows
                    // are already in memory than it allows.
                    if (firstUpdate) {
                        if (historyLimit < history.size()) historyLimit = history.size();
                        mConversationArrayAdapter.addAllHistory(history);
                    }
                    boolean isLastMessageVisible = isLastMessageVisible();
        
                    // historyLimit is the number of rows the screen wants loaded. When the
                    // in-memory history holds fewer, the difference is read from the database,
                    // older than the oldest regular row.
                    int limitDifference = historyLimit - history.size();
                    if (limitDifference > 0) // We have some left to fetch
                    {
                        ChatHistoryRow referenceMessage = null;
                        // Group link action rows are skipped when choosing the reference point.
                        // When only such rows exist, the fetch falls back to the newest page of
                        // the chat.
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
                            
                            // receivedTimestamp is preferred and timestamp is used only when it is
                            // 0.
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
                            LinkedList<ChatHistoryRow> rowsToAdd = removeDuplicatedChatHistoryRows(fetchedHistory);
                            // Every fetched row was already in memory, so the request keeps
                            // stepping further back. Each pass enlarges the request by the
                            // original gap. Example: limit 30 and 10 in memory give 20, then 40,
                            // then 60. The loop stops on an empty result, on any new row, or when
                            // a pass returns the same number of rows as the previous one.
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
                        
                                    limitDifference += historyLimit - history.size();
                                    if (fetchedHistory.size() > 0)
                                        diffFirstBottomRow = fetchedHistory.get(0);
                                    else
                                        diffFirstBottomRow = null;
                                }
                            }
                
                            if (rowsToAdd.size() > 0) {
                                // Duplicates use up part of the request without adding rows, so
                                // the limit is lowered to match. Example: 20 fetched with 5 new
                                // ones lowers a limit of 50 to 35.
                                if (rowsToAdd.size() != fetchedHistory.size()) {
                                    // Did not account for the duplicated rows.
                                    historyLimit = historyLimit - (fetchedHistory.size() -
                                            rowsToAdd.size());
                                }
                    
                                addToHistoryFront(rowsToAdd, contact.getId());
                                history.addAll(0, rowsToAdd);
                                mConversationArrayAdapter.addAllHistory(rowsToAdd);
                            }
                        }
                    }
                    boolean addedNewMessages = false;
                    // Rows in history past the adapter's count are newer messages and are appended
                    // at the end. Example: adapter 40 and history 42 means the last 2 rows are
                    // added.
                    if (history.size() > mConversationArrayAdapter.getCount()) {
                        Collection<ChatHistoryRow> newmsgs = history.subList(mConversationArrayAdapter
                                .getCount(), history.size());
            
                        mConversationArrayAdapter.addAllNewHistory(newmsgs);
                        addedNewMessages = true;
                    }
                    // Getting fewer rows than the limit means the store has run out, so loading is
                    // marked finished and the limit shrinks to the real size.
                    if (history.size() < historyLimit) {
                        finishedLoadingMessages();
                        historyLimit = history.size();
                    }
        
                    if (shouldCheckKeyboard) {
                        if (mConversationArrayAdapter.getCount() != 0 || hideKeyboardOnInitialView) {
                            im.hideSoftInputFromWindow(mOutEditText.getWindowToken(), 0);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams
                                    .SOFT_INPUT_STATE_HIDDEN);
                            hideKeyboardOnInitialView = false;
                        }
                        shouldCheckKeyboard = false;
                    }
                    // && binds tighter than ||, so this scrolls when a scroll was requested, or
                    // when new messages arrived while the last one was visible.
                    if (scrollToBottom || addedNewMessages && isLastMessageVisible)
                    {
                        // Auto-scroll only happens when no saved position is pending. It is posted
                        // so it runs after the list has laid out the new rows.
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
                        // Example: a saved index of 5, 40 rows in the adapter before, and 60 rows
                        // in history now gives a new index of 25.
                        scrollSaveIndex += (history.size() - messagesInAdapterPreviousCount);
                        mConversationView.post(new Runnable() {
                            @Override
                            public void run() {
                                updateMessagesScrollPosition();
                            }
                        });
                        needRefreshLastMessagesOfDeliveryStatusType = 1;
                    }
                    else {
                        mConversationArrayAdapter.notifyDataSetChanged();
                    }
        
                    if (firstUpdate) {
                        // this is where we do special operations with only the first page of chat history here.
                        if (contact.pendingSpecialMsgIdsAndTimestampsMap.length() > 0) {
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
                        
                                performImmediateSpecialMsgActions();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        notifyLastMessagesLoaded();
                
                        firstUpdate = false;
                    }
        
                    if (newPendingSpecialMessage) {
                        performImmediateSpecialMsgActions();
                        newPendingSpecialMessage = false;
                    }
        
                    // The targeted active-state message goes out once per activity instance, on
                    // the first update that passes the guards.
                    if (needSendTargetedActiveStateMessageTo) {
                        sendTargetedActiveStateMessageTo(history);
                        needSendTargetedActiveStateMessageTo = false;
                    }
        
                    // The status refresh is a one-shot. Any value other than 0 runs it once, and
                    // it is reset to 0 afterwards.
                    if (needRefreshLastMessagesOfDeliveryStatusType != 0) {
                        boolean animate = needRefreshLastMessagesOfDeliveryStatusType == 2;
                        setDeliveryStatusAnimate(animate);
                        mConversationArrayAdapter.refreshLastMessagesOfDeliveryStatusTypes(animate);
                        needRefreshLastMessagesOfDeliveryStatusType = 0;
                    }
        
                    // While a drawer contact change is waiting for the drawer to close, the
                    // refresh is left to onDrawerClosed.
                    if (!refreshDrawerContactOnClose && subGroupsFragment != null) {
                        subGroupsFragment.refresh();
                    }
                }
            }
        }

        @NonNull
        private LinkedList<ChatHistoryRow> removeDuplicatedChatHistoryRows(List<ChatHistoryRow> fetchedHistory) {
            // Rows are keyed by msgid, keeping fetch order, and any row whose msgid is already in
            // memory is dropped. Repeated msgids within one fetch collapse to a single entry.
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
    
    // 0 when idle; 1 or 2 while an update waits for the drawer to open or to close
    private int drawerStatus;
    
    private boolean refreshDrawerContactOnClose;
    
    boolean hideKeyboardOnInitialView;
    
    private View.OnClickListener mGifClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            AnalyticsUtils.track("GIF Button Pressed");
            Intent intent = new Intent(ChatViewActivity.this, GifSearchActivity.class);
            intent.putExtra("gif_value", mOutEditText.getText().toString());
            // The current draft is passed along. The result comes back to onActivityResult under
            // request code 18.
            startActivityForResult(intent, 18);
        }
    };
    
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
                    // The emoji panel is closed before any picker opens. callOnClick toggles it,
                    // so this only runs while it is visible.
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
                            askCustomCameraPermissions();
                            AnalyticsUtils.track("Opened Chat View Camera");
                            break;
                        case R.id.action_open_location_picker:
                            openLocationPicker();
                            break;
                        case R.id.action_open_contact_picker:
                            showContactScreen();
                            break;
                    }
                    return true;
                }
            });
            popup.show();
        }
    };
    
    private TextWatcher mOutEditTextTextWatcher = new TextWatcher()
    {
        private boolean deletedMention = false;
        private boolean reInitingSpans = false;
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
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
            
            // Each entry in mentionsPublicTokensAndAtNumbers stores the 1-based ordinal of the '@'
            // that starts that mention, not a character index. So any edit that adds or removes an
            // '@' before a mention has to renumber it, and these counters collect what is needed
            // to do that before the text changes.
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
                Iterator<AndroidUtil.StringIntPair> iter = mentionsPublicTokensAndAtNumbers.iterator();
                while (iter.hasNext())
                {
                    AndroidUtil.StringIntPair mention = iter.next();
                    // Mentions between the edited word and the last removed '@' are dropped, and
                    // deletedMention forces their spans to be repainted. Mentions after them move
                    // down by the number of '@' removed.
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
            
            // Both exits clear the user-cursor flag, so a programmatic text change and a user edit
            // leave it in the same state.
            mOutEditText.isCursorMovementByUser = false;
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // While reInitingSpans is true, the setText below fires these callbacks again with the
            // same text. Returning early stops the ordinals from being shifted twice.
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
            
            // Only mentions strictly after the insertion point move up. Example: typing '@' in
            // front of "@ann" (ordinal 1) counts 0 '@' before the edit, so the mention becomes
            // ordinal 2.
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
                    if (mention.integer > atSymbolsBeforeAddedTextCount)
                    {
                        mention.integer += atSymbolsBeingAddedCount;
                    }
                }
            }
            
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
            // Removing a mention can leave stale colour spans behind, so every remaining mention's
            // span is rebuilt from scratch. deletedMention is only ever set for group chats,
            // because solo chats return early in beforeTextChanged.
            if (deletedMention)
            {
                // Reprint the spans for mentions
                
                // Sort the mention tokens so as to prevent more than one pass over the outgoing text.
                int length = mentionsPublicTokensAndAtNumbers.size();
                int[] mentionAtNumbers = new int[length];
                for (int i = 0; i < length; i++)
                    mentionAtNumbers[i] = mentionsPublicTokensAndAtNumbers.get(i).integer;
                
                // With the ordinals sorted, one left-to-right walk over the '@' characters matches
                // every mention, and the walk stops once all have been matched.
                Arrays.sort(mentionAtNumbers);
                
                // Find the positions of the '@' symbols of each mention
                int atNumber = 0, i = 0;
                SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                int indexOfSymbol = str.indexOf('@');
                while (indexOfSymbol != -1 && i < length)
                {
                    atNumber++;
                    if (mentionAtNumbers[i] == atNumber) // We have a match for a mentionToken
                    {
                        i++;
                        // A span runs from the '@' to the next space, or to the end of the text
                        // when no space follows.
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
                // setText fires the watcher callbacks again, so the flag is raised around it.
                // setText also moves the cursor, so the position saved beforehand is restored.
                reInitingSpans = true;
                int cursorPos = mOutEditText.getSelectionStart();
                mOutEditText.setText(ssb);
                mOutEditText.setSelection(cursorPos);
                reInitingSpans = false;
            }
            
            
            if (!str.trim().equals(""))
            {
                setTyping();
            
                // 65532 is the object replacement character left by pasted media
                int lastCharInt = s.toString().codePointAt(s.length() - 1);
                // ClipboardManager.getPrimaryClip only exists from API 11, so older devices leave
                // the placeholder character in the text.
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
                typingTimer.cancel();
            }
        }
    };

    private TextView.OnEditorActionListener mOutEditTextEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean returnValue = false;
            if (actionId == EditorInfo.IME_ACTION_SEND)
            {
                sendMessage();
                // Returning true consumes the send action so the IME does not handle it as well.
                // All other actions fall through.
                returnValue = true;
            }
            return returnValue;
        }
    };
    
    View.OnClickListener emojiButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            
            // The edit text gets focus before the emoji panel is shown, and after it is hidden.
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
    
    View.OnClickListener mOutEditTextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The work is posted to the UI thread queue, so it runs after the current click has
            // been handled.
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
            // Visibility of the menu items depends on what is selected. The returned count fills
            // the title.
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
                    ClipboardUtils.copyToClipboard(ChatViewActivity.this,
                            getFormattedCopiedMessage(mConversationArrayAdapter.getSelectedRows()));
                    Toast.makeText(ChatViewActivity.this, getString(R.string.text_copied_toast),
                            Toast.LENGTH_SHORT).show();
                    finishActionMode();
                    result = true;
                    break;
                case R.id.action_share_image:
                    // Only the first selected row's image is shared. An empty result from the task
                    // opens no chooser.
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
                    List<ChatHistoryRow> rows = new ArrayList<>(mConversationArrayAdapter.getSelectedRows());
                    openForwardActivityForContent(rows);
                    finishActionMode();
                    result = true;
                    break;
                case R.id.action_add_reaction:
                    List<ChatHistoryRow> selectedRows = new ArrayList<>(mConversationArrayAdapter.getSelectedRows());
                    // Reactions use the first selected row. With nothing selected, the action mode
                    // stays open but the click still counts as handled.
                    if (selectedRows.size() > 0) {
                        Intent intent = new Intent(ChatViewActivity.this, AddReactionActivity.class);
                        intent.putExtra("xmppid", selectedRows.get(0).xmppid);
                        startActivityForResult(intent, 17);
                        finishActionMode();
                    }
                    result = true;
                    break;
                case R.id.action_delete_message:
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
                    // Rows containing live video get explainer text instead of the plain
                    // confirmation. When both directions are present, both explainers are joined
                    // with a blank line.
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
                                    // Deletion and ending the action mode happen only on the
                                    // positive button. Cancel leaves the selection intact.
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

        private String getFormattedCopiedMessage(List<ChatHistoryRow> rows)
        {
            String s;
            // A null list gives a null clip. A single row copies only its body, with no date or
            // sender.
            if (rows == null) {
                s = null;
            }
            else {
                // The sort reorders the passed list in place, oldest first per
                // MessageDateComparator.
                Collections.sort(rows, new MessageDateComparator());
                StringBuilder toCopy = new StringBuilder();
                int rowCount = rows.size();
                if (rowCount == 1) {
                    toCopy.append(rows.get(0).messagebody);
                }
                else {
                    for (int i = 0; i < rowCount; i++) {
                        ChatHistoryRow row = rows.get(i);
                        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                        String date = dateFormat.format(row.timestamp);
                        // "h:mma" gives times like "3:07PM".
                        String time = (String) android.text.format.DateFormat.format("h:mma", row.timestamp);
                        String sender;
                        // Rows with deliverystatus 3 get no sender label. Otherwise the name
                        // carries a leading space and a trailing colon.
                        if (row.deliverystatus == 3)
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
            // Setting this to null marks that no action mode is active, and the selection is
            // cleared along with it.
            mActionMode = null;
            clearSelectedItems();
        }
        
    };

}
