/*
 * Turns incoming push payloads into one combined inbox-style notification, keyed by the fixed id
 * NOTIFICATION_ID. For each intent, processPush binds to the XMPP service and waits up to 15
 * seconds for an authenticated binder. It then resolves the sender contact and waits until the
 * message and the contact's name or roster are present locally. Next it builds a PendingMessage
 * and appends it to a static list that persists across pushes in the same process.
 * buildNotification renders that list; it first calls countContacts and getHistory, which set
 * static flags that the rest of buildNotification and sendNotification then read. When the app is
 * in the foreground and data is not ready, the push is re-broadcast later through AlarmManager.
 */
package com.zalleria;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.xmpp.ProximityXMPPService;
import com.zalleria.xmpp.XMPPBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance handles each delivered intent on the IntentService worker thread, so the blocking
 * sleeps in processPush do not stall the UI thread.
 */
public class GCMReceiver extends IntentService {

    /**
     * One queued notification entry. A negative type marks a system event such as a request,
     * acceptance or keepalive; a positive type marks a chat message; 0 means the push carried no
     * type.
     */
    public class PendingMessage {
        public static final int PENDING_MESSAGE_TYPE_NEARBY_THRESHOLD = -7;
        public static final int PENDING_MESSAGE_TYPE_NEARBY_REACTIVATION = -6;
        public static final int PENDING_MESSAGE_TYPE_JID_ACCEPTED = -5;
        public static final int PENDING_MESSAGE_TYPE_NEW_SEEN_USERS = -4;
        public static final int PENDING_MESSAGE_TYPE_KEEPALIVE = -3;
        public static final int PENDING_MESSAGE_TYPE_JID_REQUEST = -2;
        public static final int PENDING_MESSAGE_TYPE_FRIEND_JOINED_MESSAGE = -1;
        public static final int PENDING_MESSAGE_TYPE_FRIEND_NEARBY = -8;
        public static final int PENDING_MESSAGE_TYPE_CHAT_MESSAGE = 1;
        public static final int PENDING_MESSAGE_TYPE_GROUP_CHAT_MESSAGE = 2;
        public static final int PENDING_MESSAGE_TYPE_FRIEND_WAVE = -9;
        public static final int PENDING_MESSAGE_TYPE_UNREAD_MESSAGES = -13;
        public static final int PENDING_MESSAGE_TYPE_CHAT_REQUEST = -14;
        public static final int PENDING_MESSAGE_TYPE_ADDED_YOU_BUT_NO_PUSH_PERMISSION = -16;

        /**
         * Used as the inbox line when the history shows no sender names. It also serves as the
         * single-contact body when the push's extra JSON gave no body.
         */
        @Deprecated
        String bodyWithoutName;
        /**
         * The full alert text, which already names the sender. It is used when history lines must
         * identify who sent each message.
         */
        @Deprecated
        String bodyWithName;
        /**
         * When this is null, getHistory and buildNotification fall back to showing names and the
         * app name as the title.
         */
        @Deprecated
        String contactName;
        /**
         * Body taken from the push's "extra" JSON. When it is set, it takes priority over both
         * legacy body fields.
         */
        String body;
        Bitmap avatar;

        String title;
        /**
         * -1 means no associated contact, which is the case for self-sent pushes. countContacts
         * excludes -1 from the distinct-contact count.
         */
        int contactId = -1;
        String contactPublicTokenOrJid;
        String packetId;
        int type = 0;
    }

    private static final String TAG = "GCMReceiver";

    public static final int NOTIFICATION_ID = 1;

    private XMPPBinder xmppBinder;
    private StateManagerLoader.DefaultStateManagerLoader loader;
    private Date startXMPPTime;

    /**
     * Ordered oldest to newest, so the last element is always the newest push. The list is shared
     * by every invocation of the service and by the static clear methods.
     */
    private static List<PendingMessage> pendingMessages = new ArrayList<PendingMessage>();
    /**
     * Packet ids already shown in a notification. A push carrying a repeated id is dropped.
     * Entries are only ever added.
     */
    private static List<String> notifiedPackets = new LinkedList<String>();

    /**
     * Set by countContacts and read by sendNotification to decide whether to use high priority
     * (heads-up).
     */
    private static boolean shouldShowHeadsUpNotificationForMessage;
    /**
     * Set by getHistory when a recent entry lacks a contact name. buildNotification then shows the
     * app name and bodyWithName instead of the contact's name and avatar.
     */
    private static boolean pendingMessageFromContactWithNoName;
    /**
     * Set by countContacts when any pending entry has contactId -1. It forces sender names in the
     * history and routes a tap to the chats tab.
     */
    private static boolean pendingMessageFromNoContact;

