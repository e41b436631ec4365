/*
 * Handles incoming XMPP message stanzas. Live packets and messages unpacked from bundled history
 * replies both go through processMessagePacket. It drops errored stanzas, routes pubsub events to
 * team or channel handlers, resolves the chat contact, applies deletions and special control
 * elements, builds a ChatHistoryRow for the binder, then answers delivery receipts.
 * processMessagePacket is static and synchronized on the class, so no two calls run at once; that
 * lock also covers prevChatMessageTime, which paces bot messages. History bundles are replayed
 * oldest-first or newest-first and can queue a further fetch when a full bundle held no message
 * body.
 */
package com.zalleria.xmpp;

import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.SubscriptionObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class MessagePacketListener implements PacketListener {

	/**
	 * Kept only so live packets can be passed to the static processing path together with their
	 * binder.
	 */
	private XMPPBinder binder;

	/**
	 * Minimum gap in milliseconds between two bot chat messages; waitForNewBotMessageIfNeeded
	 * sleeps away whatever part of it has not yet elapsed.
	 */
	public final static int CHAT_MESSAGE_TIME_DELAY = 350;

	/**
	 * Result codes of processSpecialElements; any value other than MESSAGE_NOT_FULLY_PROCESSED
	 * stops a ChatHistoryRow from being built for the stanza.
	 */
	public final static int MESSAGE_FULLY_PROCESSED = 1;
	public final static int MESSAGE_NOT_FULLY_PROCESSED = 0;
	public final static int MESSAGE_ABORT_PROCESSING = 2;

    /**
     * Time of the last bot message after any pacing sleep; static, so it is shared by every
     * listener instance, and zero means no bot message has been seen yet.
     */
    private static long prevChatMessageTime = 0;

    // number of history messages delivered in one bundle packet
    private final static int HISTORY_MESSAGES_BUNDLE_COUNT = 50;

    /**
     * These values are summed per extension: a request adds 2 and a receipt adds 1, so a stanza
     * with both gives 3; a sum matching no case, such as two requests giving 4, sends nothing.
     */
    public final static int NO_RECEIPT_OR_RECEIPT_REQUEST = 0;
    public final static int HAS_RECEIPT = 1;
    public final static int HAS_RECEIPT_REQUEST = 2;
    public final static int HAS_RECEIPT_AND_RECEIPT_REQUEST = 3;
    
	/**
	 * The binder is used for connection status, contact and chat state and message persistence.
	 */
	public MessagePacketListener(XMPPBinder binder) {
		this.binder = binder;
	}

	@Override
	public void processPacket(Packet packet) throws SmackException.NotConnectedException {
        // Live traffic always counts as routed from the server, which enables status changes and
        // receipt replies further down.
        processMessagePacket(packet, binder, true, true, true); // route from server, save message, add to the back of chat history
	}

	/**
	 * Returns the packet timestamp in milliseconds and whether a row with a non-null body was
	 * built; processHistoryMessages uses the pair to find the oldest timestamp and to decide
	 * whether to fetch more history. Every early return reports false.
	 */
	public static synchronized Pair<Long, Boolean> processMessagePacket(Packet packet, XMPPBinder binder, boolean routedFromServer,
                                                                 boolean shouldSaveMessage, boolean addMessageToEndOfChatHistory) throws SmackException.NotConnectedException {
        // Any incoming packet proves the connection is alive, so status is set before anything can
        // return early.
        binder.setConnectionStatus(ProximityXMPPService.CONNECTION_INFO_CONNECTED);

		Message message = (Message)packet;
        // Computed before the error check so that even rejected stanzas report a timestamp to
        // history paging.
        long packetTime = ChatHistoryRow.getMsgTimestamp(message).getTime();
		XMPPError error = packet.getError();

        // just leave, if the message has errors
        if (error != null) {
            AnalyticsUtils.trackError(packet);
            return new Pair<Long, Boolean>(packetTime, false);
        }

		String messageFrom = message.getFrom();
        String type = message.getAttr("type");

        //Slow down bot messages
        if (messageFrom != null && messageFrom.startsWith(ChatViewActivity.ZALLERIA_BOT_JID) && "chat".equals(type)
                && binder.getChatViewStateManager().shouldUpdateFragmentForChat(ProximityXMPPService.strip_resource(messageFrom), null)) {
            // Sleeping here holds the class lock, so every other message waits as well; this
            // happens only for chat-type stanzas from the bot while that bot chat is on screen.
            waitForNewBotMessageIfNeeded();
        }

        boolean isGroupChat = ProximityXMPPService.isGroupJID(messageFrom);
		String team = message.getAttr("team");
		String public_token = ProximityXMPPService.getPublicTokenFromMessage(message);
        // A missing own token means no message can be treated as coming from this user.
        boolean isMessageFromSelf = MyInfo.getMyPublicToken() == null ? false : MyInfo.getMyPublicToken().equals(public_token);

        ChatHistoryRow row = null;

		if (ProximityXMPPService.isPubSubAddress(messageFrom)) {
			String node = message.getAttr("node");
			// The node is read as host + "/" + team, optionally followed by "/" + channel: with
			// host "h", node "h/t1/c2" gives team "t1" and channel "c2", while "h/t1" goes to the
			// team handler with "t1".
			String teamPrefix = MyInfo.getXMPPHost() + "/";
			int teamIndex = node.indexOf(teamPrefix);
			if (teamIndex != -1) {
				teamIndex += teamPrefix.length();
				int channelIndex = node.indexOf('/', teamIndex);
				if (channelIndex != -1) {
					channelIndex += 1;
					binder.ensureChannelAndProcessEventMessage(message, node.substring(teamIndex, channelIndex - 1), node.substring(channelIndex));
				} else {
					binder.ensureTeamAndProcessEventMessage(message, node.substring(teamIndex));
				}
			}

            // check for delivered ack
            for (PacketExtension packetExtension : message.getExtensions()) {
                if (packetExtension instanceof DeliveryReceiptRequest) {
                    BaseProximityUtils.addXMPPAction(new XMPPActions.SendDeliveredAckAction(messageFrom, message.getPacketID()));
                    break;
                }
            }
		} else {
			// A team attribute takes precedence over a group address, and a plain contact is used
			// only when neither applies.
			ContactObj contact;
			if (!TextUtils.isEmpty(team)) {
				contact = binder.ensureChannel(
					ProximityXMPPService.strip_resource(messageFrom), team);
			}
			else if (isGroupChat) {
                // the group chat is created one millisecond before its message
				contact = binder.ensureGroupChat(message, packetTime - 1);
			}
			else {
				contact = binder.ensureContact(
					ProximityXMPPService.strip_resource(messageFrom), public_token);
			}

			// With no contact nothing is stored and no receipt is answered.
			if (contact == null) return new Pair<Long, Boolean>(packetTime, false);

			// delete message if it's on the deleted-message list
			int messageProcessedState = MESSAGE_NOT_FULLY_PROCESSED;
			// A remove command may arrive before the message it targets; parseRemoveMessage then
			// leaves a flag, and the message is deleted here on arrival instead of being shown.
			// The in-memory history is searched first and the stored messages second.
			if (PreferenceUtils.shouldDeleteMessageWhenReceived(binder.getContext(), message.getPacketID())) {
                ChatHistoryRow rowToDelete = ChatViewActivity.getContactHistoryRowByXMPPID(contact.getId(), message.getPacketID());

                if (rowToDelete == null) {
                    rowToDelete = binder.getChatViewStateManager().getMessage(message.getPacketID());
                } else {
                    // Only a cached row is removed from the in-memory list, and the visible
                    // adapter is cleared only when this chat is on screen.
                    ChatViewActivity.removeContactHistoryRow(contact.getId(), rowToDelete);

                    if (binder.getChatViewStateManager().shouldUpdateFragmentForChat(contact.getJid(), contact.getPublictoken())) {
                        ChatViewActivity.setNeedClearMessagesAdapter();
                    }
                }

                if (rowToDelete != null) {
                    List<ChatHistoryRow> toBeDeleted = new ArrayList<ChatHistoryRow>(1);
                    toBeDeleted.add(rowToDelete);
                    binder.getChatViewStateManager().deleteRows(toBeDeleted);
                    binder.getContactsStateManager().updateLastMessageAndCachedChat(contact);
                }

				// Marked as handled, so special elements are skipped and no row is built, while
				// receipts below are still answered.
				messageProcessedState = MESSAGE_FULLY_PROCESSED;
			}

			// process special elements - if the message is fully processed by them, don't record it
			if (messageProcessedState == MESSAGE_NOT_FULLY_PROCESSED) {
                // Control elements such as GIF, live, remove and watching updates can consume the
                // stanza so it never becomes a visible message.
                messageProcessedState = processSpecialElements(binder, contact, message);
			}

            // adds timestamp to the message and processes actions
			if (messageProcessedState == MESSAGE_NOT_FULLY_PROCESSED) {
                row = new ChatHistoryRow(message, messageFrom, public_token, isGroupChat, packetTime, routedFromServer);

                // Local arrival time, kept apart from packetTime, which comes from the message
                // itself.
                row.receivedTimestamp = System.currentTimeMillis();

                // receiving messages always bring the contact (or membership) out of pending
				if (routedFromServer && !contact.isSoloChat() && !contact.isMemberOf()) {
					// Only live traffic changes membership status; history replays arrive with
					// routedFromServer false and leave the contact as it is.
					contact.setContactOrMembershipStatus(5);
					binder.getContactsStateManager().save(contact);
                    binder.getChatViewStateManager().updateTitleForChat(row.contactjid, row.publictoken);
				}

                boolean showMessageImmediately = true;
                // Group link rows are still processed and saved but passed on with
                // showMessageImmediately false.
                if ("grouplink".equals(row.actionType)) {
                    showMessageImmediately = false;
                }

                // Delivery statuses above 4 mark seen notices rather than content; other rows are
                // processed only when the stanza has a type attribute.
                if (row.deliverystatus > 4) {
                    binder.processSeenOrSeenTargetMessage(contact, row, isGroupChat);
                } else if (type != null) {
                    binder.processMessage(contact, row, isGroupChat, showMessageImmediately, shouldSaveMessage, addMessageToEndOfChatHistory, isMessageFromSelf);

                    // For a pending contact outside the roster that sends a text body, the
                    // subscription is marked "from" locally and re-queried from the server.
                    if (contact.shouldShowMessagesAsPending() &&
                    !contact.isInRoster() &&
                    contact.getContactOrMembershipStatus() != 6 &&
                    !TextUtils.isEmpty(row.messagebody)) {
                        // The contact is saved only when the comparison call returns true.
                        if (contact.compareContactSubscriptionStatusWithServerAndUpdate("from", false)) {
                            binder.getContactsStateManager().save(contact);
                        }
                        final XMPPActions.GetSubscriptionStatusAction getSubscriptionStatusAction = new XMPPActions.GetSubscriptionStatusAction(binder.getContactsStateManager(), contact.getJid());
                        final IQPacketCallback resultCallback = getSubscriptionStatusAction.getResultCallback();
                        // Wraps the action's own callback so that error replies, unparsable
                        // subscriptions and "remove" statuses never reach it; every other reply is
                        // forwarded unchanged.
                        getSubscriptionStatusAction.setResultCallback(new IQPacketCallback() {
                            @Override
                            public void onReceive(Packet packet) {
                                if (packet.getError() != null
                                        || (packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) return;
                                SubscriptionObj subscription = ParseHelper.getSubscription(packet);
                                if (subscription != null && !"remove".equals(subscription.getSubscriptionStatus())) {
                                    resultCallback.onReceive(packet);
                                }
                            }
                        });
                        BaseProximityUtils.addXMPPAction(getSubscriptionStatusAction);
                    }
                }

				// A contact card carried in the message updates the contact directly; without one,
				// a vCard lookup is queued for the card's JID.
				if (row.isContactCard()) {
					if (row.getContactCard() != null) {
						binder.getContactsStateManager().updateContactInfo(row.contactcardjid, row.getContactCard());
					} else {
						BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(row.contactcardjid, null, null));
					}
				}
			}

			// Receipts are handled only for live traffic, so replayed history never sends
			// acknowledgements.
			if (routedFromServer) {

                int receiptOrRequest = NO_RECEIPT_OR_RECEIPT_REQUEST;
                for (PacketExtension packetExtension : message.getExtensions()) {
                    if (packetExtension instanceof DeliveryReceiptRequest) {
                        receiptOrRequest+=HAS_RECEIPT_REQUEST;
                    } else if (packetExtension instanceof DeliveryReceipt) {
                        receiptOrRequest+=HAS_RECEIPT;
                    }
                }

                String messageID = message.getPacketID();
                String contactJidWithoutResource = ProximityXMPPService.strip_resource(messageFrom);

                // Own messages echoed from another device are acknowledged whatever extensions
                // they carry.
                if (isMessageFromSelf) {
                    // always acknowledge delivery of own messages from other devices
                    BaseProximityUtils.addXMPPAction(new XMPPActions.SendDeliveredAckAction(contactJidWithoutResource, messageID));
                } else {
                    switch (receiptOrRequest) {
                        case NO_RECEIPT_OR_RECEIPT_REQUEST: {
                            break;
                        }

                        case HAS_RECEIPT_AND_RECEIPT_REQUEST: {
                            if (row != null) {
                                // A receipt is applied only when a row was built; consumed or
                                // deleted stanzas still get the acknowledgement below.
                                binder.processReceipt(message, contact, row.chatStatus, packetTime);
                            }

                            BaseProximityUtils.addXMPPAction(new XMPPActions.SendDeliveredAckAction(contactJidWithoutResource, messageID));

                            break;
                        }

                        case HAS_RECEIPT_REQUEST: {
                            // Group and channel receipts go to the full sender address including
                            // resource, while solo chats use the bare JID.
                            BaseProximityUtils.addXMPPAction(new XMPPActions.SendDeliveredReceiptAction(binder.getChatViewStateManager(), !contact.isSoloChat() ? messageFrom : contactJidWithoutResource, messageID));
                            break;
                        }

                        case HAS_RECEIPT: {
                            if (row != null) {
                                binder.processReceipt(message, contact, row.chatStatus, packetTime);
                            }
                            break;
                        }
                    }
                }
			}
		}

        // A row with an empty but non-null body still counts as true here.
        return new Pair<Long, Boolean>(packetTime, (row != null && row.messagebody != null));
	}
	
	/**
	 * Processes special message elements such as gif replacements
	 */
	private static final String ERROR_CONDITION_RESOURCE_CONSTRAINT = "resource-constraint";
	/**
	 * Extensions are keyed by element name, so a repeated name keeps only its last extension. The
	 * checks run in the order giftoken, live, remove, watching, and only the first one present is
	 * handled.
	 */
	protected static int processSpecialElements(XMPPBinder binder, ContactObj chatContact, Message message) { // a non-zero result stops normal processing
		HashMap<String, PacketExtension>elementNameToElementMap = new HashMap<String, PacketExtension>();
		for (PacketExtension ext : message.getExtensions()) {
			elementNameToElementMap.put(ext.getElementName(), ext);
		}

		int processedState = MESSAGE_NOT_FULLY_PROCESSED;
		if (elementNameToElementMap.containsKey("giftoken")) {
			PacketExtension xID;
			if ((xID = elementNameToElementMap.get("xmppid")) != null) {
				String gifToken = ((DefaultPacketExtension)elementNameToElementMap.get("giftoken")).getCData();
				String xmppID = ((DefaultPacketExtension)xID).getCData();
                // A gif token whose xmppid names the stanza itself and has no stored row yet falls
                // through: the token is saved for later and this stanza is recorded normally.
                boolean liveVideomessageReceivedBeforehand = parseLiveVideoGIFMessage(binder, chatContact, xmppID, gifToken);

				if (liveVideomessageReceivedBeforehand) {
					processedState = MESSAGE_FULLY_PROCESSED; /* Fully processed, was already received, now just needing to be set */
				}
				else if (!message.getPacketID().equals(xmppID)) {
					processedState = MESSAGE_FULLY_PROCESSED;
				}
			}
		}
		else if (elementNameToElementMap.containsKey("live")) {
			PacketExtension xID;
			if ((xID = elementNameToElementMap.get("xmppid")) != null) {
				String stillive = ((DefaultPacketExtension)elementNameToElementMap.get("live")).getCData();
				String xmppID = ((DefaultPacketExtension)xID).getCData();

                parseStillLiveMessage(binder, chatContact, xmppID, "true".equals(stillive));
			}
			// Live updates are always consumed, even without an xmppid to act on.
			processedState = MESSAGE_FULLY_PROCESSED;
		}
		else if (elementNameToElementMap.containsKey("remove")) {
			String removeXMPPID = ((DefaultPacketExtension)elementNameToElementMap.get("remove")).getCData();
            // Remove commands never become rows themselves, whether or not their target was found.
            parseRemoveMessage(binder, message, chatContact, removeXMPPID);

			processedState = MESSAGE_FULLY_PROCESSED;
		}
		else if (elementNameToElementMap.containsKey("watching")) {
			PacketExtension xID;
			if ((xID = elementNameToElementMap.get("xmppid")) != null) {
				String watching = ((DefaultPacketExtension)elementNameToElementMap.get("watching")).getCData();
				String xmppID = ((DefaultPacketExtension)xID).getCData();

                parseWatchingMessage(binder, message, chatContact, xmppID, watching);
			}
			// Watching notices are consumed even when the xmppid is missing and nothing is
			// updated.
			processedState = MESSAGE_FULLY_PROCESSED;
		}

		return processedState;
	}

    /**
     * Deletes the row named by removeXMPPID, searching the in-memory history and then the stored
     * messages. If neither holds it, a flag is kept so processMessagePacket deletes the message
     * when it arrives. Otherwise the row is deleted, the open view is updated and the flag is
     * cleared.
     */
    protected static void parseRemoveMessage(final XMPPBinder binder, Message message, ContactObj chatContact, String removeXMPPID) {
        ChatHistoryRow rowToDelete = ChatViewActivity.getContactHistoryRowByXMPPID(chatContact.getId(), removeXMPPID);

        if (rowToDelete == null) {
            rowToDelete = binder.getChatViewStateManager().getMessage(removeXMPPID);
        } else {
            ChatViewActivity.removeContactHistoryRow(chatContact.getId(), rowToDelete);
        }

        if (rowToDelete == null) {
            PreferenceUtils.setShouldDeleteMessageWhenReceived(binder.getContext(), removeXMPPID, true);
        } else {
            List<ChatHistoryRow> toBeDeleted = new ArrayList<ChatHistoryRow>(1);
            toBeDeleted.add(rowToDelete);
            binder.getChatViewStateManager().deleteRows(toBeDeleted);

            final ChatViewActivity chatViewActivity = binder.getChatViewStateManager().getCurrentFragment();
            if (chatViewActivity != null) {
                chatViewActivity.deleteMessagesUI(toBeDeleted);

                if (binder.getChatViewStateManager().shouldUpdateFragmentForChat(chatContact.getJid(), chatContact.getPublictoken())) {
                    final ContactObj ownerContact;
                    if (ProximityXMPPService.isGroupJID(message.getFrom())) {
                        // In a group chat the remover is found from the message's public token,
                        // not from the group contact.
                        ownerContact = binder.getContactsStateManager().getContactByJIDOrPublicToken(ProximityXMPPService.getPublicTokenFromMessage(message));
                    } else {
                        ownerContact = chatContact;
                    }

                    if (ownerContact != null) {
                        // The toast is posted to the UI thread because this code runs on the
                        // packet-processing thread.
                        chatViewActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(chatViewActivity, chatViewActivity.getString(R.string.removed_own_message, ownerContact.getDisplayableName()), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

            }
            // Cleared after a successful delete so a later message with the same id is not deleted
            // on arrival.
            PreferenceUtils.setShouldDeleteMessageWhenReceived(binder.getContext(), removeXMPPID, false);
        }
    }

    /**
     * Updates the live status held by ChatViewActivity first, then the visible view, but only when
     * this chat is on screen.
     */
    protected static void parseStillLiveMessage(XMPPBinder binder, ContactObj chatContact, String xmppID, boolean isStillLive) {
        ChatViewActivity.updateLiveVideoStatus(xmppID, isStillLive);

        if (binder.getChatViewStateManager().shouldUpdateFragmentForChat(chatContact.getJid(), chatContact.getPublictoken())) {
            ChatViewActivity chatViewActivity = binder.getChatViewStateManager().getCurrentFragment();
            if (chatViewActivity != null) {
                chatViewActivity.updateLiveVideoStatusUI(xmppID, isStillLive);
            }
        }
    }

    /**
     * @return	whether the message containing the live video was received beforehand
     */
    protected static boolean parseLiveVideoGIFMessage(XMPPBinder binder, ContactObj chatContact, String xmppid, String liveVideoGIFToken) {
        boolean liveVideoMessageReceivedBeforehand = false;
        ChatHistoryRow row = ChatViewActivity.getContactHistoryRowByXMPPID(chatContact.getId(), xmppid);

        if (row == null) {
            row = binder.getChatViewStateManager().getMessage(xmppid);
        }

        if (row == null) {
            PreferenceUtils.setLiveVideoGifForXMPP(binder.getContext(), xmppid, liveVideoGIFToken);
        } else {
            liveVideoMessageReceivedBeforehand = true;

            row.imgWidth = ImageUtils.GIF_WIDTH;
            row.imgHeight = ImageUtils.GIF_HEIGHT;
            row.fullImgURL = "https://s3.amazonaws.com/prod.i.chat.example/" + liveVideoGIFToken;

            binder.getChatViewStateManager().updateMessage(row);

            if (binder.getChatViewStateManager().shouldUpdateFragmentForChat(chatContact.getJid(), chatContact.getPublictoken())) {
                ChatViewActivity chatViewActivity = binder.getChatViewStateManager().getCurrentFragment();
                if (chatViewActivity != null) {
                    chatViewActivity.refreshView(xmppid);
                }
            }
        }

        return liveVideoMessageReceivedBeforehand;
    }

    /**
     * Only changes the on-screen watcher state and stores nothing, so a notice is lost when the
     * chat is not open or the watcher cannot be resolved.
     */
    protected static void parseWatchingMessage(final XMPPBinder binder, Message message, ContactObj chatContact, String xmppID, String watching) {
        boolean isWatching = "true".equals(watching);

        if (binder.getChatViewStateManager().shouldUpdateFragmentForChat(chatContact.getJid(), chatContact.getPublictoken())) {
            ChatViewActivity chatViewActivity = binder.getChatViewStateManager().getCurrentFragment();

            if (chatViewActivity != null) {
                ContactObj watchingContact;
                if (ProximityXMPPService.isGroupJID(message.getFrom())) {
                    watchingContact = binder.getContactsStateManager().getContactByJIDOrPublicToken(ProximityXMPPService.getPublicTokenFromMessage(message));
                } else {
                    watchingContact = chatContact;
                }

                if (watchingContact != null) {
                    chatViewActivity.updateLiveVideoWatcher(watchingContact, xmppID, isWatching);
                }
            }
        }
    }

    /**
     * Example: with the previous bot message at 1000 ms and now at 1100 ms, delta is 100, so the
     * thread sleeps 250 ms. On the very first call prevChatMessageTime is 0, the delta is large
     * and nothing sleeps.
     */
    protected static void waitForNewBotMessageIfNeeded() {
        long delta = System.currentTimeMillis() - prevChatMessageTime;
        if (delta < CHAT_MESSAGE_TIME_DELAY) {
            long timeToSleep = CHAT_MESSAGE_TIME_DELAY - delta;
            try {
                Thread.sleep(timeToSleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Taken after the sleep so the next gap is measured from when this message was actually
        // let through.
        prevChatMessageTime = System.currentTimeMillis();
    }

    /**
     * True only for a group chat that has no last message, a sender ending in the conference
     * domain suffix, and an empty chat history.
     */
    public static boolean isInitialSystemGroupMessages(ContactObj groupChat, String from, XMPPBinder binder) {
        return groupChat.isGroupChat() &&
        groupChat.getLastMessage() == null &&
        from.endsWith("conference.x.chat.example") &&
        binder.getChatViewStateManager().getChatHistory(groupChat, -1).size() == 0;
    }

    /**
     * Extracts each raw message element from the bundle's messages element and escapes its body
     * and reaction elements before Smack parses it. Messages that fail to parse are logged and
     * skipped, so the list can be shorter than the bundle, which affects the full-bundle test in
     * processHistoryMessages.
     */
    public static List<Packet> parseBundledMessagesPacket(Packet packet) {
        List<Packet> results = new ArrayList<Packet>();

        List<String> rawMessages = ParseHelper.bundledXMLElementsOfSameNameToList(packet, "messages", "message");
        for(String rawMessage : rawMessages) {
            try {
                rawMessage = ParseHelper.escapeXMLElement(rawMessage, "body");
                rawMessage = ParseHelper.escapeXMLElement(rawMessage, "reaction");
                Packet message = PacketParserUtils.parseStanza(rawMessage);
                results.add(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Replays history through processMessagePacket with routedFromServer false, so no receipts are
     * sent and no statuses change. When addToFrontOfChatHistory is set, packets run from last to
     * first and each is inserted at the front: for [m0, m1, m2] the order is m2, m1, m0, which
     * leaves m0 first in the history.
     */
    public static void processHistoryMessages(final List<Packet> historyMessages,
                                                final XMPPBinder binder,
                                                final String contactJID,
                                                final boolean shouldSaveMessage,
                                                final boolean addToFrontOfChatHistory) {
        boolean hasMessagePacketWithBody = false;
        // Holds the timestamp of the last packet processed, which is index 0 in front mode and the
        // final index otherwise; -1 means none was processed.
        double messagesOldestTimestamp = -1;

        // iterate backwards through the list when the message order is to be reversed
        int currentMessagesIndex = (addToFrontOfChatHistory) ? (historyMessages.size() - 1) : 0;
        while((addToFrontOfChatHistory) ? (currentMessagesIndex >= 0) : (currentMessagesIndex < historyMessages.size())) {
            boolean addMessageToEndOfChatHistory = !addToFrontOfChatHistory;

            Packet message = historyMessages.get(currentMessagesIndex);
            try {
                Pair<Long, Boolean> statistics = processMessagePacket(
                    message, binder, false, shouldSaveMessage, addMessageToEndOfChatHistory);
                messagesOldestTimestamp = statistics.first;
                if (statistics.second) hasMessagePacketWithBody = true;
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

            if (addToFrontOfChatHistory) {
                --currentMessagesIndex;
            } else {
                ++currentMessagesIndex;
            }
        }

        // More history is fetched only for a full bundle of 50 that produced no body. A bundle of
        // only receipts, for example, would leave the chat showing nothing new.
        boolean shouldFetchMoreChatHistory = historyMessages.size() == HISTORY_MESSAGES_BUNDLE_COUNT &&
                !hasMessagePacketWithBody &&
                messagesOldestTimestamp != -1;
        if (shouldFetchMoreChatHistory) {
            // The fetch takes seconds: an oldest timestamp of 12345000 ms becomes 12345.0.
            double messagesOldestTimestampInSeconds = messagesOldestTimestamp / 1000;
            BaseProximityUtils.addXMPPAction(new XMPPActions.FetchChatHistoryAction(contactJID, messagesOldestTimestampInSeconds, new IQPacketCallback() {
                @Override
                public void onReceive(Packet packet) {
                    ContactObj chatContact = binder.getContactsStateManager().getContactByJIDOrPublicToken(contactJID);
                    if (chatContact != null) {
                        // An error reply ends paging. The chat is marked fully fetched only when
                        // messages are being saved.
                        if (packet.getError() != null
                                || (packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) {
                            if (shouldSaveMessage) {
                                ChatViewActivity.setFetchingAllChatHistoryComplete(chatContact.getId());
                            }
                            return;
                        } else {
                            ChatViewActivity.setProcessingFetchedChatHistory(chatContact.getId());
                        }

                        List<Packet> messages = parseBundledMessagesPacket(packet);
                        // The next bundle is processed with the same flags, so paging repeats
                        // until a bundle is short, holds a body or fails.
                        processHistoryMessages(messages, binder, contactJID, shouldSaveMessage, addToFrontOfChatHistory);
                    }
                }
            }));
        }

        if (shouldSaveMessage) {
            ContactObj contact = binder.getContactsStateManager().getContactByJIDOrPublicToken(contactJID);
            if (contact != null)
            {
                boolean isWaitingToFetchChatHistoryAgain = false;

                // A bundle shorter than 50 means the server has no older messages. A full bundle
                // with a body stops paging until the user asks again.
                if (historyMessages.size() < HISTORY_MESSAGES_BUNDLE_COUNT) {
                    ChatViewActivity.setFetchingAllChatHistoryComplete(contact.getId());
                } else if (shouldFetchMoreChatHistory) {
                    ChatViewActivity.setFetchingChatHistory(contact.getId(), true);
                } else {
                    isWaitingToFetchChatHistoryAgain = true;
                    ChatViewActivity.setFetchingChatHistory(contact.getId(), false);
                }

                if (binder.getChatViewStateManager().shouldUpdateFragmentForChat(contactJID, null)) {
                    final ChatViewActivity chatViewActivity = binder.getChatViewStateManager().getCurrentFragment();

                    // this ensures that scrolling to top does not construct a row of fetches
                    if (isWaitingToFetchChatHistoryAgain) {
                        // The wait flag is cleared after 3000 ms unless the activity is finishing,
                        // which spaces out fetches triggered by scrolling to the top.
                        chatViewActivity.setWaitToFetchChatHistoryAgain(true);
                        chatViewActivity.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!chatViewActivity.isFinishing()) {
                                    chatViewActivity.setWaitToFetchChatHistoryAgain(false);
                                }
                            }
                        }, 3000);
                    }
                    // The progress bar refresh is posted to the view's thread, while triggerUpdate
                    // is called directly.
                    chatViewActivity.post(new Runnable() {
                        @Override
                        public void run() {
                            chatViewActivity.refreshIntroChatHistoryProgressBarVisibility();
                        }
                    });
                    chatViewActivity.triggerUpdate(false);
                }
            }
        }
    }
}
