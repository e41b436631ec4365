/*
 * Defines the SQLite schema for one chat message table in Chats.db and migrates it between
 * versions. onCreate builds the table with its full column list, then runs a series of ADD COLUMN
 * statements whose duplicate-column errors are caught, and finally builds the indexes. onUpgrade
 * reuses onCreate for very old databases, then applies version-gated steps in ascending order,
 * ending with an index rebuild. Index creation picks partial or full-table indexes by the device's
 * platform level, and dropAllIndices clears every index on a table before that rebuild.
 */
package com.zalleria.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Callers reach the database through the inherited getWritableDatabase or getReadableDatabase.
 * These compare the stored schema version with DATABASE_VERSION and call onCreate, onUpgrade or
 * onDowngrade as needed.
 */
public class ChatHistorySQL extends SQLiteOpenHelper {

    // Table name
    public static final String TABLE_NAME = "chathistory";

    // Table columns
    public static final String COLUMN_NAME_ID = "_id";
    /**
     * A column exists in the table only if its name appears in SQL_CREATE_ENTRIES or in an ALTER
     * statement run by onCreate or onUpgrade. Declaring a name here does not add the column.
     */
    public static final String COLUMN_NAME_XMPP_ID = "xmppid";
    public static final String COLUMN_NAME_CONTACT_JID = "contactjid";
    public static final String COLUMN_NAME_SENDER_ID = "senderid";
    public static final String COLUMN_NAME_FULL_JID = "fulljid";
    public static final String COLUMN_NAME_GROUP_NICK = "groupnick";
    public static final String COLUMN_NAME_PUBLICTOKEN = "publictoken";
    public static final String COLUMN_NAME_MESSAGE_BODY = "message_body";
    public static final String COLUMN_NAME_DELIVERY_STATUS = "deliverystatus";
    public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
    public static final String COLUMN_NAME_READ_TIMESTAMP = "readtimestamp";
    public static final String COLUMN_NAME_READ_JIDS = "readjids";
    public static final String COLUMN_NAME_IS_OUTGOING = "isoutgoing";
    public static final String COLUMN_NAME_IMAGE = "img";
    public static final String COLUMN_NAME_IMAGE_HEIGHT = "imgheight";
    public static final String COLUMN_NAME_IMAGE_WIDTH = "imgwidth";
    public static final String COLUMN_NAME_IMAGE_LOW_RES = "lowresimg";
    public static final String COLUMN_NAME_IMAGE_URL = "imgurl";
    public static final String COLUMN_NAME_IMAGE_LOCAL_URI = "imglocaluri";
    public static final String COLUMN_NAME_LOCATION_LATITUDE = "locationlat";
    public static final String COLUMN_NAME_LOCATION_LONGITUDE = "locationlon";
    public static final String COLUMN_NAME_LOCATION_INFO = "locationinfo";
    public static final String COLUMN_NAME_CONTACT_CARD = "contactcard";
    public static final String COLUMN_NAME_CONTACT_CARD_JID = "contactcardjid";
    public static final String COLUMN_NAME_PARSE_VERSION = "parseversion";
    public static final String COLUMN_NAME_IS_VOICE = "isvoice";
    /**
     * Of the columns that ALTER statements add, containreaction is the only one missing from
     * SQL_CREATE_ENTRIES. On a new database, its ALTER in onCreate therefore adds a column instead
     * of failing as a duplicate.
     */
    public static final String COLUMN_NAME_CONTAIN_REACTION = "containreaction";
    public static final String COLUMN_NAME_IS_DISAPPEARING = "isdisappearing";
    public static final String COLUMN_NAME_IS_PUBLIC_CHAT = "ispublicchat";
    public static final String COLUMN_NAME_DISAPPEARING_TEXT = "disappearingtext";
    public static final String COLUMN_NAME_DISAPPEARING_TIME = "disappearingtime";
    public static final String COLUMN_NAME_VIDEO_URL = "videourl";
    public static final String COLUMN_NAME_VIDEO_DURATION = "videoduration";
    public static final String COLUMN_NAME_VOICE_DURATION = "voiceduration";
    public static final String COLUMN_NAME_VOICE_UNREAD = "voiceunread";
    public static final String COLUMN_NAME_VOICE_DATA = "voicedata";
    public static final String COLUMN_NAME_ACTION_TYPE = "actiontype";
    public static final String COLUMN_NAME_ACTION_VALUE = "actionvalue";
    public static final String COLUMN_NAME_MAGIC_WORD = "magicword";
    public static final String COLUMN_NAME_MAGIC_INFO = "magicinfo";
    public static final String COLUMN_NAME_MENTIONS = "mentions";
    public static final String COLUMN_NAME_RAW_XML = "rawmsg";

