/*
 * Routes chat messages, delivery receipts, read ("seen") notices and reactions between three
 * places: the chat history store, the contacts manager, and the chat screen registered in the
 * static currentFragment. A new message goes through storeNewMessage, which does analytics,
 * records a recent-activity time, updates the contact's chat history status, runs magic-word
 * handling, saves the contact, inserts the row into ChatViewActivity's in-memory history, persists
 * it and refreshes the screen if it shows that chat. Receipts and seen notices update delivery or
 * read state both in storage and on any matching in-memory row, and screen refreshes are batched
 * through one delayed runnable on the main looper. The chat history and reaction stores are
 * created lazily per instance and dropped by resetContext, while the fragment, timestamp map and
 * handler are static and shared by every instance.
 */
package com.zalleria.statemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.zalleria.dal.ChatHistory;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.ReactionEvent;
import com.zalleria.dal.ReactionEventObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.magicwords.MagicWordsUtils;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.xmpp.ProximityXMPPService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class ChatViewStateManager extends StateManager {

    /**
     * Shared by every instance and set only through setFragment; null means no chat screen is
     * registered, and most screen updates below check it first.
     */
    static ChatViewActivity currentFragment = null;
    /**
     * Keyed by a row's public token when it has one, otherwise by its contact jid; each value is
     * the wall-clock time storeNewMessage ran, not the message timestamp, and hasRecentMessageFor
     * compares it against a 5000 ms window. Entries are overwritten but never removed here.
     */
    static HashMap<String, Date> lastMessageTimestamps = new HashMap<>();
    /**
     * Bound to the main looper, so everything posted through it runs on the UI thread whatever
     * thread posts it.
     */
    static Handler mHandler = new Handler(Looper.getMainLooper());
    ChatHistory cachedORM = null;
    ReactionEvent reactionORM = null;
    /**
     * Its isPosted flag lets refreshDelayedDeliveryStatusAnimationUpdate merge many refresh
     * requests into one delayed run.
     */
    private DelayedDeliveryStatusAnimationUpdateRunnable delayedDeliveryStatusAnimationUpdate =
            new DelayedDeliveryStatusAnimationUpdateRunnable();

    private ChatViewStateManager(Context ctx, StateManagerLoader utils) {
        super(ctx, utils);
    }

    /**
     * Built on first use with the current context; after releaseORM or resetContext the next call
     * builds a new store.
     */
    private ChatHistory getORM() {
        if (cachedORM == null) {
            cachedORM = new ChatHistory(getContext());
        }
        return cachedORM;
    }

    @Override
    public void releaseORM() {
        if (cachedORM != null) {
            // The field is cleared before release so it never points at a store that is being
            // released.
            ChatHistory oldOrm = cachedORM;
            cachedORM = null;
            oldOrm.release();
        }
    }

    public ReactionEvent getReactionORM() {
        if (reactionORM == null) {
            reactionORM = new ReactionEvent(getContext());
        }
        return reactionORM;
    }

    public void releaseReactionORM() {
        if (reactionORM != null) {
            ReactionEvent oldOrm = reactionORM;
            reactionORM = null;
            oldOrm.release();
        }
    }

    @Override
    public void resetContext(Context ctx) {
        // Both stores are released after the context changes, so their next use builds them
        // against the new context.
        super.setContext(ctx);
        releaseORM();
        releaseReactionORM();
    }

    /**
     * Builds a new instance on every call; instances do not share stores or the delayed runnable,
     * but do share the static fields.
     */
    public static ChatViewStateManager getInstance(Context ctx, StateManagerLoader utils) {
        return new ChatViewStateManager(ctx, utils);
    }

    public boolean hasMessage(String packetId) {
        return getORM().hasMessage(packetId);
    }

    public ChatHistoryRow getMessage(String xmppID) {
        return getORM().getMessage(xmppID);
    }

    public boolean hasMessage(ChatHistoryRow row) {
        return getORM().hasMessage(row);
    }

    public void storeNewMessage(final ChatHistoryRow row) {
        // Defaults: the contact is looked up from the row, no save is forced, the open chat is not
        // refreshed, the row is persisted and appended at the end of the history.
        storeNewMessage(row, null, false, false, true, true);
    }

    /**
     * The order matters: the contact's state and magic-word side effects are settled and saved
     * before the row is placed in memory and storage, and the screen refresh comes last so it sees
     * the new row.
     */
    public void storeNewMessage(final ChatHistoryRow row, ContactObj contact, boolean contactNeedsSaving,
                                final boolean shouldUpdateChatIfNecessary, final boolean saveMessage,
                                final boolean addToEndOfChatHistory) {
        if (contact == null) {
            // The contact may still be null after this lookup; the contact-dependent block below
            // is then skipped, but the row is still saved and the refresh check still runs.
            contact = row.getContact(getContactsStateManager());
        }

        analyticsTrackNewMessage(row, contact);

        ContactObj currentChatContact = ChatViewActivity.getContact();
        boolean messageContactIsCurrentChatContact = false;
        // The public token wins over the jid: a row carrying both is timed under the token and
        // compared only with the open contact's public token.
        if (row.publictoken != null) {
            lastMessageTimestamps.put(row.publictoken, new Date());
            // The flag stays false unless a chat screen is registered and it reports a current
            // contact.
            if (currentFragment != null && currentChatContact != null) {
                messageContactIsCurrentChatContact = row.publictoken.equals(currentChatContact.getPublictoken());
            }
        } else if (row.contactjid != null) {
            lastMessageTimestamps.put(row.contactjid, new Date());
            if (currentFragment != null && currentChatContact != null) {
                messageContactIsCurrentChatContact = row.contactjid.equals(currentChatContact.getJid());
            }
        }

        if (contact != null) {
            // Status only moves forward: null becomes "out" or "in" from the row's direction,
            // "out" plus an incoming row or "in" plus an outgoing row becomes "both", and "both"
            // never changes. Only these changes force a contact save.
            String chatHistoryStatus = contact.getChatHistoryStatus();
            if (chatHistoryStatus == null) {
                contact.setChatHistoryStatus(row.isoutgoing ? "out" : "in");
                contactNeedsSaving = true;
            }
            else if(!chatHistoryStatus.equals("both")) {
                if(chatHistoryStatus.equals("out") && !row.isoutgoing) {
                    contact.setChatHistoryStatus("both");
                    contactNeedsSaving = true;
                } else if(chatHistoryStatus.equals("in") && row.isoutgoing) {
                    contact.setChatHistoryStatus("both");
                    contactNeedsSaving = true;
                }
            }

            // Magic-word handling runs before the save because it can add special messages to the
            // contact; its result is ORed in so one save covers both kinds of change.
            boolean contactNeedsSavingFromAdditionalMessageProcessing =
                    performAdditionalNeededMessageProcessing(row, contact, messageContactIsCurrentChatContact,
                            saveMessage, addToEndOfChatHistory);

            contactNeedsSaving =
                    contactNeedsSaving || contactNeedsSavingFromAdditionalMessageProcessing;
            if(contactNeedsSaving) {
                getContactsStateManager().save(contact);
            }

            ArrayList<ChatHistoryRow> rowToAdd = new ArrayList<>(1);
            rowToAdd.add(row);

            // Rows are appended or prepended in memory according to the caller, and the history
            // limit is raised by one in both cases.
            if (addToEndOfChatHistory) {
                ChatViewActivity.addToHistoryEnd(rowToAdd, contact.getId());
            } else {
                ChatViewActivity.addToHistoryFront(rowToAdd, contact.getId());
            }
            ChatViewActivity.setHistoryLimit(ChatViewActivity.getHistoryLimit() + 1);
        }

        // With saveMessage false the row exists only in the in-memory history and is never written
        // to storage here.
        if (saveMessage) {
            getORM().addMessage(row);
        }

        // The active-state message is requested only for an incoming row appended to the end while
        // the registered screen belongs to that contact but the chat activity is not in the
        // foreground.
        if(currentFragment != null && messageContactIsCurrentChatContact) {
            boolean chatViewInForeground = MyInfo.isInForeground(ChatViewActivity.class);

            // for now, only setNeedSendTargetedActiveStateMessageTo if confident that a message to that contact wasn't just
            // seen
            // TODO: is strategy below too aggressive or not aggressive enough?
            if (!row.isoutgoing && addToEndOfChatHistory && !chatViewInForeground) {
                currentFragment.setNeedSendTargetedActiveStateMessageTo();
            }
        }

        // Refreshes the chat only when the caller asked for it and the screen currently shows this
        // row's chat.
        updateFragmentForChat(row.contactjid, row.publictoken, shouldUpdateChatIfNecessary);
    }

    /**
     * Returns true when the contact object was changed and needs saving. Only the words handled in
     * the switch have effects; any other magic word leaves the row and contact untouched.
     */
    private boolean performAdditionalNeededMessageProcessing(final ChatHistoryRow row,
                                                             final ContactObj contact,
                                                             boolean contactIsCurrentChatContact,
                                                             final boolean saveMessage, final boolean addToEndOfChatHistory) {
        boolean contactNeedsSaving = false;

        if (row.isMagicWord()) {
            // The row's timestamp in milliseconds is stored with the special message on the
            // contact.
            long timestampInMillis = row.timestamp;
            switch (row.magicWord) {
                case "wave":
                case "late":
                    // These words get the system-message delivery status before the row is stored.
                    row.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG;
                    break;
                case "zoo":
                    // Zoo rows are recorded on the contact only when persisted and not
                    // disappearing; the open screen is told about them only if it shows this
                    // contact.
                    if(saveMessage) {
                        if(!row.isdisappearing) {
                            contact.addSpecialMsg("zoo", row.xmppid, timestampInMillis);
                            contactNeedsSaving = true;

                            if(contactIsCurrentChatContact) {
                                currentFragment.addPendingSpecialMessage("zoo", row);
                                currentFragment.setNewPendingSpecialMessage();
                            }
                        }
                    }
                    break;
                case "rock":
                    // Rock rows split on the "is challenge" key in magicInfo: rows with it are new
                    // challenges, rows without it are responses.
                    if(saveMessage) {
                        boolean removedOldRockChallengeFromContact = false;
                        if(row.magicInfo.has("is challenge")) {
                            // A non-null returned id is treated as an earlier challenge that this
                            // one pushed off the contact's list.
                            String overriddenChallengeMsgId = contact.addSpecialMsg("rock",
                                    row.xmppid, timestampInMillis);
                            contactNeedsSaving = true;
                            removedOldRockChallengeFromContact = true;

                            // if it pushed off a rock message
                            if(overriddenChallengeMsgId != null) {
                                // If the pushed-off id is this row's own id, the row loses its
                                // challenge marker and the break leaves the switch; the contact is
                                // still marked for saving.
                                if(overriddenChallengeMsgId.equals(row.xmppid)) {
                                    // it pushed itself off!.. So the current message is not a rock
                                    // anymore, remove the is rock marker
                                    row.magicInfo.remove("is challenge");
                                    break;
                                }

                                // The pushed-off challenge is loaded from storage. Only an
                                // incoming one is updated through MagicWordsUtils, and the new
                                // challenge is queued on the screen only if the old row was found.
                                ChatHistoryRow oldChallengeMessage = getMessage(overriddenChallengeMsgId);
                                if (oldChallengeMessage != null) {
                                    if(!oldChallengeMessage.isoutgoing) {
                                        MagicWordsUtils.updateRockPaperScissorsChallengeMessage(this,
                                                oldChallengeMessage, contact, currentFragment,
                                                contactIsCurrentChatContact,
                                                removedOldRockChallengeFromContact);
                                    }
                                    if(contactIsCurrentChatContact) {
                                        currentFragment.addPendingSpecialMessage("rock", row);
                                        currentFragment.setNewPendingSpecialMessage();
                                    }
                                }
                            } else {
                                // No challenge was pushed off, so the new one is only queued on
                                // the open screen when it shows this contact.
                                if(contactIsCurrentChatContact) {
                                    currentFragment.addPendingSpecialMessage("rock", row);
                                    currentFragment.setNewPendingSpecialMessage();
                                }
                            }
                        } else {
                            // this is a response to a challenge
                            try {
                                // Any exception from the lookups is caught and printed at the
                                // bottom, which also skips producing the result message.
                                ChatHistoryRow challengeMessage = getMessage(row.magicInfo.getString
                                        ("messageId"));
                                if (challengeMessage != null) {
                                    if (!challengeMessage.isoutgoing) {
                                        MagicWordsUtils.updateRockPaperScissorsChallengeMessage(
                                                this,
                                                challengeMessage, contact, currentFragment,
                                                contactIsCurrentChatContact,
                                                removedOldRockChallengeFromContact);

                                        // The contact is marked for saving only when the challenge
                                        // being answered was incoming.
                                        contactNeedsSaving = true;
                                    }

                                    ContactsStateManager manager = getContactsStateManager();
                                    String challengerEmoji = challengeMessage.magicInfo.getString("icon");
                                    String respondingEmoji = row.magicInfo.getString("icon");
                                    // The result is computed from both rows' icons and from the
                                    // contacts resolved from each row's sender id.
                                    String result =
                                            MagicWordsUtils.determineRockPaperScissorsResult(challengerEmoji, manager.getContactByJIDOrPublicToken(challengeMessage.senderId),
                                                    respondingEmoji, manager.getContactByJIDOrPublicToken(row.senderId));

                                    if (currentFragment != null && contactIsCurrentChatContact) {
                                        // The result is timed one millisecond after the response,
                                        // so a response at 1000 gives a result at 1001.
                                        currentFragment.saveSystemMessageOnUIThread(result, false,
                                                row.timestamp + 1);
                                    } else {
                                        // Without a matching open screen the result row is built
                                        // here and posted to the main thread, where it re-enters
                                        // storeNewMessage with a chat refresh requested and the
                                        // same save and position flags as the response.
                                        final ChatHistoryRow resultMessage = ChatViewActivity.constructSystemMessage(result,
                                                contact, row.timestamp + 1, false);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                storeNewMessage(resultMessage, null, false,
                                                        true, saveMessage, addToEndOfChatHistory);
                                            }
                                        });
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }

        return contactNeedsSaving;
    }

    private void analyticsTrackNewMessage(ChatHistoryRow row, ContactObj contact) {
        // The event name depends only on the row's direction.
        if (row.isoutgoing) {
            AnalyticsUtils.track("Sent Message",
                    AnalyticsUtils.createPropertiesForChatHistoryRow(getContactsStateManager(), row, contact));
        } else {
            AnalyticsUtils.track("Received Message",
                    AnalyticsUtils.createPropertiesForChatHistoryRow(getContactsStateManager(), row, contact));
        }
    }

    private void updateFragmentForChat(String contactjid, String publictoken, boolean shouldUpdateChatIfNecessary) {
        // A true result from shouldUpdateFragmentForChat implies currentFragment was non-null when
        // checked, which is what makes the call below reachable.
        if (shouldUpdateFragmentForChat(contactjid, publictoken) && shouldUpdateChatIfNecessary) {
            currentFragment.triggerUpdate(false);
        }
    }

    public void updateTitleForChat(String contactjid, String publictoken) {
        if(shouldUpdateFragmentForChat(contactjid, publictoken)) {
            currentFragment.triggerTitleUpdate();
        }
    }

    /**
     * True only when a chat screen is registered, the chat activity is in the foreground and it
     * reports a showing contact, and then that contact's jid equals contactjid or its public token
     * equals publictoken. A contactjid that is itself a public token is used as the token when
     * none is given, so passing a token with a null second argument still matches by token.
     */
    public boolean shouldUpdateFragmentForChat(String contactjid, String publictoken) {
        boolean doUpdate = false;

        if (currentFragment != null && MyInfo.isInForeground(ChatViewActivity.class)) {
            ContactObj showingContact = ChatViewActivity.getShowingContact();
            if (showingContact == null) {
                return false;
            }

            if (publictoken == null && ProximityXMPPService.isPublicToken(contactjid)) {
                publictoken = contactjid;
            }

            String showingContactJID = showingContact.getJid();
            if (showingContactJID != null && showingContactJID.equals(contactjid)) {
                doUpdate = true;
            } else {
                String showingContactPublicToken = showingContact.getPublictoken();
                if (showingContactPublicToken != null && showingContactPublicToken.equals
                        (publictoken)) {
                    doUpdate = true;
                }
            }
        }

        return doUpdate;
    }

    /**
     * The notice names its target row through deliverystatusmsgid; the in-memory history is
     * searched first, then storage, and the call does nothing if neither has the row.
     */
    public void processSeenOrSeenTargetMessage(ContactObj contact, ChatHistoryRow message,
                                               boolean isGroupChat) {
        if (contact != null) {
            boolean rowIsInMemory = true;
            ChatHistoryRow chatHistoryRow =
                    ChatViewActivity.getContactHistoryRowByXMPPID(contact.getId(), message.deliverystatusmsgid);
            if (chatHistoryRow == null) {
                rowIsInMemory = false;
                chatHistoryRow = getMessage(message.deliverystatusmsgid);
            }

            if (chatHistoryRow == null) {
                return;
            }

            switch (message.deliverystatus) {
                case ChatHistoryRow.DELIVERY_STATUS_CLIENT_OPEN_DISAPPEARING_MSG_RECEIVED:
                    // Disappearing-message opens apply only to outgoing rows in solo chats. If the
                    // chat is on screen, the in-memory row gets its removal timer and the screen
                    // refreshes; otherwise the row is dropped from memory, the adapter is flagged
                    // for clearing, the row is deleted from storage and the contact's last message
                    // is recomputed.
                    if (chatHistoryRow.isoutgoing && !isGroupChat) {
                        if(shouldUpdateFragmentForChat(message.contactjid, null)) {
                            if (rowIsInMemory) {
                                currentFragment.getAdapter().startTimerBeforeRemove(chatHistoryRow, -1);
                            }
                            currentFragment.triggerUpdate(false);
                        } else {
                            if (rowIsInMemory) {
                                ChatViewActivity.removeContactHistoryRow(contact.getId(), chatHistoryRow);
                                ChatViewActivity.setNeedClearMessagesAdapter();
                            }
                            ArrayList<ChatHistoryRow> rowsToDelete = new ArrayList<>(1);
                            rowsToDelete.add(chatHistoryRow);
                            deleteRows(rowsToDelete);
                            getContactsStateManager().updateLastMessageAndCachedChat(contact);
                        }
                    }
                    break;
                case ChatHistoryRow.DELIVERY_STATUS_SEEN_TARGET:
                    boolean messagesWereUpdated = false;
                    // In groups the reader comes from the notice's full jid with resource; in solo
                    // chats every message up to the target row's timestamp is marked read with the
                    // notice's timestamp.
                    if (isGroupChat) {
                        String readerJID =
                                ChatHistoryRow.extractSenderIDFromGroupJIDWithResource(message.fulljidwithresource);
                        if(readerJID != null) {
                            messagesWereUpdated = updateLastReadTimestampForGroupMember(contact, readerJID,
                                    chatHistoryRow, true);
                        }
                    } else {
                        messagesWereUpdated =
                                updateLastReadTimestampForSoloChat(contact, chatHistoryRow.timestamp,
                                        message.timestamp);
                    }

                    // Only a real change in read state on a chat that is on screen triggers the
                    // batched refresh.
                    if(messagesWereUpdated &&
                            shouldUpdateFragmentForChat(message.contactjid, null)) {
                        refreshDelayedDeliveryStatusAnimationUpdate();
                    }
                    break;
            }
        }
    }

    public void deleteRows(Collection<ChatHistoryRow> rows) {
        getORM().deleteRows(rows);
    }

    /**
     * A null contact yields a new empty list instead of a storage query; the same rule holds for
     * the history getters below.
     */
    public List<ChatHistoryRow> getChatHistoryBeforeMessage(ContactObj contact, String xmppID, long timestamp, int limit) {
        if (contact == null) {
            return new ArrayList<ChatHistoryRow>();
        } else {
            return getORM().getChatHistoryBeforeTimestamp(contact, xmppID, timestamp, limit);
        }
    }

    public List<ChatHistoryRow> getChatHistoryBetweenTimestamps(ContactObj contact,
                                                                long startTimestamp, long endTimestamp) {
        if (contact == null) {
            return new ArrayList<ChatHistoryRow>();
        } else {
            return getORM().getChatHistoryBetweenTimestamps(contact, startTimestamp, endTimestamp);
        }
    }

    public List<ChatHistoryRow> getChatHistory(ContactObj contact, int limit) {
        if (contact == null) {
            return new ArrayList<ChatHistoryRow>();
        } else {
            return getORM().getChatHistory(contact, limit);
        }
    }

    public List<ChatHistoryRow> getChatImageHistory(ContactObj contact) {
        if (contact == null) {
            return new ArrayList<ChatHistoryRow>();
        } else {
            return getORM().getChatImageHistory(contact);
        }
    }

    public List<ChatHistoryRow> getUnsentStoredMessages() {
        return getORM().getUnsentStoredMessages();
    }

    public List<Pair<String, String>> getUnackedNonPermanentPacketsAndIds() {
        return getORM().getUnackedNonPermanentPacketsAndIds();
    }

    public List<ChatHistoryRow> getPendingSpecialMessages(ArrayList<String> messageIds) {
        return getORM().getPendingSpecialMessages(messageIds);
    }

    /**
     * Storage is cleared only for a non-null contact, but the in-memory clear is called even when
     * the contact is null.
     */
    public void clearHistoryForContact(ContactObj contact) {
        if (contact != null) {
            getORM().clearChatHistory(contact);
        }
        ChatViewActivity.clearHistoryForContact(contact);
    }

    /**
     * Static, so registering a screen here affects every instance.
     */
    public static void setFragment(ChatViewActivity chatViewFragment) {
        currentFragment = chatViewFragment;
    }

    /**
     * Returns the first DeliveryReceipt among the message's extensions, or null if it has none.
     */
    private DeliveryReceipt findDeliveryReceipt(Message message) {
        List<PacketExtension> extensions = message.getExtensions();
        DeliveryReceipt receipt = null;
        for(PacketExtension extension : extensions) {
            if(extension instanceof DeliveryReceipt) {
                receipt = (DeliveryReceipt) extension;
                break;
            }
        }

        return receipt;
    }

    /**
     * Returns the id of the message the receipt refers to. Without a receipt extension the status
     * is an error and the id is the packet's own id; a receipt of type "server" gives
     * server-received, any other type gives client-received.
     */
    public String processReceipt(Message message, ContactObj contact, String chatStatus, long timestamp) {
        String fromWithResource = message.getFrom();

        DeliveryReceipt receipt = findDeliveryReceipt(message);
        String msgid;
        int status;
        if (receipt == null) {
            status = ChatHistoryRow.DELIVERY_STATUS_ERROR;
            msgid = message.getPacketID();
        } else {
            msgid = receipt.getId();
            String type = receipt.getType();
            if (type != null && type.equals("server")) {
                status = ChatHistoryRow.DELIVERY_STATUS_SERVER_RECEIVED;
            } else {
                status = ChatHistoryRow.DELIVERY_STATUS_CLIENT_RECEIVED;
            }
        }

        // Set when read tracking has already handled the receipt, so the generic delivery status
        // write below is skipped.
        boolean alreadyUpdatedDeliveryOrReadStatus = false;

        // need to update fragment if this message corresponds to a current chat
        boolean shouldUpdateFragmentForChat = shouldUpdateFragmentForChat(ProximityXMPPService.strip_resource(fromWithResource),
                ProximityXMPPService.getPublicTokenFromMessage(message));
        if(status == ChatHistoryRow.DELIVERY_STATUS_CLIENT_RECEIVED) {
            boolean activeDeliveryReceipt = false;
            // A client receipt sent while the chat state is "active" or "composing" is treated as
            // a read, not just a delivery.
            if (chatStatus != null && (chatStatus.equals("active") || chatStatus.equals("composing"))) {
                activeDeliveryReceipt = true;
            }

            // In group chats every client receipt skips the generic status write, but only an
            // active one records the reader; an unknown message id returns early.
            if (!contact.isSoloChat()) {
                if (activeDeliveryReceipt) {
                    ChatHistoryRow chatHistoryRow = getMessage(msgid);
                    if (chatHistoryRow == null) {
                        return msgid;
                    }

                    String readerJID = ChatHistoryRow.extractSenderIDFromGroupJIDWithResource
                            (fromWithResource);

                    if(readerJID != null) {
                        boolean wasUpdated = updateLastReadTimestampForGroupMember(contact, readerJID,
                                chatHistoryRow, false);
                        if(wasUpdated && shouldUpdateFragmentForChat) {
                            refreshDelayedDeliveryStatusAnimationUpdate();
                        }
                    }
                }

                alreadyUpdatedDeliveryOrReadStatus = true;
            }
            else if(activeDeliveryReceipt) {
                // this is a solo chat
                ChatHistoryRow messageReceiptIsFor = getMessage(msgid);
                if(messageReceiptIsFor == null) {
                    return msgid;
                }

                if(updateLastReadTimestampForSoloChat(contact, messageReceiptIsFor.timestamp, timestamp) &&
                        shouldUpdateFragmentForChat) {
                    refreshDelayedDeliveryStatusAnimationUpdate();
                }

                alreadyUpdatedDeliveryOrReadStatus = true;
            }
        }

        if(!alreadyUpdatedDeliveryOrReadStatus) {
            // The in-memory row is changed and the refresh requested only when storage reports
            // that the status changed.
            boolean status_updated = getORM().setMessageReceivedStatus(msgid, status);

            if (status_updated) {
                ChatHistoryRow row = ChatViewActivity.getContactHistoryRowByXMPPID(contact.getId(), msgid);
                if (row != null) {
                    row.deliverystatus = status;
                }

                if (shouldUpdateFragmentForChat) {
                    refreshDelayedDeliveryStatusAnimationUpdate();
                }
            }
        }

        return msgid;
    }

    /**
     * The first call posts the runnable with a 400 ms delay and later calls do nothing until it
     * has run and cleared isPosted; requests at 0, 100 and 300 ms therefore produce one refresh at
     * about 400 ms.
     */
    public void refreshDelayedDeliveryStatusAnimationUpdate() {
        // batch chat fragment delivery status refreshing for calling shortly afterwards
        if(!delayedDeliveryStatusAnimationUpdate.isPosted) {
            delayedDeliveryStatusAnimationUpdate.isPosted = true;
            mHandler.postDelayed(delayedDeliveryStatusAnimationUpdate, 400);
        }
    }

    public void updateContactInfo(String jid) {
        // Requests a chat refresh, which happens only if this jid's chat is on screen.
        updateFragmentForChat(jid, null, true);
    }


    /**
     * lastActivity is a number of seconds, so the last date is now minus those seconds, e.g. 90
     * gives the time 90 seconds ago; zero seconds is passed on as the online flag. The seconds
     * value is cast to int before the subtraction.
     */
    public static void updateLastStatus(LastActivity last) {
        if (currentFragment != null) {
            ContactObj contact = ChatViewActivity.getShowingContact();
            if (contact == null) {
                return;
            }

            String jid = ProximityXMPPService.strip_resource(last.getFrom());
            if (jid.equals(contact.getJid())) {
                long secondsAgo = last.lastActivity;
                Date now = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                cal.add(Calendar.SECOND, (int)(-1 * secondsAgo));

                currentFragment.setLastDate(cal.getTime(), secondsAgo == 0);
                currentFragment.triggerTitleUpdate();
            }
        }
    }

    public void updateLastSeen(String from, Date date, boolean available) {

        if (currentFragment != null) {
            ContactObj contact = ChatViewActivity.getShowingContact();
            if (contact == null) {
                return;
            }

            String jid = ProximityXMPPService.strip_resource(from);
            // An available contact gets the given date; an unavailable one has its last date
            // cleared to null with the flag false.
            if (jid.equals(contact.getJid())) {

                if (available)
                    currentFragment.setLastDate(date, available);
                else {
                    currentFragment.setLastDate(null, false);
                }
                currentFragment.triggerTitleUpdate();
            }
        }
    }

    /**
     * The key must be stored exactly as storeNewMessage recorded it, the public token or the
     * contact jid; true only if that message came in under 5000 ms ago.
     */
    public boolean hasRecentMessageFor(String jid) {
        if(lastMessageTimestamps.containsKey(jid)) {
            long now = System.currentTimeMillis();
            Date timestamp = lastMessageTimestamps.get(jid);
            return now - timestamp.getTime() < 5000;
        }
        return false;
    }

    public void updateMessage(ChatHistoryRow row) {
        // A null row is ignored; otherwise the stored row with the same xmppid is updated.
        if(row != null) {
            getORM().updateMessage(row.xmppid, row);
        }
    }

    /**
     * Returns the count reported by storage; updateLastReadTimestampForSoloChat treats any
     * non-zero value as a change.
     */
    public int setMessagesForContactAsRead(ContactObj contact, long msgTimestamp, long readTimestamp) {
        return getORM().setMessagesForContactAsRead(contact, msgTimestamp, readTimestamp);
    }

    public List<ReactionEventObj> getMessageReactions(String messageID) {
        return getReactionORM().getEvents(messageID);
    }

    public ReactionEventObj getReactionByID(String eventID) {
        return getReactionORM().getEventByID(eventID);
    }

    public boolean isReactionExists(String messageID, String userJID, String reaction) {
        return getReactionORM().isReactionExists(messageID, userJID, reaction);
    }

    /**
     * Wraps the reaction in a new row timed now and carrying the reaction's id, then stores it as
     * the user's own reaction without counting it as unread.
     */
    public void storeOwnReaction(String reactionXMPPID, ReactionEventObj reactionEventObj, ContactObj chatContact, String xmppIds) {
        ChatHistoryRow messageForLastMessageUpdate = new ChatHistoryRow();
        messageForLastMessageUpdate.reactionEventObj = reactionEventObj;
        messageForLastMessageUpdate.timestamp = System.currentTimeMillis();
        messageForLastMessageUpdate.xmppid = reactionXMPPID;
        storeReaction(messageForLastMessageUpdate, true, chatContact, xmppIds, false);
    }

    /**
     * The id string is the row's xmppid alone, or joined with the extra ids by "|", so "r1" with
     * "a|b" gives "r1|a|b". Status 1 adds the event and any other status removes it; analytics
     * receive the message's reaction list as read after the change.
     */
    public void storeReaction(ChatHistoryRow reactionRow, boolean isMyReaction, ContactObj
            chatContact, String xmppIds, boolean shouldCountUnread) {
        ReactionEventObj reactionEventObj = reactionRow.reactionEventObj;

        String reactionXmppIds;
        if(xmppIds != null) {
            reactionXmppIds = reactionRow.xmppid + "|" + xmppIds;
        } else {
            reactionXmppIds = reactionRow.xmppid;
        }

        if (reactionEventObj.getStatus() == 1) {
            getReactionORM().addEvent(reactionRow, reactionXmppIds);
            AnalyticsUtils.trackReactionEvent(reactionEventObj, chatContact, getMessageReactions
                    (reactionRow.xmppid), true, isMyReaction);
        } else {
            getReactionORM().removeEvent(reactionRow, reactionXmppIds);
            AnalyticsUtils.trackReactionEvent(reactionEventObj, chatContact, getMessageReactions
                    (reactionRow.xmppid), false, isMyReaction);
        }

        // A no-change event stops after storage and analytics, so the reaction flag, screen and
        // last message stay as they were.
        if (reactionEventObj.getId() == ReactionEvent.REACTION_NO_CHANGE) {
            return;
        }
        String messageId = reactionEventObj.getMessageID();
        // The count of reactions left on the message decides the reaction flag on both the stored
        // row and any in-memory row.
        int reactionEventsCount = updateReaction(messageId, reactionEventObj);
        ChatHistoryRow chatHistoryRowPrecached =
                ChatViewActivity.getContactHistoryRowByXMPPID(chatContact.getId(), messageId);
        if(chatHistoryRowPrecached != null) {
            chatHistoryRowPrecached.containreaction = reactionEventsCount > 0 ? ChatHistoryRow.CONTAIN_REACTION_YES : ChatHistoryRow.CONTAIN_REACTION_NO;
        }

        // The user's own reactions always refresh the message view; others refresh it only when
        // that chat is on screen.
        if(isMyReaction || shouldUpdateFragmentForChat(chatContact.getJid(), chatContact.getPublictoken())) {
            currentFragment.getAdapter().refreshView(messageId);
        }

        // An added reaction becomes the contact's last message, while a removal makes the
        // contact's last message be recomputed using the reaction event id.
        if(reactionEventObj.getStatus() == 1) {
            getContactsStateManager().updateLastMessage(chatContact, reactionRow, shouldCountUnread);
        }
        else {
            getContactsStateManager().updateLastMessageAndCachedChat(chatContact, reactionEventObj
                    .getId());
        }
    }

    /**
     * Counts the stored reaction events for the event's message, writes the yes/no reaction flag
     * onto the stored row if it exists, and returns the count.
     */
    private int updateReaction(String messageID, ReactionEventObj reactionEventObj) {
        int afterCount = getReactionORM().getEvents(reactionEventObj.getMessageID()).size();
        ChatHistoryRow chatHistoryRow = getMessage(messageID);
        if (chatHistoryRow != null) {
            chatHistoryRow.containreaction = afterCount > 0 ? ChatHistoryRow.CONTAIN_REACTION_YES : ChatHistoryRow.CONTAIN_REACTION_NO;
            updateMessage(chatHistoryRow);
        }
        return afterCount;
    }

    /**
     * Same flag computation for a row the caller already holds; a null row is ignored and the row
     * is written back through updateMessage.
     */
    public void determineMessageHasReaction(ChatHistoryRow message) {
        if(message == null) {
            return;
        }

        int afterCount = getReactionORM().getEvents(message.xmppid).size();
        message.containreaction = afterCount > 0 ? ChatHistoryRow.CONTAIN_REACTION_YES : ChatHistoryRow.CONTAIN_REACTION_NO;
        updateMessage(message);
    }

    /**
     * Fetches the contact's history with a limit of -1 and counts rows with an image, skipping
     * those not allowed to be shown.
     */
    public int getImagesCount(ContactObj contact) {
        List<ChatHistoryRow> images = getChatHistory(contact, -1);
        int total = 0;
        for (ChatHistoryRow row : images) {
            if (row.isImageDisallowForShowing()) {
                continue;
            }
            if (row.hasImage())
                total++;
        }

        return total;
    }

    /**
     * Returns the msgid of the row owning the image, or -1 for a null or empty URL or no match.
     * The first pass checks videos by an id taken from the file name, so "a/b/abc.jpg" gives
     * "abc", and other rows by local URI; only then does a second pass check remote URLs.
     */
    public int getMsgIDForImage(ContactObj contact, String imageURL) {
        if (imageURL == null || imageURL.length() == 0) {
            return -1;
        }

        List<ChatHistoryRow> images = getChatHistory(contact, -1);
        for (ChatHistoryRow chatHistoryRow : images) {
            if(chatHistoryRow.isVideo()) {
                String xmppid = imageURL.substring(imageURL.lastIndexOf("/") + 1)
                        .replace(".jpg", "");
                if(chatHistoryRow.xmppid.equals(xmppid)) {
                    return chatHistoryRow.msgid;
                }
            }
            else if (chatHistoryRow.hasImage()) {
                if (imageURL.equals(chatHistoryRow.fullImgLocalUri))
                    return chatHistoryRow.msgid;
            }
        }

        for (ChatHistoryRow chatHistoryRow : images) {
            if (chatHistoryRow.hasImage()) {
                if (imageURL.equals(chatHistoryRow.fullImgURL))
                    return chatHistoryRow.msgid;
            }
        }
        return -1;
    }

    public ChatViewActivity getCurrentFragment() {
        return currentFragment;
    }

    public long getTotalMessagesCount() {
        return getORM().getTotalMessagesCount();
    }

    /**
     * readJids is a comma-separated list; wrapping both sides in commas prevents partial matches.
     * With "u1,u12", reader "u1" finds ",u1," and changes nothing, while reader "u2" is appended
     * to give "u1,u12,u2". Returns true only when the reader was added.
     */
    public boolean updateLastReadTimestampForGroupMember(ContactObj chatContact, String readerJID,
                                                         ChatHistoryRow messageReadUpTo,
                                                         boolean messageProvidedIsFromChatHistory) {
        boolean rowWasUpdated = false;
        if(messageReadUpTo.readJids == null) {
            messageReadUpTo.readJids = readerJID;
            rowWasUpdated = true;
        } else if(!("," + messageReadUpTo.readJids + ",").contains("," + readerJID + ",")) {
            messageReadUpTo.readJids += "," + readerJID;
            rowWasUpdated = true;
        }

        if(rowWasUpdated) {
            updateMessage(messageReadUpTo);

            // When the caller says the row did not come from the in-memory history, the new list
            // is copied onto the in-memory row with the same id, if one exists.
            if(!messageProvidedIsFromChatHistory) {
                ChatHistoryRow historyRow =
                        ChatViewActivity.getContactHistoryRowByXMPPID(chatContact.getId(),
                                messageReadUpTo.xmppid);
                if(historyRow != null) {
                    historyRow.readJids = messageReadUpTo.readJids;
                }
            }
        }

        return rowWasUpdated;
    }

    public boolean updateLastReadTimestampForSoloChat(ContactObj contact, long readMessageOriginalTimestamp,
                                                      long readTimestamp) {
        // A non-zero count of rows marked read in storage is mirrored onto the in-memory records
        // of that contact.
        boolean wasUpdated = setMessagesForContactAsRead(contact, readMessageOriginalTimestamp, readTimestamp) != 0;

        if (wasUpdated) {
            ChatViewActivity.updateReadStatusForInMemoryRecord(contact.getId(), readMessageOriginalTimestamp,
                    readTimestamp);
        }

        return wasUpdated;
    }

    public void storeNonPermanentPacket(String xml, String xmppid) {
        getORM().storeNonPermanentPacket(xml, xmppid);
    }

    public void deleteNonPermanentPacket(String xmppid) {
        getORM().deleteNonPermanentPacket(xmppid);
    }

    /**
     * Runs on the main looper. It refreshes delivery status display only if a chat screen is
     * registered and in the foreground, and always clears isPosted afterwards so the next request
     * can post again.
     */
    private class DelayedDeliveryStatusAnimationUpdateRunnable implements Runnable {

        public boolean isPosted = false;

        @Override
        public void run() {
            if(currentFragment != null && MyInfo.isInForeground(ChatViewActivity.class)) {
                currentFragment.setNeedAnimatedRefreshLastMessagesOfDeliveryStatusType();
                currentFragment.triggerUpdate(false);
            }

            isPosted = false;
        }
    }
}