    /**
     * Remove all Local Notifications in the Notification Bar.
     *
     * @param activity The Activity used to call getSystemService
     */
    public static void clearNotificationsBar(Activity activity) {
        // Cancels every notification this app posted. pendingMessages is left untouched, so a
        // later buildNotification will show the old entries again unless they are cleared
        // separately.
        NotificationManager mgr =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancelAll();
    }

    public GCMReceiver() {
        // IntentService uses this name for its worker thread.
        super(TAG);

    }

    /**
     * Drops every negative-type (system) entry. Chat messages and untyped (0) entries remain.
     */
    public static void clearNonChatMessages() {
        Iterator<PendingMessage> pendingMessagesIter = pendingMessages.iterator();
        while (pendingMessagesIter.hasNext()) {
            PendingMessage message = pendingMessagesIter.next();
            if(message.type < 0) pendingMessagesIter.remove();
        }
    }

    /**
     * Removes only chat-type entries (type > 0) for this contact. System events for the same
     * contact stay queued.
     */
    public static void clearMessagesFor(int contactId) {
        Iterator<PendingMessage> pendingMessagesIter = pendingMessages.iterator();
        while (pendingMessagesIter.hasNext()) {
            PendingMessage message = pendingMessagesIter.next();
            if(message.contactId == contactId && message.type > 0) pendingMessagesIter.remove();
        }
    }

    public static void clearAllMessages() {
        pendingMessages.clear();
    }

    private static List<String> getHistory(boolean showName) {
         // At most the seven newest entries become inbox lines.
         List<String> history = new ArrayList<String>(7);

        // Example: with 10 pending entries the start index is 3, so entries 3 through 9 are used.
        // With 5 entries it starts at 0.
        int pendingMessagesStartIndex = (pendingMessages.size() <= 7) ? 0 : pendingMessages.size()-7;

        // Even when names are not requested, a single nameless entry in the window forces names
        // for all lines and raises pendingMessageFromContactWithNoName. When names are requested,
        // that flag is not touched here.
        if(!showName) {
            pendingMessageFromContactWithNoName = false;
            for(int i = pendingMessagesStartIndex; i < pendingMessages.size(); i++) {
                PendingMessage pm = pendingMessages.get(i);
                if(pm.contactName == null) {
                    pendingMessageFromContactWithNoName = true;
                    showName = true;
                    break;
                }
            }
        }

        for(int i = pendingMessagesStartIndex; i < pendingMessages.size(); i++) {
            PendingMessage pm = pendingMessages.get(i);

            // Order of preference: the JSON body, then the text with the sender name, then the
            // text without it.
            if(pm.body != null) {
                history.add(pm.body);
            } else if(showName) {
                history.add(pm.bodyWithName);
            } else {
                history.add(pm.bodyWithoutName);
            }
        }

        return history;
    }

    /**
     * Returns the number of distinct real contacts among pending entries. The list must be
     * non-empty, because the newest entry is read unconditionally; buildNotification checks this
     * before calling.
     */
    private static int countContacts() {
        // Heads-up is the default and is suppressed only by the check below.
        shouldShowHeadsUpNotificationForMessage = true;

        Set<Integer> contactIds = new HashSet<Integer>();


        int pendingMessagesCount = pendingMessages.size();
        PendingMessage newestPushMessage = pendingMessages.get(pendingMessagesCount - 1);
        contactIds.add(newestPushMessage.contactId);

        // Example: pending [A chat, B chat, A chat] gives the ids {A, B}, so the count is 2.
        // Heads-up is turned off because contact A already had a chat message waiting.
        if(newestPushMessage.type > 0) {
            for(int i = 0; i <= pendingMessagesCount - 2; i++) {
                PendingMessage pm = pendingMessages.get(i);
                contactIds.add(pm.contactId);

                // No heads-up when an earlier chat message from the same contact is already pending
                if(pm.contactId == newestPushMessage.contactId && pm.type > 0) {
                    shouldShowHeadsUpNotificationForMessage = false;
                }
            }
        } else {
            // For a system newest entry, ids are still collected for the count, but heads-up stays
            // on.
            for(int i = 0; i <= pendingMessagesCount - 2; i++) {
                PendingMessage pm = pendingMessages.get(i);
                contactIds.add(pm.contactId);
            }
        }





        int contactsCount = contactIds.size();
        // The -1 placeholder is not a contact. For [self-sent, A chat] the set {-1, A} yields a
        // count of 1 and sets pendingMessageFromNoContact.
        if(contactIds.contains(-1)) {
            contactsCount--;
            pendingMessageFromNoContact = true;
        } else {
            pendingMessageFromNoContact = false;
        }

        return contactsCount;

    }

