package com.zalleria.ui.adapters;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.MessageErrorOptionsDialog;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.utils.ChatViewAnimationHelper;
import com.zalleria.utils.AndroidUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter for chat history rows with sticky headers. This part turns @-mentions into clickable
 * spans and drives the status line under outgoing messages. That line animates when a message
 * stops or starts being the latest of its kind.
 */
public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow>  implements
        StickyListHeadersAdapter {

    public static String DELIVERY_STATUS_SENT;
    public static String DELIVERY_STATUS_DELIVERED;
    public static String DELIVERY_STATUS_FAILED_TO_SEND;
    public static String DELIVERY_STATUS_NO_NETWORK;
    private SimpleDateFormat readStatusTimeFormatter;
    private List<ChatHistoryRow> mSelectedRows = new ArrayList<>();
    /**
     * The previous and current snapshots of the latest message id for each status type. Comparing
     * the two tells a row whether its label should fade in, fade out, cross-fade or stay.
     */
    private LastDeliveryStatusMessagesOfTypeIdHolder lastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();
    private LastDeliveryStatusMessagesOfTypeIdHolder newLastDeliveryStatusMessagesOfTypeIds = new LastDeliveryStatusMessagesOfTypeIdHolder();
    /**
     * Group message id mapped to the roster jids that have read it, in a previous and a current
     * snapshot. A stored list may be empty.
     */
    private HashMap<String, ArrayList<String>> lastReadMessageIdsToGroupRosterJidsMap = new HashMap<>();
    private HashMap<String, ArrayList<String>> newLastReadMessageIdsToGroupRosterJidsMap = new HashMap<>();
    /**
     * Group message ids in this set are rendered as read (status 7), whatever their deliverystatus
     * says.
     */
    private HashSet<String> loadedReadGroupMessageIds = new HashSet<>();
    /**
     * When false, status labels are set directly from the previous snapshot with no transitions.
     */
    private boolean deliveryStatusAnimate = false;
    private ContactObj chatContact;
    private ChatViewActivity mChatViewActivity;
    private Drawable readEyeDrawable;


    /**
     * Each sortedMentions entry is "<n> <publicToken>", where n is the 1-based position of the '@'
     * it belongs to in the message body. For example, "2 abc" marks the second '@'.
     */
    public void renderMentions(ChatRowViewHolder viewHolder, final ChatHistoryRow row) {
        int atCount = 0;
        int mentionsIndex = 0;
        int mentionsCount = row.sortedMentions.size();
        final String message = row.messagebody;
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);

        // Walks every '@' in order. atCount tracks which occurrence the current one is.
        int atIndex = message.indexOf('@');
        try {
            // Stops once every mention entry has been matched, even if more '@' characters follow.
            while (atIndex != -1 && mentionsIndex < mentionsCount) {
                atCount++;
                try {
                    // mentionsIndex only advances on a match, so entries must be sorted by
                    // ascending n. An entry whose n never matches blocks all later entries.
                    final String [] mentionAtNumberAndPublicTokenSplit = row.sortedMentions.get(mentionsIndex).split(" ");
                    int atNumberForMention = Integer.parseInt(mentionAtNumberAndPublicTokenSplit[0]);
                    if (atNumberForMention == atCount) {
                        mentionsIndex++;
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                // Taps on a mention do nothing while any rows are selected, so
                                // selection mode isn't interrupted by opening a profile.
                                if (mSelectedRows.size() == 0) {
                                    openProfileScreen(null, mentionAtNumberAndPublicTokenSplit[1]);
                                }
                            }
                        };

                        // The span covers the '@' up to the next space, or to the end of the
                        // message if no space follows.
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
                    // A malformed entry ends mention parsing. The finally block still sets the
                    // text, keeping any spans added before the failure.
                    e.printStackTrace();
                    return;
                }
            }
        }
        finally{
            viewHolder.message_body.setText(ssb);
        }
    }


    /**
     * Shows one status label per status type, and only on the message that is currently the latest
     * of that type. Transitions are computed by comparing the previous and current snapshots.
     */
    private void renderDeliveryOrReadStatus(final ChatRowViewHolder viewHolder, final ChatHistoryRow row, boolean isGroupChat) {
        // A view flagged with transient state is left exactly as it is; nothing in it is rebound.
        if (!ViewCompat.hasTransientState(viewHolder.rowView)) {
            // Pending chats, incoming messages and deliverystatus 3 never show a label. The
            // compound drawable is cleared because recycled views may still carry the group-read
            // eye icon.
            if (chatContact.shouldShowMessagesAsPending() || !row.isoutgoing || row.deliverystatus == 3) {
                viewHolder.message_delivery_status.setVisibility(View.GONE);
                ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);} else {
                // Type index used in the snapshots: 0 = sent (deliverystatus 1), 1 = delivered
                // (deliverystatus 2), 2 = read (nonzero readTimestamp). It stays -1 when none
                // applies.
                int deliveryStatusLastMessageType = -1;
                if(!isGroupChat) {
                    if (row.readTimestamp != 0)
                        deliveryStatusLastMessageType = 2;
                    else if (row.deliverystatus == 2)
                        deliveryStatusLastMessageType = 1;
                    else if (row.deliverystatus == 1)
                        deliveryStatusLastMessageType = 0;
                }else{
                    // Group chats only track "sent" here. Group read state comes from the jid maps
                    // instead.
                    if(row.deliverystatus == 1)
                        deliveryStatusLastMessageType = 0;
                }

                // Stays null when the type is -1, so the equals checks against it below are false
                // for such rows.
                String newLastMessageOfDeliveryStatusTypeId = null;
                if (deliveryStatusLastMessageType != -1)
                    newLastMessageOfDeliveryStatusTypeId = newLastDeliveryStatusMessagesOfTypeIds
                            .getLastDeliveryStatusMessageOfTypeId(deliveryStatusLastMessageType);
                // Checked in both chat kinds, because a row can move from "sent" to any later
                // state.
                boolean wasPreviousLastSentMessage = row.xmppid
                        .equals(lastDeliveryStatusMessagesOfTypeIds
                                .getLastDeliveryStatusMessageOfTypeId(0));

                boolean wasPreviousLastReceivedMessage = false;
                boolean wasPreviousLastReadMessage = false;
                boolean wasPreviousGroupReadMessage = false;
                boolean isCurrentGroupReadMessage = false;
                String previousGroupReadNames = "";
                String currentGroupReadNames = "";


                if(!isGroupChat) {
                    wasPreviousLastReceivedMessage = row.xmppid
                            .equals(lastDeliveryStatusMessagesOfTypeIds
                                    .getLastDeliveryStatusMessageOfTypeId(1));
                    wasPreviousLastReadMessage = row.xmppid
                            .equals(lastDeliveryStatusMessagesOfTypeIds
                                    .getLastDeliveryStatusMessageOfTypeId(2));
                }else{
                    wasPreviousGroupReadMessage = lastReadMessageIdsToGroupRosterJidsMap.containsKey(row.xmppid);
                    isCurrentGroupReadMessage = newLastReadMessageIdsToGroupRosterJidsMap.containsKey(row.xmppid);

                    if (wasPreviousGroupReadMessage) {
                        ArrayList<String> jidsThatReadMessage = lastReadMessageIdsToGroupRosterJidsMap.get(row.xmppid);
                        Iterator<String> oldReadNamesIter = jidsThatReadMessage.iterator();
                        if (oldReadNamesIter.hasNext()) // to make sure that there's something in the list since the map could've saved an empty array list
                        {
                            ContactsStateManager manager = mChatViewActivity.getContactsStateManager();
                            // Shows at most four first names. Jids with no known contact are
                            // skipped and don't use up one of the four slots.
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
                            int remainingReadNamesCount = jidsThatReadMessage.size() - i + notFoundContactsCount;
                            if (remainingReadNamesCount > 0)
                                contactFirstNames.add("+" + remainingReadNamesCount);
                            previousGroupReadNames = TextUtils.join(", ", contactFirstNames);
                        }
                    }if (isCurrentGroupReadMessage) {
                        // Same name list as above, built from the current snapshot instead of the
                        // previous one.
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
                            int remainingReadNamesCount = jidsThatReadMessage.size() - i + notFoundContactsCount;
                            if (remainingReadNamesCount > 0)
                                contactFirstNames.add("+" + remainingReadNamesCount);
                            currentGroupReadNames = TextUtils.join(", ", contactFirstNames);
                        }
                    }
                }



                // Cleared first so a recycled view doesn't keep the failed-message listener set in
                // case 4.
                viewHolder.message_delivery_status.setOnClickListener(null);
                final int deliveryStatus;
                // 7 is a synthetic "read" state, not a stored deliverystatus. It takes priority
                // over any delivery value the row holds.
                if(row.readTimestamp != 0  || loadedReadGroupMessageIds.contains(row.xmppid))
                    deliveryStatus = 7;
                else
                    deliveryStatus = row.deliverystatus;

                // Cases 1, 2 and 7 share one pattern. If the row is now the latest of its type, it
                // cross-fades from the label it previously held, keeps that label, or fades in. If
                // it lost that role, it fades out its old label. Otherwise it is hidden.
                switch (deliveryStatus) {
                    case 0:

                        // An unsent message only shows a label while the device is offline.
                        if (!AndroidUtil.isConnectedToInternet(mChatViewActivity)) {
                            setMessageDeliveryStatusVisible(viewHolder);
                            viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_NO_NETWORK);
                        } else
                            viewHolder.message_delivery_status.setVisibility(View.GONE);
                        ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        break;

                    case 1:
                        // Only the current snapshot decides which row gains the label.
                        // Previous-snapshot flags decide what it animates from.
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
                            // Made visible first to reset margin and alpha, then possibly hidden
                            // again. Without animation the label comes from the previous snapshot.
                            setMessageDeliveryStatusVisible(viewHolder);
                            if (wasPreviousLastSentMessage)
                                viewHolder.message_delivery_status.setCurrentText(DELIVERY_STATUS_SENT);
                            else
                                viewHolder.message_delivery_status.setVisibility(View.GONE);
                        }
                        ((TextView) viewHolder.message_delivery_status.getCurrentView()).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        break;

                    // A failed message always shows its label, whatever the snapshots say, and
                    // tapping it opens the error options dialog.
                    case 4:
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

                    case 2:
                        if (deliveryStatusAnimate) {
                            if (row.xmppid
                                    .equals(newLastMessageOfDeliveryStatusTypeId)) {
                                // Checked from the earliest state up, so a row that was last
                                // "sent" cross-fades "sent" to "delivered".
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

                    case 7:
                        if(!isGroupChat) {
                            // readTimestamp is in milliseconds since the epoch and is formatted
                            // into the localized "read" string.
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
                                // Group rows use the current read map rather than the type
                                // snapshot to decide whether they hold the read label.
                                if (isCurrentGroupReadMessage) {

                                    if (wasPreviousLastSentMessage) {
                                        setMessageDeliveryStatusVisible(viewHolder);
                                        ChatViewAnimationHelper.initializeDeliveryStatusTextTransitionAnim(mChatViewActivity, viewHolder, DELIVERY_STATUS_SENT, currentGroupReadNames, row);

                                    } else if (wasPreviousGroupReadMessage) {
                                        setMessageDeliveryStatusVisible(viewHolder);
                                        // A row already showing reader names cross-fades from the
                                        // old name list to the new one.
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
                                // The eye icon is set after this branch, even when the label ends
                                // up hidden.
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

    private void setMessageDeliveryStatusVisible(ChatRowViewHolder viewHolder) {
        // Resets bottom margin and alpha along with visibility, so a view whose margin or alpha
        // was changed earlier shows at full opacity in its normal place.
        final ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) viewHolder.message_delivery_status.getLayoutParams());
        layoutParams.bottomMargin = 0;
        viewHolder.message_delivery_status.setAlpha(1.f);
        viewHolder.message_delivery_status.setVisibility(View.VISIBLE);
    }

}
