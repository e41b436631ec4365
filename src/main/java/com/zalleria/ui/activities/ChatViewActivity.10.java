package com.zalleria.ui.activities;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.UserAvatarsFSCache;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.adapters.ChatRowAdapter;
import com.zalleria.ui.fragments.LiveVideoCameraFragment;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.ui.widget.StickyListHeadersListViewExtended;
import com.zalleria.ui.widget.SwipeDismissVerticalBehavior;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.ScreenshotsContentObserver;
import com.zalleria.utils.video.VideoResolutionChanger;
import com.zalleria.xmpp.IQPacketCallback;
import com.zalleria.xmpp.MessagePacketListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class ChatViewActivity extends BaseProximityActionBarActivity implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener, EmojiconGridFragment.OnEmojiconClickedListener, ActivityCompat.OnRequestPermissionsResultCallback, BotChatRowAdapter.OnActionListener {
    static ContactObj contact;
    private static final HashSet<String> disappearingRowsXMPPIDs = new HashSet<>();
    private static long timeOfLastChangeFromDisappearingRowsToNoDisappearingRows = 0;
    private static boolean needClearMessagesAdapter = false;

    private static final HashSet<String> streamUuidsWithCurrentS3UploadManager = new HashSet<>();
    private static final HashMap<String, Long> streamXmppIdToLastLiveStatusMap = new HashMap<String, Long>();
    /**
     * These values are static, so they are shared by every instance of this activity.
     */
    private static int historyLimit = 30;
    private static int scrollSaveIndex = -1;
    private static int scrollSaveTop = -1;
    private FrameLayout cameraLiveStatusWidget;
    private TextView cameraLiveStatusWidgetTitle;
    protected ProgressBar introChatHistoryProgressBar;
    protected LinearLayout introContainer;
    ChatRowAdapter mConversationArrayAdapter;
    StickyListHeadersListViewExtended mConversationView;
    private boolean requestedPermissionsGranted;
    private ScreenshotsContentObserver screenshotWatcher;
    private VideoResolutionChanger videoResolutionChanger;
    private LinearLayout videoStreamExplainer;
    private LiveVideoCameraFragment videoStreamFragment;
    private View videoStreamFragmentContainer;
    private boolean videoStreamFragmentVisible;
    public ArrayList<AndroidUtil.StringIntPair> mentionsPublicTokensAndAtNumbers;
    private boolean sentTyping;
    private boolean waitToFetchChatHistoryAgain;
    private InfiniteScrollViewListener mInfiniteScrollListener;
    private boolean mentionViewVisible;
    private SwipeDismissVerticalBehavior swipeDismissVideoStreamBehavior;

    public ChatRowAdapter getAdapter() {
        return mConversationArrayAdapter;
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
        // The request is dropped without any callback while recording. Otherwise the keyboard and
        // popups are hidden first, and the launch is posted so it runs after the current UI
        // message.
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

    @Override
    public void finish() {
        // While the stream fragment is recording, finish() returns without doing anything, so back
        // presses and other finish calls are ignored until recording stops.
        if (videoStreamFragment != null) {
            if (videoStreamFragment.isRecording()) {
                // ignore attempts to finish the activity while recording
                return;
            }

            // remove the hidden video stream fragment on finish
            if (!videoStreamFragmentVisible && canCommitFragment()) {
                // The hidden stream fragment is removed and executePendingTransactions runs it
                // right away, so the removal is done before the posted finish below runs.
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
                // When this chat is the only activity in its task, MainActivity is started in a
                // fresh cleared task, so closing the chat shows the main screen instead of leaving
                // the app.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        boolean permissionsGranted;

        // An empty result array counts as denied. Any single denial shows the permission dialog.
        // requestedPermissionsGranted is only ever set to true here, never reset.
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
        // The emptiness check runs outside the lock. The timestamp is set on every remove that
        // leaves the set empty, including removing an ID that was never added.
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
            screenshotWatcher.endHandlerThread();
        }
        if (anyRowsDisappearing()) {
            deleteDisappearingRows(this);
        }
    }

    /**
     * The set is cleared under the same lock as the delete, so IDs added by other threads during
     * the delete are not lost. The empty-transition timestamp is not updated here.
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
        // The changer is created on first use, and later calls reuse it.
        if (videoResolutionChanger == null) {
            videoResolutionChanger = new VideoResolutionChanger();
        }
        return videoResolutionChanger;
    }

    public void refreshInfiniteScroller() {
        ListView listView = mConversationView.getWrappedList();
        // 2 is SCROLL_STATE_FLING. The listener is fed a fling state and a top-of-list position,
        // so it re-evaluates as if the user had scrolled to the top.
        mInfiniteScrollListener.onScrollStateChanged(listView, 2);
        mInfiniteScrollListener.onScroll(listView, 0, 0, mConversationView.getCount());
    }

    public void addPhoneNumberResourceIfNecessary(ChatHistoryRow row) {
        // With no JID, the row is left untouched. Phone users get "/" plus their phone number
        // appended as the JID resource.
        if (contact.getJid() == null) {
            return;
        }
        final String contactJid = contact.getJid();
        row.contactjid = contact.getJid();
        if (contact.isPhoneUser()) {
            row.contactjid = row.contactjid + "/" + contact.getPhoneNumber();
            if (contact.isPhoneUserWithoutVCard()) {
                // The vCard lookup uses the JID captured above and runs 1000 ms later on the list
                // view's queue.
                mConversationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addXMPPAction(new XMPPActions.LookUpVCardAction(contactJid, null, null));
                    }
                }, 1000);
            }
        }
    }

    public String addAvatarToVcardStringIfNeeded(ContactObj contact, String vcardString) {
        if (vcardString == null) {
            return null;
        }
        // lastIndexOf puts the photo before the final closing tag. For example,
        // "<vCard><FN>A</FN></vCard>" becomes "<vCard><FN>A</FN><PHOTO>…</PHOTO></vCard>". The
        // type is always written as image/jpeg.
        int indexOfClosingVcardTag = vcardString.lastIndexOf("</vCard>");
        // The input is returned unchanged when there is no closing tag or no cached avatar.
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

    public void scrollWithExpandingDeliveryStatusViewIfNeeded() {
        if (isLastMessageVisible() && !mInfiniteScrollListener.isScrolling()) {
            // The list jumps to the last row only when it is already visible and no scroll is in
            // progress, so a reader further up is not moved.
            mConversationView.setSelection(mConversationArrayAdapter.getCount() - 1);
        }
    }

    public void setVideoStreamFragmentSwipeToDismissDisabled(boolean isDisabled) {
        swipeDismissVideoStreamBehavior.setIsDisabled(isDisabled);
    }

    public static void updateLiveVideoStatus(String xmppID, boolean liveStatus) {
        if (liveStatus) {
            refreshLiveVideoStatus(xmppID);
        } else {
            clearLiveVideoStatus(xmppID);
        }
    }

    public void updateLiveVideoStatusUI(String xmppID, boolean stillLive) {
        refreshView(xmppID);
        if (videoStreamFragmentVisible) {
            videoStreamFragment.updateLiveVideoStatus(xmppID, stillLive);
        }
    }

    public void updateLiveVideoWatcher(ContactObj contactObj, String xmppID, boolean isWatching) {
        if (videoStreamFragment != null) {
            videoStreamFragment.updateLiveVideoWatcher(contactObj, xmppID, isWatching);
        }
    }

    public void showLiveStatus() {
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams)cameraLiveStatusWidget.getLayoutParams();
        // Example: screen 1920, container 1080 and status height 100 give a bottom margin of 740.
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
        // The window is 5000 ms. A refresh at t counts as live at t+4999 but not at t+5000, and at
        // that point the stale entry is removed. Entries that are never checked stay in the map.
        if (System.currentTimeMillis() - lastTime >= 5000) {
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

    public boolean shouldVideoStreamExitViaBack() {
        if (contact == null || contact.getJid() == null) {
            return false;
        }
        // A contact with no JID never exits via back.
        HashSet<String> backSet = PreferenceUtils.getStringSetPreference(getApplicationContext(), "streams_exit_via_back_set");
        return backSet.contains(contact.getJid());
    }

    public void updateVideoStreamExitViaBack() {
        if (contact == null || contact.getJid() == null) {
            return;
        }
        HashSet<String> backSet = PreferenceUtils.getStringSetPreference(getApplicationContext(), "streams_exit_via_back_set");
        if (videoStreamFragmentVisible) {
            // The preference is written only when add or remove actually changes the set. The set
            // mirrors whether the stream fragment is visible for this contact's JID.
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

    public void updateMessagesScrollPosition() {
        // A value of -1 means no position is saved. The adapter is notified first so the new rows
        // exist before the selection is set. smoothScrollBy(0, 0) stops any fling that would move
        // the list after the position is restored. Both saved values are reset together.
        if (scrollSaveIndex != -1) {
            mConversationArrayAdapter.notifyDataSetChanged();
            mConversationView.smoothScrollBy(0, 0);
            mConversationView.setSelectionFromTop(scrollSaveIndex, scrollSaveTop);
            scrollSaveIndex = scrollSaveTop = -1;
            mInfiniteScrollListener.loadFinished();
        }
    }

    public void refreshIntroChatHistoryProgressBarVisibility() {
        int visibility = isFetchingOrProcessingChatHistory() ? View.VISIBLE : View.GONE;
        // The first check uses the state at call time. The posted runnable recomputes the state,
        // so it applies whatever is current when it runs.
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
        // The punch time is the timestamp of the first row that is not a group link action,
        // converted from ms to whole seconds, for example 1500000123456 becomes 1500000123. If
        // there is no such row, the current time is used.
        double punchUnixTime = -1;
        for (ChatHistoryRow row : getHistoryShallowClone()) {
            if (!row.isGroupLinkAction()) {
                punchUnixTime = row.timestamp / 1000;
                break;
            }
        }
        if (punchUnixTime == -1 ) {
            punchUnixTime= System.currentTimeMillis() / 1000;
        }
        final String contactJID = contact.getJid();
        addXMPPAction(new XMPPActions.FetchChatHistoryAction(contactJID, punchUnixTime, new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
                // Any error reply marks the history as fully fetched, so no more fetches happen
                // for this contact.
                if (packet.getError() != null || (packet instanceof IQ && ((IQ)packet).getType() == IQ.Type.error)) {
                    setFetchingAllChatHistoryComplete(contact.getId());
                    return;
                }
                setProcessingFetchedChatHistory(contact.getId());
                List<Packet> packets = MessagePacketListener.parseBundledMessagesPacket(packet);

                // The position is saved before the history rows are inserted, so
                // updateMessagesScrollPosition can return the view to the same row afterward.
                InfiniteScrollViewListener.saveScrollIndexAndTop(mConversationView.getWrappedList());
                MessagePacketListener.processHistoryMessages(packets, getXMPPBinder(), contactJID, true, true);
            }
        }));
    }

    public boolean waitToFetchChatHistoryAgain() {
        return waitToFetchChatHistoryAgain;
    }

    public void setWaitToFetchChatHistoryAgain(boolean waitToFetchChatHistoryAgain) {
        this.waitToFetchChatHistoryAgain = waitToFetchChatHistoryAgain;
        if (!waitToFetchChatHistoryAgain) {
            // Clearing the wait fetches again at once, but only if history is incomplete and one
            // of the first five rows is visible.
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

    public void post(Runnable runnable) {
        // Runnables are silently dropped when the list view does not exist.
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


    class CancelTypingTask extends TimerTask {
        @Override
        public void run() {
            // Only when this status matches are "active" sent and sentTyping cleared. Otherwise
            // sentTyping keeps its value.
            if (contact != null && contact.getSubscriptionStatus() == 4) {
                addXMPPAction(new XMPPActions.SendChatStatusAction(contact, "active"));
                sentTyping = false;
            }
        }
    }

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

            // The flag is consumed here: it is read, then reset to true, so one false value skips
            // exactly one selection change. It is reset only when the checks above pass.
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

            if (selStart == selEnd) {
                chatViewActivity.updateMentionViewIfNeeded(text, selStart, true);

                if (chatViewActivity.mentionViewVisible) {
                    // Find the mention the cursor is inside
                    int atNumber = 0;
                    // The '@' characters before the cursor are counted. For example, "hi @a @b"
                    // with the cursor at the end gives 2. The cursor is inside a mention when a
                    // stored mention has that at-number.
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
                // A range selection always hides the mention view and clears the flag.
                chatViewActivity.hideMentionIfNeeded(true);
                cursorMovedToWithinMention = false;
            }
        }

        // clear IME_FLAG_NO_ENTER_ACTION so the keyboard shows its enter action
        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
            // This is applied after super has filled outAttrs, so the cleared flag is not
            // overwritten.
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            return inputConnection;
        }

        @Override
        public boolean isSuggestionsEnabled() {
            return false;
        }
    }
}
