/*
 * Opens the contacts table of the Proximity.db SQLite database through SQLiteOpenHelper. A fresh
 * install gets the current column set in one step, and an older database runs the version-gated
 * steps in onUpgrade in ascending order. Most data steps follow one pattern: select the needed
 * columns of every row, resolve column indices on the first row, build ContentValues per row in
 * memory, close the cursor, then write all changes in one transaction that prints and rolls back
 * on failure instead of throwing. Several public column constants are aliases that share one
 * physical column, so a step written against an old name reads or rewrites the same data as the
 * newer name. Steps also adjust shared preferences and hand task keys to UpdateHelper, using the
 * static context stored by the constructor.
 */
package com.zalleria.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ContactsSyncAdapterService;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.R;
import com.zalleria.ui.utils.UpdateHelper;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.ProximityPreferenceUtils;
import com.zalleria.xmpp.ProximityXMPPService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every column name used in SQL here is built from the constants below. Changing a constant's
 * string therefore changes the SQL of every step that uses it, including the upgrade steps that
 * still run on old databases.
 */
public class ContactSQL extends SQLiteOpenHelper {

    /**
     * Type suffixes carry a leading space, so a column name concatenated with one yields a
     * definition such as "jid TEXT".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String BLOB_TYPE = " BLOB";
    /**
     * Also used as the separator of lists stored in a single column: phones, roster ids and team
     * jid lists are all split and joined on it.
     */
    private static final String COMMA_SEP = ",";

    public static final String TABLE_NAME = "contacts";
    /**
     * INTEGER PRIMARY KEY column; most upgrade steps match the rows they rewrite by this value.
     */
    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_CONTACT_JID = "jid";
    /**
     * Deprecated constants stay because earlier upgrade steps select and write through them. Most
     * share their string with a current constant: this one and
     * COLUMN_NAME_CACHED_ADDRESS_BOOK_NAME_OR_SUBJECT both name display_name.
     */
    @Deprecated
    public static final String COLUMN_NAME_DISPLAY_NAME = "display_name";
    public static final String COLUMN_NAME_CACHED_ADDRESS_BOOK_NAME_OR_SUBJECT = "display_name";
    /**
     * Like the other deprecated names without a current alias (avatar_uri, last_msg_resource,
     * avatar_hash, last_is_outgoing, first_seen_time), this column is not part of the table that
     * SQL_CREATE_ENTRIES builds.
     */
    @Deprecated
    public static final String COLUMN_NAME_AVATAR_URI = "avatar_uri";
    public static final String COLUMN_NAME_PUBLIC_TOKEN = "public_token";
    public static final String COLUMN_NAME_LAST_SEEN_TIME = "last_seen_time";
    public static final String COLUMN_NAME_LAST_SEEN_TEMP_TOKEN = "last_seen_temp_token";
    @Deprecated
    public static final String COLUMN_NAME_LAST_MSG_RESOURCE = "last_msg_resource";
    @Deprecated
    public static final String COLUMN_NAME_AVATAR_HASH = "avatar_hash";
    public static final String COLUMN_NAME_AVATAR_DATA = "avatar_data";
    public static final String COLUMN_NAME_LAST_MSG = "last_msg";
    public static final String COLUMN_NAME_LAST_TIMESTAMP = "last_timestamp";
    @Deprecated
    public static final String COLUMN_NAME_LAST_IS_OUTGOING = "last_is_outgoing";
    @Deprecated
    public static final String COLUMN_NAME_UNREAD_MENTION_NAME = "unread_mention_name";
    /**
     * Same physical column as COLUMN_NAME_UNREAD_MENTION_NAME. upgradeToVersion81 reads it through
     * this name and treats a non-null value on an unread chat as a badge.
     */
    public static final String COLUMN_NAME_UNREAD_MENTION_NAME_OR_REACTION_IDS = "unread_mention_name";
    public static final String COLUMN_NAME_UNREAD_COUNT = "unread_count";
    public static final String COLUMN_NAME_HAS_CHAT = "has_chat";
    /**
     * Shares chat_token with the deprecated COLUMN_NAME_CHAT_TOKEN. upgradeToVersion105 compares
     * its value with "in", "out" and "both".
     */
    public static final String COLUMN_NAME_CHAT_HISTORY_STATUS = "chat_token";
    @Deprecated
    public static final String COLUMN_NAME_CHAT_TOKEN = "chat_token";
    @Deprecated
    public static final String COLUMN_NAME_FIRST_SEEN_TIME = "first_seen_time";
    @Deprecated
    public static final String COLUMN_NAME_NICKNAMES = "nicknames";
    /**
     * Same column as COLUMN_NAME_NICKNAMES. upgradeToVersion57 moved group rosters and the own
     * profile photo mapping out of it and set it to null.
     */
    public static final String COLUMN_NAME_NICKNAME = "nicknames";
    /**
     * Comma-separated list; upgradeToVersion77 strips one trailing separator from each stored
     * value.
     */
    public static final String COLUMN_NAME_PHONES = "phones";
    public static final String COLUMN_NAME_SUBSCRIPTION_STATUS = "subscription_status";

    /**
     * Holds vCard XML that upgradeToVersion91 parses with VCardProvider. upgradeToVersion65
     * cleared it on every row whose new type is not 0.
     */
    public static final String COLUMN_NAME_VCARD_OR_INFO = "vcard";
    @Deprecated
    public static final String COLUMN_NAME_CACHED_VCARD_NAME = "cached_vcard_name";

    /**
     * Shares cached_vcard_name with the deprecated name. upgradeToVersion91 fills it with "first
     * last", or just the first name, taken from the parsed vCard.
     */
    public static final String COLUMN_NAME_VCARD_FULL_NAME = "cached_vcard_name";
    @Deprecated
    public static final String COLUMN_NAME_IN_CONTACT_LIST = "in_contact_list";
    @Deprecated
    public static final String COLUMN_NAME_NETWORK_JID = "network";
    /**
     * Shares the network column with COLUMN_NAME_NETWORK_JID. upgradeToVersion65 sets it to null
     * on every row, and upgradeToVersion68 and upgradeToVersion81 read it as the team jid that a
     * chat row is counted under.
     */
    public static final String COLUMN_NAME_TEAM_IDS = "network";
    /**
     * Integer code from 0 to 5 that the upgrade steps branch on. upgradeToVersion65 assigns 1 to
     * rows whose jid isGroupJID accepts and 0 to the others.
     */
    public static final String COLUMN_NAME_TYPE = "type";
    @Deprecated
    public static final String COLUMN_NAME_CONTACT_REQUEST_STATUS = "contact_request_status";
    /**
     * Same column as the deprecated request status. upgradeToVersion65 reads the old request
     * status from it and writes the merged status back into the same column.
     */
    public static final String COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS = "contact_request_status";
    /**
     * Added by ALTER in upgradeToVersion77 and again in upgradeToVersion86; the second attempt
     * fails harmlessly when the column already exists.
     */
    public static final String COLUMN_NAME_IS_PHONE_USER = "phone_user";
    @Deprecated
    public static final String COLUMN_NAME_ROSTER_TO_LAST_READ_TIMESTAMPS = "roster_to_last_read_timestamps";
    @Deprecated
    public static final String COLUMN_NAME_LAST_READ_TIMESTAMPS_TO_ROSTER = "last_read_timestamps_to_roster";
    /**
     * Reuses the column of the deprecated last_read_timestamps_to_roster name. upgradeToVersion94
     * sets it to null on every row, so no value stored under the old meaning survives.
     */
    public static final String COLUMN_NAME_LAST_READ_MESSAGE_ID = "last_read_timestamps_to_roster";
    /**
     * Not in SQL_CREATE_ENTRIES; onCreate adds it with a separate ALTER.
     */
    public static final String COLUMN_NAME_ADDED_TO_LOCAL_ADDRESSBOOK = "added_to_local_addressbook";
    public static final String COLUMN_NAME_PENDING_SPECIAL_MSG_IDS_AND_TIMESTAMPS = "pending_special_msg_ids_and_timestamps";
    /**
     * Comma-separated member jids. upgradeToVersion57 fills it from the nicknames column of group
     * rows, and upgradeToVersion91 splits it to mark roster membership.
     */
    public static final String COLUMN_NAME_GROUP_ROSTER_IDS = "group_roster_ids";
    @Deprecated
    public static final String COLUMN_NAME_CONTACT_AND_CHAT_REQUEST_MESSAGES = "jid_request_message";
    @Deprecated
    public static final String COLUMN_NAME_HAS_PENDING_CHAT_REQUEST = "jid_request_message";
    /**
     * Three constants share jid_request_message. upgradeToVersion58 reads it as JSON text with an
     * optional "contact" key. upgradeToVersion105 adds it as INT and writes 0 or 1 to most rows,
     * so the old text is overwritten there.
     */
    public static final String COLUMN_NAME_SHOW_MESSAGES_AS_PENDING = "jid_request_message";
    /**
     * Same column as the deprecated COLUMN_NAME_IN_CONTACT_LIST. upgradeToVersion77 sets "0" on
     * every row, and upgradeToVersion91 writes "0", "1" or a comma-separated list of team jids
     * through the deprecated name.
     */
    public static final String COLUMN_NAME_CONNECTION_STATUS = "in_contact_list";