    // Database Information
    public static final String DATABASE_NAME = "Chats.db";

    // database version
    public static final int DATABASE_VERSION = 63;

    /**
     * The type fragments start with a space so they can be appended straight after a column name.
     * COMMA_SEP is used only inside the index column lists.
     */
    private static final String COMMA_SEP = ",";
    private static final String INT_TYPE = " INT";
    private static final String TEXT_TYPE = " TEXT";
    private static final String BLOB_TYPE = " BLOB";
    private static final String REAL_TYPE = " REAL";

    // Creating table query
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                    "(" + COLUMN_NAME_ID + " INTEGER PRIMARY KEY" +
                    ","  + COLUMN_NAME_XMPP_ID + TEXT_TYPE +
                    ","  + COLUMN_NAME_CONTACT_JID + TEXT_TYPE +
                    ","  + COLUMN_NAME_FULL_JID + TEXT_TYPE +
                    ","  + COLUMN_NAME_GROUP_NICK + TEXT_TYPE +
                    ","  + COLUMN_NAME_PUBLICTOKEN + TEXT_TYPE +
                    ","  + COLUMN_NAME_MESSAGE_BODY + TEXT_TYPE +
                    ","  + COLUMN_NAME_DELIVERY_STATUS + INT_TYPE +
                    ","  + COLUMN_NAME_IS_OUTGOING + INT_TYPE +
                    ","  + COLUMN_NAME_TIMESTAMP + INT_TYPE +
                    ","  + COLUMN_NAME_IMAGE + BLOB_TYPE +
                    ","  + COLUMN_NAME_IMAGE_LOW_RES + BLOB_TYPE +
                    ","  + COLUMN_NAME_IMAGE_URL + TEXT_TYPE +
                    ","  + COLUMN_NAME_IMAGE_LOCAL_URI + TEXT_TYPE +
                    ","  + COLUMN_NAME_IMAGE_HEIGHT + INT_TYPE +
                    ","  + COLUMN_NAME_IMAGE_WIDTH + INT_TYPE +
                    ","  + COLUMN_NAME_LOCATION_LATITUDE + REAL_TYPE +
                    ","  + COLUMN_NAME_LOCATION_LONGITUDE + REAL_TYPE +
                    ","  + COLUMN_NAME_CONTACT_CARD + TEXT_TYPE +
                    ","  + COLUMN_NAME_CONTACT_CARD_JID + TEXT_TYPE +
                    ","  + COLUMN_NAME_PARSE_VERSION + TEXT_TYPE +
                    ","  + COLUMN_NAME_IS_VOICE + INT_TYPE +
                    ","  + COLUMN_NAME_IS_DISAPPEARING + INT_TYPE +
                    ","  + COLUMN_NAME_DISAPPEARING_TEXT + TEXT_TYPE +
                    ","  + COLUMN_NAME_DISAPPEARING_TIME + INT_TYPE +
                    ","  + COLUMN_NAME_VOICE_DURATION + REAL_TYPE +
                    ","  + COLUMN_NAME_VOICE_DATA + BLOB_TYPE +
                    ","  + COLUMN_NAME_VOICE_UNREAD + INT_TYPE +
                    ","  + COLUMN_NAME_ACTION_TYPE + TEXT_TYPE +
                    ","  + COLUMN_NAME_ACTION_VALUE + TEXT_TYPE +
                    ","  + COLUMN_NAME_MAGIC_WORD + TEXT_TYPE +
                    ","  + COLUMN_NAME_MAGIC_INFO + TEXT_TYPE +
                    ","  + COLUMN_NAME_SENDER_ID + TEXT_TYPE +
                    ","  + COLUMN_NAME_LOCATION_INFO + TEXT_TYPE +
                    ","  + COLUMN_NAME_VIDEO_URL + TEXT_TYPE +
                    ","  + COLUMN_NAME_VIDEO_DURATION + TEXT_TYPE +
                    ","  + COLUMN_NAME_READ_TIMESTAMP + INT_TYPE +
                    ","  + COLUMN_NAME_MENTIONS + TEXT_TYPE +
                    ","  + COLUMN_NAME_READ_JIDS + TEXT_TYPE +
                    ","  + COLUMN_NAME_RAW_XML + TEXT_TYPE +
                    ")";

    // Creating indices query
    private static final String SQL_CREATE_INDEX_JID_TIMESTAMP =
            "CREATE INDEX IF NOT EXISTS " +
                    "chat_jid_time_full_idx" +
                    " ON " + TABLE_NAME + "("+ COLUMN_NAME_CONTACT_JID + COMMA_SEP + COLUMN_NAME_TIMESTAMP + ")";

