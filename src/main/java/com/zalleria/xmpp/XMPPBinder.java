/*
 * Connects the app's activities to the XMPP service. Calls for connecting, logging in and holding
 * or releasing messages pass straight to ProximityXMPPService. Incoming messages, receipts,
 * vCards, roster updates, presence and nearby-device reports become updates on the chat, contact
 * and nearby state managers, which come from the ProximityBinder getters. Each outgoing packet
 * gets an ID, an optional callback registered under that ID, and a Dao entry, and then an Android
 * message carrying only the ID goes to the service's handler. Connection status is pushed to the
 * current activity, and an authentication failure sends the user back to registration.
 */
package com.zalleria.xmpp;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalleria.GCMReceiver;
import com.zalleria.ProximityBinder;
import com.zalleria.QueuingHandler;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.peoplefinder.NearbyDevice;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.registration.RegistrationActivity;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class XMPPBinder extends ProximityBinder {
    /**
     * Bundle key for the packet ID. The outgoing-packet methods put it in every handler message so
     * the service can find the packet stored in Dao under the same ID.
     */
    public static final String PACKET_ID = "packetId";
    public static final String BINDER_CONTACT_JID = "contactjid";
    public static final String BINDER_CONTACT_PUBLICTOKEN = "publictoken";
    public static final String BINDER_DATA_MESSAGE_TYPE = "datamessagetype";
    public static final String TAG = "XMPPBinder";
    /**
     * Last status given to setConnectionStatus, using ProximityXMPPService's CONNECTION_INFO
     * constants; startXMPP writes it too.
     */
    public int connectionStatus;
    ProximityXMPPService xmppservice;
    RegistrationActivity registrationActivity;
    private Activity currentActivity;
    /**
     * Set when authentication fails while no activity is attached, so the move to registration
     * waits until setActivity supplies one.
     */
    private boolean moveToRegistrationOnConnect = false;

    /**
     * Activity variant: it also records the activity, so status changes reach the UI at once.
     */
    public XMPPBinder(Activity ctx, Service svc, StateManagerLoader sml) {
        super(svc, ctx, sml);
        super.setService(svc);
        xmppservice = (ProximityXMPPService) svc;
        currentActivity = ctx;
    }

    /**
     * Context-only variant: currentActivity stays null, so connection status changes notify no UI
     * until setActivity is called.
     */
    public XMPPBinder(Context ctx, Service svc, StateManagerLoader sml) {
        super(svc, ctx, sml);
        super.setService(svc);
        xmppservice = (ProximityXMPPService) svc;
    }

    /**
     * The thread is started first, so the isConnected check sees the service's state after the
     * start request. CONNECTING is reported only when no connection exists yet, which also
     * notifies the attached activity.
     */
    public void startXMPP(boolean registration) {
        xmppservice.startXMPPThread(registration);
        if(!isConnected()) {
            Log.d(TAG, "Starting XMPP Thread...");
            setConnectionStatus(ProximityXMPPService.CONNECTION_INFO_CONNECTING);
        }
    }

    public void tryToLogin() {
        xmppservice.tryToLogin();
    }

    /**
     * Keeps the service's context in step with the binder's when the service exists.
     */
    public void setContext(Context ctx) {
        super.setContext(ctx);
        if (xmppservice != null) {
            xmppservice.setContext(ctx);
        }
    }

    /**
     * Also performs a pending registration redirect that was deferred because no activity was
     * attached when authentication failed. The flag is cleared before the redirect, so it runs
     * once.
     */
    public void setActivity(Activity act) {
        currentActivity = act;

        if (moveToRegistrationOnConnect) {
            moveToRegistrationOnConnect = false;
            moveToRegistration(currentActivity);
        }
    }

    public void login() {
        xmppservice.login();
    }

    public boolean isAlive() {
        return xmppservice.isAlive();
    }

    /**
     * Logs the user out, opens RegistrationActivity and finishes the calling activity, so Back
     * does not return to the logged-out screen.
     */
    public static void moveToRegistration(Activity activity) {
        com.zalleria.dal.MyInfo.logout(activity);

        Intent intent = new Intent(activity, com.zalleria.ui.registration.RegistrationActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The activity is cast to BaseProximityInterface, so any activity passed to setActivity or the
     * constructor must implement it or a ClassCastException follows.
     */
    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;

        if (currentActivity != null) {
            ((BaseProximityInterface) currentActivity).onConnectionStatusChange(connectionStatus);
        }

        switch (this.connectionStatus) {
            // On authentication failure: clear the stored login, drop the shared static connection
            // and start the XMPP thread again in non-registration mode, before sending the user to
            // registration.
            case ProximityXMPPService.CONNECTION_INFO_AUTHENTICATION_FAILED:
                com.zalleria.dal.MyInfo.logout(service);
                ProximityXMPPService.conn = null;
                startXMPP(false);

                if (currentActivity != null) {
                    moveToRegistration(currentActivity);
                } else {
                    moveToRegistrationOnConnect = true;
                }
                break;
        }
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public boolean hasQueue() {
        return xmppservice.hasQueue();
    }

    public void holdAllMessages() {
        xmppservice.holdAllMessages();
    }

    public void releaseMessages() {
        xmppservice.releaseHeldMessages();
    }

    public void setRegistrationActivity(RegistrationActivity regAct) {
        registrationActivity = regAct;
    }

    public boolean isConnected() {
        return xmppservice.isConnected();
    }

    public boolean isAuthenticated() {
        // The static connection is checked for null first, because it is cleared on authentication
        // failure and would otherwise throw here.
        if (ProximityXMPPService.conn == null)
            return false;
        return isConnected() && ProximityXMPPService.conn.isAuthenticated();
    }

    /**
     * The four lists are parallel: index i of each describes one device, and every list must have
     * at least temptokens.size() entries. Devices are sorted into lost, new and current batches,
     * and each non-empty batch goes to the nearby state manager in one call.
     */
    public void registerSeenBy(List<String> temptokens, List<String> actions,
                               List<Integer> times, List<String> pts) {
        List<NearbyDevice> removeDevices = new ArrayList<NearbyDevice>(temptokens.size());
        List<NearbyDevice> addDevices = new ArrayList<NearbyDevice>(temptokens.size());
        List<NearbyDevice> currentDevices = new ArrayList<NearbyDevice>(temptokens.size());

        for (int i = 0; i < temptokens.size(); i++) {
            String tt = temptokens.get(i);
            String action = actions.get(i);
            int time = times.get(i);
            String publicToken = pts.get(i);
            ContactObj contact = null;

            if (publicToken != null)
                contact = getContactsStateManager().getContactByJIDOrPublicToken(publicToken);

            // With no temp token in the report, the token is looked up from the contact resolved
            // by public token; that contact may itself be null.
            if (tt == null || tt.equals(""))
                tt = getNearbyStateManager().lookupTempTokenForContact(contact);

            NearbyDevice dev = new NearbyDevice(null, tt, 0.0, time);

            // Unknown devices get a queued vCard lookup by temp token so they can be matched to a
            // contact later.
            if (contact != null)
                dev.setContact(contact);
            else
                BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpTempTokenVCardAction(tt));

            // Null actions and actions other than "lost", "new" or "current" are skipped, so those
            // devices appear in no batch.
            if (action != null) {
                if (action.equals("lost"))
                    removeDevices.add(dev);
                else if (action.equals("new"))
                    addDevices.add(dev);
                else if (action.equals("current")) {
                    // A "current" device not yet known is added singly before the batch call, so
                    // the current list only holds devices the manager already tracks.
                    if (!getNearbyStateManager().hasDevice(dev))
                        getNearbyStateManager().addDevice(dev, true, false);

                    currentDevices.add(dev);
                }
            }
        }

        if (removeDevices.size() > 0)
            getNearbyStateManager().removeDevices(removeDevices, false, -1);

        if (addDevices.size() > 0)
            getNearbyStateManager().addDevices(addDevices, true, false, -1);

        if (currentDevices.size() > 0)
            getNearbyStateManager().currentDevices(currentDevices, false, -1);
    }

    /**
     * Vibration is allowed only while the app is in the foreground and the message's chat is not
     * open. The message must also have a body or carry a reaction event with status 1.
     */
    private boolean isVibrateAllowed(ChatHistoryRow msg, ContactObj contact, boolean hasBody) {
        if (MyInfo.isInForeground()) {
            ContactObj showingChat = ChatViewActivity.getShowingContact();

            if (showingChat == null || showingChat.getId() != contact.getId()) {
                if (hasBody || (msg.reactionEventObj != null && msg.reactionEventObj.getStatus() == 1))
                    return true;
            }
        }

        return false;
    }

    private void vibrate() {
        // GCMReceiver's setting gates the vibration. Any failure getting or using the vibrator is
        // caught and printed, so message processing continues.
        if (GCMReceiver.vibrateAllowed(getContext())) {
            try {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Service.VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(200);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * A message adds to the unread count only if it asks for a badge and its contact's chat is not
     * currently on screen.
     */
    public boolean shouldCountUnread(ChatHistoryRow msg, ContactObj contact) {
        if (msg.shouldBadge()) {
            ContactObj showingChat = ChatViewActivity.getShowingContact();

            if (showingChat == null || showingChat.getId() != contact.getId())
                return true;
        }

        return false;
    }

    /**
     * Handles one incoming or synced message in order: skip duplicates, optionally vibrate, fill
     * in live-video GIF data, expand challenge invites, store the content or reaction, then track
     * typing status. Any change that affects the chat list raises the pending fragments update
     * flag at the end.
     */
    public void processMessage(ContactObj contact, ChatHistoryRow incomingMessage,
                               boolean isGroupChat, boolean shouldShowChat, boolean save,
                               boolean endOfMessageList, boolean ownMessage) {
        ChatViewStateManager csm = getChatViewStateManager();
        String reactionXMPPIDs = null;

        // Reactions are deduplicated by searching the stored reaction ID string for this message's
        // xmppid. Other messages are checked by xmppid in the chat state manager. A match returns
        // before anything is stored.
        if (incomingMessage.reactionEventObj != null) {
            reactionXMPPIDs = csm.getReactionORM()
                    .getReactionXMPPIDs(incomingMessage.reactionEventObj.getMessageID(),
                            incomingMessage.reactionEventObj.getFromID(),
                            incomingMessage.reactionEventObj.getReaction());

            if (reactionXMPPIDs != null && reactionXMPPIDs.contains(incomingMessage.xmppid))
                return;
        } else if (csm.hasMessage(incomingMessage.xmppid))
            return;

        // While more messages are still to come, the chat view's adapter is flagged to be cleared.
        if (!endOfMessageList)
            ChatViewActivity.setNeedClearMessagesAdapter();

        boolean contentMessage = !TextUtils.isEmpty(incomingMessage.messagebody);

        // The app vibrates by itself only when system notifications are disabled for it, since a
        // notification would otherwise alert the user.
        if ((contentMessage || incomingMessage.reactionEventObj != null) &&
                !NotificationManagerCompat.from(getContext()).areNotificationsEnabled() &&
                isVibrateAllowed(incomingMessage, contact, contentMessage)) {
            vibrate();
        }

        // A saved GIF token for a live-video message sets the fixed GIF size and the full image
        // URL. The preference key is then removed, so the token is used once.
        if (incomingMessage.isLiveVideo()) {
            String token = PreferenceUtils.getLiveVideoGifForXMPP(getContext(),
                    incomingMessage.xmppid);
            if (token != null) {
                incomingMessage.imgWidth = ImageUtils.GIF_WIDTH;
                incomingMessage.imgHeight = ImageUtils.GIF_HEIGHT;
                incomingMessage.fullImgURL = "https://s3.amazonaws.com/prod.i.media.example/" + token;

                PreferenceUtils.removePreferenceKey(getContext(),
                        PreferenceUtils.getLiveVideoGifPreferenceKey(incomingMessage.xmppid));
            }
        }

        boolean modifiedChatStatus = false;

        if (contentMessage) {
            // The switch compares needsSpecialProcessing as a string. Only "is challenge" has
            // behaviour, and only when the message is being saved.
            switch (incomingMessage.needsSpecialProcessing) {
                case "is challenge":
                    if (save) {
                        // Create a system message for challenge invitations
                        String userName;
                        String challengeTarget;

                        if (isGroupChat) {
                            challengeTarget = "the group";
                            ContactObj challenger = getContactsStateManager()
                                    .getContactByJIDOrPublicToken(incomingMessage.senderId);
                            if (challenger != null) {
                                userName = challenger.getFirstName();
                            } else {
                                userName = "Someone";
                            }
                        } else {
                            challengeTarget = "you";
                            userName = contact.getFirstName();
                        }

                        String inviteText = userName + " invited " + challengeTarget +
                                " to play \u270a\u2060\u270b\u2060\u270c\ufe0f";

                        // The system message keeps the original timestamp. It is processed
                        // recursively before this message is stored, so it is saved first and
                        // sorts just ahead of the challenge.
                        ChatHistoryRow challengeInviteMessage = ChatViewActivity.
                                constructSystemMessage(inviteText, contact,
                                        incomingMessage.timestamp, false);

                        // The challenge message's own body is replaced with the same invite text
                        // that the system message shows.
                        incomingMessage.messagebody = inviteText;
                        // increment timestamp so that the challenge message sorts
                        // directly after the invite system message
                        incomingMessage.timestamp += 1;
                        processMessage(contact, challengeInviteMessage, isGroupChat, shouldShowChat, save, endOfMessageList, ownMessage);
                    }
                    break;
                default:
                    break;
            }
        }

        if (contentMessage) {
            modifiedChatStatus = true;

            if (save) {
                // A contact still without a JID gets one from the message's contact JID, with the
                // resource stripped, unless that value is a public token. Its vCard is then
                // requested.
                if (contact.getJid() == null &&
                        !ProximityXMPPService.isPublicToken(incomingMessage.contactjid)) {
                    contact.stripResourceAndSetJID(incomingMessage.contactjid);
                    lookupVCard(incomingMessage.contactjid);
                }

                // The contact's last message and unread count are updated before the message is
                // stored. The unread count follows shouldCountUnread.
                contact.updateLastMessage(getContactsStateManager(),
                        incomingMessage, shouldCountUnread(incomingMessage, contact),
                        shouldShowChat);
                csm.storeNewMessage(incomingMessage, contact, true, true, save, endOfMessageList);
            } else {
                // Unsaved messages are still stored, with the third flag false instead of true.
                csm.storeNewMessage(incomingMessage, contact, false, true, save, endOfMessageList);
            }
        } else if (incomingMessage.reactionEventObj != null) {
            modifiedChatStatus = true;
            // Reaction-only messages reuse the reaction ID string fetched for the duplicate check.
            csm.storeReaction(incomingMessage, incomingMessage.isoutgoing,
                    contact, reactionXMPPIDs, shouldCountUnread(incomingMessage, contact));
        }

        // status 2: established contact
        if (incomingMessage.chatStatus != null && !contact.isPublic() &&
                contact.getContactOrMembershipStatus() == 2 && !ownMessage) {
            // put returns the previous status, so the chat list only needs a refresh when typing
            // starts or stops. For example, "composing" to "paused" and "active" to "composing"
            // count; "active" to "paused" does not.
            String lastStatus = ContactsStateManager.chatStatuses.put(contact.getJid(),
                    incomingMessage.chatStatus);

            if ("composing".equals(lastStatus)) {
                if (!"composing".equals(incomingMessage.chatStatus))
                    modifiedChatStatus = true;
            } else {
                if (incomingMessage.chatStatus.equals("composing"))
                    modifiedChatStatus = true;
            }

            // Any chat status other than "inactive" marks the contact as online now.
            getChatViewStateManager().updateLastSeen(incomingMessage.contactjid,
                    new Date(), !incomingMessage.chatStatus.equals("inactive"));
        }

        if (modifiedChatStatus) {
            ContactsStateManager.setPendingFragmentsUpdate();
        }
    }

    public void processSeenOrSeenTargetMessage(ContactObj contact, ChatHistoryRow seenMessage,
                                               boolean byChat) {
        ChatViewStateManager csm = getChatViewStateManager();

        csm.processSeenOrSeenTargetMessage(contact, seenMessage, byChat);
    }

    /**
     * The chat state manager resolves the receipt to a message ID. That ID is then removed from
     * Dao's un-acknowledged packets, so the packet is no longer awaiting acknowledgement.
     */
    public void processReceipt(Message message, ContactObj contact, String chatStatus,
                               long lastSeenOrDeliveredMilis) {
        ChatViewStateManager csm = getChatViewStateManager();
        String messageID = csm.processReceipt(message, contact, chatStatus,
                lastSeenOrDeliveredMilis);

        Dao.removeUnAckedPacket(getChatViewStateManager(), messageID);
    }

    /**
     * A null vCard or one with no sub-packets is passed on as a contact info update. A vCard that
     * has sub-packets is sent to the nearby manager to match a temp token. Each manager is used
     * only if its getter returns non-null.
     */
    public void updateContactVCard(String from, VCard vcard) {
        if (vcard == null || vcard.getSubPackets().size() == 0) {
            if (getContactsStateManager() != null)
                getContactsStateManager().updateContactInfo(from, vcard);

            if (getChatViewStateManager() != null) {
                getChatViewStateManager().updateContactInfo(from);
            }
        } else {
            if (getNearbyStateManager() != null)
                getNearbyStateManager().matchTempTokenWithVCard(vcard);
        }
    }

    public void updateLocalRoster(RosterPacket rosterPacket) {
        getContactsStateManager().processRoster(rosterPacket);
    }

    public void updateLastStatus(LastActivity lastActivity) {
        ChatViewStateManager.updateLastStatus(lastActivity);
    }

    public void updateGroupRoster(MUCAdmin packet) {
        if (getContactsStateManager() != null)
            getContactsStateManager().updateGroupRoster(packet);
    }

    public void handleGroupPresence(Presence pres) {
        getContactsStateManager().handleGroupPresence(pres);
    }

    public void ensurePhoto(String from, String photoHash) {
        getContactsStateManager().ensurePhoto(from, photoHash);
    }

    public void ensureUserData(String from, String userData) {
        getContactsStateManager().ensureUserData(from, userData);
    }

    /**
     * An unavailable presence marks the chat inactive and records the contact as offline as of
     * now.
     */
    public void setUnavailable(String from) {
        getContactsStateManager().setChatInactive(from);

        getChatViewStateManager().updateLastSeen(from, new Date(), false);
    }

    public void setAvailable(String from) {
        getChatViewStateManager().updateLastSeen(from, new Date(), true);
    }

    public static boolean hasUnAckedIQs() {
        return Dao.hasUnAckedPackets();
    }

    public void processContactRequestResponse(String from, String publicToken, boolean connecting,
                                              ContactObj contact) {
        getContactsStateManager().processContactRequestResponse(from, publicToken, connecting,
                contact);
    }

    public boolean processJIDRequest(String fromID,
                                    String fromPublicToken,
                                    String fromName) {
        return getContactsStateManager().processJIDRequest(fromID, fromPublicToken, fromName);
    }

    /**
     * Null packets are ignored, and a missing ID is replaced by a random UUID. The callback is
     * registered under the ID before sending, so a reply cannot arrive unmatched. The packet is
     * stored in Dao under the ID, and the handler message carries only the ID.
     */
    public void sendStandardPacket(Packet packet, String packetID,
                                   IQPacketCallback callback) {
        if (packet != null) {
            if (packetID == null) {
                packetID = UUID.randomUUID().toString();
            }

            if (callback != null) {
                xmppservice.registerIQPacketCallback(packetID, callback);
            }

            QueuingHandler handler = xmppservice.getAuthenticatedHandler();
            android.os.Message m = handler.obtainMessage(ProximityXMPPService.SEND_STANDARD_OTHER_PACKET, null);
            Bundle b = new Bundle();
            b.putString(PACKET_ID, packetID);
            m.setData(b);

            Dao.addUnsentPacket(packetID, packet);
            sendOrQueueMessage(handler, m);
        }
    }

    /**
     * Same steps as sendStandardPacket, but it takes an XPacket and uses the service's any-state
     * handler, not the authenticated one, so it can run before login.
     */
    public void sendUnauthenticatedPacket(XPacket packet,
                                          String packetID,
                                          IQPacketCallback callback) {
        if (packet != null) {
            if (packetID == null) {
                packetID = UUID.randomUUID().toString();
            }

            if (callback != null) {
                xmppservice.registerIQPacketCallback(packetID, callback);
            }

            QueuingHandler handler = xmppservice.getAnyHandler();
            android.os.Message m = handler.obtainMessage(ProximityXMPPService.SEND_STANDARD_OTHER_PACKET, null);
            Bundle b = new Bundle();
            b.putString(PACKET_ID, packetID);
            m.setData(b);
            Dao.addUnsentPacket(packetID, packet);
            sendOrQueueMessage(handler, m);
        }
    }

    /**
     * The whole message is copied field by field into the bundle by ChatHistoryRow.populateBundle,
     * since the handler message carries no object.
     */
    public void sendSavedMessage(ChatHistoryRow msg) {
        QueuingHandler handler = xmppservice.getAuthenticatedHandler();
        android.os.Message m = handler.obtainMessage(ProximityXMPPService.SEND_STANDARD_SAVED_MESSAGE, null);

        Bundle b = new Bundle();
        ChatHistoryRow.populateBundle(msg, b);
        m.setData(b);

        sendOrQueueMessage(handler, m);
    }

    public ContactObj ensureContact(String from, String publicToken) {
        ContactObj contact =
                getContactsStateManager().getContact(from, publicToken);

        // no stored contact: write a bare one and fetch its vCard
        if (contact == null) {
            contact = getContactsStateManager().writeBareContact(from, publicToken);

            lookupVCard(from);
        }

        return contact;
    }

    public ContactObj ensureGroupChat(Message msg, long createdAtMilis) {
        return getContactsStateManager().ensureGroupChat(msg, createdAtMilis);
    }

    public ContactObj ensureChannel(String channelJID, String teamJID) {
        return getContactsStateManager().ensureChannel(channelJID, teamJID);
    }

    public void ensureChannelAndProcessEventMessage(Message msg, String teamJID,
                                                    String channelName) {
        getContactsStateManager().ensureChannelAndProcessEventMessage(msg, teamJID,
                channelName);
    }

    public void ensureTeamAndProcessEventMessage(Message msg, String teamJID) {
        getContactsStateManager().ensureTeamAndProcessEventMessage(msg, teamJID);
    }

    /**
     * Requests a reconnect on the XMPP handler thread. If the handler does not exist yet, nothing
     * happens.
     */
    public void resetService() {
        Log.d(TAG, "resetService called");
        Handler handler = xmppservice.getXMPPHandler();

        if (handler != null) {
            android.os.Message m = xmppservice.getXMPPHandler().obtainMessage(
                    ProximityXMPPService.RECONNECT, null);

            Bundle b = new Bundle();
            m.setData(b);
            m.sendToTarget();
        }
    }

    /**
     * Same as resetService, but it sends the request that also rebuilds the connection.
     */
    public void resetServiceAndRebuildConnection() {
        Log.d(TAG, "resetServiceAndRebuildConnection called");
        Handler handler = xmppservice.getXMPPHandler();

        if (handler != null) {
            android.os.Message m = xmppservice.getXMPPHandler().obtainMessage(
                    ProximityXMPPService.RECONNECT_PLUS_REBUILD_CONNECTION, null);

            Bundle b = new Bundle();
            m.setData(b);
            m.sendToTarget();
        }
    }

    /**
     * The handler's queueMessageIfXMPPNotReady gets the message first, and only then is the
     * message dispatched to that same handler. Both outgoing-packet paths and sendSavedMessage go
     * through this method.
     */
    private void sendOrQueueMessage(QueuingHandler handler, android.os.Message message) {
        handler.queueMessageIfXMPPNotReady(message);
        message.sendToTarget();
    }

    /**
     * No callback is registered, so the vCard reply is handled by the general packet handling, for
     * example updateContactVCard.
     */
    public void lookupVCard(String from) {
        String packetID = UUID.randomUUID().toString();
        XPacket vcardPacket = XMPPActions.createVCardRequestPacket(packetID, from, null);
        sendStandardPacket(vcardPacket, packetID, null);
    }
}