    public static final String DATABASE_NAME = "Proximity.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onCreate or onUpgrade. Raising it needs a matching "oldVersion < N" block in onUpgrade, or
     * existing databases skip the new step.
     */
    public static final int DATABASE_VERSION = 105;

    /**
     * Every index uses IF NOT EXISTS, so executing one against a table that already has that index
     * does not fail.
     */
    private static final String SQL_CREATE_INDEX_JID = "CREATE INDEX IF NOT EXISTS contact_jid_idx ON "
            + TABLE_NAME + "(" + COLUMN_NAME_CONTACT_JID + ")";
    private static final String SQL_CREATE_INDEX_PUBLIC_TOKEN = "CREATE INDEX IF NOT EXISTS contact_ptoken_idx ON "
            + TABLE_NAME + "(" + COLUMN_NAME_PUBLIC_TOKEN + ")";
    private static final String SQL_CREATE_INDEX_HAS_CHAT= "CREATE INDEX IF NOT EXISTS contact_has_chat_idx ON "
            + TABLE_NAME + "(" + COLUMN_NAME_HAS_CHAT + ")";
    private static final String SQL_CREATE_INDEX_TYPE= "CREATE INDEX IF NOT EXISTS type_idx ON "
            + TABLE_NAME + "(" + COLUMN_NAME_TYPE + ")";

    /**
     * Fresh installs get the latest schema from this statement and never run the upgrade steps.
     * For that reason it already lists columns that older databases receive through the ALTER
     * statements below. IF NOT EXISTS lets onUpgrade call onCreate on an existing table.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + COLUMN_NAME_ID + " INTEGER PRIMARY KEY"
                    + COMMA_SEP + COLUMN_NAME_CONTACT_JID + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_CACHED_ADDRESS_BOOK_NAME_OR_SUBJECT + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_PUBLIC_TOKEN + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_LAST_SEEN_TEMP_TOKEN + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_LAST_SEEN_TIME + INT_TYPE
                    + COMMA_SEP + COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS + INT_TYPE
                    + COMMA_SEP + COLUMN_NAME_NICKNAME + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_PHONES + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_SUBSCRIPTION_STATUS + INT_TYPE
                    + COMMA_SEP + COLUMN_NAME_VCARD_OR_INFO + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_LAST_MSG + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_LAST_TIMESTAMP + INT_TYPE
                    + COMMA_SEP + COLUMN_NAME_UNREAD_COUNT + INT_TYPE
                    + COMMA_SEP + COLUMN_NAME_HAS_CHAT + INT_TYPE
                    + COMMA_SEP + COLUMN_NAME_AVATAR_DATA + BLOB_TYPE
                    + COMMA_SEP + COLUMN_NAME_PENDING_SPECIAL_MSG_IDS_AND_TIMESTAMPS + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_GROUP_ROSTER_IDS + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_UNREAD_MENTION_NAME + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_TEAM_IDS + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_TYPE + INT_TYPE
                    + COMMA_SEP + COLUMN_NAME_IN_CONTACT_LIST + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_IS_PHONE_USER + INT_TYPE
                    + COMMA_SEP + COLUMN_NAME_CHAT_HISTORY_STATUS + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_VCARD_FULL_NAME + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_LAST_READ_MESSAGE_ID + TEXT_TYPE
                    + COMMA_SEP + COLUMN_NAME_SHOW_MESSAGES_AS_PENDING + INT_TYPE
                    + ")";

    /**
     * ALTER TABLE ... ADD COLUMN throws SQLiteException when the column already exists. That is
     * why each use below is wrapped in a try/catch that swallows or prints the error.
     */
    private static final String SQL_ALTER_ADD_ADDED_TO_ADDRESS_BOOK = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ADDED_TO_LOCAL_ADDRESSBOOK + INT_TYPE;

    private static final String SQL_ALTER_ADD_NETWORK_JID = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_NETWORK_JID + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_PENDING_SPECIAL_MSG_IDS_AND_TIMESTAMPS = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_PENDING_SPECIAL_MSG_IDS_AND_TIMESTAMPS + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_GROUP_ROSTER_IDS = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_GROUP_ROSTER_IDS + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_UNREAD_MENTION_NAME = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_UNREAD_MENTION_NAME + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_TYPE = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_TYPE + INT_TYPE;

    private static final String SQL_ALTER_ADD_CONNECTION_STATUS = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CONNECTION_STATUS + INT_TYPE;

    private static final String SQL_ALTER_ADD_IS_PHONE_USER = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_IS_PHONE_USER + INT_TYPE;

    private static final String SQL_ALTER_ADD_CHAT_HISTORY_STATUS = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CHAT_HISTORY_STATUS + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_VCARD_FULL_NAME = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_VCARD_FULL_NAME + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_LAST_READ_MESSAGE_ID = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LAST_READ_MESSAGE_ID + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_SHOW_MESSAGES_AS_PENDING = "ALTER TABLE "
            + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SHOW_MESSAGES_AS_PENDING + INT_TYPE;

    /**
     * Static, so the context of the most recently constructed helper is the one every step uses.
     * The static upgradeToVersion60 reads it too, and it depends on a constructor having run
     * first.
     */
    private static Context mContext;

