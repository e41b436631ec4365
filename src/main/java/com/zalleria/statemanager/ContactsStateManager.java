/*
 * Keeps contact, group, team and channel rows consistent with what arrives over XMPP and what the
 * UI changes. save() stamps a per-id save time, persists through a lazily created Contact ORM and
 * refreshes UsersMemoryCache, and most updates here end with it. Lookups by id, JID or public
 * token read that cache before the ORM. Roster packets, MUC admin and presence packets, vCards and
 * team or channel event messages are merged into ContactObj rows, and follow-up network work is
 * queued as XMPPActions. getInstance builds a new instance per call, so state shared between calls
 * lives in static fields (roster cache, chat statuses, completion runnables, screen references,
 * debounced refresh flag) or in preferences.
 */
package com.zalleria.statemanager;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.zalleria.ContactsSyncAdapterService;
import com.zalleria.dal.BodyObj;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.Contact;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.ReactionEventObj;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.dal.StubContactObj;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.ui.ContactDisplayNameComparator;
import com.zalleria.ui.ContactDisplayNameStringMatchComparator;
import com.zalleria.ui.activities.ChatInfoActivity;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.fragments.GroupsAndFriendsFragment;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.ProximityPreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;
import com.zalleria.xmpp.IQPacketListener;
import com.zalleria.xmpp.ProximityXMPPService;
import com.zalleria.xmpp.XMPPBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;

/**
 * Loads, saves and caches contacts, groups, teams and channels, and keeps the related UI caches up to date.
 */
public class ContactsStateManager extends StateManager {
    /**
     * Delay before a requested screen refresh runs. Requests that arrive while one is already
     * pending reuse it rather than posting another, so a burst of roster or vCard events inside
     * this window produces one triggerUpdate call.
     */
    public static final int FRAGMENTS_UPDATE_DELAY_IN_MILLIS = 500;
    private static final String TAG = "ContactsStateManager";
    /**
     * Compared with the status code in a MUC user presence extension; on a match
     * handleGroupPresence runs the stored completion runnable for that room instead of touching
     * its roster.
     */
    private static final String STATUS_CODE_NEW_ROOM_CREATED = "201";

    /**
     * Chat state per stored contact JID, written as "inactive" by setChatInactive and read by
     * getChatStatus. It is static, so every instance sees the same map, and it is never persisted.
     */
    public static HashMap<String, String> chatStatuses = new HashMap<>();

    /**
     * Completion work per group JID, stored by generateAndStoreGroupCreationCompletionRunnable and
     * removed when run by runGroupCreationCompletionRunnable, so each stored entry runs at most
     * once; storing again for the same JID replaces the earlier runnable.
     */
    private static HashMap<String, Runnable> groupCreationCompletionRunnables = new HashMap<>();

    /**
     * Contact id to the time of its last save or delete in this process. isDirty compares an
     * object's load date with this entry, which lets reload skip the database when nothing was
     * written after the object was read. Entries are added but never removed.
     */
    private static SparseArray<Date> lastSaveTimes = new SparseArray<Date>();

    /**
     * Id-to-contact cache of roster contacts; null until setupContacts runs. Once built, it is the
     * lock for the add, update, remove and copy methods, and callers mostly get copies of it.
     */
    private static SparseArray<ContactObj> rosterContacts = null;
    /**
     * Bumped whenever the roster cache is built or changed, so a consumer holding an older value
     * can tell its snapshot is out of date.
     */
    private static long lastContactsRefreshTimestamp = System.currentTimeMillis();