    /**
     * Index on xmppid for lookups by that value; both index paths create it, whatever the platform
     * level.
     */
    private static final String SQL_CREATE_INDEX_XMPP_ID =
            "CREATE INDEX IF NOT EXISTS " +
                    "chat_xmpp_idx" +
                    " ON " + TABLE_NAME + "("+ COLUMN_NAME_XMPP_ID + ")";

    /**
     * Partial index on contactjid then timestamp, covering only rows whose publictoken is NULL.
     * SQLite uses a partial index only when the query's WHERE clause implies the index condition.
     * So a contactjid lookup must also say "publictoken IS NULL" to benefit.
     */
    private static final String SQL_CREATE_PARTIAL_INDEX_JID_TIMESTAMP =
            "CREATE INDEX IF NOT EXISTS " +
                    "chat_jid_time_idx" +
                    " ON " + TABLE_NAME + "("+ COLUMN_NAME_CONTACT_JID + COMMA_SEP + COLUMN_NAME_TIMESTAMP + ")" +
                    " WHERE " + COLUMN_NAME_PUBLICTOKEN + " IS NULL";

    /**
     * Mirror of the partial index above, for rows with a non-null publictoken, keyed by token then
     * timestamp. Between the two partial indexes, each row falls into exactly one.
     */
    private static final String SQL_CREATE_PARTIAL_INDEX_PUBLIC_TOKEN_TIMESTAMP =
            "CREATE INDEX IF NOT EXISTS " +
                    "chat_ptoken_time_idx" +
                    " ON " + TABLE_NAME + "("+ COLUMN_NAME_PUBLICTOKEN + COMMA_SEP + COLUMN_NAME_TIMESTAMP + ")" +
                    " WHERE " + COLUMN_NAME_PUBLICTOKEN + " IS NOT NULL";

    /**
     * Same columns as chat_ptoken_time_idx but with no WHERE clause, so it also indexes rows whose
     * token is NULL. It is used where partial indexes are not created.
     */
    private static final String SQL_CREATE_INDEX_PUBLIC_TOKEN_TIMESTAMP =
            "CREATE INDEX IF NOT EXISTS " +
                    "chat_ptoken_time_full_idx" +
                    " ON " + TABLE_NAME + "("+ COLUMN_NAME_PUBLICTOKEN + COMMA_SEP + COLUMN_NAME_TIMESTAMP + ")";

    /**
     * Full-table index on deliverystatus over every row; it takes the place of sending_idx on the
     * older-platform path.
     */
    private static final String SQL_CREATE_INDEX_DELIVERY_STATUS =
            "CREATE INDEX IF NOT EXISTS " +
                    "delivery_status_idx" +
                    " ON " + TABLE_NAME + "("+ COLUMN_NAME_DELIVERY_STATUS + ")";

    /**
     * Indexes only rows whose deliverystatus is 0 or -1. A query must filter on a condition SQLite
     * can see implies that IN list, such as deliverystatus = 0, for the index to be considered.
     */
    private static final String SQL_CREATE_PARTIAL_INDEX_DELIVERY_STATUS_SENDING =
            "CREATE INDEX IF NOT EXISTS " +
                    "sending_idx" +
                    " ON " + TABLE_NAME + "("+ COLUMN_NAME_DELIVERY_STATUS + ")" +
                    " WHERE " + COLUMN_NAME_DELIVERY_STATUS + " IN (0,-1)" ;

    /**
     * Each ALTER adds one column with no default, so existing rows read NULL in it. SQLite throws
     * SQLiteException if the column already exists, which is why every run of these statements
     * sits inside a try/catch.
     */
    private static final String SQL_ALTER_ADD_LOCATION_LONGITUDE =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LOCATION_LONGITUDE + REAL_TYPE;

    private static final String SQL_ALTER_ADD_LOCATION_LATITUDE =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LOCATION_LATITUDE + REAL_TYPE;

    private static final String SQL_ALTER_ADD_CONTACT_CARD_JID =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CONTACT_CARD_JID + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_IS_VOICE =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_IS_VOICE + INT_TYPE;

    private static final String SQL_ALTER_ADD_CONTAIN_REACTION =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CONTAIN_REACTION + INT_TYPE;

    private static final String SQL_ALTER_ADD_IS_DISAPPEARING =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_IS_DISAPPEARING + INT_TYPE;

    private static final String SQL_ALTER_ADD_DISAPPEARING_TEXT =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DISAPPEARING_TEXT + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_DISAPPEARING_TIME =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DISAPPEARING_TIME + INT_TYPE;