    /**
     * The database file is opened lazily by SQLiteOpenHelper, so onCreate or onUpgrade runs on the
     * first getReadableDatabase or getWritableDatabase call, after mContext has been set.
     */
    public ContactSQL(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
        // On a fresh table, network, pending_special_msg_ids_and_timestamps and group_roster_ids
        // already exist, so three of these four ALTERs throw a duplicate-column error and are
        // ignored. They only add columns when onUpgrade calls onCreate for a table that predates
        // them.
        try {
            db.execSQL(SQL_ALTER_ADD_ADDED_TO_ADDRESS_BOOK);
        } catch (SQLiteException e) {
            // ignore - so adding the column if it's been missed
        }
        try {
            db.execSQL(SQL_ALTER_ADD_NETWORK_JID);
        } catch (SQLiteException e) {
            // ignore - so adding the column if it's been missed
        }
        try {
            db.execSQL(SQL_ALTER_ADD_PENDING_SPECIAL_MSG_IDS_AND_TIMESTAMPS);
        } catch (SQLiteException e) {
            // ignore - so adding the column if it's been missed
        }
        try {
            db.execSQL(SQL_ALTER_ADD_GROUP_ROSTER_IDS);
        } catch (SQLiteException e) {
            // ignore - so adding the column if it's been missed
        }
        db.execSQL(SQL_CREATE_INDEX_JID);
        db.execSQL(SQL_CREATE_INDEX_PUBLIC_TOKEN);
        db.execSQL(SQL_CREATE_INDEX_HAS_CHAT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are independent ifs with rising thresholds, so a database runs every step
        // above its version, oldest first. From version 90 it runs 91, 93, 94, 95, the index
        // rebuild, 98 and 105. Running onCreate first ensures the table and its base columns exist
        // before upgradeToVersion57 reads them.
        if (oldVersion < 57) {
            onCreate(db);
            upgradeToVersion57(db);
        }
        if (oldVersion < 58) {
            upgradeToVersion58(db);
        }
        if (oldVersion < 60) {
            upgradeToVersion60(db);
        }
        if (oldVersion < 61) {
            // Same duplicate-column tolerance as the ALTERs in onCreate.
            try {
                db.execSQL(SQL_ALTER_ADD_UNREAD_MENTION_NAME);
            } catch (SQLiteException e) {
                // ignore - so adding the column if it's been missed
            }
        }
        if (oldVersion < 65) {
            upgradeToVersion65(db);
        }
        if (oldVersion < 68) {
            upgradeToVersion68(db);
        }
        if (oldVersion < 69) {
            upgradeToVersion69(db);
        }
        if (oldVersion < 77) {
            upgradeToVersion77(db);
        }
        if (oldVersion < 78) {
            try {
                db.execSQL(SQL_ALTER_ADD_CHAT_HISTORY_STATUS);
            } catch (SQLiteException e) {
                // ignore - so adding the column if it's been missed
            }
        }
        if (oldVersion < 81) {
            upgradeToVersion81(db);
        }
        if (oldVersion < 83) {
            // These blocks change no table data; they only pass a task key to
            // UpdateHelper.updateAdditionalWorkNeeded through the static context.
            UpdateHelper.updateAdditionalWorkNeeded(mContext, "unhide-announcements");
        }
        if (oldVersion < 84) {
            UpdateHelper.updateAdditionalWorkNeeded(mContext, "remove_phoneuser_vcard_field");
        }
        if (oldVersion < 86) {
            upgradeToVersion86(db);
        }
        if (oldVersion < 91) {
            upgradeToVersion91(db);
        }
        if (oldVersion < 93) {
            upgradeToVersion93(db);
        }
        if (oldVersion < 94) {
            upgradeToVersion94(db);
        }
        if (oldVersion < 95) {
            upgradeToVersion95(db);
        }
        if (oldVersion < 97) {
            // Rebuild all indices of the contacts table
            ChatHistorySQL.dropAllIndices(db, TABLE_NAME);
            // After the drop, all four indices are recreated, including type_idx on the type
            // column.
            db.execSQL(SQL_CREATE_INDEX_JID);
            db.execSQL(SQL_CREATE_INDEX_PUBLIC_TOKEN);
            db.execSQL(SQL_CREATE_INDEX_HAS_CHAT);
            db.execSQL(SQL_CREATE_INDEX_TYPE);
        }
        if (oldVersion < 98) {
            UpdateHelper.updateAdditionalWorkNeeded(mContext, "reupload_preferences");
        }
        if (oldVersion < 105) {
            upgradeToVersion105(db);
        }
    }

    /**
     * The SQLiteOpenHelper default throws on a downgrade. This empty override lets a newer
     * database be opened by this version unchanged, schema and data included.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Splits the overloaded nicknames column. Group rows move their roster into group_roster_ids,
     * and the row whose jid equals the user's own jid hands its value to MyInfo as the local
     * profile photo mapping. Both kinds of row then have nicknames set to null.
     */
    public void upgradeToVersion57(SQLiteDatabase db) {
        ArrayList<ContentValues> rowsToUpdate = new ArrayList();
        String allRowsQuery = "SELECT " + COLUMN_NAME_NICKNAMES + ","
                + COLUMN_NAME_CONTACT_JID + ","
                + COLUMN_NAME_ID
                + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(allRowsQuery, null);
        int COLUMN_INDEX_NICKNAMES;
        int COLUMN_INDEX_CONTACT_JID;
        int COLUMN_INDEX_ID;
        // Column indices are resolved once, on the first row. An empty table or a missing column
        // ends the step with nothing written.
        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_NICKNAMES = cursor.getColumnIndexOrThrow(COLUMN_NAME_NICKNAMES);
                COLUMN_INDEX_CONTACT_JID = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_JID);
                COLUMN_INDEX_ID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch (Exception e) {
                    e.printStackTrace();
                cursor.close();
                return;
            }
        } else {
            cursor.close();
            return;
        }
        // Without a stored username the own jid cannot be built, and the whole step returns before
        // any row is changed, group rows included.
        String myXMPPUsername = PreferenceUtils.getStringPreference(mContext, "myUsername", null);
        if (myXMPPUsername == null) {
            cursor.close();
            return;
        }
        String myJid = myXMPPUsername + "@" + mContext.getString(R.string.XMPP_HOST);
        do {
            String contactJID = cursor.getString(COLUMN_INDEX_CONTACT_JID);
            if (contactJID == null) {
                // In a do-while, continue jumps to the moveToNext condition, so rows with a null
                // jid are skipped without stalling the cursor.
                continue;
            }
            if (ProximityXMPPService.isGroupJID(contactJID)) {
                // Group rows kept their roster in the nicknames column, move it to group_roster_ids
                ArrayList<String> groupRosterIDs = new ArrayList<>();
                String encodedRosterString = cursor.getString(COLUMN_INDEX_NICKNAMES);
                if (encodedRosterString != null) {
                    // Each comma-separated entry is "jid|affiliation". Only the part before "|" is
                    // kept and passed through strip_resource, so "a@h|owner,b@h|member" yields the
                    // list built from "a@h" and "b@h", joined again with commas.
                    String[] rosterJidsAndAffiliations = encodedRosterString.split(COMMA_SEP);
                    for (String roster_jid : rosterJidsAndAffiliations) {
                        String strippedJid = ProximityXMPPService.strip_resource(roster_jid.split("\\|")[0]);
                        groupRosterIDs.add(strippedJid);
                    }
                    // Group rows whose nicknames value is null produce no update.
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_NAME_ID, cursor.getString(COLUMN_INDEX_ID));
                    cv.put(COLUMN_NAME_NICKNAMES, (String) null);
                    cv.put(COLUMN_NAME_GROUP_ROSTER_IDS, TextUtils.join(COMMA_SEP, groupRosterIDs));
                    rowsToUpdate.add(cv);
                }
            } else if (myJid.equals(contactJID)) {
                String localProfilePhotosMapping = cursor.getString(COLUMN_INDEX_NICKNAMES);
                MyInfo.setMyLocalProfilePhotosMapping(mContext, localProfilePhotosMapping);
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_NAME_ID, cursor.getString(COLUMN_INDEX_ID));
                cv.put(COLUMN_NAME_NICKNAMES, (String) null);
                rowsToUpdate.add(cv);
            }
        } while (cursor.moveToNext());
        cursor.close();
        // Updates are applied only after the cursor is closed. An exception skips
        // setTransactionSuccessful, so endTransaction rolls back every update of this step, and
        // the error is printed instead of aborting the upgrade.
        try {
            db.beginTransaction();
            for (ContentValues row: rowsToUpdate) {
                // The id is written between double quotes in the WHERE text rather than bound as
                // an argument; it still matches the row whose _id was read.
                String where = COLUMN_NAME_ID + " = \"" + row.getAsString(COLUMN_NAME_ID) + "\"";
                db.update(TABLE_NAME, row, where, null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Scans the JSON in jid_request_message for a "contact" entry per row. It builds an in-memory
     * list of "publicToken|message" strings with newlines removed, then runs an update for every
     * row whose values carry only its _id.
     */
    public void upgradeToVersion58(SQLiteDatabase db) {
        ArrayList<ContentValues> rowsToUpdate = new ArrayList();
        String allRowsQuery = "SELECT " + COLUMN_NAME_PUBLIC_TOKEN + ","
                + COLUMN_NAME_CONTACT_AND_CHAT_REQUEST_MESSAGES + ","
                + COLUMN_NAME_ID
                + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(allRowsQuery, null);
        // -1 marks an index that was not resolved. The loop below runs only if the request-message
        // column was found.
        int COLUMN_INDEX_CONTACT_AND_CHAT_REQUEST_MESSAGES = -1;
        int COLUMN_INDEX_PUBLIC_TOKEN = -1;
        int COLUMN_INDEX_ID = -1;
        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_PUBLIC_TOKEN = cursor.getColumnIndexOrThrow(COLUMN_NAME_PUBLIC_TOKEN);
                COLUMN_INDEX_CONTACT_AND_CHAT_REQUEST_MESSAGES = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_AND_CHAT_REQUEST_MESSAGES);
                COLUMN_INDEX_ID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
            }
        } else {
            cursor.close();
        }
        ArrayList<String> contactRequests = new ArrayList<>();
        if (COLUMN_INDEX_CONTACT_AND_CHAT_REQUEST_MESSAGES != -1) {
            do {
                String contactAndChatRequestsString = cursor.getString(COLUMN_INDEX_CONTACT_AND_CHAT_REQUEST_MESSAGES);
                // Null values and the empty object "{}" are not parsed. Malformed JSON is printed
                // and the row is still queued.
                if (contactAndChatRequestsString != null && !contactAndChatRequestsString.equals("{}")) {
                    try {
                        JSONObject contactAndChatRequests = new JSONObject(contactAndChatRequestsString);
                        if (contactAndChatRequests.has("contact")) {
                            contactRequests.add(cursor.getString(COLUMN_INDEX_PUBLIC_TOKEN) + "|" + AndroidUtil.removeNewLineSymbols(contactAndChatRequests.getString("contact")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_NAME_ID, cursor.getString(COLUMN_INDEX_ID));
                rowsToUpdate.add(cv);
            } while (cursor.moveToNext());
            cursor.close();
            try {
                db.beginTransaction();
                for (ContentValues row: rowsToUpdate) {
                    String where = COLUMN_NAME_ID + " = \"" + row.getAsString(COLUMN_NAME_ID) + "\"";
                    db.update(TABLE_NAME, row, where, null);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Normalises subscription_status: every non-zero value becomes 1 and zero stays 0, so a row
     * holding 3 ends with 1. Being static, it relies on mContext having been set by a constructor
     * for the UpdateHelper call at the end.
     */
    public static void upgradeToVersion60(SQLiteDatabase db) {
        ArrayList<ContentValues> rowsToUpdate = new ArrayList();
        String allRowsQuery = "SELECT " + COLUMN_NAME_SUBSCRIPTION_STATUS + ","
                + COLUMN_NAME_ID
                + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(allRowsQuery, null);
        int COLUMN_INDEX_SUBSCRIPTION_STATUS;
        int COLUMN_INDEX_ID;
        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_SUBSCRIPTION_STATUS = cursor.getColumnIndexOrThrow(COLUMN_NAME_SUBSCRIPTION_STATUS);
                COLUMN_INDEX_ID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                return;
            }
        } else {
            cursor.close();
            return;
        }
        do {
            int subscriptionStatus = cursor.getInt(COLUMN_INDEX_SUBSCRIPTION_STATUS);
            if (subscriptionStatus != 0) {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_NAME_ID, cursor.getString(COLUMN_INDEX_ID));
                cv.put(COLUMN_NAME_SUBSCRIPTION_STATUS, 1);
                rowsToUpdate.add(cv);
            }
        } while (cursor.moveToNext());
        cursor.close();
        try {
            db.beginTransaction();
            for (ContentValues row: rowsToUpdate) {
                String where = COLUMN_NAME_ID + " = \"" + row.getAsString(COLUMN_NAME_ID) + "\"";
                db.update(TABLE_NAME, row, where, null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Runs even when the table had no rows? No: the early returns above skip it, so the
        // "contacts-60" key is only passed when at least one row was read.
        UpdateHelper.updateAdditionalWorkNeeded(mContext, "contacts-60");
    }

    /**
     * Introduces the type column and its index, then classifies every row. Pubsub addresses are
     * deleted, group jids become type 1 with status 5, and other rows become type 0 with a status
     * merged from subscription and request state.
     */
    public void upgradeToVersion65(SQLiteDatabase db) {
        try {
            // Adds the same column that SQL_ALTER_ADD_TYPE describes. A duplicate-column failure
            // is printed and the step continues.
            db.execSQL("ALTER TABLE " + TABLE_NAME
                    + " ADD COLUMN type INT");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(SQL_CREATE_INDEX_TYPE);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        UpdateHelper.updateAdditionalWorkNeeded(mContext, "team-and-channels-membership");

        ArrayList<ContentValues> rowsToUpdate = new ArrayList();
        ArrayList<Long> rowsToDelete = new ArrayList<Long>();
        String allRowsQuery = "SELECT "
                + COLUMN_NAME_CONTACT_JID + ","
                + COLUMN_NAME_CONTACT_REQUEST_STATUS + ","
                + COLUMN_NAME_SUBSCRIPTION_STATUS + ","
                + COLUMN_NAME_ID
                + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(allRowsQuery, null);
        int COLUMN_INDEX_CONTACT_JID;
        int COLUMN_INDEX_CONTACT_REQUEST_STATUS;
        int COLUMN_INDEX_SUBSCRIPTION_STATUS;
        int COLUMN_INDEX_ID;
        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_CONTACT_JID = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_JID);
                COLUMN_INDEX_CONTACT_REQUEST_STATUS = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_REQUEST_STATUS);
                COLUMN_INDEX_SUBSCRIPTION_STATUS = cursor.getColumnIndexOrThrow(COLUMN_NAME_SUBSCRIPTION_STATUS);
                COLUMN_INDEX_ID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                return;
            }
        } else {
            cursor.close();
            return;
        }

        do {
            String jid = cursor.getString(COLUMN_INDEX_CONTACT_JID);

            // Rows rejected here are collected for deletion and receive no update values.
            if (ProximityXMPPService.isPubSubAddress(jid)) {
                // Pubsub nodes are removed
                rowsToDelete.add(cursor.getLong(COLUMN_INDEX_ID));
                continue;
            }

            int contactRequestStatus = cursor.getInt(COLUMN_INDEX_CONTACT_REQUEST_STATUS);

            int type;
            int contactOrMembershipStatus;

            if (ProximityXMPPService.isGroupJID(jid)) {
                type = 1;
                contactOrMembershipStatus = 5;
            } else {
                type = 0;
                int subscriptionStatus = cursor.getInt(COLUMN_INDEX_SUBSCRIPTION_STATUS);
                // Any non-zero subscription overrides the stored request status with 2. Otherwise
                // the old request status is written back unchanged into what is the same physical
                // column.
                if (subscriptionStatus != 0) {
                    contactOrMembershipStatus = 2;
                } else {
                    contactOrMembershipStatus = contactRequestStatus;
                }
            }

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NAME_ID, cursor.getString(COLUMN_INDEX_ID));
            cv.put(COLUMN_NAME_TYPE, type);
            cv.put(COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS, contactOrMembershipStatus);
            // The network column is cleared on every surviving row, whatever its type.
            cv.put(COLUMN_NAME_TEAM_IDS, (String) null);

            // Only type-0 rows keep their vCard XML.
            if (type != 0) {
                cv.put(COLUMN_NAME_VCARD_OR_INFO, (String) null);
            }

            rowsToUpdate.add(cv);
        } while (cursor.moveToNext());

        cursor.close();

        // Updates and deletions share one transaction, so a failure in either rolls back both.
        try {
            db.beginTransaction();
            for (ContentValues row: rowsToUpdate) {
                String where = COLUMN_NAME_ID + " = \"" + row.getAsString(COLUMN_NAME_ID) + "\"";
                db.update(TABLE_NAME, row, where, null);
            }

            // Delete entities
            for (Long rowID: rowsToDelete) {
                String where = COLUMN_NAME_ID + " = " + rowID;
                db.delete(TABLE_NAME, where, null);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Derives two unread counters from per-row unread counts and stores them with
     * ProximityPreferenceUtils. It also marks every type-5 row as hidden (has_chat -1) and writes
     * each type-2 row's unread_count as the number of hidden unread chats tallied under its jid.
     */
    public void upgradeToVersion68(SQLiteDatabase db) {
        String allChatsQuery = "SELECT "
                + COLUMN_NAME_UNREAD_COUNT + ","
                + COLUMN_NAME_TYPE + ","
                + COLUMN_NAME_HAS_CHAT + ","
                + COLUMN_NAME_TEAM_IDS + ","
                + COLUMN_NAME_CONTACT_JID
                + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(allChatsQuery, null);
        int COLUMN_INDEX_UNREAD_COUNT = -1;
        int COLUMN_INDEX_TYPE = -1;
        int COLUMN_INDEX_HAS_CHAT = -1;
        int COLUMN_INDEX_TEAM_IDS = -1;
        int COLUMN_INDEX_CONTACT_JID= -1;

        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_UNREAD_COUNT = cursor.getColumnIndexOrThrow(COLUMN_NAME_UNREAD_COUNT);
                COLUMN_INDEX_TYPE = cursor.getColumnIndexOrThrow(COLUMN_NAME_TYPE);
                COLUMN_INDEX_HAS_CHAT = cursor.getColumnIndexOrThrow(COLUMN_NAME_HAS_CHAT);
                COLUMN_INDEX_TEAM_IDS = cursor.getColumnIndexOrThrow(COLUMN_NAME_TEAM_IDS);
                COLUMN_INDEX_CONTACT_JID = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_JID);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
            }
        } else {
            cursor.close();
            return;
        }

        // If the type or network column could not be resolved, both counters are stored as 0 and
        // no rows are changed.
        if (COLUMN_INDEX_TYPE == -1 || COLUMN_INDEX_TEAM_IDS == -1) {
            ProximityPreferenceUtils.setUnreadChatsCount(mContext, 0);
            ProximityPreferenceUtils.setUnreadTeamsCount(mContext, 0);
            return;
        }

        int unreadChatsCount = 0;
        int teamsWithHiddenUnreadChatsCount = 0;
        HashMap<String, Integer> teamsWithHiddenUnreadChatsCounts = new HashMap<>();
        ArrayList<ContentValues> announcementsChannelsToSetToHidden = new ArrayList();
        ArrayList<ContentValues> teamsToUpdate = new ArrayList();

        do {
            int type = cursor.getInt(COLUMN_INDEX_TYPE);

            switch (type) {
                case 0:
                case 1:
                    // Types 0 and 1 count once per row with any unread messages, however many
                    // there are.
                    int unreadCount = cursor.getInt(COLUMN_INDEX_UNREAD_COUNT);
                    if (unreadCount > 0) {
                        unreadChatsCount++;
                    }
                    break;
                case 3:
                case 4:
                    // For types 3 and 4 an unread row counts as a chat when has_chat is 1 and is
                    // tallied under its team jid when has_chat is -1. Any other has_chat value is
                    // not counted.
                    int chatStatus = cursor.getInt(COLUMN_INDEX_HAS_CHAT);
                    int unreadCount2 = cursor.getInt(COLUMN_INDEX_UNREAD_COUNT);
                    if (unreadCount2 > 0) {
                        if (chatStatus == 1) {
                            unreadChatsCount++;
                        } else if (chatStatus == -1) {
                            String teamJID = cursor.getString(COLUMN_INDEX_TEAM_IDS);
                            Integer hiddenChatsUnreadCount = teamsWithHiddenUnreadChatsCounts.get(teamJID);
                            if (hiddenChatsUnreadCount != null) {
                                teamsWithHiddenUnreadChatsCounts.put(teamJID, hiddenChatsUnreadCount + 1);
                            } else {
                                teamsWithHiddenUnreadChatsCounts.put(teamJID, 1);
                            }
                        }
                    }
                    break;
                case 2:
                    // Team rows are only collected here. Their unread_count is filled after the
                    // scan, once every chat has been tallied.
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_NAME_CONTACT_JID, cursor.getString(COLUMN_INDEX_CONTACT_JID));
                    teamsToUpdate.add(cv);
                    break;
                case 5:
                    // Every type-5 row is hidden, and it joins its team's tally when it has unread
                    // messages. Two unread type-5 rows and one hidden unread type-4 row under team
                    // "t" give "t" a tally of 3.
                    ContentValues cv2 = new ContentValues();
                    cv2.put(COLUMN_NAME_CONTACT_JID, cursor.getString(COLUMN_INDEX_CONTACT_JID));
                    cv2.put(COLUMN_NAME_HAS_CHAT, -1);
                    announcementsChannelsToSetToHidden.add(cv2);
                    int unreadCount3 = cursor.getInt(COLUMN_INDEX_UNREAD_COUNT);
                    if (unreadCount3 > 0) {
                        String teamJID = cursor.getString(COLUMN_INDEX_TEAM_IDS);
                        Integer hiddenChatsUnreadCount = teamsWithHiddenUnreadChatsCounts.get(teamJID);
                        if (hiddenChatsUnreadCount != null) {
                            teamsWithHiddenUnreadChatsCounts.put(teamJID, hiddenChatsUnreadCount + 1);
                        } else {
                            teamsWithHiddenUnreadChatsCounts.put(teamJID, 1);
                        }
                    }
                    break;
            }

        } while (cursor.moveToNext());

        cursor.close();

        // A team with a tally gets that tally as its unread_count and adds 1 to the team counter.
        // In the example above, team "t" gets 3 and the team counter becomes 1. Teams without a
        // tally get 0.
        for (ContentValues teamRow: teamsToUpdate) {
            String teamJID = teamRow.getAsString(COLUMN_NAME_CONTACT_JID);
            Integer hiddenChatsUnreadCount = teamsWithHiddenUnreadChatsCounts.get(teamJID);
            if (hiddenChatsUnreadCount != null) {
                teamRow.put(COLUMN_NAME_UNREAD_COUNT, hiddenChatsUnreadCount);
                teamsWithHiddenUnreadChatsCount++;
            } else {
                teamRow.put(COLUMN_NAME_UNREAD_COUNT, 0);
            }
        }

        try {
            db.beginTransaction();
            // These updates match by jid through a bound argument, so every row sharing that jid
            // is changed.
            for (ContentValues announcementsChannel: announcementsChannelsToSetToHidden) {
                String where = COLUMN_NAME_CONTACT_JID + " = ?";
                db.update(TABLE_NAME, announcementsChannel, where,
                        new String[]{String.valueOf(announcementsChannel.getAsString(COLUMN_NAME_CONTACT_JID))});
            }

            for (ContentValues teamRow: teamsToUpdate) {
                String where = COLUMN_NAME_CONTACT_JID + " = ?";
                db.update(TABLE_NAME, teamRow, where,
                        new String[]{String.valueOf(teamRow.getAsString(COLUMN_NAME_CONTACT_JID))});
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // The counters are stored even if the transaction above was rolled back.
        ProximityPreferenceUtils.setUnreadChatsCount(mContext, unreadChatsCount);
        ProximityPreferenceUtils.setUnreadTeamsCount(mContext, teamsWithHiddenUnreadChatsCount);
    }

    /**
     * Rewrites per-row notification preferences keyed "groupchatnotificationenabled-<_id>" into
     * keys built from the local part of the row's jid. Only disabled entries are carried over,
     * because an enabled entry matches the default of true that getBoolean is given here.
     */
    public void upgradeToVersion69(SQLiteDatabase db) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        Map<String,?> settingsMap = settings.getAll();
        for (String key: settingsMap.keySet()) {
            if (key.startsWith("groupchatnotificationenabled")) {
                if (!settings.getBoolean(key, true)) {
                    // Only keys with exactly one "-" are migrated. Other keys with this prefix
                    // fall through to the removal below.
                    String[] parts = key.split("-");
                    if (parts.length == 2) {
                        String silencedGroupQuery = "SELECT "
                                + COLUMN_NAME_CONTACT_JID
                                + " FROM " + TABLE_NAME + " WHERE _id = " + Integer.parseInt(parts[1]);
                        Cursor cursor = db.rawQuery(silencedGroupQuery, null);
                        String jid = null;
                        if (cursor.moveToNext()) {
                            try {
                                jid = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_JID));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        cursor.close();
                        if (jid != null) {
                            // Keyed by the part before "@", as PreferenceUtils reads it:
                            // "groupchatnotificationenabled-g".
                            PreferenceUtils.setBooleanPreference(mContext, "groupchatnotificationenabled-" + jid.split("@")[0], false);
                        }
                    }
                }
                // Every key with the prefix is removed, whether it was migrated, enabled or
                // malformed.
                PreferenceUtils.removePreferenceKey(mContext, key);
            }
        }
    }

    /**
     * Resets address-book sync state, clearing the stored contacts, the hash and the names
     * preference, then passes the "sync-address-book" key. It also ensures the in_contact_list and
     * phone_user columns exist and trims a trailing separator from stored phone lists.
     */
    public void upgradeToVersion77(SQLiteDatabase db) {
        ContactsSyncAdapterService.clearAddressBookContacts(mContext);
        PreferenceUtils.setIntegerPreference(mContext, UpdateFromAddressBookTask.NON_ZALLERIA_CONTACTS_HASH, 0);
        PreferenceUtils.setStringPreference(mContext, UpdateFromAddressBookTask.NON_ZALLERIA_CONTACTS_NAMES, null);
        UpdateHelper.updateAdditionalWorkNeeded(mContext, "sync-address-book");

        try {
            db.execSQL(SQL_ALTER_ADD_CONNECTION_STATUS);
        } catch (SQLiteException e) {
            // ignore - so adding the column if it's been missed
        }
        // A null WHERE clause updates every row, so every row's in_contact_list becomes "0"
        // regardless of its previous value.
        try {
            db.beginTransaction();
            ContentValues defaultContentValues = new ContentValues();
            defaultContentValues.put(COLUMN_NAME_CONNECTION_STATUS, "0");
            db.update(TABLE_NAME, defaultContentValues, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        try {
            db.execSQL(SQL_ALTER_ADD_IS_PHONE_USER);
        } catch (SQLiteException e) {
            // ignore - so adding the column if it's been missed
        }

        ArrayList<ContentValues> rowsToUpdate = new ArrayList<>();
        // The IS NOT NULL filter keeps rows without phones out of the scan. If none have phones,
        // the step returns before the trim.
        String allRowsQuery = "SELECT " + COLUMN_NAME_PHONES + ","
                + COLUMN_NAME_ID
                + " FROM " + TABLE_NAME + " WHERE " + COLUMN_NAME_PHONES + " IS NOT NULL";
        Cursor cursor = db.rawQuery(allRowsQuery, null);
        int COLUMN_INDEX_PHONES;
        int COLUMN_INDEX_ID;
        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_PHONES = cursor.getColumnIndexOrThrow(COLUMN_NAME_PHONES);
                COLUMN_INDEX_ID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                return;
            }
        } else {
            cursor.close();
            return;
        }
        do {
            // Strip a trailing separator from the stored phone list
            String phoneString = cursor.getString(COLUMN_INDEX_PHONES);
            // Exactly one trailing comma is removed: "123,456," becomes "123,456", and "1,,"
            // becomes "1,". Empty strings are skipped, so charAt is never given index -1.
            if (phoneString != null && !phoneString.isEmpty()
                    && phoneString.charAt(phoneString.length() - 1) == ',') {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_NAME_ID, cursor.getString(COLUMN_INDEX_ID));
                cv.put(COLUMN_NAME_PHONES, phoneString.substring(0, phoneString.length() - 1));
                rowsToUpdate.add(cv);
            }
        } while (cursor.moveToNext());
        cursor.close();
        try {
            db.beginTransaction();
            for (ContentValues row: rowsToUpdate) {
                String where = COLUMN_NAME_ID + " = \"" + row.getAsString(COLUMN_NAME_ID) + "\"";
                db.update(TABLE_NAME, row, where, null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Recomputes each type-2 row's unread_count as the number of badged chats under its jid and
     * clamps negative unread counts to 0 on rows of types 0, 1, 3, 4 and 5. It finishes by
     * removing the "unread_chats_count" and "unread_teams_count" preference keys.
     */
    public void upgradeToVersion81(SQLiteDatabase db) {
        HashMap<String, Integer> teamsWithNumberBadgedChatsCounts = new HashMap<>();
        ArrayList<ContentValues> teamsToUpdate = new ArrayList();
        ArrayList<ContentValues> nonTeamContactsToUpdate = new ArrayList();
        String allChatsQuery = "SELECT "
                + COLUMN_NAME_UNREAD_COUNT + ","
                + COLUMN_NAME_TYPE + ","
                + COLUMN_NAME_HAS_CHAT + ","
                + COLUMN_NAME_TEAM_IDS + ","
                + COLUMN_NAME_CONTACT_JID + ","
                + COLUMN_NAME_UNREAD_MENTION_NAME + ","
                + COLUMN_NAME_ID
                + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(allChatsQuery, null);
        int COLUMN_INDEX_UNREAD_COUNT = -1;
        int COLUMN_INDEX_TYPE = -1;
        int COLUMN_INDEX_TEAM_IDS = -1;
        int COLUMN_INDEX_CONTACT_JID= -1;
        int COLUMN_INDEX_UNREAD_MENTION_NAME_OR_REACTION_IDS= -1;
        int COLUMN_INDEX_ID= -1;

        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_UNREAD_COUNT = cursor.getColumnIndexOrThrow(COLUMN_NAME_UNREAD_COUNT);
                COLUMN_INDEX_TYPE = cursor.getColumnIndexOrThrow(COLUMN_NAME_TYPE);
                COLUMN_INDEX_TEAM_IDS = cursor.getColumnIndexOrThrow(COLUMN_NAME_TEAM_IDS);
                COLUMN_INDEX_CONTACT_JID = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_JID);
                COLUMN_INDEX_UNREAD_MENTION_NAME_OR_REACTION_IDS = cursor.getColumnIndexOrThrow(COLUMN_NAME_UNREAD_MENTION_NAME_OR_REACTION_IDS);
                COLUMN_INDEX_ID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
            }
        } else {
            cursor.close();
            return;
        }

        // _id is resolved last, so -1 here means column resolution failed or was cut short. The
        // preference keys are still removed and no row is updated.
        if (COLUMN_INDEX_ID == -1) {
            PreferenceUtils.removePreferenceKey(mContext, "unread_chats_count");
            PreferenceUtils.removePreferenceKey(mContext, "unread_teams_count");
            return;
        }

        do {
            int type = cursor.getInt(COLUMN_INDEX_TYPE);

            switch (type) {
                case 0:
                case 1:
                    int unreadCount = cursor.getInt(COLUMN_INDEX_UNREAD_COUNT);
                    // For types 0 and 1 only a negative count is changed; positive counts are left
                    // as stored.
                    if (unreadCount < 0) {
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMN_NAME_ID, cursor.getInt(COLUMN_INDEX_ID));
                        cv.put(COLUMN_NAME_UNREAD_COUNT, 0);
                        nonTeamContactsToUpdate.add(cv);
                    }
                    break;
                case 2:
                    ContentValues cv2 = new ContentValues();
                    cv2.put(COLUMN_NAME_CONTACT_JID, cursor.getString(COLUMN_INDEX_CONTACT_JID));
                    teamsToUpdate.add(cv2);
                    break;
                case 3:
                case 4:
                    int unreadCount2 = cursor.getInt(COLUMN_INDEX_UNREAD_COUNT);
                    String teamJID = cursor.getString(COLUMN_INDEX_TEAM_IDS);
                    String unreadMention = cursor.getString(COLUMN_INDEX_UNREAD_MENTION_NAME_OR_REACTION_IDS);
                    // A type-3 or type-4 chat counts towards its team only when it is unread and
                    // has a non-null mention value. An unread chat without one is neither counted
                    // nor changed.
                    if (unreadCount2 > 0 && unreadMention != null) {
                        Integer teamUnreadChatCount = teamsWithNumberBadgedChatsCounts.get(teamJID);
                        if (teamUnreadChatCount != null) {
                            teamsWithNumberBadgedChatsCounts.put(teamJID, teamUnreadChatCount + 1);
                        } else {
                            teamsWithNumberBadgedChatsCounts.put(teamJID, 1);
                        }
                    } else if (unreadCount2 < 0) {
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMN_NAME_ID, cursor.getInt(COLUMN_INDEX_ID));
                        cv.put(COLUMN_NAME_UNREAD_COUNT, 0);
                        nonTeamContactsToUpdate.add(cv);
                    }
                    break;
                case 5:
                    int unreadCount3 = cursor.getInt(COLUMN_INDEX_UNREAD_COUNT);
                    // Type-5 rows count towards their team whenever they are unread, with no
                    // mention required.
                    if (unreadCount3 > 0) {
                        String announcementsTeamJID = cursor.getString(COLUMN_INDEX_TEAM_IDS);
                        Integer teamUnreadChatCount = teamsWithNumberBadgedChatsCounts.get(announcementsTeamJID);
                        if (teamUnreadChatCount != null) {
                            teamsWithNumberBadgedChatsCounts.put(announcementsTeamJID, teamUnreadChatCount + 1);
                        } else {
                            teamsWithNumberBadgedChatsCounts.put(announcementsTeamJID, 1);
                        }
                    } else if (unreadCount3 < 0) {
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMN_NAME_ID, cursor.getInt(COLUMN_INDEX_ID));
                        cv.put(COLUMN_NAME_UNREAD_COUNT, 0);
                        nonTeamContactsToUpdate.add(cv);
                    }
                    break;
            }

        } while (cursor.moveToNext());

        cursor.close();

        // Teams with no badged chats are reset to 0. A team with two badged chats gets 2,
        // replacing whatever count it held before.
        for (ContentValues teamRow: teamsToUpdate) {
            String teamJID = teamRow.getAsString(COLUMN_NAME_CONTACT_JID);
            Integer teamUnreadChatsCount = teamsWithNumberBadgedChatsCounts.get(teamJID);
            if (teamUnreadChatsCount != null) {
                teamRow.put(COLUMN_NAME_UNREAD_COUNT, teamUnreadChatsCount);
            } else {
                teamRow.put(COLUMN_NAME_UNREAD_COUNT, 0);
            }
        }

        try {
            db.beginTransaction();
            for (ContentValues teamRow : teamsToUpdate) {
                String where = COLUMN_NAME_CONTACT_JID + " = ?";
                db.update(TABLE_NAME, teamRow, where,
                        new String[]{String.valueOf(teamRow.getAsString(COLUMN_NAME_CONTACT_JID))});
            }

            for (ContentValues nonTeamRow : nonTeamContactsToUpdate) {
                // Clamped rows are matched by _id; team rows above are matched by jid.
                String where = COLUMN_NAME_ID + " = " + nonTeamRow.getAsInteger(COLUMN_NAME_ID);
                db.update(TABLE_NAME, nonTeamRow, where, null);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        PreferenceUtils.removePreferenceKey(mContext, "unread_chats_count");
        PreferenceUtils.removePreferenceKey(mContext, "unread_teams_count");
    }

    /**
     * Removes duplicate type-0 rows. The first row seen for a jid is kept and later ones are
     * deleted. Among rows sharing a public token, a row with a jid that is not already marked
     * displaces the earlier holder, which is then deleted.
     */
    public void upgradeToVersion86(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_ADD_IS_PHONE_USER);
        } catch (SQLiteException e) {
            // ignore - so adding the column if it's been missed
        }

        String allContactsQuery = "SELECT "
                + COLUMN_NAME_CONTACT_JID + ","
                + COLUMN_NAME_PUBLIC_TOKEN + ","
                + COLUMN_NAME_ID
                + " FROM " + TABLE_NAME + " WHERE " + COLUMN_NAME_TYPE + " = 0";
        Cursor cursor = db.rawQuery(allContactsQuery, null);
        int COLUMN_INDEX_CONTACT_JID;
        int COLUMN_INDEX_PUBLIC_TOKEN;
        int COLUMN_INDEX_ID;
        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_CONTACT_JID = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_JID);
                COLUMN_INDEX_PUBLIC_TOKEN = cursor.getColumnIndexOrThrow(COLUMN_NAME_PUBLIC_TOKEN);
                COLUMN_INDEX_ID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                return;
            }
        } else {
            cursor.close();
            return;
        }

        // Collect duplicate contacts by jid and by public token
        HashMap<String, Long> contactJids = new HashMap<>();
        HashMap<String, Long> contactPublicTokens = new HashMap<>();
        HashSet<Long> idsOfDuplicateContactsToRemove = new HashSet<>();
        do {
            String jid = cursor.getString(COLUMN_INDEX_CONTACT_JID);
            String publicToken = cursor.getString(COLUMN_INDEX_PUBLIC_TOKEN);
            Long id = cursor.getLong(COLUMN_INDEX_ID);
            if (jid != null) {
                if (contactJids.get(jid) != null) {
                    idsOfDuplicateContactsToRemove.add(id);
                } else {
                    contactJids.put(jid, id);
                }
            }
            if (publicToken != null) {
                if (contactPublicTokens.get(publicToken) != null) {
                    // A later row with this token but no jid always loses to the existing holder.
                    if (jid == null) {
                        idsOfDuplicateContactsToRemove.add(id);
                    } else if (!idsOfDuplicateContactsToRemove.contains(id)) {
                        Long previouslySeenContactId = contactPublicTokens.put(publicToken, id);
                        if (previouslySeenContactId != null) {
                            idsOfDuplicateContactsToRemove.add(previouslySeenContactId);
                        }
                    } else {
                        idsOfDuplicateContactsToRemove.add(id);
                    }
                } else {
                    contactPublicTokens.put(publicToken, id);
                }
            }
        } while (cursor.moveToNext());
        cursor.close();

        try {
            // With no duplicates the clause is "_id IN ()"; SQLite accepts an empty list, and it
            // matches no rows.
            String where = COLUMN_NAME_ID + " IN ("
                    + TextUtils.join(",", idsOfDuplicateContactsToRemove) + ")";
            db.beginTransaction();
            db.delete(TABLE_NAME, where, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds cached_vcard_name and fills it for type-0 rows from the vCard's first and last names.
     * It also recomputes in_contact_list for contacts: "0" by default, "1" when the jid appears in
     * a type-1 roster, or a comma-separated list of team jids when it appears in type-2 rosters.
     * Team membership outranks "1".
     */
    public void upgradeToVersion91(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_ADD_VCARD_FULL_NAME);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        String allRowsQuery = "SELECT "
                + COLUMN_NAME_CONTACT_JID + ","
                + COLUMN_NAME_VCARD_OR_INFO + ","
                + COLUMN_NAME_TYPE + ","
                + COLUMN_NAME_GROUP_ROSTER_IDS + ","
                + COLUMN_NAME_ID
                + " FROM " + TABLE_NAME;

        Cursor cursor = db.rawQuery(allRowsQuery, null);
        int COLUMN_INDEX_JID;
        int COLUMN_INDEX_VCARD_OR_INFO;
        int COLUMN_INDEX_TYPE;
        int COLUMN_INDEX_GROUP_ROSTER_IDS;
        int COLUMN_INDEX_ID;
        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_JID = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_JID);
                COLUMN_INDEX_VCARD_OR_INFO = cursor.getColumnIndexOrThrow(COLUMN_NAME_VCARD_OR_INFO);
                COLUMN_INDEX_TYPE = cursor.getColumnIndexOrThrow(COLUMN_NAME_TYPE);
                COLUMN_INDEX_GROUP_ROSTER_IDS = cursor.getColumnIndexOrThrow(COLUMN_NAME_GROUP_ROSTER_IDS);
                COLUMN_INDEX_ID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                return;
            }
        } else {
            cursor.close();
            return;
        }

        HashMap<String, ContentValues> contactJidsToContentValues = new HashMap<>();
        ArrayList<ContentValues> publicContactsAndGroupsAndSuperGroupsContentValues = new ArrayList<>();
        // Contact values are keyed by jid so that roster rows can update them whether the contact
        // row comes before or after the roster in the cursor. A roster seen first creates a
        // placeholder whose in_contact_list the contact row then copies.
        do {
            ContentValues cv = new ContentValues();
            String fullName = null;
            int type = cursor.getInt(COLUMN_INDEX_TYPE);
            switch (type) {
                case 0:
                    String contactJID = cursor.getString(COLUMN_INDEX_JID);
                    if (contactJID == null) {
                        // Contacts without a jid cannot be matched by any roster, so they always
                        // get "0".
                        publicContactsAndGroupsAndSuperGroupsContentValues.add(cv);
                        cv.put(COLUMN_NAME_IN_CONTACT_LIST, "0");
                    } else {
                        ContentValues storedJidContentValues = contactJidsToContentValues.get(contactJID);
                        if (storedJidContentValues == null) {
                            cv.put(COLUMN_NAME_IN_CONTACT_LIST, "0");
                        } else {
                            cv.put(COLUMN_NAME_IN_CONTACT_LIST,
                                    storedJidContentValues.getAsString(COLUMN_NAME_IN_CONTACT_LIST));
                        }

                        // The row's own values replace any placeholder under that jid. With two
                        // rows sharing a jid, only the last one stays in the map and is written.
                        contactJidsToContentValues.put(contactJID, cv);
                    }

                    String vcardString = cursor.getString(COLUMN_INDEX_VCARD_OR_INFO);
                    if (vcardString != null) {
                        try {
                            VCard parsedVcard = VCardProvider.createVCardFromXML(vcardString);
                            String firstName = parsedVcard.getFirstName();
                            String lastName = parsedVcard.getLastName();
                            if (firstName != null) {
                                if (lastName != null) {
                                    // A last name is used only together with a first name. A vCard
                                    // with only a last name, or XML that fails to parse, leaves
                                    // the full name null.
                                    fullName = firstName + " " + lastName;
                                } else {
                                    fullName = firstName;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // ignore and continue
                        }
                    }
                    break;
                case 2:
                    String teamJID = cursor.getString(COLUMN_INDEX_JID);
                    String teamRosterJidsString = cursor.getString(COLUMN_INDEX_GROUP_ROSTER_IDS);
                    if (teamRosterJidsString != null) {
                        String[] teamRosterJids = teamRosterJidsString.split(COMMA_SEP);
                        for (String jid: teamRosterJids) {
                            ContentValues storedContentValues = contactJidsToContentValues.get(jid);
                            if (storedContentValues == null) {
                               storedContentValues = new ContentValues();
                                // Team jids are prepended, so a contact in team T1's roster and
                                // then T2's ends with "T2,T1". A "1" from a type-1 roster is
                                // replaced by the team jid.
                                storedContentValues.put(COLUMN_NAME_IN_CONTACT_LIST, teamJID);
                                contactJidsToContentValues.put(jid, storedContentValues);
                            } else if (storedContentValues.getAsString(COLUMN_NAME_IN_CONTACT_LIST)
                                    .equals("0")
                                    || storedContentValues.getAsString(COLUMN_NAME_IN_CONTACT_LIST)
                                    .equals("1")) {
                                storedContentValues.put(COLUMN_NAME_IN_CONTACT_LIST, teamJID);
                            } else {
                                storedContentValues.put(COLUMN_NAME_IN_CONTACT_LIST,
                                        teamJID + COMMA_SEP
                                        + storedContentValues.getAsString(COLUMN_NAME_IN_CONTACT_LIST));
                            }
                        }
                    }

                    // The roster-owning row itself is written with "0".
                    cv.put(COLUMN_NAME_IN_CONTACT_LIST, "0");
                    publicContactsAndGroupsAndSuperGroupsContentValues.add(cv);
                    break;
                case 1:
                    String groupRosterJidsString = cursor.getString(COLUMN_INDEX_GROUP_ROSTER_IDS);
                    if (groupRosterJidsString != null) {
                        String[] groupRosterJids = groupRosterJidsString.split(COMMA_SEP);
                        for (String jid: groupRosterJids) {
                            ContentValues storedContentValues = contactJidsToContentValues.get(jid);
                            if (storedContentValues == null) {
                                storedContentValues = new ContentValues();
                                storedContentValues.put(COLUMN_NAME_IN_CONTACT_LIST, "1");
                                contactJidsToContentValues.put(jid, storedContentValues);
                            } else if (storedContentValues.getAsString(COLUMN_NAME_IN_CONTACT_LIST).equals("0")) {
                                storedContentValues.put(COLUMN_NAME_IN_CONTACT_LIST, "1");
                            }
                        }
                    }

                    cv.put(COLUMN_NAME_IN_CONTACT_LIST, "0");
                    publicContactsAndGroupsAndSuperGroupsContentValues.add(cv);
                    break;
                case 3:
                case 4:
                    cv.put(COLUMN_NAME_IN_CONTACT_LIST, "0");
                    publicContactsAndGroupsAndSuperGroupsContentValues.add(cv);
                    break;
            }

            // Every values object gets _id and the full name. Objects for non-type-0 rows get a
            // null name, which clears that column when they are written. Rows of a type outside
            // the cases above are never added to either list, so they are not written.
            cv.put(COLUMN_NAME_ID, cursor.getLong(COLUMN_INDEX_ID));
            cv.put(COLUMN_NAME_VCARD_FULL_NAME, fullName);
        } while (cursor.moveToNext());

        cursor.close();

        try {
            db.beginTransaction();
            // Placeholders created only from rosters never received an _id. For them getAsLong
            // returns null and the clause "_id = null" matches no row.
            for (ContentValues row: contactJidsToContentValues.values()) {
                String where = COLUMN_NAME_ID + " = " + row.getAsLong(COLUMN_NAME_ID);
                db.update(TABLE_NAME, row, where, null);
            }

            for (ContentValues row: publicContactsAndGroupsAndSuperGroupsContentValues) {
                String where = COLUMN_NAME_ID + " = " + row.getAsLong(COLUMN_NAME_ID);
                db.update(TABLE_NAME, row, where, null);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets subscription_status to 1 on every row whose merged status is 2, then passes the key
     * "resend_contact_subscription_requests".
     */
    public void upgradeToVersion93(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_SUBSCRIPTION_STATUS, 1);
        String where = COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS + " = 2";
        db.update(TABLE_NAME, values, where, null);

        UpdateHelper.updateAdditionalWorkNeeded(mContext, "resend_contact_subscription_requests");
    }

    /**
     * The ALTER usually fails, because the column already exists under the old timestamps name.
     * The failure is printed, and every row's value is then set to null.
     */
    public void upgradeToVersion94(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_ADD_LAST_READ_MESSAGE_ID);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_LAST_READ_MESSAGE_ID, (String) null);
        String where = null;
        db.update(TABLE_NAME, values, where, null);
    }

    /**
     * Resets subscription, status, chat_token and has_chat on rows whose jid matches both LIKE
     * patterns, excluding ChatViewActivity.ZALLERIA_BOT_JID.
     */
    public void upgradeToVersion95(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_SUBSCRIPTION_STATUS, 0);
        values.put(COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS, 0);
        values.put(COLUMN_NAME_CHAT_HISTORY_STATUS, (String) null);
        values.put(COLUMN_NAME_HAS_CHAT, 0);
        String where = COLUMN_NAME_CONTACT_JID + " LIKE '269%' AND "
                + COLUMN_NAME_CONTACT_JID + " LIKE '%@xmpp.example' AND "
                + COLUMN_NAME_CONTACT_JID + " != "
                + "'" + ChatViewActivity.ZALLERIA_BOT_JID + "'";
        db.update(TABLE_NAME, values, where, null);
    }

    /**
     * Adds the pending-message flag and remaps subscription and status values for every row, then
     * removes the "myContactRequests" preference. The bot jid always ends with subscription 4,
     * status 2 and no pending flag.
     */
    public void upgradeToVersion105(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_ADD_SHOW_MESSAGES_AS_PENDING);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        String allRowsQuery = "SELECT "
                + COLUMN_NAME_SUBSCRIPTION_STATUS + ","
                + COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS + ","
                + COLUMN_NAME_CHAT_HISTORY_STATUS + ","
                + COLUMN_NAME_HAS_CHAT + ","
                + COLUMN_NAME_TYPE + ","
                + COLUMN_NAME_CONTACT_JID + ","
                + COLUMN_NAME_ID
                + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(allRowsQuery, null);
        int COLUMN_INDEX_SUBSCRIPTION_STATUS;
        int COLUMN_INDEX_CONTACT_OR_MEMBERSHIP_STATUS;
        int COLUMN_INDEX_CHAT_HISTORY_STATUS;
        int COLUMN_INDEX_HAS_CHAT;
        int COLUMN_INDEX_TYPE;
        int COLUMN_INDEX_CONTACT_JID;
        int COLUMN_INDEX_ID;
        if (cursor.moveToNext()) {
            try {
                COLUMN_INDEX_SUBSCRIPTION_STATUS = cursor.getColumnIndexOrThrow(COLUMN_NAME_SUBSCRIPTION_STATUS);
                COLUMN_INDEX_CONTACT_OR_MEMBERSHIP_STATUS = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS);
                COLUMN_INDEX_CHAT_HISTORY_STATUS = cursor.getColumnIndexOrThrow(COLUMN_NAME_CHAT_HISTORY_STATUS);
                COLUMN_INDEX_HAS_CHAT = cursor.getColumnIndexOrThrow(COLUMN_NAME_HAS_CHAT);
                COLUMN_INDEX_TYPE = cursor.getColumnIndexOrThrow(COLUMN_NAME_TYPE);
                COLUMN_INDEX_CONTACT_JID = cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTACT_JID);
                COLUMN_INDEX_ID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                return;
            }
        } else {
            cursor.close();
            return;
        }

        ArrayList<ContentValues> contentValues = new ArrayList<>();
        do {
            ContentValues cv = new ContentValues();
            if (ChatViewActivity.ZALLERIA_BOT_JID.equals(cursor.getString(COLUMN_INDEX_CONTACT_JID))) {
                cv.put(COLUMN_NAME_SUBSCRIPTION_STATUS, 4);
                cv.put(COLUMN_NAME_SHOW_MESSAGES_AS_PENDING, 0);
                cv.put(COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS, 2);
            } else {
                int type = cursor.getInt(COLUMN_INDEX_TYPE);
                if (type == 0) {
                    int subscriptionStatus = cursor.getInt(COLUMN_INDEX_SUBSCRIPTION_STATUS);
                    // Subscription 0 stays 0, and 1 or 2 become 2. Other values are left untouched
                    // unless the chat_token rule below sets one.
                    switch (subscriptionStatus) {
                        case 0:
                            cv.put(COLUMN_NAME_SUBSCRIPTION_STATUS, 0); break;
                        case 1:
                        case 2:
                            cv.put(COLUMN_NAME_SUBSCRIPTION_STATUS, 2); break;
                    }

                    cv.put(COLUMN_NAME_SHOW_MESSAGES_AS_PENDING, 1);

                    int contactStatus = cursor.getInt(COLUMN_INDEX_CONTACT_OR_MEMBERSHIP_STATUS);
                    // Statuses 1 and 3 become 0. The check further down still uses the value read
                    // here, not the rewritten one.
                    switch (contactStatus) {
                        case 1:
                        case 3:
                            cv.put(COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS, 0); break;
                    }

                    String chatHistoryStatus = cursor.getString(COLUMN_INDEX_CHAT_HISTORY_STATUS);
                    boolean hasChat = cursor.getInt(COLUMN_INDEX_HAS_CHAT) == 1;
                    // Rows already at status 2 keep the subscription computed above. Otherwise
                    // "in" gives 3, while has_chat 1, "out" or "both" give 4 and status 2. For
                    // example, subscription 1, status 3 and "out" become 2 then 4, and status 0
                    // then 2, with the pending flag 1.
                    if (contactStatus != 2) {
                        if ("in".equals(chatHistoryStatus)) {
                            cv.put(COLUMN_NAME_SUBSCRIPTION_STATUS, 3);
                        } else if (hasChat || "out".equals(chatHistoryStatus)
                                || "both".equals(chatHistoryStatus)) {
                            cv.put(COLUMN_NAME_SUBSCRIPTION_STATUS, 4);
                            cv.put(COLUMN_NAME_CONTACT_OR_MEMBERSHIP_STATUS, 2);
                        }
                    }
                } else {
                    // Every non-contact row, whatever its type, ends with subscription 0 and no
                    // pending flag.
                    cv.put(COLUMN_NAME_SUBSCRIPTION_STATUS, 0);
                    cv.put(COLUMN_NAME_SHOW_MESSAGES_AS_PENDING, 0);
                }
            }

            cv.put(COLUMN_NAME_ID, cursor.getInt(COLUMN_INDEX_ID));
            contentValues.add(cv);
        } while (cursor.moveToNext());

        cursor.close();

        try {
            db.beginTransaction();
            for (ContentValues cv: contentValues) {
                String where = COLUMN_NAME_ID + " = " + cv.getAsLong(COLUMN_NAME_ID);
                db.update(TABLE_NAME, cv, where, null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Removed after the transaction, even if it rolled back.
        PreferenceUtils.removePreferenceKey(mContext, "myContactRequests");
    }
}
