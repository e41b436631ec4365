/*
 * Stores contact, group, channel and team entries as rows of a SQLite "contacts" table and loads
 * them back as ContactObj objects. The database handles, the lock and the open reference count are
 * static, so every Contact instance shares them through the hooks it overrides from ProximityORM.
 * All writes go through addContact, which maps the object to columns and either inserts it,
 * keeping the new row id, or updates the rows matching a where clause. All loaders build a where
 * clause and go through getContacts. Both paths put objects into UsersMemoryCache, and getContacts
 * returns the cached object for any row id already in it.
 */
package com.zalleria.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.UserAvatarsFSCache;
import com.zalleria.statemanager.UsersMemoryCache;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.xmpp.ProximityXMPPService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class Contact extends ProximityORM {

        /**
         * Used as the logcat tag for the query logging below and returned from getTag.
         */
        public static final String TAG = "ContactORM";

        //  Shared database handles, reopened on demand when closed
        private static SQLiteDatabase rDB;
        private static SQLiteDatabase wDB;

        /**
         * Static, so one lock covers database work from every Contact instance rather than one
         * lock per object.
         */
        private static Lock dbLock = new ReentrantLock();


        //  Open reference count shared by all instances
        private static int openRefCount = 0;

        /**
         * Only hands the context to ProximityORM.
         */
        public Contact(Context c) {
            super(c);
        }

        @Override
        protected SQLiteDatabase getReadableDatabase(SQLiteOpenHelper dba) {
            // An open handle is reused. A null or closed one is replaced by asking the helper, so
            // after freeDBs clears the fields, the next call opens a handle again.
            if (rDB == null || !rDB.isOpen()) {
                rDB = dba.getReadableDatabase();
            }
            return rDB;
        }

        @Override
        protected SQLiteDatabase getWritableDatabase(SQLiteOpenHelper dba) {
            // Same reuse rule as the readable handle, kept in its own static field.
            if (wDB == null || !wDB.isOpen()) {
                wDB = dba.getWritableDatabase();
            }
            return wDB;
        }

        @Override
        protected Lock getLock() {
            // dbLock is set when the class loads, so the null check only matters if the field is
            // cleared. It then creates a new lock and keeps it in the field.
            if (dbLock == null) {
                dbLock = new ReentrantLock();
            }
            return dbLock;
        }

        @Override
        protected int getRefCount() {
            // The count lives in a static field, so the base class sees one shared total whichever
            // instance it works through.
            return openRefCount;
        }

        @Override
        protected void alterRefCount(int newCount) {
            // Overwrites the shared count with the value the base class computed. No arithmetic is
            // done here.
            openRefCount = newCount;
        }

        @Override
        protected void freeDBs() {
            // Drops the references only. The next getReadableDatabase or getWritableDatabase call
            // opens a handle again through the helper.
            rDB = null;
            wDB = null;
        }

        @Override
        protected String getTag() {
            return TAG;
        }

    @Override
        SQLiteOpenHelper getOpener(Context c) {
            // Builds a new ContactSQL helper from the given context on each call.
            return new ContactSQL(c);
        }

        //=================================================the following are ORM specific methods to interact with the database========================================================/


    public boolean deleteContact(ContactObj c) {
        // Passes both identifiers on. When the contact has a JID, the delete matches on the JID
        // alone.
        return deleteContactByJidOrPublicToken(c.getJid(), c.getPublictoken());
    }

    public boolean deleteContactByJidOrPublicToken(String jid, String publicToken) {
            // The JID takes priority over the public token. If both are null, nothing is deleted
            // and false is returned before the lock is taken. Values go through sqlEscapeString,
            // so quotes inside them stay part of the literal.
            String where = "";
            if (jid != null) where = "jid = " + DatabaseUtils.sqlEscapeString(jid);
            else if (publicToken != null) where = "public_token = " + DatabaseUtils.sqlEscapeString(publicToken);
            else return false;
            lock();
            // Runs under the shared lock. The method reports true only when at least one row was
            // removed.
            int affectedRows = getWDB().delete("contacts", where, null);
            unlock();
            return affectedRows > 0;
        }

        public ContactObj writeBarePublicContact(String publictoken) {
            // insert the bare contact
            ContactObj newObj = new ContactObj();
            // The bot's public token gets subscription status 4 and contact status 2, the value
            // loadRosterContacts and numberRosterContacts count. Any other token is flagged to
            // show messages as pending, with status 0.
            newObj.type = ContactObj.TYPE_SOLO;
            newObj.setPublictoken(publictoken);
            if (ChatViewActivity.ZALLERIA_BOT_PUBLIC_TOKEN.equals(publictoken)) {
                newObj.setSubscriptionStatusDirectly(4);
                newObj.setContactOrMembershipStatus(2);
            } else {
                newObj.setShowMessagesAsPending(true);
                newObj.setContactOrMembershipStatus(0);
            }
            // The insert comes first, so the object already has its row id when the roster check
            // adds it to the cached roster and flags the fragments for refresh.
            addContact(newObj);
            if (newObj.isInRoster()) {
                ContactsStateManager.addCachedRosterContactIfNeeded(newObj);
                ContactsStateManager.setPendingFragmentsUpdate();
            }
            return newObj;
        }

        public ContactObj writeBareJidContact(String jid) {
            // insert the bare contact
            ContactObj newObj = new ContactObj();
            newObj.type = ContactObj.TYPE_SOLO;
            // The resource part is stripped before the JID is set. The bot JID is compared against
            // the JID as passed, resource included.
            newObj.stripResourceAndSetJID(jid);
            if (ChatViewActivity.ZALLERIA_BOT_JID.equals(jid)) {
                newObj.setSubscriptionStatusDirectly(4);
                newObj.setContactOrMembershipStatus(2);
            } else {
                newObj.setShowMessagesAsPending(true);
                newObj.setContactOrMembershipStatus(0);
            }
            addContact(newObj);
            if (newObj.isInRoster()) {
                ContactsStateManager.addCachedRosterContactIfNeeded(newObj);
                ContactsStateManager.setPendingFragmentsUpdate();
            }
            return newObj;
        }

        public ContactObj writeBareAddressBookPhoneUserContact(ContactsStateManager cm, String JID, String number, String name) {
            // insert the bare contact
            if (JID == null) return null;
            ContactObj newObj = new ContactObj();
            newObj.type = ContactObj.TYPE_SOLO;
            newObj.stripResourceAndSetJID(JID);
            newObj.setCachedAddressBookName(name);
            newObj.setPhoneNumber(number);
            newObj.setSubscriptionStatusDirectly(4);
            newObj.setIsPhoneUser(true);
            newObj.setIsContactAndAddToServerRoster();
            addContact(newObj);
            return newObj;
        }

        public ContactObj writeBareGroupContact(String jid, long timeStamp)
        {
            // membership status 5 = member
            ContactObj groupObj = new ContactObj();
            groupObj.jid = jid;
            // Group rows get TYPE_GROUP and has_chat 1, so loadSortedChats includes them, ordered
            // by the given timestamp.
            groupObj.type = ContactObj.TYPE_GROUP;
            groupObj.last_message_timestamp = timeStamp;
            groupObj.setContactOrMembershipStatus(5);
            groupObj.has_chat = 1;
            addContact(groupObj);
            // Called after addContact, so the chat list receives the object with its new row id.
            ChatListFragment.addOrUpdateChatContactWithTimestampChange(groupObj);
            return groupObj;

        }

        public ContactObj writeBareChannel(String jid, String channelSubject, String teamID, String teamName, int type, String color, boolean joined)
        {
            ContactObj channel = new ContactObj();
            channel.jid = jid;
            // The channel's type comes from the caller. loadAnnouncementsChannel looks for type 5
            // among a team's channels.
            channel.type = type;
            channel.setSubject(channelSubject);
            // For rows that are not solo, teamIDs is written to the "network" column by
            // addContact.
            channel.teamIDs = teamID;
            channel.setTeamNameForChannel(teamName);
            channel.setColor(color);
            // A joined channel gets status 5 and the user's own JID in its group roster. Otherwise
            // it gets status 0.
            if (joined) {
                channel.setContactOrMembershipStatus(5);
                channel.addToGroupRosterIfNotAlready(MyInfo.getMyJID());
            }
            else channel.setContactOrMembershipStatus(0);
            addContact(channel);
            return channel;

        }

        public ContactObj writeBareTeam(String jid, String teamSubject, String color, String description, String[] initialChannels, boolean joined)
        {
            ContactObj team = new ContactObj();
            team.jid = jid;
            team.type = ContactObj.TYPE_TEAM;
            team.setSubject(teamSubject);
            team.setColor(color);
            team.setDescription(description);

            // Channel JIDs are joined with commas, for example {"c1","c2"} gives "c1,c2".
            // loadChannels splits this string to find the channel rows. A null or empty array
            // leaves teamIDs unset.
            if (initialChannels != null && initialChannels.length != 0) {
                String groupRosterIdsString = TextUtils.join(",", initialChannels);
                team.teamIDs = groupRosterIdsString;
            }

            // Status 5 together with TYPE_TEAM is exactly what loadTeams selects, so only joined
            // teams are listed there.
            if (joined) {
                team.setContactOrMembershipStatus(5);
                team.addToGroupRosterIfNotAlready(MyInfo.getMyJID());
            }
            else team.setContactOrMembershipStatus(0);

            addContact(team);
            return team;

        }



        public void addContact(ContactObj _cont)
        {
            // A null where clause selects the insert branch of addContact.
            addContact(_cont, null);
        }

        public void updateContactByID(ContactObj _cont)
        {
            // The id is wrapped in double quotes, for example id 12 gives the clause _id = "12".
            String where = "_id = "+"\""+_cont.getId()+"\"";
            addContact(_cont, where);
        }

        public void addContact(ContactObj _cont, String where) {

            ContentValues values = new ContentValues();

            // The JID is always stored without a resource, whatever form the object holds.
            values.put("jid", ProximityXMPPService.strip_resource(_cont.getJid()));

            values.put("display_name", _cont.getCachedAddressBookName());
            values.put("has_chat", _cont.has_chat);
            values.put("contact_request_status", _cont.getContactOrMembershipStatus());
            values.put("last_msg", _cont.last_message);
            values.put("last_timestamp", _cont.last_message_timestamp);
            values.put("unread_mention_name", _cont.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids);
            values.put("unread_count", _cont.unread_count);
            // The map is stored as the JSONObject's text form. getContacts parses it back with new
            // JSONObject.
            values.put("pending_special_msg_ids_and_timestamps", _cont.pendingSpecialMsgIdsAndTimestampsMap.toString());
            values.put("type", _cont.type);
            values.put("chat_token", _cont.getChatHistoryStatus());
            values.put("last_read_timestamps_to_roster", _cont.getLastReadMessageId());

            // Solo rows fill the identity, presence and vCard columns. Other kinds store their
            // info in vcard, plus their group roster and team ids.
            if (_cont.isSoloChat()) {
                values.put("public_token", _cont.getPublictoken());
                // With no last-seen time the column is left out of the values. An update then
                // keeps the stored value, and an insert gets the column default.
                if (_cont.last_seen_time != null) values.put("last_seen_time", _cont.last_seen_time.getTime());
                values.put("last_seen_temp_token", _cont.getLastSeenTempToken());
                values.put("nicknames", _cont.getUsername());
                values.put("phones", _cont.getPhoneNumber());
                values.put("subscription_status", _cont.getSubscriptionStatus());
                String fullVCard = _cont.getVcardOrInfoAsString();
                // The vcard column receives whatever
                // UserAvatarsFSCache.convertVCardToSmallerVersionIfNeeded returns for the full
                // vCard string.
                String vcardWithoutPhoto = UserAvatarsFSCache.convertVCardToSmallerVersionIfNeeded(_cont, fullVCard);
                values.put("vcard", vcardWithoutPhoto);
                byte[] avatarData = null;
                // avatarData is always null here, so each solo write sets avatar_data to NULL.
                // After the write, the row no longer matches getContactsWithAvatarDataInDB.
                values.put("avatar_data", avatarData);
                values.put("added_to_local_addressbook", _cont.addedToLocalAddressBook());
                values.put("in_contact_list", _cont.getConnectionStatus());
                values.put("phone_user", _cont.isPhoneUser() ? 1 : 0);
                values.put("cached_vcard_name", _cont.getVCardFullName());
                values.put("jid_request_message", _cont.shouldShowMessagesAsPending() ? 1 : 0);
            } else {
                values.put("vcard", _cont.getVcardOrInfoAsString());
                // With an empty group roster the column is left out of the values, so an update
                // keeps the earlier ids.
                if (_cont.getGroupRosterCount() != 0) {
                    String groupRosterIdsString = TextUtils.join(",", _cont.getGroupRosterShallowClone());
                    values.put("group_roster_ids", groupRosterIdsString);
                }
                values.put("network", _cont.teamIDs);

            }
            // inserts a new row and stores its id, or updates the rows matching where
            if (where == null)
            {
                lock();
                // Insert and cache update happen under the lock. The returned row id, which is -1
                // if the insert fails, is stored on the object before it is cached.
                long id = getWDB().insert("contacts", null, values);
                _cont.setId(id);
                UsersMemoryCache.put(_cont);
                unlock();
            }
            else //UPDATE;
            {
                lock();
                // The update leaves the object's id unchanged and refreshes the cached object
                // whether or not any row matched.
                getWDB().update("contacts",values, where, null);
                UsersMemoryCache.put(_cont);
                unlock();
            }

        }

        public List<ContactObj> getContactsWithAvatarDataInDB() {
            // Selects only rows still holding a blob, which addContact never writes for solo rows.
            String whereC = "avatar_data is not NULL";
            return getContacts(whereC, null, null);
        }

        public void saveAllAvatarDataFromDBToFile(List<ContactObj> contactObjs) {
            for(ContactObj contactObj : contactObjs) {
                // Each contact is rewritten by id on AsyncTask's shared background executor. The
                // writes run independently, and the method returns before any of them finishes.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateContactByID(contactObj);
                    }
                });
            }
        }

        // loaders
        public ContactObj getContactByID(long id) {
            // Uses the same double-quoted id form as updateContactByID.
            String whereC = "_id = "+"\""+id+"\"";
            List<ContactObj> toReturn = getContacts(whereC, null, null);
            // Returns the first matching row, or null when nothing matched.
            return (toReturn.size()<1)?null:toReturn.get(0);
        }

        public ContactObj getContactByJIDOrPublicToken(String jidOrPublicToken)
        {
           String whereC;
           // isPublicToken decides which column is searched. JIDs lose their resource first so
           // they match the stripped form addContact stores.
           if (!ProximityXMPPService.isPublicToken(jidOrPublicToken)) {
               String jidWithoutResource = ProximityXMPPService.strip_resource(jidOrPublicToken);
               whereC = "jid = "+ DatabaseUtils.sqlEscapeString(String.valueOf(jidWithoutResource));
           } else {
               whereC = "public_token = "+ DatabaseUtils.sqlEscapeString(String.valueOf(jidOrPublicToken));
           }

           List<ContactObj> toReturn = getContacts(whereC, null, null);
           return (toReturn.size()<1)?null:toReturn.get(0);
        }

    public ContactObj getContactByTempToken(String temptoken) {
        // String.valueOf turns a null token into the literal text "null" before escaping, so a
        // null argument does not throw.
        String whereC = "last_seen_temp_token = "+ DatabaseUtils.sqlEscapeString(String.valueOf(temptoken));
        List<ContactObj> toReturn = getContacts(whereC, null, null);
        return (toReturn.size()<1)?null:toReturn.get(0);

    }

    /**
     * For ids {3,7} with addAndAtBegin it returns ' AND _id not in ("3","7")'. A null or empty
     * collection returns an empty string, which leaves the caller's clause unchanged.
     */
    private String generateNotInForIds(Collection<Integer> idsToExclude, boolean addAndAtBegin) {
        String prepend = "";
        String notInString ="";
        if (idsToExclude != null && idsToExclude.size() != 0)
        {
            List<String> idsQuoted = new ArrayList<String>();
            for (Integer inC : idsToExclude) idsQuoted.add("\""+inC+"\"");

            if (addAndAtBegin) prepend = " AND ";
            String joinedList = TextUtils.join(",", idsQuoted);
            notInString = prepend + "_id not in (" + joinedList + ")";
        }
        return notInString;


    }

    public List<ContactObj> loadSeenContacts() {
        // Zero is excluded as well as NULL, matching getContacts, which leaves last_seen_time
        // unset for 0.
        String whereC = "last_seen_time is not null AND last_seen_time != 0";
        return getContacts(whereC, null, null);
    }

    public List<ContactObj> loadAllFullContacts(Collection<ContactObj> alreadyLoadedFull, List<Integer> justUpdated) {
            // The ids in justUpdated are excluded from the result.
            String notInString = generateNotInForIds(justUpdated, true);

            String whereC = "jid != \"\""+notInString;
            return getContacts(whereC, null, null);
        }

    public List<ContactObj> loadAllContacts() {
        return getContacts(null, null, null);
    }

    public List<ContactObj> loadRosterContacts() {
            // Status 2 is the roster value set for the bot in the writeBare methods.
            String whereC = "contact_request_status = 2";
            return getContacts(whereC, null, null);
        }

    public List<ContactObj> loadRemovedContacts() {
        // Rows with status 6.
        String whereC = "contact_request_status = 6";
        return getContacts(whereC, null, null);
    }

    public List<ContactObj>loadGroupChats(Collection<ContactObj> alreadyPendingDeleteCheck, List<Integer> justUpdated) {
            String notInString = generateNotInForIds(justUpdated, true);

            // Group chats are recognised by "conference" appearing in the JID, plus has_chat 1.
            // Ids in justUpdated are excluded.
            String whereC = "jid LIKE  \"%conference%\" "+ notInString +" AND has_chat = 1";
            return getContacts(whereC, null, null);
    }

    public List<ContactObj> loadContactsByJIDsOrPublicTokens(Collection<String> jidsOrPublicTokens) {
            List<String> jidsSQuoted = new ArrayList<String>();
            List<String> publicTokensSQuoted = new ArrayList<String>();

            // Each value is sorted into a JID or public-token list and escaped. Unlike
            // getContactByJIDOrPublicToken, resources are not stripped here.
            for (String jid : jidsOrPublicTokens) {
                if (ProximityXMPPService.isPublicToken(jid)) publicTokensSQuoted.add(DatabaseUtils.sqlEscapeString(String.valueOf(jid)));
                else jidsSQuoted.add(DatabaseUtils.sqlEscapeString(String.valueOf(jid)));
            }

            // For ["a@x", tok] the clause is (jid in ('a@x') OR public_token in ('tok') ).
            String whereC = "(jid in (" + TextUtils.join(",", jidsSQuoted) + ")";
            whereC += " OR public_token in (" + TextUtils.join(",", publicTokensSQuoted) + ") )";

            return getContacts(whereC, null, null);
    }

    public List<ContactObj> loadContactsByIDs(Collection<Integer> ids)
    {
        List<String> idsSQuoted = new ArrayList<String>();
        // Each id is quoted the same way as in generateNotInForIds.
        for (int i : ids) idsSQuoted.add("\""+i+"\"");

        String whereC = "_id in (" + TextUtils.join(",", idsSQuoted )+")";
        return getContacts(whereC, null, null);

    }


    public List<ContactObj> loadSortedChats() {

        // Newest last message first, limited to entries marked as having a chat.
        String sortOrder = "last_timestamp DESC";
        String where = "has_chat = 1";
        return getContacts(where, null, sortOrder);
    }

    public List<ContactObj> loadChannels(ContactObj team) {
        List<ContactObj> channels;
        // A null team or missing teamIDs gives an empty list without touching the database.
        if (team == null || team.teamIDs == null) channels = new ArrayList<>();
        else {
            String[] teamIdsSplit = team.teamIDs.split(",");
            // Each comma-separated id is escaped before joining, so the IN list holds quoted
            // literals.
            for (int i = 0; i < teamIdsSplit.length; i++) teamIdsSplit[i] = DatabaseUtils.sqlEscapeString(teamIdsSplit[i]);
            String where = "jid in (" + TextUtils.join(",", teamIdsSplit) + ")";
            channels = getContacts(where, null, null);
        }
        return channels;
    }

    // Returns the first channel of the team with type 5, or null.
    @Deprecated
    public ContactObj loadAnnouncementsChannel(ContactObj team) {
            ContactObj toReturn = null;
        if (team != null && team.teamIDs != null) {
            String[] teamIdsSplit = team.teamIDs.split(",");
            for (int i = 0; i < teamIdsSplit.length; i++) teamIdsSplit[i] = DatabaseUtils.sqlEscapeString(teamIdsSplit[i]);
            String where = "jid in (" + TextUtils.join(",", teamIdsSplit) + ") AND type = 5";
            List<ContactObj> channels = getContacts(where, null, null);

            // A null or empty result gives null.
            toReturn = channels == null || channels.size() <= 0 ? null : channels.get(0);
        }
        return toReturn;
    }

    public List<ContactObj> loadTeams() {
        // Type 2 with status 5, the pair writeBareTeam stores for a joined team.
        String where = "type = 2 AND contact_request_status = 5";
        return getContacts(where, null, null);
    }

    /**
     * Queries under the lock and walks the cursor row by row. Cached objects win over database
     * values, and every newly built object is cached before it is returned.
     */
    private List<ContactObj> getContacts(String whereClause, String[] whereArgs, String sortOrder) {
        String[] projection = {"_id", "jid", "display_name",
                "public_token", "has_chat", "last_msg",
                "last_timestamp", "unread_count", "vcard",
                "avatar_data", "phones", "nicknames",
                "contact_request_status", "subscription_status", "last_seen_time",
                "last_seen_temp_token", "added_to_local_addressbook", "pending_special_msg_ids_and_timestamps",
                "group_roster_ids", "unread_mention_name",
                "type", "network", "in_contact_list", "phone_user", "chat_token", "cached_vcard_name", "last_read_timestamps_to_roster", "jid_request_message"
        };
        // Logs the where clause only. Bound arguments are not logged.
        Log.d(TAG, "Start querying ContactSQL getContact");
        Log.d(TAG, "Where: " + whereClause);

        // The lock stays held across the query and the whole cursor walk, until the cursor is
        // closed.
        lock();
        Cursor cur = getRDB().query("contacts", projection, whereClause, whereArgs, null, null, sortOrder);


        // The loop runs getCount times and advances after each row except the last, so an empty
        // cursor skips the loop entirely.
        cur.moveToFirst();
        ContactObj row = null;
        List<ContactObj> rows = new ArrayList<ContactObj>(cur.getCount());
        // Column indexes are looked up once per query instead of once per row.
        int COLUMN_INDEX_ID = cur.getColumnIndex("_id");
        int COLUMN_INDEX_CONTACT_JID = cur.getColumnIndex("jid");
        int COLUMN_INDEX_CAHCED_ADDRESS_BOOK_OR_SUBJECT = cur.getColumnIndex("display_name");
        int COLUMN_INDEX_PUBLIC_TOKEN = cur.getColumnIndex("public_token");
        int COLUMN_INDEX_HAS_CHAT = cur.getColumnIndex("has_chat");
        int COLUMN_INDEX_AVATAR_DATA = cur.getColumnIndex("avatar_data");
        int COLUMN_INDEX_LAST_MSG = cur.getColumnIndex("last_msg");
        int COLUMN_INDEX_LAST_TIMESTAMP = cur.getColumnIndex("last_timestamp");
        int COLUMN_INDEX_UNREAD_MENTION_NAME_OR_REACTION_IDS = cur.getColumnIndex("unread_mention_name");
        int COLUMN_INDEX_UNREAD_COUNT = cur.getColumnIndex("unread_count");
        int COLUMN_INDEX_PHONES = cur.getColumnIndex("phones");
        int COLUMN_INDEX_VCARD_OR_INFO = cur.getColumnIndex("vcard");
        int COLUMN_INDEX_NICKNAME = cur.getColumnIndex("nicknames");
        int COLUMN_INDEX_CONTACT_OR_MEMBERSHIP_STATUS = cur.getColumnIndex("contact_request_status");
        int COLUMN_INDEX_SUBSCRIPTION_STATUS = cur.getColumnIndex("subscription_status");
        int COLUMN_INDEX_LAST_SEEN_TIME = cur.getColumnIndex("last_seen_time");
        int COLUMN_INDEX_LAST_SEEN_TEMP_TOKEN = cur.getColumnIndex("last_seen_temp_token");
        int COLUMN_INDEX_ADDED_TO_LOCAL_ADDRESSBOOK = cur.getColumnIndex("added_to_local_addressbook");
        int COLUMN_INDEX_PENDING_SPECIAL_MSG_IDS = cur.getColumnIndex("pending_special_msg_ids_and_timestamps");
        int COLUMN_INDEX_GROUP_ROSTER_IDS = cur.getColumnIndex("group_roster_ids");
        int COLUMN_INDEX_TYPE = cur.getColumnIndex("type");
        int COLUMN_INDEX_TEAM_IDS = cur.getColumnIndex("network");
        int COLUMN_INDEX_CONNECTION_STATUS = cur.getColumnIndex("in_contact_list");
        int COLUMN_INDEX_IS_PHONE_USER = cur.getColumnIndex("phone_user");
        int COLUMN_INDEX_CHAT_HISTORY_STATUS = cur.getColumnIndex("chat_token");
        int COLUMN_INDEX_LAST_READ_MESSAGE_ID = cur.getColumnIndex("last_read_timestamps_to_roster");
        int COLUMN_INDEX_SHOW_MESSAGES_AS_PENDING = cur.getColumnIndex("jid_request_message");


        for (int i = 0; i < cur.getCount(); i++)
        {

            long id = cur.getLong(COLUMN_INDEX_ID);
            // When the id is cached, the cached object is returned as is, and the row's column
            // values are not read into it.
            if (UsersMemoryCache.contains((int) id)) {
                row = UsersMemoryCache.get((int) id);
            } else {
                row = new ContactObj();

                row.setId(id);
                row.type = cur.getInt(COLUMN_INDEX_TYPE);
                row.jid = cur.getString(COLUMN_INDEX_CONTACT_JID);
                row.setCachedAddressBookName(cur.getString(COLUMN_INDEX_CAHCED_ADDRESS_BOOK_OR_SUBJECT));
                row.has_chat = cur.getInt(COLUMN_INDEX_HAS_CHAT);
                row.last_message = cur.getString(COLUMN_INDEX_LAST_MSG);
                row.last_message_timestamp = cur.getLong(COLUMN_INDEX_LAST_TIMESTAMP);
                row.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = cur.getString(COLUMN_INDEX_UNREAD_MENTION_NAME_OR_REACTION_IDS);
                row.setUnreadCount(cur.getInt(COLUMN_INDEX_UNREAD_COUNT));
                row.setContactOrMembershipStatus(cur.getInt(COLUMN_INDEX_CONTACT_OR_MEMBERSHIP_STATUS));

                // If the stored JSON fails to parse, the trace is printed and the object keeps the
                // map it was created with.
                String pendingSpecialMsgIdsOJson = cur.getString(COLUMN_INDEX_PENDING_SPECIAL_MSG_IDS);
                if (pendingSpecialMsgIdsOJson != null) {
                    try {
                        row.pendingSpecialMsgIdsAndTimestampsMap = new JSONObject(pendingSpecialMsgIdsOJson);
                    } catch (Exception e) { e.printStackTrace();}
                }
                row.setChatHistoryStatus(cur.getString(COLUMN_INDEX_CHAT_HISTORY_STATUS));
                row.setLastReadMessageId(cur.getString(COLUMN_INDEX_LAST_READ_MESSAGE_ID));

                // isSoloChat depends on type, which is read above, so the branch matches what
                // addContact wrote for that row's kind.
                if (row.isSoloChat()) {

                    row.setPublictoken(cur.getString(COLUMN_INDEX_PUBLIC_TOKEN));
                    row.setVcardWithVcardString(cur.getString(COLUMN_INDEX_VCARD_OR_INFO), false);
                    row.setAvatar(cur.getBlob(COLUMN_INDEX_AVATAR_DATA));
                    row.setPhoneNumber(cur.getString(COLUMN_INDEX_PHONES));
                    row.setUsername(cur.getString(COLUMN_INDEX_NICKNAME));
                    row.setSubscriptionStatusDirectly(cur.getInt(COLUMN_INDEX_SUBSCRIPTION_STATUS));
                    long lastSeenTime = cur.getLong(COLUMN_INDEX_LAST_SEEN_TIME);
                    // A stored value of 0 leaves last_seen_time unset.
                    if (lastSeenTime != 0) row.last_seen_time = new Date(lastSeenTime);
                    row.setLastSeenTempToken(cur.getString(COLUMN_INDEX_LAST_SEEN_TEMP_TOKEN));
                    row.addedToLocalAddressBook = cur.getInt(COLUMN_INDEX_ADDED_TO_LOCAL_ADDRESSBOOK) == 1;
                    // The connection status is passed as the string read from in_contact_list, and
                    // the object decides what to update.
                    row.updateConnectionStatusIfNeeded(cur.getString(COLUMN_INDEX_CONNECTION_STATUS));
                    row.setIsPhoneUser(cur.getInt(COLUMN_INDEX_IS_PHONE_USER) == 1);
                    row.setShowMessagesAsPending(cur.getInt(COLUMN_INDEX_SHOW_MESSAGES_AS_PENDING) == 1);

                } else {

                    row.setSavedInfo(cur.getString(COLUMN_INDEX_VCARD_OR_INFO));
                    String groupRosterIdsString = cur.getString(COLUMN_INDEX_GROUP_ROSTER_IDS);
                    // The comma-separated ids become a set, so repeated ids collapse into one
                    // entry.
                    if (groupRosterIdsString != null) row.updateGroupRoster(new HashSet<String>(Arrays.asList(groupRosterIdsString.split(","))));
                    row.teamIDs = cur.getString(COLUMN_INDEX_TEAM_IDS);

                }
                // Caching here means a later query returns this same object for the id.
                UsersMemoryCache.put(row);

            }
            rows.add(row);
            if (i != (cur.getCount() - 1)) {
                cur.moveToNext();
            }

        }
        // The cursor is closed before the lock is released.
        cur.close();
        unlock();
        Log.d(TAG, "End querying ContactSQL getContact: "+rows.size()+ " results");

        return rows;
    }

    public int numberRosterContacts()
    {
        // Uses the same status 2 filter as loadRosterContacts, but reads only the count(*) value
        // from the single result row.
        String whereC ="contact_request_status = 2";
        String[] projection = { "count(*)" };
        Log.d(TAG, "Start Querying ContactSQL - numberRosterContacts");
        lock();
        Cursor cur = getRDB().query("contacts", projection, whereC, null, null, null, null);

        Log.d(TAG, "End Count: " + cur.getCount());
        cur.moveToFirst();
        int toReturn = cur.getInt(0);
        cur.close();
        unlock();
        return toReturn;
    }


    // Wildcard match on the names; only solo contacts (type 0) are returned
    public List<ContactObj> loadContactsWithMatchingNames(String nameToMatch, boolean mustHaveJID) {
        List<ContactObj> contacts = null;
            // A null or empty name returns an empty list without querying.
            if (TextUtils.isEmpty(nameToMatch)) return new ArrayList<>();
            String where = "(cached_vcard_name LIKE ? OR nicknames LIKE ? OR display_name LIKE ?)";
            //Also only bring up solos
            where += " AND type = 0";
            // And only contacts that are on the roster, removed, in a contact list, chatted with or not pending
            where += " AND (contact_request_status IN (2,6) OR in_contact_list != '0' OR has_chat = 1 OR jid_request_message = 0)";

            // The name is bound through whereArgs, so it cannot alter the clause. Any % or _ it
            // contains still act as LIKE wildcards.
            String matchTokenWildCardsForName = "%"+nameToMatch+"%";
            String[] whereArgs = new String[]{matchTokenWildCardsForName, matchTokenWildCardsForName, matchTokenWildCardsForName};
            // mustHaveJID adds a filter excluding rows without a JID.
            if (mustHaveJID) where+= " AND jid IS NOT NULL";
            contacts = getContacts(where, whereArgs, null);
        return contacts;
    }

    // Wildcard match on the names; only solo contacts (type 0) are returned
    public List<ContactObj> loadChattableContactsWithMatchingNames(String nameToMatch, boolean mustHaveJID) {
        List<ContactObj> contacts = null;
        // Same search as loadContactsWithMatchingNames, minus the in_contact_list condition, so
        // being in a contact list alone does not qualify a row.
        if (TextUtils.isEmpty(nameToMatch)) return new ArrayList<>();
        String where = "(cached_vcard_name LIKE ? OR nicknames LIKE ? OR display_name LIKE ?)";
        //Also only bring up solos
        where += " AND type = 0";
        // And only contacts that are on the roster, removed, chatted with or not pending
        where += " AND (contact_request_status IN (2,6) OR has_chat = 1 OR jid_request_message = 0)";

        String matchTokenWildCardsForName = "%"+nameToMatch+"%";
        String[] whereArgs = new String[]{matchTokenWildCardsForName, matchTokenWildCardsForName, matchTokenWildCardsForName};
        if (mustHaveJID) where+= " AND jid IS NOT NULL";
        contacts = getContacts(where, whereArgs, null);
        return contacts;
    }

    // Wildcard match on the names; returns all non-solo entries plus the relevant solo contacts
    public List<ContactObj> loadContactsAndGroupsAndSuperGroupsWithMatchingNames(String nameToMatch) {
        List<ContactObj> contacts = null;
        if (TextUtils.isEmpty(nameToMatch)) return new ArrayList<>();
        // Rows of any type other than 0 match on name alone. Solo rows must also meet one of the
        // conditions added next.
        String where = "(cached_vcard_name LIKE ? OR nicknames LIKE ? OR display_name LIKE ?)";
        where += " AND (type != 0";
        // Solo contacts only if on the roster, removed, in a contact list, chatted with or not pending
        where += " OR contact_request_status IN (2,6) OR in_contact_list != '0' OR has_chat = 1 OR jid_request_message = 0)";

        // Each of the three name columns is given the same %name% pattern.
        String matchTokenWildCardsForName = "%"+nameToMatch+"%";
        String[] whereArgs = new String[]{matchTokenWildCardsForName, matchTokenWildCardsForName, matchTokenWildCardsForName};
        contacts = getContacts(where, whereArgs, null);
        return contacts;
    }

    public List<ContactObj> loadAddedMeContacts() {
        // AND binds tighter than OR, so this selects solo rows with status 4, or any row with
        // status other than 2, pending messages flagged and subscription status 3.
        String where = "(type = 0 AND contact_request_status == 4" +
                " OR (contact_request_status != 2 AND jid_request_message = 1 AND subscription_status = 3))";
        return getContacts(where, null, null);
    }




}