    private static final String SQL_ALTER_ADD_VOICE_DURATION =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_VOICE_DURATION + REAL_TYPE;

    private static final String SQL_ALTER_ADD_VOICE_UNREAD =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_VOICE_UNREAD + INT_TYPE;

    private static final String SQL_ALTER_ADD_VOICE_DATA =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_VOICE_DATA + BLOB_TYPE;

    private static final String SQL_ALTER_ADD_ACTION_TYPE =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ACTION_TYPE + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_ACTION_VALUE =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ACTION_VALUE + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_PARSE_VERSION =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_PARSE_VERSION + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_MAGIC_WORD =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_MAGIC_WORD + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_MAGIC_WORD_INFO =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_MAGIC_INFO + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_SENDER_ID =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SENDER_ID + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_LOCATION_INFO =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LOCATION_INFO + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_VIDEO_URL_DATA =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_VIDEO_URL + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_VIDEO_DURATION_DATA =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_VIDEO_DURATION + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_READ_TIMESTAMP =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_READ_TIMESTAMP + INT_TYPE;

    private static final String SQL_ALTER_ADD_MENTIONS =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_MENTIONS + TEXT_TYPE;

    private static final String SQL_ALTER_ADD_READ_JIDS =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_READ_JIDS + TEXT_TYPE;

    /**
     * The mentions, readjids and rawmsg ALTERs run only from onUpgrade. A new database gets these
     * three columns from SQL_CREATE_ENTRIES instead.
     */
    private static final String SQL_ALTER_ADD_RAW_MSG =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_RAW_XML + TEXT_TYPE;

