package com.zalleria.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.ui.ReactionsView;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ImageGalleryActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.magicwords.MagicWordEvent;
import com.zalleria.ui.magicwords.MagicWordPoll;
import com.zalleria.ui.magicwords.MagicWordsUtils;
import com.zalleria.utils.CommonUtils;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Backs a sticky-header chat list. Rows are rebound in place through the view cached on each
 * ChatHistoryRow. Selection mode takes priority over every tap action.
 */
public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements StickyListHeadersAdapter {

    /**
     * Synchronized so that single calls are atomic. Any iteration still has to hold the list's
     * lock, as contains() does.
     */
    protected final List<ChatHistoryRow> values = Collections.synchronizedList(new ArrayList<ChatHistoryRow>());

    private ChatViewActivity mChatViewActivity;
    private ChatViewStateManager chatViewStateManager;
    private StickyListHeadersListView mListView;
    private ContactObj chatContact;
    private final DateFormat DATE_FORMAT;
    private ArrayList<ChatHistoryRow> linksBeingParsed = new ArrayList<>();

    /**
     * Holds one message id per status. Setting an unknown status does nothing, and getting one
     * returns null.
     */
    public class LastDeliveryStatusMessagesOfTypeIdHolder {
        public static final int DELIVERY_STATUS_TYPE_SENT = 0;
        public static final int DELIVERY_STATUS_TYPE_DELIVERED = 1;
        public static final int DELIVERY_STATUS_TYPE_READ = 2;

        private String sentLastMessageId;
        private String deliveredLastMessageId;
        private String readLastMessageId;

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
     * Current ids used for drawing. The second holder collects results until the animation ends.
     */
    private LastDeliveryStatusMessagesOfTypeIdHolder lastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();
    private LastDeliveryStatusMessagesOfTypeIdHolder newLastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();

    /**
     * Maps an outgoing message id to the group members whose read mark is shown on it.
     */
    private HashMap<String, ArrayList<String>> lastReadMessageIdsToGroupRosterJidsMap = new HashMap<>();
    private HashMap<String, ArrayList<String>> newLastReadMessageIdsToGroupRosterJidsMap = new HashMap<>();
    private HashSet<String> loadedReadGroupMessageIds = new HashSet<>();

    private boolean deliveryStatusAnimate = false;

    private int currentTimeAnimationShiftValue;
    private int bubblesLeftRightMargins;
    private int timeWidth;
    private boolean showTime;

    /**
     * Animates the bubble shift between the side margin and the time width over 250 ms. Every
     * frame re-applies the shift to visible rows only.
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

                updateTimestampMarginsForVisibleRows();
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A full rebind at the end brings rows that were off screen or recycled during the
                // animation to the final state.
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
        ContactObj chatContact = ChatViewActivity.getContact();
        int datArraycount = getCount();

        LastDeliveryStatusMessagesOfTypeIdHolder updatedLastMessageTimestampsOfDeliveryStatusTypes;

        // A refresh for a new status fills the pending holder and leaves the current one in place.
        // setDeliveryStatusAnimate(false) promotes the pending holder later.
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

            loadedReadGroupMessageIds.clear();

            HashSet<String> readerJidsAlreadySeenAndShown = new HashSet<>();
            HashSet<String> readerJidsAlreadySeenButNotShown = new HashSet<>();

            // Readers collected from a row are attached to the nearest outgoing row at or before
            // it. Each reader is attached only once, on the newest such row. Example: with rows
            // A(out), B(in, read by x), C(out, read by x,y), C gets [x,y] and A gets nothing.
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

                // Incoming rows only feed readers into the pending set. Only outgoing rows receive
                // them.
                if (row.isoutgoing) {
                    if (readerJidsAlreadySeenButNotShown.size() > 0) {
                        updatedLastReadTimestampsToGroupRosterJidsMap.put(row.xmppid, new ArrayList<>(readerJidsAlreadySeenButNotShown));
                        readerJidsAlreadySeenAndShown.addAll(readerJidsAlreadySeenButNotShown);
                        readerJidsAlreadySeenButNotShown.clear();
                    } else if (readerJidsAlreadySeenAndShown.size() == 0 && row.deliverystatus == 1 && updatedLastMessageTimestampsOfDeliveryStatusTypes.getLastDeliveryStatusMessageOfTypeId(LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_SENT) == null) {
                        updatedLastMessageTimestampsOfDeliveryStatusTypes.setLastDeliveryStatusMessageOfTypeId(
                                LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_SENT,
                                row.xmppid
                        );
                    }

                    // Marks this row and every older outgoing row once any reader has been shown
                    // on a newer or equal row.
                    if (readerJidsAlreadySeenAndShown.size() > 0) {
                        loadedReadGroupMessageIds.add(row.xmppid);
                    }
                }
            }
        } else {
            int lastRowsOfDeliveryStatusTypesFound = 0;

            for (int count = datArraycount - 1; count >= 0; count--) {
                ChatHistoryRow row = values.get(count);
                if (row.isoutgoing) {
                    int deliveryStatusType = -1;
                    // A nonzero readTimestamp ranks as read whatever deliverystatus holds.
                    // Otherwise 2 means delivered and 1 means sent.
                    if (row.readTimestamp != 0) {
                        deliveryStatusType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_READ;
                    } else if (row.deliverystatus == 2) {
                        deliveryStatusType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_DELIVERED;
                    } else if (row.deliverystatus == 1) {
                        deliveryStatusType = LastDeliveryStatusMessagesOfTypeIdHolder.DELIVERY_STATUS_TYPE_SENT;
                    }
                    if (deliveryStatusType != -1) {

                        // Keeps only the newest row per status, because the walk runs from newest
                        // to oldest.
                        if (updatedLastMessageTimestampsOfDeliveryStatusTypes.getLastDeliveryStatusMessageOfTypeId(deliveryStatusType) == null) {
                            updatedLastMessageTimestampsOfDeliveryStatusTypes.setLastDeliveryStatusMessageOfTypeId(deliveryStatusType, row.xmppid);

                            lastRowsOfDeliveryStatusTypesFound++;
                        }

                        // Stops early once all three statuses have a row. Older rows cannot change
                        // the result.
                        if (lastRowsOfDeliveryStatusTypesFound == 3) {
                            break;
                        }
                    }
                }
            }
        }
    }

    public void setDeliveryStatusAnimate(boolean deliveryStatusAnimate) {
        // Promotes the pending results only on a true-to-false change. After this, the current and
        // pending group maps refer to the same map object until the next refresh replaces one of
        // them.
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

    public void refreshView(final ChatHistoryRow row) {
        if ((row == null) || (row.rowView == null)) {
            return;
        }

        // Only visible rows are checked, and rows are matched by identity. A row that is off
        // screen is picked up at its next normal bind.
        final int lastPosition = mListView.getLastVisiblePosition();
        int firstPosition = mListView.getFirstVisiblePosition();

        for (int index = lastPosition; index >= firstPosition; --index) {
            ChatHistoryRow data = getItem(index);
            if (row == data) {
                final int position = index;
                // The position is captured now, but the bind runs later on the UI thread with the
                // row's existing view.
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
     * Matches on xmppid, so xmppId must not be null. Only the first visible match, counted from
     * the bottom, is rebound.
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

    private void updateTimestampMarginsForVisibleRows() {
        int lastPosition = mListView.getLastVisiblePosition();
        int firstPosition = mListView.getFirstVisiblePosition();
        for (int index = lastPosition; index >= firstPosition; --index) {
            ChatHistoryRow data = getItem(index);
            if ((data == null) || (data.rowView == null)) {
                continue;
            }
            ChatRowViewHolder viewHolder = (ChatRowViewHolder) data.rowView.getTag(R.id.TAG_ROW_VIEW);
            // The time text is set only while time is shown. Hidden rows keep their old text until
            // the next bind.
            if (showTime) {
                viewHolder.timeView.setText(DATE_FORMAT.format(data.timestamp));
            }
            updateTimeIfNeeded(viewHolder, data);
        }
    }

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
                intent.putExtra("starting_timer", row.disappearingCounter);
                mChatViewActivity.startActivity(intent);
            }
        }
    }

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

                // A disappearing message whose timer has not started plays its video or starts its
                // timer. It does not open the gallery.
                if (isDisappearingButNotStarted(row)) {
                    if (row.isVideo()) {
                        ChatRowAdapter.this.playVideo(row, viewHolder);
                    } else {
                        startTimerBeforeRemove(row, -1);
                    }
                } else {
                    Intent intent = new Intent(ChatRowAdapter.this.getContext(),
                            ImageGalleryActivity.class);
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

    public void setChatContact(ContactObj chatContact) {
        this.chatContact = chatContact;
    }

    /**
     * ArrayAdapter switches automatic notification back on in notifyDataSetChanged. Turning it off
     * again here means every add or remove must be followed by an explicit notifyDataSetChanged.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        setNotifyOnChange(false);
    }

    public boolean contains(ChatHistoryRow rowForCheck) {
        boolean duplicate = false;
        // An empty list returns false without taking the lock.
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
     * Returns a list index, not a message id. The result is -1 when no later live video exists. If
     * the row is not in the list, indexOf gives -1 and the search starts at index 0. Example: row
     * at 3 with live videos at 5 and 7 returns 5.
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
     * Collects every later unread live video, not only consecutive ones. The order is oldest to
     * newest.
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

    public class HeaderViewHolder {
        TextView text;
    }

    /**
     * Creating the callback registers the row as being parsed. Completion always unregisters it,
     * even when no result arrives.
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

            if (parsedLinksArray != null) {
                try {
                    // The links are stored on the row before any checks run. If the array is
                    // empty, getJSONObject(0) throws and the row is not refreshed, but the links
                    // stay stored.
                    row.magicInfo.put("links", parsedLinksArray);
                    JSONObject object = parsedLinksArray.getJSONObject(0);

                    // Only a non-empty title on the first link persists the message. An empty
                    // title still refreshes the view.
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