    /**
     * Tracks whether unbindService is still owed. It is set from the bindService result and by the
     * connection callbacks.
     */
    private boolean mBound = false;
    /**
     * Android delivers these callbacks on the main thread, while processPush polls xmppBinder from
     * the worker thread until it is set here.
     */
    protected ServiceConnection xmppConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            xmppBinder = (XMPPBinder) service;
            xmppBinder.setLoaderIfNeeded(loader);
            // Starts the XMPP connection. waitForXMPPBinder then waits until the binder reports
            // alive and authenticated.
            xmppBinder.startXMPP(true);

            //If not foreground, send presence.
            if (!MyInfo.isInForeground()) {
            	// Being woken by a push in the background makes the user appear available.
            	// processPush queues the matching unavailable presence once the notification is
            	// posted.
            	BaseProximityUtils.addXMPPAction(new XMPPActions.SendPresenceAction(null, Presence.Type.available));
            }
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Looks the sender up by JID or public token in the local contact store, and returns null when
     * the sender is not known yet.
     */
    private ContactObj lookupContact(String id) {
        ContactsStateManager cm = loader.getContactsStateManager();
        return cm.getContactByJIDOrPublicToken(id);
    }

    /**
     * Re-reads the contact from the store so that names or rosters fetched in the meantime become
     * visible to the wait loop.
     */
    private ContactObj reloadContact(ContactObj contact) {
        ContactsStateManager cm = loader.getContactsStateManager();
        return cm.reload(contact);
    }

    /**
     * Expects a flat JSON array of alternating keys and values. For example,
     * ["packet_id","p1","type","1"] gives {packet_id=p1, type=1}. A null input gives an empty map.
     */
    private HashMap<String, String> parseExtras(String input) {
        HashMap<String, String> bits;

        if (input == null) {
            bits = new HashMap<String, String>();
        } else {
            bits = new HashMap<String, String>();
            try {
                JSONArray arr = (JSONArray) new JSONTokener(input).nextValue();
                // On a JSONException (for example, an odd-length array), pairs read before the
                // error are kept and the rest are dropped silently.
                for (int i = 0; i < arr.length(); i += 2) {
                    bits.put(arr.getString(i), arr.getString(i + 1));
                }
            } catch (JSONException ex) {
            }
        }
        return bits;
    }

    private boolean hasReceivedMessage(ChatViewStateManager mgr, String jid, String packetId, boolean checkForReaction) {
        // Without a packet id there is nothing to look for, so the message counts as received and
        // the wait loop depends only on the contact data.
        if(packetId == null) { return true; }
        else {
            // A reaction push does not map to a stored packet, so the check looks for any recent
            // message from the sender instead.
            return (checkForReaction) ? mgr.hasRecentMessageFor(jid) : mgr.hasMessage(packetId);
        }
    }