    public ChatHistorySQL(Context context)
    {
        // Passes DATABASE_VERSION (63) and the default cursor factory. Raising the version makes
        // onUpgrade run on existing installs, and each raise needs a matching oldVersion branch
        // there.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // On a new file this creates the table with every column in the list. When onUpgrade calls
        // onCreate on an old database, IF NOT EXISTS leaves the existing table as it is, and only
        // the ALTERs that follow add the columns it lacks.
        db.execSQL(SQL_CREATE_ENTRIES);
        // Statements grouped in one try share a catch, so if the first throws, the rest of that
        // block is skipped. For example, if locationlon already exists, the locationlat ALTER
        // after it is not run here.
        try {
            // On a freshly created table the duplicate-column exception is the expected result,
            // because SQL_CREATE_ENTRIES already holds these columns.
            db.execSQL(SQL_ALTER_ADD_LOCATION_LONGITUDE);
            db.execSQL(SQL_ALTER_ADD_LOCATION_LATITUDE);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_CONTACT_CARD_JID);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_PARSE_VERSION);
            db.execSQL(SQL_ALTER_ADD_IS_VOICE);
            db.execSQL(SQL_ALTER_ADD_IS_DISAPPEARING);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_DISAPPEARING_TEXT);
            db.execSQL(SQL_ALTER_ADD_DISAPPEARING_TIME);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_VOICE_DURATION);
            db.execSQL(SQL_ALTER_ADD_VOICE_DATA);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_VOICE_UNREAD);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_ACTION_TYPE);
            db.execSQL(SQL_ALTER_ADD_ACTION_VALUE);
        } catch (SQLiteException e) {
        }
        // Because containreaction is absent from SQL_CREATE_ENTRIES, this is the ALTER that adds a
        // real column on a new database.
        try {
            db.execSQL(SQL_ALTER_ADD_CONTAIN_REACTION);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_MAGIC_WORD);
            db.execSQL(SQL_ALTER_ADD_MAGIC_WORD_INFO);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_SENDER_ID);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_LOCATION_INFO);
        } catch (SQLiteException ex) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_VIDEO_URL_DATA);
            db.execSQL(SQL_ALTER_ADD_VIDEO_DURATION_DATA);
        } catch (SQLiteException e) {
            // no op for response to duplicate creation of column
        }
        try {
            db.execSQL(SQL_ALTER_ADD_READ_TIMESTAMP);
        } catch (SQLiteException e) {
            // no op for response to duplicate creation of column
        }

        // Partial indexes (CREATE INDEX with a WHERE clause) need SQLite 3.8.0 or later. This
        // check uses them from Lollipop on and falls back to the three full-table indexes
        // otherwise.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            db.execSQL(SQL_CREATE_PARTIAL_INDEX_JID_TIMESTAMP);
            db.execSQL(SQL_CREATE_PARTIAL_INDEX_PUBLIC_TOKEN_TIMESTAMP);
            db.execSQL(SQL_CREATE_PARTIAL_INDEX_DELIVERY_STATUS_SENDING);
        }
        else {
            db.execSQL(SQL_CREATE_INDEX_JID_TIMESTAMP);
            db.execSQL(SQL_CREATE_INDEX_PUBLIC_TOKEN_TIMESTAMP);
            db.execSQL(SQL_CREATE_INDEX_DELIVERY_STATUS);
        }
        // Created after either branch, so the xmppid index exists on every platform level.
        db.execSQL(SQL_CREATE_INDEX_XMPP_ID);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Databases older than 55 get the full onCreate pass: the table is kept, missing ALTER
        // columns are added, and indexes are created. The oldVersion < 63 step below then drops
        // and rebuilds those indexes.
        if (oldVersion < 55) {
            onCreate(db);
        }
        // The checks are independent ifs in ascending order, so an old database runs every step
        // newer than its version. For example, upgrading from 58 skips onCreate and mentions, adds
        // readjids and rawmsg, then rebuilds the indexes.
        if (oldVersion < 57) {
            try {
                db.execSQL(SQL_ALTER_ADD_MENTIONS);
            } catch (SQLiteException e) {
                // no op for response to duplicate creation of column
            }
        }
        if (oldVersion < 59) {
            try {
                db.execSQL(SQL_ALTER_ADD_READ_JIDS);
            } catch (SQLiteException e) {
                // no op for response to duplicate creation of column
            }
        }
        if (oldVersion < 60) {
            try {
                db.execSQL(SQL_ALTER_ADD_RAW_MSG);
            } catch (SQLiteException e) {
                // no op for response to duplicate creation of column
            }
        }
        // Because 63 is the current version, every upgrade passes this check. Dropping all indexes
        // first removes whichever set the database had, partial or full, before the set for the
        // current platform level is created.
        if (oldVersion < 63) {
            dropAllIndices(db, TABLE_NAME);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                db.execSQL(SQL_CREATE_PARTIAL_INDEX_JID_TIMESTAMP);
                db.execSQL(SQL_CREATE_PARTIAL_INDEX_PUBLIC_TOKEN_TIMESTAMP);
                db.execSQL(SQL_CREATE_PARTIAL_INDEX_DELIVERY_STATUS_SENDING);
            }
            else {
                db.execSQL(SQL_CREATE_INDEX_JID_TIMESTAMP);
                db.execSQL(SQL_CREATE_INDEX_PUBLIC_TOKEN_TIMESTAMP);
                db.execSQL(SQL_CREATE_INDEX_DELIVERY_STATUS);
            }
            db.execSQL(SQL_CREATE_INDEX_XMPP_ID);
        }
    }

    /**
     * The empty override replaces SQLiteOpenHelper's default, which throws on a downgrade. The
     * schema is left unchanged and the helper records the lower version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Reads every index name for tableName from sqlite_master, closes the cursor, then drops those
     * indexes inside one transaction. Errors are printed and swallowed, so callers get no signal
     * of failure; an empty table or no indexes leaves the database untouched.
     */
    public static void dropAllIndices(SQLiteDatabase db, String tableName) {

        // sqlite_master lists each schema object with its type and owning table. Filtering on type
        // 'index' and tbl_name yields the name of each index on the table, with the table name
        // bound as a parameter.
        String allRowsQuery = "SELECT name FROM sqlite_master WHERE type == 'index'" + " AND tbl_name == ?";
        Cursor cursor = db.rawQuery(allRowsQuery, new String[]{tableName});
        // No rows means there is nothing to drop; the else branch only closes the cursor and no
        // transaction is opened.
        if(cursor.moveToNext()) {

            final int COLUMN_INDEX_NAME;
            try {
                // If the name column cannot be found, the cursor is closed and the method returns
                // before any index is dropped.
                COLUMN_INDEX_NAME = cursor.getColumnIndexOrThrow("name");
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                return;
            }

            // All names are copied out and the cursor is closed before any DROP runs, so the read
            // of sqlite_master is finished before the schema it lists changes.
            ArrayList<String> indexNames = new ArrayList<String>();
            do {
                indexNames.add(cursor.getString(COLUMN_INDEX_NAME));
            } while (cursor.moveToNext());
            cursor.close();

            try {
                // The drops commit together only if every one succeeds. An exception skips
                // setTransactionSuccessful, so endTransaction rolls back any drops already made.
                db.beginTransaction();
                for (String name : indexNames) {
                    // The name is concatenated because DROP INDEX takes an identifier, which
                    // cannot be a bound parameter. Each name comes from the sqlite_master query
                    // above.
                    db.execSQL("DROP INDEX " + name);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        else {
            cursor.close();
        }
    }
}
