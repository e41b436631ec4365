package com.zalleria.ui.activities;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.segment.analytics.Properties;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.adapters.ChatRowAdapter;
import com.zalleria.ui.fragments.SubGroupsFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.ui.widget.StickyListHeadersListViewExtended;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.ScreenshotsContentObserver;
import com.zalleria.utils.VideoUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ChatViewActivity extends BaseProximityActionBarActivity
        implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener, ActivityCompat.OnRequestPermissionsResultCallback,
        BotChatRowAdapter.OnActionListener {

    protected DrawerLayout drawerLayout;

    static ContactObj contact;

    /**
     * Shared by every instance of this activity for the life of the process, keyed by contact id.
     * Lists are created lazily by the accessors below, so callers never receive null.
     */
    private static final SparseArray<ArrayList<ChatHistoryRow>> chatHistories = new SparseArray<>();
    /**
     * Contact ids whose history has been fully loaded. It is static, so the flag survives this
     * activity being recreated.
     */
    private static HashSet<Integer> finishedLoadingChats = new HashSet<>();
    // Per-chat fetch status: 0 not fetching, 1 fetching, 2 processing, 3 initial fetching complete
    private static SparseIntArray fetchingChatHistoryChatStatusMap = new SparseIntArray();
    private ScreenshotsContentObserver screenshotWatcher;
    ChatRowAdapter mConversationArrayAdapter;
    private boolean doNotAnimateTitleOnUpdate;
    private boolean mEmojisVisible;
    private TextView mSubtitleTV;
    FrameLayout mChatbarContainer;

    UIUpdater mTitleUpdater;
    StickyListHeadersListViewExtended mConversationView;

    private int keyboardHeight;

    private SubGroupsFragment subGroupsFragment;
    private boolean videoStreamFragmentVisible;
    private int drawerStatus;
    private boolean haveOpenedGroupDrawer;
    private boolean haveOpenedSubgroupDrawer;
    private boolean refreshDrawerContactOnClose;
    private int subgroupPreviewMode;
    private MenuItem infoMenuItem;

    /**
     * A null text or one equal to the current subtitle is ignored. A layout weight of 0 marks the
     * subtitle as hidden (see collapseSubtitle), and a weight of 0.5 shows it.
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
                // doNotAnimateTitleOnUpdate is a one-shot flag: the next subtitle update consumes
                // it and skips the animation.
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
     * Weight 0 is the hidden marker that setSubtitleWithAnimation tests, so keep the two in step.
     */
    private void collapseSubtitle() {
        mSubtitleTV.setText("");
        mSubtitleTV.setAlpha(0);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f);
        mSubtitleTV.setLayoutParams(param);
    }

    private void fadeIn(final View view, int duration) {
        // Sets alpha directly on each frame, from 0 up to 1. setFillAfter keeps the view fully
        // opaque when the animation ends.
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

    private String formatLastSeenDate(Date lastSeenDate) {
        String formatedDate = AndroidUtil.prettyTimeFormat(lastSeenDate);
        return getString(R.string.active) + " " + formatedDate;
    }

    public static void clearHistoryForContact(ContactObj contact) {
        chatHistories.remove(contact.getId());
    }

    public static ArrayList<ChatHistoryRow> getHistoryShallowClone() {
        return getContactHistoryShallowClone(contact.getId());
    }

    /**
     * Returns a copy of the list, so callers can iterate without seeing later edits. The rows
     * themselves are shared, so changing a row changes the cache.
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
     * Returns the live cached list. Edits go straight into the shared history, unlike the clone
     * above.
     */
    public static ArrayList<ChatHistoryRow> getContactHistoryForEditing(int contactid) {
        if (chatHistories.get(contactid) == null) {
            chatHistories.put(contactid, new ArrayList<ChatHistoryRow>());
        }
        return chatHistories.get(contactid);
    }

    /**
     * Searches from the end, so when several rows share an xmppid the one nearest the end wins.
     * Returns null when there is no match.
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
     * Matches by identity (==), not equals, so the caller must pass the exact cached instance.
     * Only the match nearest the end is removed.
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
     * Inserts the whole collection before the existing rows, keeping its internal order.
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
        // Solo chats and subgroup preview mode 1 count as complete because no server fetch is
        // tracked for them. SparseIntArray returns 0 for unknown ids, which reads as "not
        // fetching".
        return contact.isSoloChat()
                || subgroupPreviewMode == 1
                || fetchingChatHistoryChatStatusMap.get(contact.getId()) == 3;
    }

    public boolean isFetchingOrProcessingChatHistory() {
        return contact != null
                && !contact.isSoloChat()
                && subgroupPreviewMode != 1
                && (fetchingChatHistoryChatStatusMap.get(contact.getId()) == 1
                || fetchingChatHistoryChatStatusMap.get(contact.getId()) == 2);
    }

    /**
     * Ids of 0 or below are ignored, so they never get a status and always read as 0.
     */
    public static void setFetchingAllChatHistoryComplete(int contactID) {
        if (contactID > 0) {
            fetchingChatHistoryChatStatusMap.put(contactID, 3);
        }
    }

    public static void setFetchingChatHistory(int contactID, boolean state) {
        if (contactID > 0) {
            fetchingChatHistoryChatStatusMap.put(contactID, state
                    ? 1
                    : 0);
        }
    }

    public static void setProcessingFetchedChatHistory(int contactID) {
        if (contactID > 0) {
            fetchingChatHistoryChatStatusMap.put(contactID, 2);
        }
    }

    /**
     * Decides if last message is visible to make a decision whether we should
     * scroll down to it
     *
     * @return true if last message is visible
     */
    public boolean isLastMessageVisible() {
        // True only when the final adapter row is the last visible position. A partly scrolled
        // list returns false.
        int lastVisibleItem = mConversationView.getLastVisiblePosition();
        int totalCount = mConversationArrayAdapter.getCount();
        return (lastVisibleItem == (totalCount - 1));
    }

    /**
     * Removes from the passed collection the messages that the adapter already contains
     */
    protected void removeDuplications(Collection<ChatHistoryRow> newmsgs) {
        // Mutates the caller's collection, so its iterator must support remove. Does nothing when
        // the adapter does not exist yet.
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

    @Override
    public void onAction(String actionId) {
        // TODO: refactor if there will be more actions
        switch (actionId) {
            // Both bot actions lead to the same start-chat screen. Unknown ids are only logged.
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

    private void showStartChatScreen(String actionId) {
        Intent creatingIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity and drops the activities above it. This chat
        // is then finished explicitly.
        creatingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        creatingIntent.putExtra("from_bot", actionId);
        startActivity(creatingIntent);
        finish();
    }

    protected void notifyLastMessagesLoaded() {

    }

    @Override
    public void onStop() {
        super.onStop();
        mTitleUpdater.stopUpdates();
        if (contact != null) {
            // An "inactive" chat status is sent only for contacts whose subscription status is 4.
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

        // The screenshot observer stays registered while the app is still in the foreground. It is
        // removed only once the app has left the foreground.
        if (screenshotWatcher != null && MyInfo.isInForeground() == false) {
            ChatViewActivity.this.getContentResolver().unregisterContentObserver(screenshotWatcher);
            screenshotWatcher.setIsRegistered(false);
        }

        updateVideoStreamExitViaBack();
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mConversationArrayAdapter != null) {
            // Max message sizes depend on display size, so they are recomputed when the
            // orientation changes.
            int w = ViewUtils.getDisplaySize(this).x;
            int h = ViewUtils.getDisplaySize(this).y;
            mConversationArrayAdapter.calculateMaxMessagesSize(w, h);
        }
    }

    public void triggerTitleUpdate() {
        if (mTitleUpdater != null) {
            reloadContact();
            // The contact was removed on reload, so this chat can no longer be shown.
            if (contact == null) {
                finish();
            } else {
                // While refreshDrawerContactOnClose is set, the subgroup list is not refreshed
                // here.
                if (subGroupsFragment != null && !refreshDrawerContactOnClose) {
                    subGroupsFragment.refresh();
                }
                if (contact.isChannel()) {
                    // Membership status 5 ends preview mode. Preview and intro views are rebuilt
                    // on the UI thread because this method may be called from elsewhere.
                    if (subgroupPreviewMode == 1 && contact.getContactOrMembershipStatus() == 5) {
                        subgroupPreviewMode = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initChannelPreviewIfNeeded();
                                initIntro();
                            }
                        });
                    } else if (subgroupPreviewMode == 0
                            && contact.getContactOrMembershipStatus() != 5) {
                        finish();
                        return;
                    }
                }
                mTitleUpdater.forceRemoteUpdate();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // With no contact there is no menu to show.
        if (contact == null) {
            return false;
        }
        inflater.inflate(R.menu.chatviewmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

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
        // Adding people is offered only for channels that are not in preview mode.
        if (!contact.isChannel() || subgroupPreviewMode != 0) {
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
                openDrawer(true);
                if (contact != null) {
                    // Records the first drawer open for each chat kind in preferences. The fields
                    // avoid writing the preference again.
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
        intent.putExtra("choose_behavior", 7);
        // Current roster members are excluded from selection. The result comes back with request
        // code 2001.
        intent.putIntegerArrayListExtra("excluded", getGroupRosterContactsIDs(contact));
        if (contact.getColor() != null) {
            intent.putExtra("theme_color", contact.getColor());
        }
        startActivityForResult(intent, 2001);
    }

    @NonNull
    public ArrayList<Integer> getGroupRosterContactsIDs(ContactObj contactObj) {
        ArrayList<Integer> currentContacts = new ArrayList<Integer>();
        // Only roster JIDs that resolve to known contacts end up in the list.
        Set<String> rosterJIDs = contactObj.getGroupRosterShallowClone();
        List<ContactObj> contacts = getContactsStateManager().getContactsByJIDOrPublicToken(rosterJIDs);
        for (ContactObj contact : contacts) {
            currentContacts.add(contact.getId());
        }
        return currentContacts;
    }

    private boolean openDrawer(boolean isInertial) {
        // The drawer is refused when it is missing or already open, for bot chats, and while video
        // streaming is shown. A pending drawerStatus of 1 is reset to 0 in that case.
        if (drawerLayout == null || drawerLayout.isDrawerOpen(Gravity.RIGHT) || !isNotBotChat() || videoStreamFragmentVisible) {
            if (drawerStatus == 1) {
                drawerStatus = 0;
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
        // Only channels expect a result, with request code 24. Other chats open the info screen
        // without one.
        if (contact.isChannel()) {
            AnalyticsUtils.track("Subgroup Settings Pressed");
            startActivityForResult(intent, 24);
        } else {
            startActivity(intent);
            return;
        }
    }

    /**
     * This checks if something went wrong so the message should not be sent.
     */
    private boolean shouldNotSendMessageDueToIssue() {
        // A true result blocks sending. A pending contact only triggers a warning, and bots get no
        // warning at all.
        boolean send = false;

        if (contact == null) {
            showToast(getResources().getString(R.string.sending_message_error));
            send = true;
        } else if (contact.isSoloChat()) {
            if (PreferenceUtils.getUserIsBlocked(this, contact.getJid())) {
                showToast(getResources().getString(R.string.sending_message_to_blocked_user_error));
                send = true;
            } else if (contact.shouldShowMessagesAsPending() && !contact.isZalleriaBot()) {
                showToast(getResources().getString(R.string.pendinge_message, contact.getDisplayableName()));
            }
        }
        return send;
    }

    private void showToast(String errorMessage) {
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        // The toast is lifted above the keyboard and the chat bar so neither hides it.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                keyboardHeight + mChatbarContainer.getHeight());
        toast.show();
    }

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
            row.deliverystatus = 0;
            // A random xmppid lets the stored row be matched later, for example by
            // getContactHistoryRowByXMPPID.
            row.xmppid = UUID.randomUUID().toString();
            row.setVoiceData(voice);
            row.setVoiceDuration(duration);
            // The row is stored and the view refreshed before sending, so the outgoing message
            // appears at once with delivery status 0.
            getChatViewStateManager().storeNewMessage(row);
            updateOnce(true);
            MessageSender.sendMessage(this, row);
        }
    }

    public void sendMedia(Uri uri) {
        if (!shouldNotSendMessageDueToIssue()) {
            ChatHistoryRow row = new ChatHistoryRow();
            row.fulljidwithresource = MyInfo.getMyJID();
            row.isoutgoing = true;
            // Media rows set contactjid directly instead of calling
            // addPhoneNumberResourceIfNecessary.
            row.contactjid = contact.getJid();
            row.fullImgLocalUri = uri.toString();
            row.publictoken = this.contact.getPublictoken();
            row.temptoken = this.contact.getLastSeenTempTokenWithExpiry();
            row.senderId = MyInfo.getMyPublicToken();
            row.timestamp = System.currentTimeMillis();
            row.deliverystatus = 0;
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
            row.deliverystatus = 0;
            row.xmppid = UUID.randomUUID().toString();
            row.fullImgURL = gifURL;
            // A failed preview is only logged. The GIF is still stored and sent.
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

}