    private void tryAgain(Bundle extras) {
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Re-sends the same extras to GcmBroadcastReceiver, so the whole push is processed again
        // from the start.
        Intent intent = new Intent(this, GcmBroadcastReceiver.class);
        intent.putExtras(extras);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. A newer retry replaces
        // the extras and the alarm of an earlier one that has not fired yet.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The resource holds seconds. For example, a value of 30 gives 30000 ms after the current
        // elapsed time.
        int wakeupInterval = getResources().getInteger(
                R.integer.constants_background_retry_push_download_interval) * 1000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later this variant can still fire while the device is in Doze,
            // where a plain set may be deferred.
            alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + wakeupInterval, alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + wakeupInterval, alarmIntent);
        }
    }

    /**
     * Called on every exit path of processPush after the bind. It releases the state loader and
     * unbinds, and running it a second time does nothing.
     */
    private void releaseForExit() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        if (mBound) {
            unbindService(xmppConnection);
            mBound = false;
        }
    }

    private void processPush(Bundle extras) {
        String alert = extras.getString("alert");
        String body = extras.getString("body");
        String extra = extras.getString("extra");
        // Pushes without alert text produce no notification and are not bound to XMPP.
        if(!TextUtils.isEmpty(alert)) {
            HashMap<String, String> apnextras = parseExtras(extras.getString("apns_extra"));
            String packetId = null;
            // apns_extra carries the packet_id used for de-duplication and the numeric type code.
            if (apnextras != null && apnextras.containsKey("packet_id")) {
                packetId = apnextras.get("packet_id");
            }

            // Creates a new loader for each push. releaseForExit releases it and sets it to null.
            loader = new StateManagerLoader.DefaultStateManagerLoader(this);

            boolean appIsForegrounded = MyInfo.isInForeground();


            Intent xintent = new Intent(this, ProximityXMPPService.class);
            // BIND_AUTO_CREATE starts the XMPP service if it is not already running.
            mBound = bindService(xintent, xmppConnection, Context.BIND_AUTO_CREATE);
            // If the binder is still not authenticated after 15 seconds, a foreground app retries
            // later. A background app carries on with a disconnected or null binder and relies on
            // the local store alone.
            if (waitForXMPPBinder() == false && appIsForegrounded) {
                tryAgain(extras);
                releaseForExit();
            } else {
                boolean xmppBinderIsConnected = false;

                if (xmppBinder != null && xmppBinder.isConnected()) {
                    xmppBinderIsConnected = true;
                }

                //Extract the JID from the push message, strip the resource, and find the corresponding contact.
                String from = ProximityXMPPService.strip_resource(extras.getString("fromjid"));
                // Contact lookups and the packet check below use the sender address with its
                // resource stripped.
                ContactObj contact = lookupContact(from);

                if(contact == null && xmppBinderIsConnected){
                    // Asks the server for the unknown sender's vCard; the loop below polls the
                    // store for the result.
                    xmppBinder.lookupVCard(from);
                }

                PendingMessage pendingMessage = new PendingMessage();

                // Resets the 15-second window after the binder wait. The contact wait and the
                // message wait below share this new window.
                startXMPPTime = new Date();
                ChatViewStateManager chatViewStateManager = loader.getChatViewStateManager();



                if (xmppBinderIsConnected) {
                    //Wait for the contact until the timeout (15 seconds).

                    while(contact == null && !xmppTimedOut()) {
                        // We have to wait a little while for the contact.
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }


                        if(contact == null) {
                            contact = lookupContact(from);
                        }
                    }

                    if(contact != null) {
                        // A group with no members known yet gets a roster request, so its name and
                        // avatar can be built.
                        if(!contact.isSoloChat() && contact.getGroupRosterCount() == 0) {
                            BaseProximityUtils.addXMPPAction(new XMPPActions.GetGroupRosterAction(contact));
                        }

                        boolean isPossiblyReactionMesage = false;
                        // Reactions are detected from the English alert wording: a body ending in
                        // "liked your message", or one containing both "reacted with" and "to your
                        // message".
                        if(body.endsWith("liked your message") || (body.contains("reacted with") && body.contains("to your message"))) {
                            isPossiblyReactionMesage = true;
                        }

                        // Waits until the message is stored and the contact is displayable: a 1:1
                        // chat with a first name, or a group with a roster. On timeout, processing
                        // continues with whatever data is present.
                        while(!xmppTimedOut()) {
                            boolean hasReceivedMessage = hasReceivedMessage(chatViewStateManager, from, packetId, isPossiblyReactionMesage);
                            boolean soloChatWithFirstName = contact.isSoloChat() && contact.getFirstNameOrNull() != null;
                            boolean groupWithNonEmptyRoster = !contact.isSoloChat() && contact.getGroupRosterCount() != 0;
                            if(hasReceivedMessage && (soloChatWithFirstName || groupWithNonEmptyRoster)) {
                                break;
                            } else {
                                // We have to wait a little while to make sure we have everything before adding it to the notification drawer.
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // Refreshes only while the contact is still missing a name or
                                // roster. For groups, the avatar is rebuilt as members arrive.
                                if(!soloChatWithFirstName && !groupWithNonEmptyRoster) {
                                    contact = reloadContact(contact);
                                    if(!contact.isSoloChat()) {
                                        GroupAvatarHelper.refreshGroupAvatar(this, contact, loader.getContactsStateManager());
                                    }
                                }
                            }
                        }
                    }


                }

                if(contact != null) {
                    // A channel the user is not a member of is saved with status code 5, and its
                    // chat title is updated to match.
                    if (contact.isChannel() && !contact.isMemberOf()) {
                        contact.setContactOrMembershipStatus(5);
                        loader.getContactsStateManager().save(contact);
                        chatViewStateManager.updateTitleForChat(contact.getJid(), null);
                    }


                    // In the foreground, a message not yet in the local store means the app has
                    // not synced it. The push is rescheduled rather than shown.
                    if (appIsForegrounded && packetId != null && !chatViewStateManager.hasMessage(packetId)) {
                        tryAgain(extras);
                        releaseForExit();
                    } else {
                        //We only want to show the notification once - so we use the packetId
                        if (packetId != null) {
                            // The same packet can arrive through both the original push and a
                            // retry. Only the first produces a notification.
                            if (notifiedPackets.contains(packetId)) {
                                releaseForExit();
                                return;
                            } else {
                                notifiedPackets.add(packetId);
                            }
                        }

                        if (apnextras != null && apnextras.containsKey("type")) {
                            // Without a "type" key the type stays 0 and the push falls to the
                            // default case below.
                            pendingMessage.type = Integer.parseInt(apnextras.get("type"));
                        }


                        if (pendingMessage.type > 0) {
                            // Removes the destination from group alerts. For example, "Ann to Team
                            // Dev: hi", with team "Team" and subject "Dev", becomes "Ann: hi". A
                            // group without a subject turns "Ann to your group: hi" into "Ann:
                            // hi".
                            if (pendingMessage.type == PendingMessage.PENDING_MESSAGE_TYPE_GROUP_CHAT_MESSAGE) {
                                // Group Chat message.

                                if (contact.isChannel()) {
                                    // Channel message.
                                    String teamName = contact.getTeamNameForChannel();
                                    if (teamName != null) {
                                        pendingMessage.bodyWithoutName =
                                                alert.replace(" to " + teamName + " " + contact.getSubject() + ": ", ": ");
                                    } else {
                                        pendingMessage.bodyWithoutName = alert;
                                    }
                                } else {
                                    // Old Style Group Chat message.
                                    if (contact.getSubject() == null) {
                                        pendingMessage.bodyWithoutName =
                                                alert.replace(" to your group: ", ": ");
                                    } else {
                                        pendingMessage.bodyWithoutName = alert.replace(" to " + contact.getSubject() + ": ", ": ");
                                    }
                                }
                            } else {
                                pendingMessage.bodyWithoutName = body;
                            }
                            pendingMessage.bodyWithName = alert;
                        } else {
                            // System events have no separate nameless form, so both variants keep
                            // the full alert.
                            pendingMessage.bodyWithoutName = alert;
                            pendingMessage.bodyWithName = alert;
                        }

                        pendingMessage.bodyWithoutName = AndroidUtil.removeIncorrectNewLineSymbols(pendingMessage.bodyWithoutName);
                        pendingMessage.bodyWithoutName = AndroidUtil.fixIncorrectDoubleQuotes(pendingMessage.bodyWithoutName);
                        pendingMessage.bodyWithName = AndroidUtil.removeIncorrectNewLineSymbols(pendingMessage.bodyWithName);
                        pendingMessage.bodyWithName = AndroidUtil.fixIncorrectDoubleQuotes(pendingMessage.bodyWithName);

                        pendingMessage.packetId = packetId;

                        // A push sent from the user's own JID or public token keeps contactId at
                        // -1 and uses the app name as the sender.
                        if (from.equals(MyInfo.getMyJID()) || from.equals(MyInfo.getMyPublicToken())) {
                            pendingMessage.contactName = getString(R.string.app_name);
                        } else {
                            pendingMessage.contactPublicTokenOrJid = from;
                            pendingMessage.contactId = contact.getId();

                            // The chat's notification setting is checked before anything is
                            // queued, so a chat with notifications turned off leaves no entry at
                            // all.
                            if(!PreferenceUtils.getChatNotificationEnabled(this, contact)) {
                                // Notifications from this chat session are disabled.
                                releaseForExit();
                                return;
                            } else {
                                // Example: a channel with team "Team" and subject "Dev" is titled
                                // "Team Dev". A 1:1 contact without a first name keeps contactName
                                // null, which triggers the nameless display path.
                                if (contact.isChannel() && contact.getTeamNameForChannel() != null) {
                                    pendingMessage.contactName = contact.getTeamNameForChannel() + " " + contact.getSubject();
                                } else if (contact.getFirstNameOrNull() != null || contact.isGroupChat()) {
                                    pendingMessage.contactName = contact.getDisplayableName();
                                }
                            }

                            pendingMessage.avatar = contact.getSquareAvatar();
                            // When no stored avatar exists, a 1:1 chat gets a placeholder with
                            // rounded corners and a group gets a composite avatar. The result is
                            // then cropped to a circle.
                            if(pendingMessage.avatar == null) {
                                if(contact.isSoloChat()) {
                                    int cornerRadius = (int) getResources().getDimension(R.dimen.user_avatar_corner_radius);
                                    pendingMessage.avatar = ImageUtils.roundCorners(contact.getPlaceholderAvatar(this), cornerRadius);
                                } else {
                                    if(loader != null && loader.getContactsStateManager() != null) {
                                        pendingMessage.avatar = GroupAvatarHelper.getGroupAvatar(this, contact, loader.getContactsStateManager());
                                    }
                                }
                            }

                            pendingMessage.avatar = ImageUtils.getCircularBitmap(pendingMessage.avatar);
                        }

                        if (extra != null) {
                            try {
                                // Expected shape: {"alert":{"title":..,"body":..}}. If parsing
                                // fails, title and body stay null and the alert-based fields are
                                // used.
                                JSONObject data = new JSONObject(extras.getString("extra"));

                                JSONObject alertJSON = data.getJSONObject("alert");

                                String alertTitle = alertJSON.getString("title");
                                String alertBody = alertJSON.getString("body");

                                pendingMessage.title = AndroidUtil.removeIncorrectNewLineSymbols(alertTitle);
                                pendingMessage.title = AndroidUtil.fixIncorrectDoubleQuotes(pendingMessage.title);
                                pendingMessage.body = AndroidUtil.removeIncorrectNewLineSymbols(alertBody);
                                pendingMessage.body = AndroidUtil.fixIncorrectDoubleQuotes(pendingMessage.body);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Set while MainActivity is in the foreground. The notification is then
                        // updated without sound, vibration, ticker or heads-up.
                        boolean treatMessageAsReshow = false;

                        switch (pendingMessage.type) {
                            case PendingMessage.PENDING_MESSAGE_TYPE_JID_ACCEPTED: {
                                //Treat the push as an accepted contact request unless the contact already has status 2.
                                if (contact.getContactOrMembershipStatus() != 2 && xmppBinder != null) {
                                    xmppBinder.processContactRequestResponse(from, from, true, contact);
                                }
                                pendingMessages.add(pendingMessage);

                                break;
                            }

                            case PendingMessage.PENDING_MESSAGE_TYPE_JID_REQUEST:
                                pendingMessages.add(pendingMessage);
                                if (MyInfo.isInForeground(MainActivity.class)) {
                                    treatMessageAsReshow = true;
                                }

                                break;

                            case PendingMessage.PENDING_MESSAGE_TYPE_CHAT_REQUEST:
                            case PendingMessage.PENDING_MESSAGE_TYPE_CHAT_MESSAGE:
                            case PendingMessage.PENDING_MESSAGE_TYPE_GROUP_CHAT_MESSAGE:
                            // When the chat with this exact contact is open in ChatViewActivity,
                            // nothing is queued or shown.
                            case PendingMessage.PENDING_MESSAGE_TYPE_FRIEND_WAVE: {
                                ContactObj currentContact = ChatViewActivity.getContact();
                                if (MyInfo.isInForeground(ChatViewActivity.class) && contact.equals(currentContact)) {
                                    releaseForExit();
                                    return;
                                }
                                pendingMessages.add(pendingMessage);
                                if (MyInfo.isInForeground(MainActivity.class)) {
                                    treatMessageAsReshow = true;
                                }

                                break;
                            }

                            //Ignore this push type.
                            case PendingMessage.PENDING_MESSAGE_TYPE_KEEPALIVE: {
                                releaseForExit();
                                return;
                            }

                            // An unread-messages summary is queued only when nothing else is
                            // pending and the app is in the background. When other entries exist,
                            // it is not queued, but the existing notification is posted again with
                            // alerts.
                            case PendingMessage.PENDING_MESSAGE_TYPE_UNREAD_MESSAGES: {
                                if (pendingMessages.size() != 0) {
                                    break;
                                } else if (appIsForegrounded) { //Ignore the message
                                    releaseForExit();
                                    return;
                                } else {
                                    pendingMessages.add(pendingMessage);
                                }
                                break;
                            }

                            default: {
                                // Covers type 0 and every other system code.
                                pendingMessages.add(pendingMessage);

                                break;
                            }
                        }

                        buildNotification(this, treatMessageAsReshow);

                        // Undoes the available presence sent from onServiceConnected for
                        // background wake-ups.
                        if (!appIsForegrounded && xmppBinder != null) {
                            //Not in the foreground: go back to unavailable.
                            BaseProximityUtils.addXMPPAction(new XMPPActions.SendPresenceAction(null,
                            		Presence.Type.unavailable));
                        }

                        releaseForExit();
                    }
                } else { //We really couldn't get a contact obj. Have to ignore. Warn.
                	Log.w(TAG, "Really couldn't get a contactobj for " + from);
                    releaseForExit();
                }
            }
        }
    }

    /**
     * Falls back to the system default notification sound when no custom sound is stored or the
     * stored value is empty.
     */
    public static Uri getSound(Context ctx) {
        String uri = PreferenceUtils.getStringPreference(ctx, 
                ctx.getResources().getString(R.string.constants_alert_sound_key));

        if (uri == null || uri.equals("")) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            return Uri.parse(uri);
        }
    }

    /**
     * Rebuilds the whole notification from pendingMessages. An empty list posts nothing and leaves
     * any existing notification in place.
     */
    public static void buildNotification(Context ctx, boolean isReshow) {
        int pendingMessageCount = pendingMessages.size();
        if(pendingMessageCount > 0) {
            int contactCount = countContacts();
             // Sender names are needed when several contacts are mixed or an entry has no contact.
             // Otherwise the title already names the sender.
             List<String> history = getHistory(pendingMessageFromNoContact || contactCount > 1);

            String title = null;
            String body = null;
            String ticker = null;
            String summary;
            Bitmap icon = null;
            Uri sound = getSound(ctx);
            boolean light = true;
            boolean vibrate = true;

            Intent intent = null;

            PendingMessage lastPendingMsg = pendingMessages.get(pendingMessageCount - 1);
            // Single-contact path: the summary counts messages, and the tap target, title and body
            // come from the newest entry.
            if(contactCount <= 1) {
                if(pendingMessageCount > 1) {
                    summary = ctx.getResources().getString(R.string.notification_new_messages, pendingMessageCount);
                } else {
                    summary = ctx.getResources().getString(R.string.notification_new_message);
                }

                if (!pendingMessageFromNoContact) {
                    // Chat-like types open ChatViewActivity on the newest entry's contact; all
                    // other types open MainActivity.
                    switch (lastPendingMsg.type) {
                        case PendingMessage.PENDING_MESSAGE_TYPE_CHAT_REQUEST:
                        case PendingMessage.PENDING_MESSAGE_TYPE_FRIEND_WAVE:
                        case PendingMessage.PENDING_MESSAGE_TYPE_JID_ACCEPTED:
                        case PendingMessage.PENDING_MESSAGE_TYPE_FRIEND_JOINED_MESSAGE:
                        case PendingMessage.PENDING_MESSAGE_TYPE_CHAT_MESSAGE:
                        case PendingMessage.PENDING_MESSAGE_TYPE_GROUP_CHAT_MESSAGE: {
                            intent = new Intent(ctx, ChatViewActivity.class);
                            intent.putExtra("CONTACT_ID", lastPendingMsg.contactId);
                            intent.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", lastPendingMsg.contactPublicTokenOrJid);
                            break;
                        }
                        case PendingMessage.PENDING_MESSAGE_TYPE_JID_REQUEST:
                        case PendingMessage.PENDING_MESSAGE_TYPE_ADDED_YOU_BUT_NO_PUSH_PERMISSION:
                        case PendingMessage.PENDING_MESSAGE_TYPE_FRIEND_NEARBY:
                        default: {
                            intent = new Intent(ctx, MainActivity.class);

                            if(lastPendingMsg.type == PendingMessage.PENDING_MESSAGE_TYPE_ADDED_YOU_BUT_NO_PUSH_PERMISSION) {
                                intent.putExtra("proximity.fragment_view", "friends");
                            }
                            break;
                        }
                    }

                    // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
                    // activity instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    if(pendingMessageFromContactWithNoName) {
                        title = ctx.getResources().getString(R.string.app_name);
                        body = lastPendingMsg.bodyWithName;
                    } else {
                        title = (lastPendingMsg.title != null) ? lastPendingMsg.title : lastPendingMsg.contactName;
                        icon = lastPendingMsg.avatar;
                        body = (lastPendingMsg.body != null) ? lastPendingMsg.body : lastPendingMsg.bodyWithoutName;
                    }
                } else {
                    // Entries without a contact open the chats tab, and the title falls back to
                    // the app name.
                    intent = new Intent(ctx, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("proximity.fragment_view", "chats");

                    title = (lastPendingMsg.title != null) ? lastPendingMsg.title : ctx.getResources().getString(R.string.app_name);
                    body = (lastPendingMsg.body != null) ? lastPendingMsg.body : lastPendingMsg.bodyWithoutName;
                }
            } else {
                // Multi-contact path: body stays null, and sendNotification shows the summary as
                // the content text. For example, 5 messages from 2 contacts are shown as one
                // summary line.
                intent = new Intent(ctx, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("proximity.fragment_view", "chats");

                title = ctx.getResources().getString(R.string.app_name);
                summary = String.format(ctx.getResources().getString(R.string.notification_new_messages_multiple_people), pendingMessageCount, contactCount);
            }

            // A fresh push gets a ticker naming the newest sender. A reshow updates the
            // notification silently.
            if(!isReshow) {
                ticker = ctx.getResources().getString(R.string.ticker_notification_new_message_from,lastPendingMsg.contactName);
            } else {
                vibrate = false;
                sound = null;
            }

            sendNotification(ctx, intent, title, body, history, summary, ticker, sound, icon, light, vibrate, isReshow);
        }
    }

    /**
     * Polls every 100 ms until the binder exists, is alive and is authenticated. It returns false
     * once 15 seconds have passed since the reset below.
     */
    private boolean waitForXMPPBinder() {
        startXMPPTime = new Date();
        // We have to wait for the XMPP Binder to be created/connected
        while (xmppBinder == null || !xmppBinder.isAlive() || !xmppBinder.isAuthenticated()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (xmppTimedOut()) {
                return false;
            }
        }
        return true;
    }

    private boolean xmppTimedOut() {
        // startXMPPTime must be set before this is called. Both waitForXMPPBinder and processPush
        // reset it to start a new window.
        return (System.currentTimeMillis() - startXMPPTime.getTime()) > 15000;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent; in that case there is nothing to process and no
        // wake lock to release.
        if(intent != null) {  // Can be NULL for some reason. Unlikely.
            Bundle extras = intent.getExtras();
            // isEmpty forces the Bundle to unparcel before its values are read.
            if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
                processPush(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }

            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Vibration stays on unless the user has explicitly turned it off.
     */
    public static boolean vibrateAllowed(Context ctx) {
        return PreferenceUtils.getBooleanPreference(ctx,
                ctx.getResources().getString(R.string.constants_alert_vibration_enabled_key), true);
    }

    /**
     * Sound stays on unless the user has explicitly turned it off.
     */
    private static boolean soundAllowed(Context ctx) {
        return PreferenceUtils.getBooleanPreference(ctx,
                ctx.getResources().getString(R.string.constants_alert_sound_enabled_key), true);
    }

    /**
     * Maps the stored hex string to a Color constant. For example, "00ff00" gives GREEN; a missing
     * or empty value gives WHITE; an unrecognised string gives TRANSPARENT.
     */
    private static int getLEDColor(Context ctx) {
        String color = PreferenceUtils.getStringPreference(ctx,
                ctx.getResources().getString(R.string.constants_alert_notification_led_color));

        if (color == null || color.equals("") || color.equals("ffffff")) {
            return Color.WHITE;
        } else if (color.equals("0000ff")) {
            return Color.BLUE;
        } else if (color.equals("00ff00")) {
            return Color.GREEN;
        } else if (color.equals("ff0000")) {
            return Color.RED;
        } else if (color.equals("ffff00")) {
            return Color.YELLOW;
        } else if (color.equals("ff00ff")) {
            return Color.MAGENTA;
        } else if (color.equals("00ffff")) {
            return Color.CYAN;
        } else {
            return Color.TRANSPARENT;
        }
    }

    // Put the message into a notification and post it.
    private static void sendNotification(Context ctx, Intent intent, String title, String message, List<String> messageHistory, String summary, String ticker,
                                  Uri sound, Bitmap icon, boolean light, boolean vibrate, boolean isReshow) {


        NotificationManager mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // AutoCancel removes the notification when the user taps it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setAutoCancel(true);

        // The text, title and inbox style are added only when a title or message exists. The
        // multi-contact path has a title, so it always gets these.
        if (title != null || message != null) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // In the expanded view, each history line from getHistory becomes one inbox row.
            for(String s : messageHistory) {
                inboxStyle.addLine(s);
            }

            inboxStyle.setSummaryText(summary);

            // A single pending entry shows its own text. Otherwise the count summary is shown in
            // the collapsed view.
            if(pendingMessages.size() == 1) {
                mBuilder.setContentText(message);
            } else {
                mBuilder.setContentText(summary);
            }

            mBuilder.setContentTitle(title);
            mBuilder.setStyle(inboxStyle);
        }

        if (sound != null && soundAllowed(ctx)) {
            mBuilder.setSound(sound);
        }

        if (ticker != null) {
            mBuilder.setTicker(ticker);
        }

        if (light) {
            // The LED uses the preferred color, on for 1000 ms and off for 3000 ms.
            mBuilder.setLights(getLEDColor(ctx), 1000, 3000);
        }

        if (vibrate && vibrateAllowed(ctx)) {
            // The pattern waits 0 ms, then vibrates for 300 ms.
            mBuilder.setVibrate(new long[] { 0, 300 });
        }

        if (icon != null) {
            // First, we need to resize the image for large icon dimensions
            Resources res = ctx.getResources();
            int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            // The avatar is scaled to the platform's large-icon size, because the source bitmap
            // may be any size.
            Bitmap b = Bitmap.createScaledBitmap(icon, width, height, false);

            mBuilder.setLargeIcon(b);
        }

        mBuilder.setSmallIcon(R.drawable.ic_stat_ic_launcher_white);

        mBuilder.setColor(Color.parseColor("#1194f6"));

        if (intent != null) {
            // Uses request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT, so each rebuild replaces
            // the extras of the previous tap intent.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
        }

        // High priority enables heads-up display, but not on silent reshows or when countContacts
        // found an earlier chat from the same contact already waiting.
        if (!isReshow && shouldShowHeadsUpNotificationForMessage) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        //1 is a fixed notification ID. To keep the existing notification, but update
        //the icon and ticker text, you must use the notification id and call notify() again.
        //If you don't want to keep the old one, you can implement NotificationManager.cancel(id)
        //or NotificationManager.cancelAll().
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
