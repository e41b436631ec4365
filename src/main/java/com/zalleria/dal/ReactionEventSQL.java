/*
 * Defines and migrates the SQLite schema for reactions: a reactionevent table with an integer
 * primary key, text columns for reaction, sender, message, XMPP ids and reactee id, an integer
 * status, and an index on for_message. onUpgrade applies every step whose threshold the old
 * version is below, so a version 2 file runs all four steps in order: creating the table if it is
 * missing and converting the initial integer-reaction layout, adding xmpp_ids, rewriting the
 * user's public token to their JID, and adding reactee_id. The conversion and the version 6 step
 * read the current user's identifiers from MyInfo.
 */
package com.zalleria.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ReactionEventSQL extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "ReactionEvents.db";
    public static final String TABLE_NAME = "reactionevent";
    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_REACTION = "reaction";
    public static final String COLUMN_NAME_FROM_JID = "from_jid";
    /**
     * Both aliases name the same from_jid column, so a selection written with any of the three
     * names refers to the one stored sender value.
     */
    public static final String COLUMN_NAME_FROM_ID = COLUMN_NAME_FROM_JID;
    public static final String COLUMN_NAME_FROM_PUBLIC_TOKEN = COLUMN_NAME_FROM_JID;
    public static final String COLUMN_NAME_FOR_MESSAGE = "for_message";
    public static final String COLUMN_NAME_FOR_GROUP = "for_group";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_XMPP_IDS = "xmpp_ids";
    public static final String COLUMN_NAME_REACTEE_ID = "reactee_id";

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String COMMA_SEP = ",";

    /**
     * IF NOT EXISTS lets onUpgrade call onCreate on an existing database without error, and
     * INTEGER PRIMARY KEY makes _id the rowid, so inserts that omit it get a fresh id.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + COLUMN_NAME_ID + " INTEGER PRIMARY KEY," +
                    COLUMN_NAME_REACTION + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_FROM_JID + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_FOR_MESSAGE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_STATUS + INT_TYPE + COMMA_SEP +
                    COLUMN_NAME_XMPP_IDS + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_REACTEE_ID + TEXT_TYPE +
                    ")";
    private static final String SQL_CREATE_INDEX_MESSAGE_ID = "CREATE INDEX IF NOT EXISTS message_id_idx ON reactionevent(for_message)";
    /**
     * Has no IF EXISTS, so it runs only after the table has been read. Dropping the table also
     * removes message_id_idx, which is why the index is created again afterwards.
     */
    public static final String SQL_DROP_TABLE = "DROP TABLE " + TABLE_NAME;
    private static final String SQL_ALTER_ADD_XMPP_IDS = "ALTER TABLE " +
            ReactionEventSQL.TABLE_NAME + " ADD COLUMN " + ReactionEventSQL.COLUMN_NAME_XMPP_IDS + TEXT_TYPE;
    private static final String SQL_ALTER_ADD_REACTEE_ID = "ALTER TABLE " +
            ReactionEventSQL.TABLE_NAME + " ADD COLUMN " + ReactionEventSQL.COLUMN_NAME_REACTEE_ID + TEXT_TYPE;

    public ReactionEventSQL(Context ctx)
    {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
        db.execSQL(SQL_CREATE_INDEX_MESSAGE_ID);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version checks are not exclusive, so an older file falls through every later step in
        // order.
        if (oldVersion < 3) {
            onCreate(db);
            // The table may still have the initial layout, so check.
            upgradeInitialImplementationIfNeeded(db);
        }
        if (oldVersion < 4) {
            try {
                // The empty catch absorbs the duplicate-column error raised when the step below 3
                // has just created the full table, which already includes xmpp_ids.
                db.execSQL(SQL_ALTER_ADD_XMPP_IDS);
            } catch (SQLiteException e) {}
        }
        if (oldVersion < 6) {
            // upgrade to version 6
            upgradeToVersion6(db);
        }
        if (oldVersion < 7) {

            try {
                // For the same reason as xmpp_ids, a table created by onCreate during this upgrade
                // already has reactee_id, and the failed ALTER is ignored.
                db.execSQL(SQL_ALTER_ADD_REACTEE_ID);
            } catch (SQLiteException e) {}
        }

    }

    /**
     * Left empty so that opening a file with a newer version keeps its schema, instead of the
     * default SQLiteOpenHelper behaviour of throwing on downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void upgradeInitialImplementationIfNeeded(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE_NAME + ")", null);
        try {
            int nameColumnIndex = cursor.getColumnIndexOrThrow("name");
            int typeColumnIndex = cursor.getColumnIndexOrThrow("type");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameColumnIndex);
                String type = cursor.getString(typeColumnIndex);
                if (name.equals(COLUMN_NAME_REACTION)) {
                    // In the initial layout the reaction column was an INT
                    // code point, so check if this is the older table.
                    if (type.equals("INT")) {
                        // older table so
                        cursor.close();
                        // Clearing the reference makes the final check skip the cursor that is
                        // already closed.
                        cursor = null;
                        upgradeInitialImplementation(db);
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any failure, including one thrown by the conversion, is printed and the upgrade
            // carries on with its later steps.
            e.printStackTrace();
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    /**
     * Rebuilds the table from its old rows: xmpp_ids and reactee_id are not copied and new row ids
     * are assigned. An empty table only has its cursor closed and keeps its old layout.
     */
    public void upgradeInitialImplementation(SQLiteDatabase db) {
        ArrayList<ContentValues> contentValues = new ArrayList<>();
        // Only active reactions are kept; the sender is kept only when it is this user.
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToNext()) {
            int index_reaction;
            int index_fromID;
            int index_messageID;
            int index_status;
            try {
                index_reaction = cursor.getColumnIndexOrThrow(COLUMN_NAME_REACTION);
                index_fromID = cursor.getColumnIndexOrThrow(COLUMN_NAME_FROM_JID);
                index_messageID = cursor.getColumnIndexOrThrow(COLUMN_NAME_FOR_MESSAGE);
                index_status = cursor.getColumnIndexOrThrow(COLUMN_NAME_STATUS);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
            do {
                if(cursor.getInt(index_status) == 1)
                {
                    // Reaction from.
                    String fromId = cursor.getString(index_fromID);
                    // Messageid
                    String msgID = cursor.getString(index_messageID);
                    // Get the reaction
                    int reactionchar = cursor.getInt(index_reaction);
                    String reaction;
                    try {
                        // Turns the stored code point into its one- or two-char string. A value
                        // outside the Unicode range, such as -5, throws and is kept as the decimal
                        // text -5.
                        reaction = new String(Character.toChars(reactionchar));
                    } catch (IllegalArgumentException e) {
                        reaction = Integer.toString(reactionchar);
                    }
                    ContentValues cv = new ContentValues();

                    cv.put(COLUMN_NAME_REACTION, reaction);
                    cv.put(COLUMN_NAME_FOR_MESSAGE, msgID);
                    cv.put(COLUMN_NAME_STATUS, 1);
                    if (MyInfo.getMyJID().equals(fromId)) {
                        cv.put(COLUMN_NAME_FROM_JID, fromId);
                    }
                    else {
                        cv.put(COLUMN_NAME_FROM_JID, (String) null);
                    }
                    contentValues.add(cv);
                }
            } while (cursor.moveToNext());
            cursor.close();
            cursor = null;
            // The rows are already collected in memory, since the old table no longer exists once
            // the drop runs.
            db.execSQL(SQL_DROP_TABLE);

            db.execSQL(SQL_CREATE_ENTRIES);

            try {
                // All inserts share one transaction, so a failure rolls every one back; the
                // exception is printed and the recreated table is left empty.
                db.beginTransaction();
                for (ContentValues cv : contentValues) {
                    db.insert(TABLE_NAME, null, cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.execSQL(SQL_CREATE_INDEX_MESSAGE_ID);
        }
        else {
            cursor.close();
        }
    }
    /**
     * Moves the user's own reactions from their public token to their JID. Matching row ids are
     * gathered first, then each row's from_jid is rewritten by id inside one transaction.
     */
    public void upgradeToVersion6(SQLiteDatabase db) {
        ArrayList<ContentValues> contentValues = new ArrayList<>();
        String myID = MyInfo.getMyJID();
        String myPT = MyInfo.getMyPublicToken();
        // Select the reactions stored under my public token.
        String query = "SELECT "+COLUMN_NAME_FROM_ID+","+COLUMN_NAME_ID+" FROM " + TABLE_NAME + " WHERE "+COLUMN_NAME_FROM_ID+" = ?";
        // The loop below checks the token again even though this query already filters on it.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(myPT)});

        if (cursor.moveToNext()) {
            int index_fromID;
            int index_rowID;
            try {
                index_fromID = cursor.getColumnIndexOrThrow(COLUMN_NAME_FROM_ID);
                index_rowID = cursor.getColumnIndexOrThrow(COLUMN_NAME_ID);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
            do {
                    // Reaction from.
                    String fromId = cursor.getString(index_fromID);
                    // Must be my public token. we were expecting this
                    if (myPT.equals(fromId)) {
                        // Get the row id
                        long rowID = cursor.getLong(index_rowID);
                        ContentValues cv = new ContentValues();
                        // The row id travels inside cv to build the where clause, and the update
                        // also writes it back unchanged.
                        cv.put(COLUMN_NAME_ID, rowID);
                        cv.put(COLUMN_NAME_FROM_ID, myID);
                        contentValues.add(cv);
                    }

            } while (cursor.moveToNext());
            cursor.close();
            cursor = null;

            // Replace the public token with my JID in those rows.
            try {
                db.beginTransaction();
                for (ContentValues cv : contentValues) {
                    String whereClause = COLUMN_NAME_ID + " = " + cv.getAsLong(COLUMN_NAME_ID);
                    db.update(TABLE_NAME, cv, whereClause, null);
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