    /**
     * Bound to the main looper, so the delayed refresh runs on the UI thread whichever thread
     * called setPendingFragmentsUpdate.
     */
    private static android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());

    /**
     * True from the moment a refresh is posted until updateFragments runs; it stops further posts
     * and lets the runnable skip its work if updateFragments was already called directly.
     */
    private static boolean isPendingFragmentsUpdate = false;

    /**
     * Last user-data hash seen per JID as passed to ensureUserData; a vCard lookup is queued only
     * when the incoming hash differs from this entry or the JID has none yet.
     */
    private static HashMap<String, String> latestUserDataHashes = new HashMap<>();

    /**
     * Shared comparator instances, static so callers can sort without creating their own.
     */
    public static ContactDisplayNameComparator contactDisplayNameComparator = new ContactDisplayNameComparator();
    public static ContactDisplayNameStringMatchComparator contactDisplayNameStringMatchComparator =
            new ContactDisplayNameStringMatchComparator();

    /**
     * Screen references set through the static setters below. updateFragments and the roster
     * handlers call into them only after MyInfo reports that screen class in the foreground, so a
     * reference to a screen in the background is skipped.
     */
    @Deprecated
    private static MainActivity mainActivity;

    private static ProfileActivity profileActivity;
    private static ChatInfoActivity chatInfoActivity;
    private static ChatViewActivity chatViewActivity;

    /**
     * Posted by setPendingFragmentsUpdate. The flag check makes the delayed run a no-op when
     * updateFragments was already called directly in the meantime, for example by
     * deleteAndOrLeaveConversation.
     */
    private static Runnable fragmentUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPendingFragmentsUpdate) {
                updateFragments();
            }
        }
    };

    /**
     * ORM handle shared by every database call of this instance; created on first use by getORM
     * and dropped by releaseORM or resetContext.
     */
    Contact cachedORM = null;

    private String lastInsertedMessageParentId = "";

    /**
     * Private, so instances come only from getInstance. The null check rebuilds the static
     * save-time map if it is ever missing.
     */
    private ContactsStateManager(Context ctx, StateManagerLoader utils) {
        super(ctx, utils);
        if (lastSaveTimes == null)
            lastSaveTimes = new SparseArray<Date>();
    }

    /**
     * Builds the ORM with the current context on first use. After releaseORM the next call builds
     * a new one, so callers never hold the ORM across a release.
     */
    private Contact getORM() {
        if (cachedORM == null) {
            cachedORM = new Contact(getContext());
        }
        return cachedORM;
    }

    @Override
    public void releaseORM() {
        // The field is cleared before release is called, so a later getORM call creates a fresh
        // ORM instead of returning the one being released.
        if (cachedORM != null) {
            Contact oldORM = cachedORM;
            cachedORM = null;
            oldORM.release();
        }
    }

    @Override
    public void resetContext(Context ctx) {
        // The cached ORM was built with the old context, so it is released and the next getORM
        // call builds one with the new context.
        super.setContext(ctx);
        releaseORM();
    }

    /**
     * Creates a new ContactsStateManager
     */
    public static ContactsStateManager getInstance(Context ctx, StateManagerLoader utils) {
        // No singleton: each call gets its own ORM cache. Only the static fields and
        // UsersMemoryCache are shared between instances.
        return new ContactsStateManager(ctx, utils);
    }

    public void save(ContactObj contact) {
        // The time is recorded before the write, so any copy loaded earlier, by this or another
        // instance, counts as dirty in isDirty and is reloaded by reload. The cache then holds the
        // instance just saved.
        lastSaveTimes.put(contact.getId(), new Date());
        contact.save(getORM());
        UsersMemoryCache.put(contact);
    }

    public ContactObj reload(ContactObj contact) {
        // A null contact or one with id 0 is returned unchanged. Otherwise the database is read
        // only when isDirty says a save happened after this object was loaded. Example: loaded at
        // 10:00:00 and saved elsewhere at 10:00:05 gives a reloaded copy; with no later save the
        // same object comes back.
        if (contact != null && contact.getId() != 0) {
            if (isDirty(contact)) {
                ContactObj reloadedContact = contact.reload(getORM());
                UsersMemoryCache.put(reloadedContact);
                contact = reloadedContact;
            } else {
                Log.d(TAG, "Bypassing a reload due to last save comparison optimization");
            }
        }
        return contact;
    }

    public void processContactRequestResponse(String from, String publicToken,
                                              boolean accepted, ContactObj contact) {
        // Nothing happens without a public token. The contact passed in is used first; otherwise
        // lookup goes by public token, then by sender, and a response for an unknown contact is
        // dropped.
        if (publicToken != null) {
            //Look up by publictoken, then by sender
            if (contact == null) {
                contact = getContactByJIDOrPublicToken(publicToken);
                if (contact == null) {
                    contact = getContactByJIDOrPublicToken(from);
                }
                if (contact == null) return;
            }

            // Contacts with status 2 or 6 are left untouched by a response, whether it is an
            // acceptance or a refusal.
            if (contact.getContactOrMembershipStatus() != 2 &&
                    contact.getContactOrMembershipStatus() != 6) {
                if (accepted) {
                    // A missing JID is taken from the sender only when the sender is a real JID,
                    // not a public token.
                    if (contact.getJid() == null && !ProximityXMPPService.isPublicToken(from)) {
                        contact.stripResourceAndSetJID(from);
                    }
                    // Without a JID the acceptance is not applied: nothing is saved and the roster
                    // cache is not touched.
                    if (contact.getJid() != null) {
                        contact.setIsContactAndAddToServerRoster();
                        save(contact);
                        addCachedRosterContactIfNeeded(contact);
                        setPendingFragmentsUpdate();
                    }
                } else {
                    // A refusal resets the status to 0 and saves it; the JID, vCard and roster
                    // cache are not changed.
                    contact.setContactOrMembershipStatus(0);
                    save(contact);
                }
            }
        }
    }

    /**
     * Get a contact by JID, falling back to the public token
     */
    public ContactObj getContact(String from, String publictoken) {
        // Lookup by sender first, then by public token; both go through the memory cache before
        // the ORM.
        ContactObj contact = getContactByJIDOrPublicToken(from);
        if (contact == null) {
            contact = getContactByJIDOrPublicToken(publictoken);
        }
        return contact;
    }

    /**
     * Update roster for group from a MUC admin packet
     */
    public void updateGroupRoster(MUCAdmin packet) {
        // The binder is read once. Without it the group roster is still rebuilt from the packet,
        // but no bare contacts are written and no vCard lookups are queued.
        XMPPBinder binder = getXMPPBinder();
        ContactObj group = getContactByJIDOrPublicToken(packet.getFrom());
        if (group != null) {
            // Collects member JIDs exactly as the items give them; the set replaces the stored
            // roster below when it differs.
            HashSet<String> updatedRoster = new HashSet<>(packet.getItems().size());
            for (MUCItem item : packet.getItems()) {
                String memberJid = item.getJid();
                updatedRoster.add(memberJid);
                ContactObj contact = getContactByJIDOrPublicToken(memberJid);
                if (binder != null) {
                    if (contact == null) {
                        // An unknown member is written as a bare contact, given connection status
                        // "1", saved, and a vCard lookup is queued for it.
                        ContactObj parsedContact = writeBareContact(memberJid, null);
                        parsedContact.updateConnectionStatusIfNeeded("1");
                        save(parsedContact);
                        BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(memberJid, null, null));
                    } else {
                        // A known member is saved only when updateConnectionStatusIfNeeded reports
                        // a change, which avoids a write per member on every roster packet.
                        if (contact.updateConnectionStatusIfNeeded("1")) {
                            save(contact);
                        }
                        if (contact.getVcardOrInfoAsString() == null) {
                            //Look up the missing vCard
                            BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(memberJid, null, null));
                        }
                    }
                }
            }
            //Only reset the cached avatar if the roster has changed
            Set<String> groupRoster = group.getGroupRosterShallowClone();
            // Set equality ignores order, so only an added or removed member counts as a change. A
            // null stored roster always counts as one. Only then are the cached group avatar and
            // chat list entry rebuilt.
            if (groupRoster == null || !groupRoster.equals(updatedRoster)) {
                group.updateGroupRoster(updatedRoster);
                GroupAvatarHelper.removeGroupAvatar(getContext(), group);
                if (group.hasChat()) {
                    ChatListFragment.updateChatContact(group);
                }
            }
            // The group is saved whether or not its roster changed, and the info screen and
            // debounced refresh are notified either way.
            save(group);
            if (chatInfoActivity != null) {
                chatInfoActivity.gotRoster();
            }
            setPendingFragmentsUpdate();
            // The chat title is refreshed at once, without the debounce, but only while the chat
            // view is in the foreground.
            if (chatViewActivity != null && MyInfo.isInForeground(ChatViewActivity.class)) {
                chatViewActivity.triggerTitleUpdate();
            }
        }
    }

    /**
     * Same member handling as updateGroupRoster, except that the team JID is passed as the
     * connection status and the roster is replaced unconditionally, with no avatar reset or screen
     * refresh. Each BodyObj body is used as a member JID.
     */
    public void updateTeamRoster(List<BodyObj> teamMembers, String teamJID) {
        XMPPBinder binder = getXMPPBinder();
        ContactObj teamContact = getContactsStateManager().getContactByJIDOrPublicToken(teamJID);
        HashSet<String> teamMemberIDs = new HashSet<>(teamMembers.size());
        for (BodyObj jidObj : teamMembers) {
            teamMemberIDs.add(jidObj.body);
            ContactObj user = getContactByJIDOrPublicToken(jidObj.body);
            if (binder != null) {
                if (user == null) {
                    user = writeBareContact(jidObj.body, null);
                    user.updateConnectionStatusIfNeeded(teamJID);
                    save(user);
                    BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(jidObj.body, null, null));
                } else {
                    if (user.updateConnectionStatusIfNeeded(teamJID)) {
                        save(user);
                    }
                    if (user.getVcardOrInfoAsString() == null) {
                        //Look up the missing vCard
                        BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(jidObj.body, null, null));
                    }
                }
            }
        }
        teamContact.updateGroupRoster(teamMemberIDs);
        save(teamContact);
    }

    public void updateLastMessageAndCachedChat(ContactObj contact) {
        // -1 means no reaction was removed, so the last message is rebuilt from chat history.
        updateLastMessageAndCachedChat(contact, -1);
    }

    public void updateLastMessageAndCachedChat(ContactObj contact, long removedReactionEventID) {
        boolean updatedLastMessageIfNeeded = false;
        boolean needUnDotBadgeChat = false;
        // The reaction branch runs only when a reaction id was removed, the chat has no unread
        // messages, and the comma-separated id list is present; otherwise the history branch
        // decides the last message.
        if (removedReactionEventID != -1 && contact.getUnreadCount() == 0 &&
                contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
            String removedReactionEventIDString = Long.toString(removedReactionEventID);
            StringBuilder stringBuilder = new StringBuilder(contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids.length());
            // Every id except the removed one is copied back with a trailing comma, and the
            // removed one's position is remembered. Example: "11,12,13" with 13 removed gives
            // "11,12," and index 2.
            String[] unreadReactionIds = contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids.split(",");
            int indexOfRemovedReactionID = -1;
            for (int i = 0; i < unreadReactionIds.length; i++) {
                if (removedReactionEventIDString.equals(unreadReactionIds[i])) {
                    indexOfRemovedReactionID = i;
                } else {
                    stringBuilder.append(unreadReactionIds[i]).append(",");
                }
            }
            // An empty result means the removed id was the only entry. The list is cleared and the
            // chat dot badge is marked for removal, and the last message then falls through to the
            // history branch.
            if (stringBuilder.length() == 0) {
                contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = null;
                needUnDotBadgeChat = true;
            } else {
                // Drops the trailing comma added by the loop, so "11,12," is stored as "11,12".
                if (stringBuilder.charAt(stringBuilder.length() - 1) == ',') {
                    contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = stringBuilder.substring(0, stringBuilder.length() - 1);
                } else {
                    contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = stringBuilder.toString();
                }
                // If the removed id was the final entry of a list of two or more, the preview is
                // rebuilt from the entry before it. Example: removing 13 from "11,12,13" shows
                // reaction 12. If that reaction cannot be loaded, the history branch is used
                // instead. Removing any other entry keeps the current last message.
                if (indexOfRemovedReactionID == unreadReactionIds.length - 1 && unreadReactionIds.length > 1) {
                    String lastReactionEventID = unreadReactionIds[unreadReactionIds.length - 2];
                    ReactionEventObj lastReaction = getChatViewStateManager().getReactionByID(lastReactionEventID);
                    if (lastReaction != null) {
                        contact.last_message = ContactObj.constructReactionLastMessage(this, lastReaction);
                        contact.setHasChatAndCacheChat();
                        updatedLastMessageIfNeeded = true;
                    }
                } else {
                    updatedLastMessageIfNeeded = true;
                }
            }
        }
        if (!updatedLastMessageIfNeeded) {
            // Only the single row returned by getChatHistory(contact, 1) is read. In a non-solo
            // chat a row with a group nickname becomes "nick: body", otherwise just the body. No
            // history marks the contact as having no chat.
            List<ChatHistoryRow> history = getChatViewStateManager().getChatHistory(contact, 1);
            if (history.size() > 0) {
                ChatHistoryRow lastMessage = history.get(0);
                contact.last_message = !contact.isSoloChat() && lastMessage.groupnick != null ? lastMessage.groupnick + ": " + lastMessage.messagebody : lastMessage.messagebody;
                contact.setHasChatAndCacheChat();
            } else {
                contact.setHasNoChatAndRemoveCachedChat(true);
            }
        }
        // The contact is saved before the badge preference is changed, and that badge is removed
        // only if the contact still has a chat.
        save(contact);
        if (needUnDotBadgeChat && contact.hasChat()) {
            ProximityPreferenceUtils.removeNewDotBadgeChatId(getContext(), contact.getPublicTokenOrJidIfNoPublicToken());
        }
    }

    public void hideChannel(ContactObj contact) {
        // The previous chat flag is kept because the badge step below handles a chat that was
        // showing (value 1) differently. The contact is saved as hidden before any badge changes.
        int oldChatStatus = contact.has_chat;
        contact.has_chat = -1;
        save(contact);
        // Badge handling applies only to channels with a team. With unread messages, the team gets
        // a dot badge if its JID list holds this channel.
        if (contact.teamIDs != null) {
            if (contact.getUnreadCount() > 0) {
                ContactObj team = getContactByJIDOrPublicToken(contact.teamIDs);
                if (team != null && team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null &&
                        team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids.contains(contact.getJid())) {
                    ProximityPreferenceUtils.addNewDotBadgeTeamId(getContext(), team.getJid());
                }
            } else if (contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null && oldChatStatus == 1) {
                // With no unread count but pending badge entries on a chat that was showing, the
                // channel's own dot badge is removed.
                ProximityPreferenceUtils.removeNewDotBadgeChatId(getContext(), contact.getJid());
            }
        }
        // The chat list entry and team list are refreshed, and notifications for the channel are
        // turned off. The whole preference JSON is then uploaded, so the server copy reflects the
        // change.
        ChatListFragment.removeCachedChat(contact);
        GroupsAndFriendsFragment.setRefreshTeamsContentChanged();

        PreferenceUtils.setChatNotificationEnabled(getContext(), contact, false);
        BaseProximityUtils.addXMPPAction(new XMPPActions.UploadPreferencesAction(PreferenceUtils.generatePreferencesJson(getContext())));
        AnalyticsUtils.track("Toggled Subgroup Notification Button");
    }


    public void unHideChannel(ContactObj contact) {
        // Does nothing for a chat that is not hidden. The flag is reset to 0 and then recomputed
        // from history, so a channel without messages stays out of the chat list.
        if (contact.isChatHidden()) {
            contact.has_chat = 0;
            List<ChatHistoryRow> history = getChatViewStateManager().getChatHistory(contact, 1);
            if (history.size() > 0) {
                contact.setHasChatAndCacheChat();
            } else {
                contact.setHasNoChatAndRemoveCachedChat(true);
            }
            save(contact);
            // The team badge is removed only when the team's badge list is exactly this channel's
            // JID, i.e. the channel is the team's only badge source. Without unread messages but
            // with pending entries, the channel's own dot badge is restored.
            if (contact.teamIDs != null) {
                if (contact.getUnreadCount() > 0) {
                    ContactObj team = getContactByJIDOrPublicToken(contact.teamIDs);
                    if (team != null && contact.getJid().equals(team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids)) {
                        ProximityPreferenceUtils.removeNewDotBadgeTeamId(getContext(), team.getJid());
                    }
                } else if (contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                    ProximityPreferenceUtils.addNewDotBadgeChatId(getContext(), contact.getJid());
                }
            }
            // Mirrors hideChannel: notifications are turned back on and the full preference JSON
            // is uploaded again.
            GroupsAndFriendsFragment.setRefreshTeamsContentChanged();

            PreferenceUtils.setChatNotificationEnabled(getContext(), contact, true);
            BaseProximityUtils.addXMPPAction(new XMPPActions.UploadPreferencesAction(PreferenceUtils.generatePreferencesJson(getContext())));
            AnalyticsUtils.track("Toggled Subgroup Notification Button");
        }
    }

    public ContactObj writeBareContact(String from, String publictoken, String phonenumber) {
        boolean saveContact = false;
        // A sender counts as a JID only when it is non-null and not a public token.
        boolean fromIsJid = from != null && !ProximityXMPPService.isPublicToken(from);
        ContactObj obj = null;
        // A public token takes priority: a bare public contact is written, and a JID sender is
        // attached and forces a save. Example: ("a@host/phone", "tok") gives a public contact with
        // JID "a@host". With no token and no JID sender the method returns null.
        if (publictoken != null) {
            obj = getORM().writeBarePublicContact(publictoken);
            if (fromIsJid) {
                obj.stripResourceAndSetJID(from);
                saveContact = true;
            }
        } else if (fromIsJid) {
            // A JID-only contact is written by the ORM call itself and is saved again here only if
            // a phone number is given.
            obj = getORM().writeBareJidContact(from);
        } else {
            return null;
        }
        if (phonenumber != null) {
            obj.setPhoneNumber(phonenumber);
            saveContact = true;
        }
        if (saveContact) {
            save(obj);
        }
        return obj;
    }

    public ContactObj writeBareContact(String from, String publictoken) {
        // Convenience overload without a phone number; it can still return null when the sender is
        // not a JID and there is no token.
        return writeBareContact(from, publictoken, null);
    }

    public ContactObj writeBareAddressBookPhoneUserContact(String JID, String phoneNumber, String name) {
        return getORM().writeBareAddressBookPhoneUserContact(this, JID, phoneNumber, name);
    }

    public ContactObj writeBareChannel(String jid, String subject, String teamID, String teamName,
                                       int channelType, String color, boolean isMember) {
        return getORM().writeBareChannel(jid, subject, teamID, teamName, channelType, color, isMember);
    }

    public ContactObj writeBareTeam(String jid) {
        // Defaults to no name, color, description or channels, not a member, and with a member
        // fetch queued.
        return writeBareTeam(jid, null, null, null, null, false, true);
    }

    public ContactObj writeBareTeam(String jid, String name, String color, String description,
                                    String[] channelJIDs, boolean isMember, boolean shouldFetchMembers) {
        ContactObj team = getORM().writeBareTeam(jid, name, color, description, channelJIDs, isMember);

        if (shouldFetchMembers) {
            // When requested, a member fetch is queued and its reply is parsed here; the team row
            // is already written before the reply arrives.
            BaseProximityUtils.addXMPPAction(
                    new XMPPActions.FetchSuperGroupMembersAction(jid, new IQPacketCallback() {
                        @Override
                        public void onReceive(Packet packet) {
                            // Accepted only when the packet has no error, is not an IQ of type
                            // error, and is an XPacket whose body can be scanned.
                            if (packet.getError() == null && (!(packet instanceof IQ) || ((IQ) packet).getType() != IQ.Type.error) &&
                                    packet instanceof XPacket) {
                                XPacket xPacket = (XPacket) packet;
                                String body = xPacket.getBody();
                                // Finds the outermost members element in the raw body text. The +
                                // 10 is the length of "</members>", so the closing tag stays in
                                // the substring handed to ParseHelper. Example: with "<members>"
                                // at index 5 and "</members>" at index 30, the substring spans
                                // indices 5 to 39. A body missing either tag is ignored.
                                int membersStartIndex = body.indexOf("<members>");
                                int membersEndIndex = body.lastIndexOf("</members>");
                                if (membersStartIndex != -1 && membersEndIndex != -1) {
                                    String memberEventsFragment = body.substring(membersStartIndex, membersEndIndex + 10);
                                    List<BodyObj> teamMembers = ParseHelper.getTeamMembers(memberEventsFragment);
                                    getContactsStateManager().updateTeamRoster(teamMembers, jid);
                                }
                            }
                        }
                    }));
        }

        //Add the new JID to our unopened teams
        Set<String> unopenedTeamJIDs = ProximityPreferenceUtils.getUnopenedTeamJIDs(getContext());
        // Every team written here is added to the unopened set and gets a new dot badge, whether
        // or not members are fetched.
        unopenedTeamJIDs.add(jid);
        ProximityPreferenceUtils.setUnopenedTeamJIDs(getContext(), unopenedTeamJIDs);
        ProximityPreferenceUtils.addNewDotBadgeTeamId(getContext(), jid);
        return team;
    }

    public static void updateFragments() {
        // The flag is cleared first, so a request made during the update posts a new refresh. Only
        // the first of main, profile and chat info screens found in the foreground is refreshed;
        // the chat view is not part of this chain.
        isPendingFragmentsUpdate = false;
        if (mainActivity != null && MyInfo.isInForeground(MainActivity.class)) {
            mainActivity.triggerUpdate();
        } else if (profileActivity != null &&
                MyInfo.isInForeground(ProfileActivity.class)) {
            profileActivity.triggerUpdate();
        } else if (chatInfoActivity != null &&
                MyInfo.isInForeground(ChatInfoActivity.class)) {
            chatInfoActivity.triggerUpdate();
        }
    }

    public void setChatInactive(String from) {
        // Keyed by the stored contact's JID rather than the sender string, so a resource-qualified
        // sender and a bare JID share one entry. An unknown sender is ignored.
        ContactObj contact = getContactByJIDOrPublicToken(from);
        if (contact != null) {
            chatStatuses.put(contact.getJid(), "inactive");
        }
    }

    public static void setPendingFragmentsUpdate() {
        // Debounce: the first call posts the runnable and later calls do nothing until it runs.
        // Example: three roster events 100 ms apart lead to one refresh 500 ms after the first.
        if (!isPendingFragmentsUpdate) {
            mHandler.postDelayed(fragmentUpdateRunnable, FRAGMENTS_UPDATE_DELAY_IN_MILLIS);
            isPendingFragmentsUpdate = true;
        }
    }

    public void updateContactInfo(String jid, VCard vcard) {
        // Nothing is done without a binder or a vCard, and a vCard without PUBLICTOKEN is dropped.
        if (getXMPPBinder() != null) {
            if (vcard != null) {
                String newVCardJID = vcard.getField("JABBERID");
                String publictoken = vcard.getField("PUBLICTOKEN");
                if (publictoken == null) {
                    //Ignore an update without a public token
                    Log.d(TAG, "Ignoring a vcard without a public token");
                } else {
                    // JABBERID is reduced to a bare JID before it is compared with stored rows and
                    // with our own JID.
                    newVCardJID = ProximityXMPPService.strip_resource(newVCardJID);

                    //1. If no JABBERID, look up by publictoken. If no profile, write bare public contact
                    //2. If JABBERID exists, look up by jabberid first. If no profile, try looking up by
                    //   publictoken. If no profile by publictoken, write bare public contact
                    //3. Only take a vcard without a JID if the stored vcard has no JID either

                    ContactObj contact = null;
                    // A JID lookup is tried only for a real JID. The token fallback calls the ORM
                    // directly, skipping the memory cache, and a bare public contact is written
                    // when both miss, so the method always has a contact to update.
                    if (newVCardJID != null && !ProximityXMPPService.isPublicToken(newVCardJID)) {
                        contact = getContactByJIDOrPublicToken(newVCardJID);
                    }
                    if (contact == null) {
                        contact = getORM().getContactByJIDOrPublicToken(publictoken);
                    }
                    if (contact == null) {
                        contact = getORM().writeBarePublicContact(publictoken);
                    }
                    boolean setNewVCard = true;
                    // A vCard without a JID replaces a stored vCard only when the stored one also
                    // lacks JABBERID or there is none; otherwise it is rejected so it cannot
                    // overwrite a fuller vCard.
                    if (newVCardJID == null) {
                        VCard oldVCard = contact.getParsedVCard();
                        if (oldVCard != null) {
                            if (oldVCard.getField("JABBERID") == null) {
                                contact.setVcard(vcard, true);
                            } else {
                                setNewVCard = false;
                            }
                        } else {
                            contact.setVcard(vcard, true);
                        }
                    } else {
                        //Has a jabberID. If stored public token exists, make sure it matches
                        if (contact.getPublictoken() == null || publictoken.startsWith(contact.getPublictoken())) {
                            // The incoming token must start with the stored one. Example: stored
                            // "abc" accepts "abcdef" and rejects "xyz". A JID is attached and
                            // saved only when the contact has none.
                            contact.setVcard(vcard, true);
                            if (contact.getJid() == null) {
                                contact.stripResourceAndSetJID(newVCardJID);
                                save(contact);
                            }
                        } else {
                            setNewVCard = false;
                        }
                    }

                    if (setNewVCard) {
                        // Only for accepted vCards: the PHONEUSER flag counts only when it is "1",
                        // the token is overwritten, and a null USERNAME keeps the old username.
                        contact.setIsPhoneUser("1".equals(vcard.getField("PHONEUSER")));
                        contact.setPublictoken(publictoken);

                        String username = vcard.getField("USERNAME");
                        if (username != null) {
                            contact.setUsername(username);
                        }

                        //Roster contacts are also added to the address book on this device
                        if (contact.isInRoster() && !contact.addedToLocalAddressBook()) {
                            // The device address book needs all three contact permissions and an
                            // account. The flag is set only when addContact succeeds, so a failed
                            // or skipped attempt is retried on the next vCard for this contact.
                            if (PermissionsHelper.hasPermissions(getContext(), new String[]{Manifest.permission.GET_ACCOUNTS,
                                    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) {
                                Account myAccount = MyInfo.getAccount(getContext());
                                if (myAccount != null) {
                                    if (ContactsSyncAdapterService.addContact(getContext(), myAccount, contact, true)) {
                                        contact.setAddedToLocalAddressBook();
                                    }
                                }
                            }
                        }
                        save(contact);
                        // Contacts with status 2 have their cached roster entry updated in place,
                        // so lists built from the cache show the new vCard.
                        if (contact.getContactOrMembershipStatus() == 2) {
                            updateCachedRosterContact(contact);
                        }
                        if (contact.hasChat()) {
                            ChatListFragment.updateChatContact(contact);
                        }
                    }
                    // A refresh is scheduled even when the vCard was rejected.
                    setPendingFragmentsUpdate();

                    // If the vCard is our own and no public token is stored for us yet, its token
                    // is adopted as ours.
                    if (newVCardJID != null && newVCardJID.equals(MyInfo.getMyJID()) && MyInfo.getMyPublicToken() == null) {
                        //Restore our own missing public token
                        MyInfo.setMyPublicToken(getContext(), publictoken);
                    }
                }
            }
        }
    }

    public ContactObj getContactFromPublicVCard(VCard vcard, String temptoken) {
        // Returns null when the vCard has no PUBLICTOKEN. An existing vCard is kept and only a
        // missing one is filled, while the token and last-seen token are updated every time.
        String publictoken = vcard.getField("PUBLICTOKEN");
        ContactObj contact = null;
        if (publictoken != null) {
            contact = getContactByJIDOrPublicToken(publictoken);
            if (contact == null) {
                contact = getORM().writeBarePublicContact(publictoken);
            }
            if (contact.getVcardOrInfoAsString() == null) {
                boolean isPhoneUser = "1".equals(vcard.getField("PHONEUSER"));
                contact.setIsPhoneUser(isPhoneUser);
                contact.setVcard(vcard, true);
            }
            contact.setPublictoken(publictoken);
            contact.seenNowWithToken(temptoken);
            save(contact);
            setPendingFragmentsUpdate();
        }
        return contact;
    }

    public ContactObj findContactByTempToken(String temptoken) {
        // Goes straight to the ORM; the temp token is not a key of the memory cache.
        return getORM().getContactByTempToken(temptoken);
    }

    public ContactObj getContactByID(long contactID) {
        // Narrows the id to int and uses the cached lookup below.
        return getContactByID((int) contactID);
    }

    public ContactObj getContactByID(int contactID) {
        // Cache first, then ORM; the ORM result, which may be null, is passed to the cache before
        // being returned.
        ContactObj contactObj = UsersMemoryCache.get(contactID);
        if (contactObj == null) {
            contactObj = getORM().getContactByID(contactID);
            UsersMemoryCache.put(contactObj);
        }
        return contactObj;
    }

    public ContactObj getContactByJIDOrPublicToken(String jidOrPublicToken) {
        // Same cache-then-ORM pattern as the id lookup, keyed by the JID or token string given.
        ContactObj contactObj = UsersMemoryCache.get(jidOrPublicToken);
        if (contactObj == null) {
            contactObj = getORM().getContactByJIDOrPublicToken(jidOrPublicToken);
            UsersMemoryCache.put(contactObj);
        }
        return contactObj;
    }

    public Collection<ContactObj> loadSeenContacts() {
        // These loaders call the ORM directly; the objects they return are not put into
        // UsersMemoryCache and may differ from cached instances.
        return getORM().loadSeenContacts();
    }

    public List<ContactObj> getSortedChats() {
        return getORM().loadSortedChats();
    }

    /*
     * Fetch a List of Teams known to this device
     */
    public List<ContactObj> loadTeams() {
        return getORM().loadTeams();
    }

    public List<ContactObj> loadChannels(ContactObj team) {
        return getORM().loadChannels(team);
    }

    @Deprecated
    public ContactObj loadAnnouncementsChannel(ContactObj team) {
        return getORM().loadAnnouncementsChannel(team);
    }

    public List<ContactObj> loadAllContacts() {
        return getORM().loadAllContacts();
    }

    public int numberRosterContacts() {
        return getORM().numberRosterContacts();
    }

    public Collection<ContactObj> loadRosterContacts(Comparator<ContactObj> cmp) {
        // A non-null comparator sorts the ORM's list in place; null keeps the ORM order.
        List<ContactObj> contacts = getORM().loadRosterContacts();
        if (cmp != null) {
            Collections.sort(contacts, cmp);
        }
        return contacts;
    }

    public List<ContactObj> getContactsByJIDOrPublicToken(Collection<String> jidOrPublicTokens) {
        return getORM().loadContactsByJIDsOrPublicTokens(jidOrPublicTokens);
    }

    public List<ContactObj> loadContacts(Collection<Integer> ids) {
        return getORM().loadContactsByIDs(ids);
    }

    public void requeryPendingContacts() {
        // The pending set is persisted in preferences, so lookups left over from an earlier run
        // are retried. Without a binder nothing is queued and the set stays as it is.
        Set<String> pendingContacts = getPendingContacts();
        for (final String jid : pendingContacts) {
            if (getXMPPBinder() != null) {
                BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(jid, null, new IQPacketCallback() {
                    @Override
                    public void onReceive(Packet packet) {
                        // Any reply, including an error, clears the entry, because the packet
                        // content is not checked.
                        removePendingContact(jid);
                    }
                }));
            }
        }
    }

    private void addPendingContact(String jid) {
        // Read, add, write back as a whole set under the same preference key used by
        // getPendingContacts.
        Set<String> pendingContacts = getPendingContacts();
        pendingContacts.add(jid);
        PreferenceUtils.setStringSetPreference(getContext(), "pendingContactLookups", pendingContacts);
    }

    private Set<String> getPendingContacts() {
        return PreferenceUtils.getStringSetPreference(getContext(), "pendingContactLookups");
    }

    private void removePendingContact(String jid) {
        Set<String> pendingContacts = getPendingContacts();
        // Writes back only when the JID was actually present.
        if (pendingContacts.contains(jid)) {
            pendingContacts.remove(jid);
            PreferenceUtils.setStringSetPreference(getContext(), "pendingContactLookups", pendingContacts);
        }
    }

    public void processRoster(RosterPacket roster) {
        // Nothing is processed without a binder.
        if (getXMPPBinder() != null) {
            Collection<RosterPacket.Item> rosterItems = roster.getRosterItems();
            // Group conference JIDs are left out of the batch query of existing rows.
            List<String> jids = new ArrayList<String>(roster.getRosterItemCount());
            for (RosterPacket.Item item : rosterItems) {
                String jid = item.getUser();
                //Skip group conference JIDs
                if (!ProximityXMPPService.isGroupJID(jid)) {
                    jids.add(jid);
                }
            }
            List<ContactObj> contacts = getORM().loadContactsByJIDsOrPublicTokens(jids);
            // Rows are matched to roster items by their stored JID, so an item whose user string
            // differs from the stored JID is written as a new bare contact below.
            HashMap<String, ContactObj> contactByJID = new HashMap<String, ContactObj>();
            for (ContactObj contact : contacts) {
                contactByJID.put(contact.getJid(), contact);
            }

            //Check to see if this roster came from the roster update or full roster query
            boolean isFullRosterReceivedForFetchCall =
                    IQPacketListener.getCallbackForId(roster.getPacketID()) != null;

            //If this roster came from the full roster query, process not found roster contacts* and
            //add to-be-removed contacts back into server roster
            //
            //*Treat it as if we just wrote all of the roster contacts from scratch, to include cases
            //of changes to user subscription status
            SparseArray<ContactObj> rosterContactIdToContactMap = null;
            // Only for a full roster reply: a copy of the roster cache is taken and entries are
            // removed as the server lists them, so whatever remains is a local roster contact the
            // server no longer has.
            if (isFullRosterReceivedForFetchCall) {
                rosterContactIdToContactMap = getRosterContactsAsSparseArrayAndSetupIfNecessary();
            }

            // Items without a matching row are written with the item's token and phone. A contact
            // still missing a vCard is added to the persisted pending set and a lookup is queued
            // that clears it on reply.
            for (RosterPacket.Item item : rosterItems) {
                ContactObj contact = null;
                String jid = item.getUser();
                if (contactByJID.containsKey(jid)) {
                    contact = contactByJID.get(jid);
                }
                if (contact == null) {
                    contact = writeBareContact(jid, item.getPublicToken(), item.getPhone());
                }
                if (contact.getVcardOrInfoAsString() == null) {
                    addPendingContact(jid);
                    BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(jid, null, new IQPacketCallback() {
                        @Override
                        public void onReceive(Packet packet) {
                            removePendingContact(jid);
                        }
                    }));
                }
                boolean shouldSave = false;

                // Missing token or phone is filled from the roster item; present values are never
                // overwritten here.
                if (contact.getPublictoken() == null) {
                    contact.setPublictoken(item.getPublicToken());
                    shouldSave = true;
                }
                if (contact.getPhoneNumber() == null && item.getPhone() != null) {
                    contact.setPhoneNumber(item.getPhone());
                    shouldSave = true;
                }
                RosterPacket.ItemType type = item.getItemType();
                // Only "both" and "to" subscriptions update subscription state and can promote the
                // contact to status 2. Other item types only get the token and phone fill-in
                // above.
                if (type.equals(RosterPacket.ItemType.both) ||
                        type.equals(RosterPacket.ItemType.to)) {
                    if (contact.compareContactSubscriptionStatusWithServerAndUpdate(
                            type.toString(), item.getItemNotificationStatus())) {
                        shouldSave = true;
                    }
                    // Statuses 6 and 2 are kept. Others become 2, and the roster cache gets the
                    // contact only if it already has a vCard; one without is picked up later
                    // through the vCard path.
                    if (contact.getContactOrMembershipStatus() != 6 && contact.getContactOrMembershipStatus() != 2) {
                        contact.setContactOrMembershipStatus(2);

                        // Populate cached roster contacts as needed
                        if (contact.getVcardOrInfoAsString() != null) {
                            addCachedRosterContactIfNeeded(contact);
                        }

                        shouldSave = true;
                    }
                }

                if (shouldSave) {
                    save(contact);
                }

                // Marks this contact as seen on the server, so it is not re-added below.
                if (rosterContactIdToContactMap != null) {
                    rosterContactIdToContactMap.remove(contact.getId());
                }
            }

            //If this roster came from the full roster query, process non-server-roster contacts that
            //should be added back into the roster
            if (rosterContactIdToContactMap != null) {
                // Each leftover local roster contact is re-added to the server roster with a
                // subscription request. It is skipped only when it is a phone user that either has
                // a phone number, or has no chat and an empty chat history status.
                for (int i = 0; i < rosterContactIdToContactMap.size(); i++) {
                    ContactObj localRosterContactNotInServerRoster = rosterContactIdToContactMap.valueAt(i);
                    if (!(localRosterContactNotInServerRoster.isPhoneUser() && (localRosterContactNotInServerRoster.hasPhoneNumber() ||
                            (!localRosterContactNotInServerRoster.hasChat() && TextUtils.isEmpty(localRosterContactNotInServerRoster.getChatHistoryStatus()))))) {
                        BaseProximityUtils.addXMPPAction(new XMPPActions.AddJidToRosterAction(localRosterContactNotInServerRoster.getJid()));
                        BaseProximityUtils.addXMPPAction(new XMPPActions.SendContactSubscriptionRequestAction(localRosterContactNotInServerRoster.getJid()));
                    }
                }
            }

            // Refresh is scheduled for full rosters and pushes alike.
            setPendingFragmentsUpdate();
        }
    }

    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public static void setProfileActivity(ProfileActivity activity) {
        profileActivity = activity;
    }

    public static void setGroupProfileActivity(ChatInfoActivity activity) {
        chatInfoActivity = activity;
    }

    public static void setChatViewActivity(ChatViewActivity activity) {
        chatViewActivity = activity;
    }

    public void updateVCard(ContactObj contact) {
        // The lookup carries both the JID and the public token, so contacts known only by token
        // can still be resolved.
        if (getXMPPBinder() != null) {
            BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(contact.getJid(), contact.getPublictoken(), null));
        }
    }

    /**
     * Guarantees the existence of a GroupChat in the database
     */
    public ContactObj ensureGroupChat(Message m, long creationTimestamp) {
        // The sender of a room message carries the occupant resource; stripping it gives the room
        // JID used as the row key.
        String groupJID = ProximityXMPPService.strip_resource(m.getFrom());
        String subject = m.getSubject();
        return ensureGroupChat(groupJID, subject, creationTimestamp);
    }

    public ContactObj ensureGroupChat(String groupJID, String subject, long groupCreationTimestamp) {
        // The creation timestamp is used only when the group row does not exist; a new row also
        // queues a roster fetch.
        ContactObj groupobj = getContactByJIDOrPublicToken(groupJID);
        boolean shouldUpdateFragments = false;
        if (groupobj == null) {
            groupobj = getORM().writeBareGroupContact(groupJID, groupCreationTimestamp);
            //Fetch the members of the newly written group
            BaseProximityUtils.addXMPPAction(new XMPPActions.GetGroupRosterAction(groupobj));
            shouldUpdateFragments = true;
        }
        // A non-empty subject is written and saved every time, even when it is unchanged, and this
        // also triggers the refresh below.
        if (!TextUtils.isEmpty(subject)) {
            groupobj.setSubject(subject);
            save(groupobj);
            shouldUpdateFragments = true;
        }
        // Avatar reset, chat list update and debounced refresh happen only for a new group or a
        // supplied subject.
        if (shouldUpdateFragments) {
            GroupAvatarHelper.removeGroupAvatar(getContext(), groupobj);
            if (groupobj.hasChat()) {
                ChatListFragment.updateChatContact(groupobj);
            }
            setPendingFragmentsUpdate();
        }
        return groupobj;
    }

    public ContactObj ensureChannel(String channelJID, String teamJID) {
        // Two id lists are in play: a channel's teamIDs holds its team JID, while a team's teamIDs
        // holds its channels' JIDs separated by commas.
        boolean needUpdateTeam = false;
        Boolean shouldSaveChannel = false;

        ContactObj channelObj = getContactByJIDOrPublicToken(channelJID);
        // A missing channel is written as a public, non-member channel of the team. An existing
        // channel without a team is attached and typed public. A channel that already has a team
        // is returned unchanged.
        if (channelObj == null) {
            channelObj = writeBareChannel(channelJID, null, teamJID, null, ContactObj.TYPE_PUBLIC_CHANNEL, null, false);
            needUpdateTeam = true;
        } else if (channelObj.teamIDs == null) {
            channelObj.teamIDs = teamJID;
            channelObj.type = ContactObj.TYPE_PUBLIC_CHANNEL;
            needUpdateTeam = true;
            shouldSaveChannel = true;
        }

        if (needUpdateTeam) {
            // A missing team is written bare, which also queues a member fetch and a dot badge.
            // For an existing team its color and name are copied onto the channel, and the channel
            // avatar is reset only if the color changed.
            ContactObj teamObj = getContactByJIDOrPublicToken(teamJID);
            if (teamObj == null) {
                teamObj = writeBareTeam(teamJID);
            } else {
                if (channelObj.setColor(teamObj.getColor())) {
                    GroupAvatarHelper.removeGroupAvatar(getContext(), channelObj);
                }
                channelObj.setTeamNameForChannel(teamObj.getSubject());
                shouldSaveChannel = true;
            }
            // The channel JID is appended to the team's list unless the list already contains it.
            // Example: "c1@conf" plus "c2@conf" becomes "c1@conf,c2@conf".
            if (teamObj.teamIDs == null) {
                teamObj.teamIDs = channelJID;
                save(teamObj);
            } else if (!teamObj.teamIDs.contains(channelJID)) {
                teamObj.teamIDs = teamObj.teamIDs + "," + channelJID;
                save(teamObj);
            }
        }
        if (shouldSaveChannel) {
            save(channelObj);
        }
        return channelObj;
    }

    public void ensureChannelAndProcessEventMessage(Message m, String teamJID, String channelName) {
        //Find the channel JID from the first "creation" notify
        String channelJID = null;
        Collection<PacketExtension> subPackets = m.getExtensions();
        for (PacketExtension sub : subPackets) {
            switch (sub.getElementName()) {
                case "notify": {
                    DefaultPacketExtension notifyExtension = (DefaultPacketExtension) sub;
                    String eventItemType = notifyExtension.getValue("attr_type");
                    if (eventItemType != null) {
                        switch (eventItemType) {

                            case "creation":
                                channelJID = notifyExtension.getCData() + "@conference." + MyInfo.getXMPPHost();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            }
            if (channelJID != null) {
                break;
            }
        }

        // A message without a creation notify changes nothing. Otherwise there are three cases:
        // write a new channel, attach an existing channel that has no team, or rename one whose
        // subject differs from channelName.
        if (channelJID != null) {
            boolean needUpdateTeam = false;
            Boolean shouldSaveChannel = false;
            boolean shouldUpdateFragments = false;
            ContactObj channelObj = getContactByJIDOrPublicToken(channelJID);
            if (channelObj == null) {
                channelObj = writeBareChannel(channelJID, channelName, teamJID, null, ContactObj.TYPE_PUBLIC_CHANNEL, null, false);
                needUpdateTeam = true;
                shouldUpdateFragments = true;
            } else if (channelObj.teamIDs == null) {
                channelObj.setSubject(channelName);
                channelObj.teamIDs = teamJID;
                channelObj.type = ContactObj.TYPE_PUBLIC_CHANNEL;
                needUpdateTeam = true;
                shouldSaveChannel = true;
                shouldUpdateFragments = true;
            } else if (!channelName.equals(channelObj.getSubject())) {
                channelObj.setSubject(channelName);
                shouldUpdateFragments = true;
                shouldSaveChannel = true;
            }

            if (needUpdateTeam) {
                // Same team linking as ensureChannel: the team is written bare or its color and
                // name are copied, and the channel JID is appended to the team's list once.
                ContactObj teamObj = getContactByJIDOrPublicToken(teamJID);
                if (teamObj == null) {
                    teamObj = writeBareTeam(teamJID);
                } else {
                    if (channelObj.setColor(teamObj.getColor())) {
                        GroupAvatarHelper.removeGroupAvatar(getContext(), channelObj);
                    }
                    channelObj.setTeamNameForChannel(teamObj.getSubject());
                    shouldSaveChannel = true;
                }
                if (teamObj.teamIDs == null) {
                    teamObj.teamIDs = channelJID;
                    save(teamObj);
                } else if (!teamObj.teamIDs.contains(channelJID)) {
                    teamObj.teamIDs = teamObj.teamIDs + "," + channelJID;
                    save(teamObj);
                }
            }

            // Second pass over the same extensions. Each creation notify sets the channel type, so
            // with several the last one decides.
            for (PacketExtension sub : m.getExtensions()) {
                switch (sub.getElementName()) {
                    case "notify": {
                        DefaultPacketExtension notifyExtension = (DefaultPacketExtension) sub;
                        String eventItemType = notifyExtension.getValue("attr_type");
                        if (eventItemType != null) {
                            switch (eventItemType) {
                                case "creation":
                                    // An attr_display of "false" forces a public channel. Otherwise an
                                    // attr_public of "true" gives a public channel and anything else a private one.
                                    if ("false".equals(notifyExtension.getValue("attr_display"))) {
                                        channelObj.type = ContactObj.TYPE_PUBLIC_CHANNEL;
                                    } else {
                                        channelObj.type = "true".equals(notifyExtension.getValue("attr_public")) ?
                                                ContactObj.TYPE_PUBLIC_CHANNEL :
                                                ContactObj.TYPE_PRIVATE_CHANNEL;
                                    }
                                    // The type change is saved once below, together with any
                                    // earlier changes, so each message costs at most one channel
                                    // write.
                                    shouldSaveChannel = true;
                                    shouldUpdateFragments = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }

                }
            }
            //Always refresh
            if (channelObj.hasChat()) {
                ChatListFragment.updateChatContact(channelObj);
            }

            if (shouldSaveChannel) {
                save(channelObj);
            }

            if (shouldUpdateFragments) {
                setPendingFragmentsUpdate();
            }
        }
    }

    public ContactObj ensureTeamAndProcessEventMessage(Message m, String teamJID) {
        boolean shouldUpdateFragments = false;
        // A missing team is written bare first, so every extension below has a row to update.
        ContactObj teamObj = getContactByJIDOrPublicToken(teamJID);
        if (teamObj == null) {
            teamObj = writeBareTeam(teamJID);
            shouldUpdateFragments = true;
        }

        // JIDs that left or were kicked are collected so they can also be removed from each
        // channel's roster after the loop.
        ArrayList<String> userJidsToRemoveFromChannels = new ArrayList<String>();

        boolean shouldSaveTeam = false;
        boolean shouldUpdateChannels = false;

        // Extensions are applied in message order, so a later name or color in the same message
        // overrides an earlier one.
        for (PacketExtension sub : m.getExtensions()) {

            switch (sub.getElementName()) {
                case "description": {
                    teamObj.setDescription(((DefaultPacketExtension) sub).getCData());
                    shouldSaveTeam = true;
                    shouldUpdateFragments = true;
                    break;
                }
                case "color": {
                    String newColor = ((DefaultPacketExtension) sub).getCData();
                    teamObj.setColor(newColor);
                    shouldSaveTeam = true;
                    shouldUpdateFragments = true;
                    shouldUpdateChannels = true;
                    break;
                }
                case "name": {
                    teamObj.setSubject(((DefaultPacketExtension) sub).getCData());
                    shouldSaveTeam = true;
                    shouldUpdateFragments = true;
                    shouldUpdateChannels = true;
                    break;
                }
                case "notify": {
                    DefaultPacketExtension notifyExtension = (DefaultPacketExtension) sub;
                    String eventItemType = notifyExtension.getValue("attr_type");
                    if (eventItemType != null) {
                        switch (eventItemType) {
                            // The jid attribute is a local part; the XMPP host is appended. If it
                            // is our own JID, the team's status becomes 5.
                            case "user-joined": {
                                String userJID = notifyExtension.getValue("jid");
                                if (userJID != null) {
                                    userJID = userJID + "@" + MyInfo.getXMPPHost();
                                    if (teamObj.getContactOrMembershipStatus() != 5 && userJID.equals(MyInfo.getMyJID())) {
                                        teamObj.setContactOrMembershipStatus(5);
                                    }
                                    // Members already in the team roster are skipped completely,
                                    // so repeated join events do not rewrite the user or save the
                                    // team.
                                    if (teamObj.addToGroupRosterIfNotAlready(userJID)) {
                                        ContactObj user = getORM().getContactByJIDOrPublicToken(userJID);
                                        if (getXMPPBinder() != null) {
                                            String userPublicToken = notifyExtension.getValue("publictoken");
                                            if (userPublicToken != null) {
                                                userPublicToken = userPublicToken + "@" + MyInfo.getXMPPHost();
                                            }
                                            // Lookup goes through the ORM directly, first by JID
                                            // and then by the public token, which is also a local
                                            // part with the host appended. With no match a bare
                                            // contact is written, given the team JID as connection
                                            // status, saved, and a vCard lookup is queued.
                                            if (user == null) {
                                                user = getORM().getContactByJIDOrPublicToken(userPublicToken);
                                            }
                                            if (user == null) {
                                                user = writeBareContact(userJID, userPublicToken);
                                                user.updateConnectionStatusIfNeeded(teamJID);
                                                save(user);
                                                BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(userJID, null, null));
                                            } else {
                                                boolean saveContact = false;
                                                if (user.updateConnectionStatusIfNeeded(teamJID)) {
                                                    saveContact = true;
                                                }
                                                // A known user that is still public or has no vCard
                                                // gets the event's token and JID and a fresh lookup.
                                                // Otherwise it is saved only if its connection
                                                // status changed.
                                                if (user.isPublic() || user.getVcardOrInfoAsString() == null) {
                                                    user.setPublictoken(userPublicToken);
                                                    user.stripResourceAndSetJID(userJID);
                                                    saveContact = true;
                                                    BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(userJID, null, null));
                                                }
                                                if (saveContact) {
                                                    save(user);
                                                }
                                            }
                                        }
                                        shouldSaveTeam = true;
                                        shouldUpdateFragments = true;
                                    }
                                }
                                break;
                            }
                            case "user-leave":
                            case "user-kick": {
                                // For leave and kick the local part is in the CDATA rather than an
                                // attribute. Both the team roster and, later, every channel roster
                                // drop the user.
                                String userJID = ((DefaultPacketExtension) sub).getCData();
                                if (userJID != null) {
                                    userJID += "@" + MyInfo.getXMPPHost();
                                    teamObj.removeFromGroupRosterIfNotAlready(userJID);
                                    userJidsToRemoveFromChannels.add(userJID);
                                    shouldSaveTeam = true;
                                    shouldUpdateFragments = true;
                                    shouldUpdateChannels = true;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }

        }

        // The team is saved once, and its cached list entry is updated, after all extensions are
        // applied.
        if (shouldSaveTeam) {
            save(teamObj);
            GroupsAndFriendsFragment.addOrUpdateCachedTeam(teamObj);
        }

        // A name, color or membership change is pushed to every channel, and each channel is saved
        // even when nothing changed for it.
        if (shouldUpdateChannels) {
            List<ContactObj> channels = loadChannels(teamObj);
            for (ContactObj channel : channels) {
                channel.setTeamNameForChannel(teamObj.getSubject());
                boolean colorChanged = channel.setColor(teamObj.getColor());
                // The roster count is taken before removals, so the avatar is reset only if a
                // leaver was actually in this channel or the color changed. Example: 4 members, 1
                // leaver present gives 3 and a reset.
                int channelRosterCount = channel.getGroupRosterCount();
                for (String userJID : userJidsToRemoveFromChannels) {
                    channel.removeFromGroupRosterIfNotAlready(userJID);
                }
                save(channel);
                if (channelRosterCount != channel.getGroupRosterCount() || colorChanged) {
                    GroupAvatarHelper.removeGroupAvatar(getContext(), channel);
                }
                if (channel.hasChat()) {
                    ChatListFragment.updateChatContact(channel);
                }
            }
        }

        if (shouldUpdateFragments) {
            setPendingFragmentsUpdate();
        }
        return teamObj;
    }

    public void sendGroupInvites(String groupJID, Collection<Integer> contactIds) {
        // Ids with no stored contact are skipped and take no part in the invite list or the name
        // text.
        ArrayList<String> inviteeJidsOrPublicTokens = new ArrayList<String>();
        StringBuilder inviteeNames = new StringBuilder();
        int i = 0;
        for (int contactId : contactIds) {
            ContactObj contactToInvite = getContactByID(contactId);
            if (contactToInvite != null) {
                // The invitee id is the JID; when there is no JID, the public token. Phone users
                // get "/" plus their phone number appended to the JID.
                String inviteeID = contactToInvite.getJid();
                if (inviteeID == null) {
                    inviteeID = contactToInvite.getPublictoken();
                } else if (contactToInvite.isPhoneUser()) {
                    inviteeID += "/" + contactToInvite.getPhoneNumber();
                }
                inviteeJidsOrPublicTokens.add(inviteeID);

                //gray area in grammar world for > 3 people...
                if (inviteeNames.length() != 0) {
                    // Example with three found contacts A, B, C: "A", then ", B", then ", and C",
                    // giving "A, B, and C". With exactly two ids it gives "A and B".
                    if (contactIds.size() == 2) {
                        inviteeNames.append(" and ");
                    } else {
                        inviteeNames.append(", ");
                        if (i == contactIds.size() - 1) {
                            inviteeNames.append("and ");
                        }
                    }
                }
                inviteeNames.append(contactToInvite.getDisplayableName());
                ++i;
            }
        }

        // One action carries all invitees together with the joined display names.
        BaseProximityUtils.addXMPPAction(new XMPPActions.SendGroupInviteAction(groupJID, inviteeJidsOrPublicTokens, inviteeNames.toString()));
    }

    public static void runGroupCreationCompletionRunnable(String JID) {
        // Removing before running makes each stored runnable run at most once; an unknown JID does
        // nothing.
        Runnable runnable = groupCreationCompletionRunnables.remove(JID);
        if (runnable != null) {
            runnable.run();
        }
    }

    public void generateAndStoreGroupCreationCompletionRunnable(
            final String groupJID, final Collection<Integer> inviteeIds, final boolean createdFromExistingChat, final Activity activity) {

        // Runs when the room-created presence arrives. It ensures the group row, sends invites,
        // records analytics, and opens the chat only if the starting screen's class is still in
        // the foreground. Flags and extras are set on the intent for ChatViewActivity.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                createGroupIfNeeded(groupJID, null);
                ContactsStateManager contactsStateManager = getContactsStateManager();
                Collection<ContactObj> newGroupContacts = contactsStateManager.loadContacts(inviteeIds);
                sendGroupInvites(groupJID, inviteeIds);

                AnalyticsUtils.trackGroupCreated(newGroupContacts, createdFromExistingChat);

                if (MyInfo.isInForeground(activity.getClass())) {
                    Intent intent = new Intent(activity, ChatViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("CONTACT_JID_OR_PUBLIC_TOKEN", groupJID);
                    intent.putExtra("com.zalleria.HIDE_KEYBOARD", true);
                    activity.startActivity(intent);
                }
            }
        };

        // A second call for the same group JID replaces the earlier runnable.
        groupCreationCompletionRunnables.put(groupJID, runnable);
    }

    public void handleGroupPresence(Presence pres) {
        String groupJID = ProximityXMPPService.strip_resource(pres.getFrom());
        // A presence for an unknown room creates the group row first, with the current time as
        // creation timestamp.
        ContactObj group = getContactByJIDOrPublicToken(groupJID);
        if (group == null) {
            group = createGroupIfNeeded(groupJID, null);
        }
        MUCUser ext = (MUCUser) pres.getExtension("http://jabber.org/protocol/muc#user");
        if (ext != null) {
            // The room-created status wins over any item in the same extension: creation is
            // completed and the roster is not refreshed.
            if (ext.getStatus() != null && ext.getStatus().getCode() != null &&
                    ext.getStatus().getCode().equals(STATUS_CODE_NEW_ROOM_CREATED)) {
                //New group chat has been created, complete its creation
                ContactsStateManager.runGroupCreationCompletionRunnable(groupJID);
            } else {
                // Affiliation "none" for our own JID means we are out of the room: for a general
                // channel the whole team is removed, otherwise just this group. Affiliation "none"
                // for anyone else, or any other affiliation, refreshes the roster.
                MUCItem mucItem = ext.getItem();
                if (mucItem != null && mucItem.getAffiliation() != null) {
                    if (mucItem.getAffiliation().equals("none")) {
                        if (mucItem.getJid() != null) {
                            if (ProximityXMPPService.strip_resource(mucItem.getJid())
                                    .equals(MyInfo.getMyJID())) {
                                if (group.isGeneralChannel()) {
                                    // If the team cannot be found, only the channel itself is
                                    // removed.
                                    ContactObj superGroup = getContactByJIDOrPublicToken(group.teamIDs);
                                    if (superGroup != null) {
                                        deleteAndOrLeaveConversation(superGroup.getJid());
                                    } else {
                                        // This shouldn't really ever occur..
                                        deleteAndOrLeaveConversation(group.getJid());
                                    }
                                } else {
                                    deleteAndOrLeaveConversation(group.getJid());
                                }
                            } else {
                                refreshGroupRoster(group);
                            }
                        }
                    } else {
                        refreshGroupRoster(group);
                    }
                }
            }
        }
    }

    public void refreshGroupRoster(ContactObj contact) {
        // Nothing is queued for a null contact or without a binder.
        if (contact != null && getXMPPBinder() != null) {
            BaseProximityUtils.addXMPPAction(new XMPPActions.GetGroupRosterAction(contact));
        }
    }

    public void refreshTeamRoster(ContactObj team) {
        if (team != null && getXMPPBinder() != null) {
            // The team reply is handled by the callback from TeamsHelper, bound to the team's JID.
            final String teamJID = team.getJid();
            BaseProximityUtils.addXMPPAction(new XMPPActions.FetchSuperGroupMembersAction(teamJID,
                    TeamsHelper.getFetchTeamPacketCallback(getContactsStateManager(), teamJID)));
        }
    }

    public void deleteContact(ContactObj contact) {
        // Stamping the save time makes copies loaded earlier count as dirty. The cache entry is
        // dropped before the row is deleted; the roster cache is not changed here.
        lastSaveTimes.put(contact.getId(), new Date());
        UsersMemoryCache.remove(contact);
        getORM().deleteContact(contact);
    }

    public void deleteAndOrLeaveConversation(String jidOrPublicToken) {
        deleteAndOrLeaveConversation(jidOrPublicToken, false);
    }

    public void deleteAndOrLeaveConversation(String jidOrPublicToken, boolean forceDelete) {
        // An unknown id does nothing. The JID and token are read up front because the row may be
        // deleted before the chat title is updated.
        ContactObj contact = getContactByJIDOrPublicToken(jidOrPublicToken);
        if (contact != null) {
            String contactJID = contact.getJid();
            String contactPublicToken = contact.getPublictoken();
            // Solo contacts keep their row, with history, badges and pending special messages
            // cleared. Group rows are deleted outright.
            switch (contact.type) {
                case ContactObj.TYPE_SOLO: {

                    //Delete messages
                    getChatViewStateManager().clearHistoryForContact(contact);
                    removeUnreadCountContributionsFromContact(contact);
                    contact.pendingSpecialMsgIdsAndTimestampsMap = new JSONObject();
                    contact.setHasNoChatAndRemoveCachedChat(true);
                    save(contact);
                    getChatViewStateManager().updateTitleForChat(contactJID, contactPublicToken);
                    break;
                }
                case ContactObj.TYPE_GROUP: {
                    //Delete messages and unregistered contact
                    getChatViewStateManager().clearHistoryForContact(contact);
                    removeUnreadCountContributionsFromContact(contact);
                    contact.setHasNoChatAndRemoveCachedChat(true);
                    deleteContact(contact);
                    getChatViewStateManager().updateTitleForChat(contactJID, contactPublicToken);
                    break;
                }
                case ContactObj.TYPE_TEAM: {
                    //Delete all channels of the team with their messages, then delete the team

                    contact = contact.reload(getORM());

                    // The team is reloaded first so its channel list is current. Every channel is
                    // cleared and deleted, then the team is removed from the cached team list and
                    // deleted.
                    List<ContactObj> channels = loadChannels(contact);
                    for (ContactObj channel : channels) {
                        String subgroupJID = channel.getJid();
                        getChatViewStateManager().clearHistoryForContact(channel);
                        removeUnreadCountContributionsFromContact(channel);
                        channel.setHasNoChatAndRemoveCachedChat(true);
                        deleteContact(channel);
                        getChatViewStateManager().updateTitleForChat(subgroupJID, null);
                    }

                    removeUnreadCountContributionsFromContact(contact);
                    GroupsAndFriendsFragment.removeCachedTeam(contact);
                    deleteContact(contact);

                    break;
                }
                case ContactObj.TYPE_PUBLIC_CHANNEL:
                case ContactObj.TYPE_PRIVATE_CHANNEL: {
                    //Delete messages, then keep the channel if others remain in it, otherwise delete it

                    getChatViewStateManager().clearHistoryForContact(contact);
                    removeUnreadCountContributionsFromContact(contact);
                    contact.setHasNoChatAndRemoveCachedChat(true);

                    // Channel membership is reset to 0. The row is kept when the roster still has
                    // more than one member and deletion is not forced; otherwise it is deleted.
                    contact.setContactOrMembershipStatus(0);

                    if (contact.getGroupRosterCount() > 1 && !forceDelete) {
                        save(contact);
                    } else {
                        deleteContact(contact);
                    }

                    getChatViewStateManager().updateTitleForChat(contactJID, contactPublicToken);

                    break;
                }
            }
            // Unlike most paths here, this refresh is immediate rather than debounced.
            updateFragments();
        }
    }

    public void ensurePhoto(String jid, String avatarHash) {
        // Our own JID is never looked up.
        if (!ProximityXMPPService.strip_resource(jid).equals(MyInfo.getMyJID())) {
            boolean needLookup = false;
            ContactObj contact = getContactByJIDOrPublicToken(jid);
            if (contact == null) {
                needLookup = true;
            } else if (contact.getParsedVCard() != null) {
                // A lookup is needed when the stored hash is missing and a new one is given, or
                // both exist and differ. An unknown contact always needs one. A contact without a
                // parsed vCard, or an incoming null hash, gives none.
                String oldHash = contact.getParsedVCard().getAvatarHash();
                if (oldHash == null && avatarHash != null) {
                    needLookup = true;
                } else if (oldHash != null && avatarHash != null && !oldHash.equals(avatarHash)) {
                    needLookup = true;
                }
            }
            // The lookup is queued only when a binder is present.
            if (needLookup && getXMPPBinder() != null) {
                BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(jid, null, null));
            }
        }
    }

    public void ensureUserData(String jid, String userDataHash) {
        // Skipped for our own JID and for a null hash.
        if (!ProximityXMPPService.strip_resource(jid).equals(MyInfo.getMyJID()) && userDataHash != null) {
            String prevUserDataHash = latestUserDataHashes.get(jid);
            if ((prevUserDataHash == null || !prevUserDataHash.equals(userDataHash)) && getXMPPBinder() != null) {
                BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(jid, null, null));
            }
            // The hash is stored even without a binder, so a hash first seen offline does not
            // trigger a lookup when the same hash arrives later. Keys are the JID strings as
            // passed, not stripped.
            latestUserDataHashes.put(jid, userDataHash);
        }
    }

    public static String getChatStatus(ContactObj contact) {
        // Null when no status was recorded for that JID.
        return chatStatuses.get(contact.getJid());
    }

    public static String getChatStatus(String contactJID) {
        return chatStatuses.get(contactJID);
    }

    public void removeProfilePhoto(ContactObj contact, int position) {
        // After the save, the count kept in MyInfo drops by one, whichever contact is passed.
        contact.removeProfilePhoto(getContext(), position);
        save(contact);
        MyInfo.setMyProfilePhotosCount(getContext(), MyInfo.getMyProfilePhotosCount() - 1);
    }

    public void updateProfilePhotoOrder(ContactObj contact, List<Pair<String, String>> newProfileOrder) {
        contact.updateProfilePhotoOrder(newProfileOrder);
        save(contact);
    }

    public void addLocalProfilePhoto(ContactObj contact, String fullToken, String thumbToken, Uri imageUri) {
        contact.addLocalProfilePhoto(getContext(), fullToken, thumbToken, imageUri);
        save(contact);

        MyInfo.setMyProfilePhotosCount(getContext(), MyInfo.getMyProfilePhotosCount() + 1);
    }

    public void setMyVCard(ContactObj contact, VCard vcard, boolean updateAvatar) {
        contact.setVcard(vcard, updateAvatar);
        save(contact);
    }

    public void setJid(ContactObj contact, String contactjid) {
        contact.stripResourceAndSetJID(contactjid);
        save(contact);
    }

    public void setGroupSubject(ContactObj contact, String newSubject) {
        contact.setSubject(newSubject);
        save(contact);
    }

    public void updateLastMessage(ContactObj contact, ChatHistoryRow row, boolean incrementUnread) {
        // Null contacts and resent rows leave the last message unchanged.
        if (contact != null && !row.isResent()) {
            contact.updateLastMessage(this, row, incrementUnread, true);
            save(contact);
        }
    }

    public void removeUnreadCountContributionsFromContact(ContactObj contact) {
        // Only badge and team bookkeeping is changed here; the contact's own unread count is left
        // as it is, so setChatToRead calls this before resetting it.
        int unreadCount = contact.getUnreadCount();
        switch (contact.type) {
            case ContactObj.TYPE_SOLO:
            case ContactObj.TYPE_GROUP: {
                // Solo and group chats lose their dot badge only when they have a chat, no unread
                // count, and pending badge entries.
                if (contact.hasChat() && unreadCount == 0 && contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                    ProximityPreferenceUtils.removeNewDotBadgeChatId(getContext(), contact.getPublicTokenOrJidIfNoPublicToken());
                }
                break;
            }
            case ContactObj.TYPE_TEAM: {
                // A team with pending badge entries loses its team dot badge.
                if (contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                    ProximityPreferenceUtils.removeNewDotBadgeTeamId(getContext(), contact.getJid());
                }
                break;
            }
            case ContactObj.TYPE_PUBLIC_CHANNEL:
            case ContactObj.TYPE_PRIVATE_CHANNEL: {
                // For a channel with unread messages the team's totals are adjusted. If the team
                // counts unread and the channel has badge entries, the team's count drops by one;
                // otherwise the channel JID is removed from the team's JID list.
                if (unreadCount > 0) {
                    ContactObj team = getContactByJIDOrPublicToken(contact.teamIDs);
                    if (team != null) {
                        boolean removedDotBadge = false;
                        if (team.getUnreadCount() > 0 && contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                            team.setUnreadCount(team.getUnreadCount() - 1);
                            save(team);
                            GroupsAndFriendsFragment.updateUnreadCountForCachedTeam(team);
                        } else if (team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                            // Example: "c1,c2" without c1 gives "c2". "c1" alone gives an empty
                            // string, which is stored as null and marks the badge as removed.
                            String remainingTeamDotBadgeChatJids = AndroidUtil.removeStringFromDelineatedString(team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids, contact.getJid(), ",");
                            if (TextUtils.isEmpty(remainingTeamDotBadgeChatJids)) {
                                remainingTeamDotBadgeChatJids = null;
                                removedDotBadge = true;
                            }
                            team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = remainingTeamDotBadgeChatJids;
                            save(team);
                            GroupsAndFriendsFragment.updateUnreadCountForCachedTeam(team);
                        }
                        // The team badge preference is cleared only for a hidden channel whose
                        // removal emptied the team's list.
                        if (contact.isChatHidden() && removedDotBadge) {
                            ProximityPreferenceUtils.removeNewDotBadgeTeamId(getContext(), team.getJid());
                        }
                    }
                } else if (contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null && contact.hasChat()) {
                    // With nothing unread, a channel that has a chat and pending badge entries
                    // loses its own dot badge.
                    ProximityPreferenceUtils.removeNewDotBadgeChatId(getContext(), contact.getJid());
                }
                break;
            }
            default:
                break;
        }
    }

    public void setChatToRead(ContactObj contact) {
        // Skipped when there is nothing unread and no pending badge entries, which avoids a save.
        if (contact.getUnreadCount() > 0 || contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
            // Team contributions are removed first because that step reads the unread count that
            // setChatAndCachedChatToRead then resets.
            removeUnreadCountContributionsFromContact(contact);
            contact.setChatAndCachedChatToRead();
            save(contact);
        }
    }

    public void seenNowWithToken(ContactObj contact, String tempToken) {
        // Applied to the object given without a dirty check; the batch version below reloads stale
        // contacts first.
        contact.seenNowWithToken(tempToken);
        save(contact);
    }

    public Collection<ContactObj> reloadContacts(Collection<ContactObj> contacts) {
        // Ids are gathered so the batch is read in one ORM query; order and missing rows are as
        // the ORM returns them.
        List<Integer> ids = new ArrayList<>(contacts.size());
        for (ContactObj contact : contacts) {
            ids.add(contact.getId());
        }
        return loadContacts(ids);
    }

    /**
     * Tell each contact that we have seen it, along with the corresponding token.
     * The batch is reloaded at once if any of the contacts is dirty.
     */
    public void seenNowWithToken(List<Pair<ContactObj, String>> pairs) {
        // One stale contact makes the whole batch reload in a single query instead of one reload
        // per contact.
        boolean needsReload = false;
        List<ContactObj> contacts = new ArrayList<>(pairs.size());
        // Tokens are keyed by contact id; if a contact appears twice, the last pair's token wins.
        SparseArray<String> contactToNewTokenMapping = new SparseArray<>();
        for (Pair<ContactObj, String> pair : pairs) {
            if (isDirty(pair.first)) {
                needsReload = true;
            }
            contacts.add(pair.first);
            contactToNewTokenMapping.put(pair.first.getId(), pair.second);
        }
        if (needsReload) {
            // The reloaded list replaces the original. Tokens are matched by id afterwards, so the
            // order of the reloaded list does not matter.
            contacts = (List) reloadContacts(contacts);
        }
        for (int i = 0; i < contacts.size(); i++) {
            ContactObj contact = contacts.get(i);
            contact.seenNowWithToken(contactToNewTokenMapping.get(contact.getId()));
            save(contact);
        }
    }

    private boolean isDirty(ContactObj contact) {
        // False when this process never saved or deleted that id. Otherwise true when the object
        // was loaded strictly before the last save; equal times count as not dirty.
        return lastSaveTimes.get(contact.getId(), null) == null ? false : contact.getLoadedDate().before(lastSaveTimes.get(contact.getId()));
    }

    public boolean processJIDRequest(String fromID, String publicToken, String message) {
        boolean added = false;
        // Without a public token nothing changes and false is returned. Otherwise lookup goes by
        // token, then sender, and a bare public contact is written when both miss.
        if (publicToken != null) {
            ContactObj contact = getContactByJIDOrPublicToken(publicToken);
            if (contact == null) {
                contact = getContactByJIDOrPublicToken(fromID);
            }
            if (contact == null) {
                contact = getORM().writeBarePublicContact(publicToken);
            }

            //Automatically upgrade the contact if they send us a new message
            if (getXMPPBinder() != null) {
                // A real JID sender fills a missing JID and triggers a lookup by JID. A token
                // sender triggers a lookup by public token only.
                if (!ProximityXMPPService.isPublicToken(fromID)) {
                    if (contact.getJid() == null) {
                        contact.stripResourceAndSetJID(fromID);
                        save(contact);
                        BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(fromID, null, null));
                    }
                } else {
                    //Only look up by public token
                    BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpVCardAction(publicToken, null, null));
                }
            }

            // Returns true whenever the status was not already 4. Status 2 answers the request at
            // once with an acceptance. Any other status becomes 4, is saved, and is recorded in
            // analytics with the message.
            if (contact.getContactOrMembershipStatus() != 4) {
                if (contact.getContactOrMembershipStatus() == 2) {
                    BaseProximityUtils.addXMPPAction(new XMPPActions.SendContactRequestResponseAction(contact, true));
                } else {
                    AnalyticsUtils.track("Received Chat Request", "message", message);
                    contact.setContactOrMembershipStatus(4);
                    save(contact);
                }
                setPendingFragmentsUpdate();
                added = true;
            }
        }
        return added;
    }

    public ContactObj acceptJIDRequest(ContactObj c) {
        // Reloaded first so a newer save is not overwritten. A contact already at status 2 is
        // returned unchanged.
        ContactObj obj = reload(c);
        if (obj.getContactOrMembershipStatus() != 2) {
            // The roster cache is updated before the history status is set and the contact saved.
            obj.setIsContactAndAddToServerRoster();

            // Populate cached roster contacts
            addCachedRosterContactIfNeeded(obj);

            //They have requested us -- and this is an implicit acceptance
            obj.setChatHistoryStatus("both");
            save(obj);
        }
        return obj;
    }

    public void setAddedToAddressBook(ContactObj contact) {
        // Reloaded before setting the flag so changes saved elsewhere are kept.
        ContactObj obj = reload(contact);
        obj.setAddedToLocalAddressBook();
        save(obj);
    }

    public void setupContacts() {
        // Built once per process while the static cache is null; later calls return at once. The
        // list is loaded unsorted and keyed by contact id.
        if (rosterContacts == null) {
            ArrayList<ContactObj> rosterContactsList = (ArrayList<ContactObj>) loadRosterContacts(null);

            //Cache it as a map
            SparseArray<ContactObj> rosterContactsSetupMap = new SparseArray<>(rosterContactsList.size());
            for (ContactObj contact : rosterContactsList) {
                rosterContactsSetupMap.put(contact.getId(), contact);
            }

            rosterContacts = rosterContactsSetupMap;

            lastContactsRefreshTimestamp = System.currentTimeMillis();
        }
    }

    public static void addCachedRosterContactIfNeeded(ContactObj newContact) {
        // A no-op until the cache is built, since setupContacts later loads all roster contacts
        // anyway. Only contacts reporting isInRoster are added, replacing any entry with the same
        // id.
        if (newContact != null && rosterContacts != null && newContact.isInRoster()) {
            synchronized (rosterContacts) {
                rosterContacts.put(newContact.getId(), newContact);
                lastContactsRefreshTimestamp = System.currentTimeMillis();
            }
        }
    }

    public static void updateCachedRosterContact(ContactObj newContact) {
        if (newContact != null && rosterContacts != null && newContact.isInRoster()) {
            synchronized (rosterContacts) {
                // An existing entry is updated in place (vCard, username, address book name), so
                // copies that share that object see the change; a missing one is inserted.
                ContactObj oldContact = rosterContacts.get(newContact.getId());
                if (oldContact == null) {
                    rosterContacts.put(newContact.getId(), newContact);
                } else {
                    oldContact.setVcardWithVcardString(newContact.getVcardOrInfoAsString(), true);
                    oldContact.setUsername(newContact.getUsername());
                    oldContact.setCachedAddressBookName(newContact.getCachedAddressBookName());
                }
                lastContactsRefreshTimestamp = System.currentTimeMillis();
            }
        }
    }

    public static void removeCachedRosterContact(ContactObj contact) {
        if (contact != null && rosterContacts != null && contact.isInRoster()) {
            synchronized (rosterContacts) {
                // Removal is keyed by id and skipped for contacts that no longer report
                // isInRoster.
                rosterContacts.remove(contact.getId());
                lastContactsRefreshTimestamp = System.currentTimeMillis();
            }
        }
    }

    /* Returns a new List<SimpleContactObj> of rosterContacts */
    public ArrayList<SimpleContactObj> getRosterSimpleContactsAndSetupIfNecessary() {
        // Builds the cache when needed, then copies the values under its lock. The list is new,
        // but it holds the same contact objects as the cache.
        if (rosterContacts == null) setupContacts();
        synchronized (rosterContacts) {
            ArrayList<SimpleContactObj> rosterList;
            if (rosterContacts == null) {
                rosterList = null;
            } else {
                rosterList = new ArrayList<>(rosterContacts.size());
                for (int i = 0; i < rosterContacts.size(); i++) {
                    rosterList.add(rosterContacts.valueAt(i));
                }
            }
            return rosterList;
        }
    }

    /* Returns a new List<ContactObj> of rosterContacts */
    public ArrayList<ContactObj> getRosterContactsAndSetupIfNecessary() {
        // Same as the simple-contact variant, typed as ContactObj; the list is new, the elements
        // are shared with the cache.
        if (rosterContacts == null) setupContacts();
        synchronized (rosterContacts) {
            ArrayList<ContactObj> rosterList;
            if (rosterContacts == null) {
                rosterList = null;
            } else {
                rosterList = new ArrayList<>(rosterContacts.size());
                for (int i = 0; i < rosterContacts.size(); i++) {
                    rosterList.add(rosterContacts.valueAt(i));
                }
            }
            return rosterList;
        }
    }

    /* Returns a copy of rosterContacts */
    public SparseArray<ContactObj> getRosterContactsAsSparseArrayAndSetupIfNecessary() {
        // SparseArray.clone copies the mapping but not the contacts, so removing keys from the
        // copy, as processRoster does, leaves the cache intact.
        if (rosterContacts == null) setupContacts();
        synchronized (rosterContacts) {
            SparseArray<ContactObj> rosterContactsCopy;
            if (rosterContacts == null) {
                rosterContactsCopy = null;
            } else {
                rosterContactsCopy = (SparseArray<ContactObj>) rosterContacts.clone();
            }
            return rosterContactsCopy;
        }
    }

    /* Returns a new List<ContactObj> of rosterContacts with phone numbers and removed contacts with phone numbers */
    public ArrayList<ContactObj> getRosterContactsAndRemovedContactsWithPhoneNumbersAndSetupIfNecessary() {
        // Cached roster contacts with a phone are collected under the lock; removed contacts come
        // from the ORM afterwards, outside it.
        if (rosterContacts == null) setupContacts();
        ArrayList<ContactObj> contactsList;
        synchronized (rosterContacts) {
            contactsList = new ArrayList<>();
            for (int i = 0; i < rosterContacts.size(); i++) {
                ContactObj contact = rosterContacts.valueAt(i);
                if (contact.hasPhoneNumber()) {
                    contactsList.add(contact);
                }
            }
        }
        List<ContactObj> removedContacts = getORM().loadRemovedContacts();
        for (int i = 0; i < removedContacts.size(); i++) {
            ContactObj contact = removedContacts.get(i);
            if (contact.hasPhoneNumber()) {
                contactsList.add(contact);
            }
        }
        return contactsList;
    }

    /* Returns a direct reference - may not wish to use this due to synchronizing on rosterContacts */
    public static SparseArray<ContactObj> getRosterContacts() {
        // Callers that iterate this reference should synchronize on it as the methods above do.
        return rosterContacts;
    }

    public long getLastContactsRefreshTimestamp() {
        return lastContactsRefreshTimestamp;
    }

    public void refreshLastContactsRefreshTimestamp() {
        lastContactsRefreshTimestamp = System.currentTimeMillis();
    }

    public void recacheAllAvatars() {
        // Every stored contact is loaded; each avatar cache is cleared, rebuilt through the
        // small-avatar getter, and saved.
        Collection<ContactObj> allContacts = loadAllContacts();
        for (ContactObj contactObj : allContacts) {
            if (contactObj != null) {
                contactObj.clearAvatarCache();
                contactObj.getCachedSmallAvatarBytes();
                save(contactObj);
            }
        }
    }

    public ContactObj createGroupIfNeeded(final String groupJID, String groupName) {
        // The current time is used as creation timestamp only for a new group; a non-empty name
        // also overwrites the subject.
        return getContactsStateManager().ensureGroupChat(groupJID, groupName, System.currentTimeMillis());
    }

    @NonNull
    private String prepareGroupTitle(Collection<ContactObj> contacts) {
        // Null or empty input gives an empty title. Our own contact, null rows and rows without a
        // parsed vCard are skipped.
        String title;
        if (contacts == null || contacts.size() == 0) {
            title = "";
        } else {
            String myJID = MyInfo.getMyJID();
            StringBuilder titleStringBuilder = new StringBuilder();
            for (ContactObj row : contacts) {
                // Each remaining row contributes its first name, or its last name if there is
                // none, separated by ", ". Example: first "Ann", a row with only last "Lee", and
                // one with neither give "Ann, Lee".
                if (null != row && (row.getJid() == null || !row.getJid().equals(myJID)) && row.getParsedVCard() != null) {
                    String firstName = row.getParsedVCard().getFirstName();
                    String lastName = row.getParsedVCard().getLastName();
                    if (titleStringBuilder.length() == 0) {
                        if (firstName != null) {
                            titleStringBuilder.append(firstName);
                        } else if (lastName != null) {
                            titleStringBuilder.append(lastName);
                        }
                    } else {
                        if (firstName != null) {
                            titleStringBuilder.append(", ").append(firstName);
                        } else if (lastName != null) {
                            titleStringBuilder.append(", ").append(lastName);
                        }
                    }
                }
            }
            title = titleStringBuilder.toString();
        }
        return title;
    }

    public static List<SimpleContactObj> getNonZalleriaPhoneContacts(BaseProximityInterface activity) {
        // Reads the stored address-book string from preferences.
        return getNonZalleriaPhoneContacts(activity, null);
    }

    /*
     * The map is keyed by the dot-formatted phone number
     */
    public static ArrayList<SimpleContactObj> getNonZalleriaPhoneContacts(BaseProximityInterface activity, String addressBookContactsAndNames) {
        //Use a map for quick de-duping
        HashMap<String, SimpleContactObj> phoneNumberToNonZalleriaPhoneContactMap = new HashMap<>();

        // Without both contact permissions an empty list is returned.
        ArrayList<SimpleContactObj> list;
        if (!PermissionsHelper.hasPermissions((Context)activity, new String[]
                {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}))
        {
            list = new ArrayList<>(phoneNumberToNonZalleriaPhoneContactMap.values());
        }
        else {
            //Get all the local contacts that don't have zalleria accounts
            List<String> nonZalleriaContactHashesList = UpdateFromAddressBookTask.parseContactNames(addressBookContactsAndNames == null ?
                    PreferenceUtils.getStringPreference((Context) activity, "non-zalleria-contacts-names", null) :
                    addressBookContactsAndNames);
            for (String s : nonZalleriaContactHashesList) {
                // Each entry is a phone number and name separated by a no-break space, split at
                // the first one.
                String[] phoneNumberAndOldName = s.split("\u00a0", 2);
                String formattedPhone = phoneNumberAndOldName[0];

                //Only add the contact hash if it is formatted...
                if (formattedPhone.contains(".")) {
                    // Only numbers containing a dot are kept. An empty name becomes null. The map
                    // is keyed by the number, so duplicates keep the last entry.
                    StubContactObj phoneContact = new StubContactObj();
                    phoneContact.type = ContactObj.TYPE_SOLO;
                    phoneContact.setPhoneNumber(formattedPhone);
                    phoneContact.setCachedAddressBookName(phoneNumberAndOldName[1].length() > 0 ? phoneNumberAndOldName[1] : null);
                    phoneNumberToNonZalleriaPhoneContactMap.put(formattedPhone, phoneContact);
                }
            }
            //Remove zalleria contacts with a phone - formatted phone number should match that which is
            //stored in non-zalleria-contacts
            List<ContactObj> zalleriaContactsWithPhoneNumbers = activity.getContactsStateManager().getRosterContactsAndRemovedContactsWithPhoneNumbersAndSetupIfNecessary();
            for (ContactObj contactWithPhoneNumber : zalleriaContactsWithPhoneNumbers) {
                phoneNumberToNonZalleriaPhoneContactMap.remove(contactWithPhoneNumber.getPhoneNumber());
            }
            list = new ArrayList<>(phoneNumberToNonZalleriaPhoneContactMap.values());
        }
        return list;
    }

    public void updateGroupOrSuperGroupSubject(ContactObj contact, String newSubject) {
        // The subject is saved locally before any server action is queued.
        setGroupSubject(contact, newSubject);
        // For a team, only the name is sent, and every channel gets the new team name and a chat
        // list refresh. Other groups send a subject update for the group.
        if (contact.isTeam()) {
            String jid = contact.getJid();
            BaseProximityUtils.addXMPPAction(new XMPPActions.UpdateSuperGroupAction(jid, newSubject, null, null));
            List<ContactObj> teamChannels = getContactsStateManager().loadChannels(contact);
            for (ContactObj channel : teamChannels) {
                channel.setTeamNameForChannel(newSubject);
                getContactsStateManager().save(channel);
                if (channel.hasChat()) {
                    ChatListFragment.updateChatContact(channel);
                }
            }
            GroupsAndFriendsFragment.addOrUpdateCachedTeam(contact);
        } else {
            BaseProximityUtils.addXMPPAction(new XMPPActions.UpdateGroupSubjectAction(contact));
            if (contact.hasChat()) {
                ChatListFragment.updateChatContact(contact);
            }
        }
    }

    public static String generateGroupJID() {
        return UUID.randomUUID().toString() + "@conference." + MyInfo.getXMPPHost();
    }

    /**
     * These finders go straight to the ORM; results are not read from or added to the memory
     * cache.
     */
    public List<ContactObj> loadContactsWithMatchingNames(String matchText, boolean needJID) {
        return getORM().loadContactsWithMatchingNames(matchText, needJID);
    }

    public List<ContactObj> loadChattableContactsWithMatchingNames(String matchText, boolean needJID) {
        return getORM().loadChattableContactsWithMatchingNames(matchText, needJID);
    }

    public List<ContactObj> loadContactsAndGroupsAndSuperGroupsWithMatchingNames(String matchText) {
        return getORM().loadContactsAndGroupsAndSuperGroupsWithMatchingNames(matchText);
    }

    public List<ContactObj> loadAddedMeContacts() {
        return getORM().loadAddedMeContacts();
    }

}
