/*
 * Stores and reads per-message reactions in the reactionevent table defined by ReactionEventSQL,
 * turning the ReactionEventObj carried on a ChatHistoryRow into rows and back. The ProximityORM
 * overrides keep the lock, the reference count and both database handles in static fields, so
 * every instance of this class shares one pair of handles and one lock. When a reaction has a
 * sender, a write updates the single row for that sender, message and reaction by adding the
 * incoming status to the stored one, so a row's status acts as a running total. Reads return only
 * rows whose total is above zero, except getReactionXMPPIDs. Each public method takes the lock
 * before touching the database and releases it after closing its cursor.
 */
package com.zalleria.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReactionEvent extends ProximityORM {
    public static final String TAG = "ReactionEventORM";

    public static final long REACTION_NO_CHANGE = -1;

    private static Lock reactionDBLock = new ReentrantLock(); // Serializes access to the databases.
    /**
     * Count of current users of the shared handles, touched only through getRefCount and
     * alterRefCount.
     */
    private static int openRefCount = 0;
    /**
     * Cached handles, null until first requested and set back to null by freeDBs.
     */
    private static SQLiteDatabase rDB, wDB;

    public ReactionEvent(Context ctx)
    {
        super(ctx);
    }

    @Override
    SQLiteOpenHelper getOpener(Context ctx) {
        // Each call builds a new helper, so any sharing comes from the static handles cached below
        // rather than from the helper.
        return new ReactionEventSQL(ctx);
    }

    @Override
    protected SQLiteDatabase getReadableDatabase(SQLiteOpenHelper dbHelper) {
        // Asks the helper for a handle only when the cached one is missing or has been closed;
        // otherwise it reuses the cached one, so repeated calls return the same handle.
        if (rDB == null || rDB.isOpen() == false)
            rDB = dbHelper.getReadableDatabase();
        return rDB;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase(SQLiteOpenHelper dbHelper) {
        if (wDB == null || wDB.isOpen() == false)
            wDB = dbHelper.getWritableDatabase();
        return wDB;
    }

    @Override
    protected Lock getLock() {
        // Created with the class and reused by every instance.
        if (reactionDBLock == null) {
            reactionDBLock = new ReentrantLock();
        }
        return reactionDBLock;
    }

    @Override
    protected int getRefCount() {
        return openRefCount;
    }

    @Override
    protected void alterRefCount(int newCount) {
        openRefCount = newCount;
    }

    @Override
    protected void freeDBs() {
        // Drops the cached references without closing them, so the next getReadableDatabase or
        // getWritableDatabase call fetches handles from the helper again.
        rDB = null;
        wDB = null;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    // Add an event on this message.
    public void addEvent(ChatHistoryRow row, String xmppIds)
    {

        // A row without a reaction object writes nothing.
        ReactionEventObj reaction = row.reactionEventObj;
        if (reaction != null) {
            ContentValues cv = new ContentValues();
            cv.put(ReactionEventSQL.COLUMN_NAME_REACTION, reaction.reaction);
            cv.put(ReactionEventSQL.COLUMN_NAME_FROM_JID, reaction.fromID);
            cv.put(ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE, reaction.messageID);
            cv.put(ReactionEventSQL.COLUMN_NAME_STATUS, reaction.status);
            cv.put(ReactionEventSQL.COLUMN_NAME_XMPP_IDS, xmppIds);
            cv.put(ReactionEventSQL.COLUMN_NAME_REACTEE_ID, reaction.reacteeID);
            if (reaction.fromID == null) {
                // No sender, so always insert a new row.
                lock();
                long id = getWDB().insert(ReactionEventSQL.TABLE_NAME, null, cv);
                unlock();
                // Stores the new row id back on the reaction object; SQLiteDatabase.insert returns
                // -1 when the insert fails.
                reaction.setId(id);
            }
            else {
                // Ensure that we keep only one reaction.
                String[] cols = new String[]{ReactionEventSQL.COLUMN_NAME_ID,
                        ReactionEventSQL.COLUMN_NAME_STATUS};
                String selection = ReactionEventSQL.COLUMN_NAME_FROM_JID + "=?" +
                        " AND "
                        + ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE + "=?" +
                        " AND " + ReactionEventSQL.COLUMN_NAME_REACTION + "=?";
                String[] selectionArgs = {String.valueOf(reaction.fromID),
                        String.valueOf(reaction.messageID), String.valueOf(reaction.reaction)};
                lock();
                SQLiteDatabase wDB = getWDB();
                // The limit of 1 means the loop below runs at most once, even if several rows for
                // this sender, message and reaction already exist.
                Cursor cursor = wDB.query(ReactionEventSQL.TABLE_NAME, cols, selection, selectionArgs, null, null, null, "1");
                while (cursor.moveToNext()) {
                    long eventID = cursor.getLong(cursor.getColumnIndex(ReactionEventSQL.COLUMN_NAME_ID));
                    // The stored status plus the incoming status gives the new total. For example,
                    // a stored 1 plus an incoming -1 gives 0: that 0 is written back, getEvents
                    // then hides the row, and the reaction's id is left unchanged because only
                    // totals above 0 set it.
                    int status = cursor.getInt(cursor.getColumnIndex(ReactionEventSQL.COLUMN_NAME_STATUS)) + reaction.status;
                    if(status > 0) {
                        reaction.setId(eventID);
                    }
                    // Replaces the caller's status in cv with the total, and the update also
                    // rewrites every other column of the matched row, including xmppIds.
                    cv.put(ReactionEventSQL.COLUMN_NAME_STATUS, status);
                    String sel = ReactionEventSQL.COLUMN_NAME_ID + "=" + eventID;
                    wDB.update(ReactionEventSQL.TABLE_NAME, cv, sel, null);
                }
                // With no match the loop never ran, so cv still holds the caller's status from the
                // first put, and the new row starts with that value.
                if (cursor.getCount() == 0)
                {
                    // We don't have it yet so add it
                    long id = wDB.insert(ReactionEventSQL.TABLE_NAME, null, cv);
                    reaction.setId(id);
                }
                cursor.close();
                unlock();
            }
        }

    }

    // Remove an event on this message.
    public void removeEvent(ChatHistoryRow row, String xmppIds)
    {
        ReactionEventObj reaction = row.reactionEventObj;

        if (reaction != null) {
            if (reaction.getFromID() == null) {
                // No sender, so delete one matching row.
                String sql = "DELETE FROM " + ReactionEventSQL.TABLE_NAME + " WHERE "
                        + ReactionEventSQL.COLUMN_NAME_ID + " IN (" + "SELECT " + ReactionEventSQL.COLUMN_NAME_ID + " FROM "
                        + ReactionEventSQL.TABLE_NAME + " WHERE "
                        + ReactionEventSQL.COLUMN_NAME_FROM_ID + " IS NULL AND "
                        + ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE + "=?"
                        + " AND " + ReactionEventSQL.COLUMN_NAME_REACTION + "=? LIMIT 1)";
                // Arguments bind in order to for_message, then reaction. The subquery's LIMIT 1
                // lets the outer IN match at most one id, so only one of several identical
                // sender-less rows is removed, and status is never consulted.
                Object[] bindArgs = {String.valueOf(reaction.getMessageID()), String.valueOf(reaction.getReaction())};
                lock();
                getWDB().execSQL(sql, bindArgs);
                unlock();
            } else {
                String[] cols = new String[]{ReactionEventSQL.COLUMN_NAME_ID,
                        ReactionEventSQL.COLUMN_NAME_STATUS};

                // Ensure that we keep only one reaction.
                ContentValues cv = new ContentValues();
                // Unlike addEvent, cv starts without a status, so the update writes only the
                // computed total and the insert below sets the status explicitly.
                cv.put(ReactionEventSQL.COLUMN_NAME_REACTION, reaction.reaction);
                cv.put(ReactionEventSQL.COLUMN_NAME_FROM_JID, reaction.fromID);
                cv.put(ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE, reaction.messageID);
                cv.put(ReactionEventSQL.COLUMN_NAME_XMPP_IDS, xmppIds);
                cv.put(ReactionEventSQL.COLUMN_NAME_REACTEE_ID, reaction.reacteeID);
                String selection = ReactionEventSQL.COLUMN_NAME_FROM_JID + "=?" + " AND " + ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE + "=?" + " AND " + ReactionEventSQL.COLUMN_NAME_REACTION + "=?";
                String[] selectionArgs = {String.valueOf(reaction.getFromID()),
                        String.valueOf(reaction.getMessageID()), String.valueOf(reaction.getReaction())};
                lock();
                SQLiteDatabase wDB = getWDB();
                Cursor cursor = wDB.query(ReactionEventSQL.TABLE_NAME, cols, selection, selectionArgs, null, null, null, "1");
                while (cursor.moveToNext()) {
                    long eventID = cursor.getLong(cursor.getColumnIndex(ReactionEventSQL.COLUMN_NAME_ID));
                    // Same running total as addEvent, but a total of exactly 0 still records the
                    // row id on the reaction. For example, a stored 1 plus -1 gives 0 and sets the
                    // id, while a stored 0 plus -1 gives -1 and does not.
                    int status = cursor.getInt(cursor.getColumnIndex(ReactionEventSQL.COLUMN_NAME_STATUS)) + reaction.status;
                    if(status >= 0) {
                        reaction.setId(eventID);
                    }
                    cv.put(ReactionEventSQL.COLUMN_NAME_STATUS, status);
                    String sel = ReactionEventSQL.COLUMN_NAME_ID + "=" + eventID;
                    wDB.update(ReactionEventSQL.TABLE_NAME, cv, sel, null);
                }
                // When no row exists yet, one is inserted holding just the incoming status, and
                // its new id is not stored back on the reaction.
                if (cursor.getCount() == 0) {
                    // We don't have it yet so add it
                    cv.put(ReactionEventSQL.COLUMN_NAME_STATUS, reaction.status);
                    wDB.insert(ReactionEventSQL.TABLE_NAME, null, cv);
                }
                cursor.close();
                unlock();
            }
        }
    }

    public List<ReactionEventObj> getEvents(String messageID)
    {
        // Only rows with a positive total count as present, and getEventsCommon returns them in
        // ascending id order.
        String selection = ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE + "=?" + " AND " + ReactionEventSQL.COLUMN_NAME_STATUS + ">0";
        return getEventsCommon(selection, new String[]{String.valueOf(messageID)});
    }
    /**
     * Returns the xmpp_ids text of the first row the query yields for this message, reaction and
     * sender, whatever its status, or null when nothing matches.
     */
    public String getReactionXMPPIDs(String messageID, String fromJID, String reaction)
    {
        String ret = null;
        String selection = ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE + "=?"
                + " AND " + ReactionEventSQL.COLUMN_NAME_REACTION + "=?"
                + " AND " + ReactionEventSQL.COLUMN_NAME_FROM_ID + "=?";
        // Arguments follow the placeholder order (message, reaction, sender), which differs from
        // the parameter order.
        String[] selectionArgs = {String.valueOf(messageID), String.valueOf(reaction), String.valueOf(fromJID)};

        String[] cols = {ReactionEventSQL.COLUMN_NAME_XMPP_IDS};
        lock();
        Cursor cur = getRDB().query(ReactionEventSQL.TABLE_NAME, cols, selection, selectionArgs, null, null, null, null);
        if (cur.moveToFirst()) {
            try {
                int index = cur.getColumnIndexOrThrow(ReactionEventSQL.COLUMN_NAME_XMPP_IDS);
                ret = cur.getString(index);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        cur.close();
        unlock();
        return ret;
    }
    /**
     * True only when at least one row for this message, reaction and sender has a status above 0.
     */
    public boolean isReactionExists(String messageID, String fromJID, String reaction)
    {
        String selection = ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE + "=?"
                + " AND " + ReactionEventSQL.COLUMN_NAME_REACTION + "=?"
                + " AND " + ReactionEventSQL.COLUMN_NAME_FROM_ID + "=?"
                + " AND " + ReactionEventSQL.COLUMN_NAME_STATUS + ">0";
        String[] selectionArgs = {String.valueOf(messageID), String.valueOf(reaction), String.valueOf(fromJID)};

        String[] cols = {ReactionEventSQL.COLUMN_NAME_ID};
        String sortOrder = ReactionEventSQL.COLUMN_NAME_ID + " ASC";
        lock();
        Cursor cur = getRDB().query(ReactionEventSQL.TABLE_NAME, cols, selection, selectionArgs, null, null, sortOrder, null);
        boolean exists = cur.getCount() > 0;
        cur.close();
        unlock();
        return exists;
    }
    /**
     * Matches the row id as text and returns null when the row is missing or its total is 0 or
     * below.
     */
    public ReactionEventObj getEventByID(String id)
    {
        String selection = ReactionEventSQL.COLUMN_NAME_ID + "=?"
                + " AND " + ReactionEventSQL.COLUMN_NAME_STATUS + ">0";
        List<ReactionEventObj> events = getEventsCommon(selection, new String[]{String.valueOf(id)});
        return events.size() > 0 ? events.get(0) : null;
    }
    /**
     * Shared reader. It runs the selection while holding the lock, builds one ReactionEventObj per
     * row in ascending id order, and returns an empty list when nothing matches. The xmpp_ids
     * column is not among the columns read.
     */
    private List<ReactionEventObj> getEventsCommon(String selection, String[] selectionArgs) {
        String[] cols = {ReactionEventSQL.COLUMN_NAME_ID, ReactionEventSQL.COLUMN_NAME_REACTION, ReactionEventSQL.COLUMN_NAME_FROM_ID, ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE, ReactionEventSQL.COLUMN_NAME_STATUS, ReactionEventSQL.COLUMN_NAME_REACTEE_ID};
        String sortOrder = ReactionEventSQL.COLUMN_NAME_ID + " ASC";

        lock();
        Cursor cur = getRDB().query(ReactionEventSQL.TABLE_NAME, cols,
                selection, selectionArgs, null, null, sortOrder, null);
        cur.moveToFirst();
        int count = cur.getCount();

        List<ReactionEventObj> events = new ArrayList<>();

        // Each position from 0 to count-1 is visited directly, so an empty result skips the loop
        // and yields an empty list.
        for (int i = 0; i < count; i ++) {
            cur.moveToPosition(i);

            long eventID = cur.getLong(cur.getColumnIndex(ReactionEventSQL.COLUMN_NAME_ID));
            ReactionEventObj event = new ReactionEventObj();
            event.setId(eventID);
            event.reaction = cur.getString(cur.getColumnIndex(ReactionEventSQL.COLUMN_NAME_REACTION));
            event.fromID = cur.getString(cur.getColumnIndex(ReactionEventSQL.COLUMN_NAME_FROM_ID));
            event.reacteeID = cur.getString(cur.getColumnIndex(ReactionEventSQL.COLUMN_NAME_REACTEE_ID));
            event.messageID = cur.getString(cur.getColumnIndex(ReactionEventSQL.COLUMN_NAME_FOR_MESSAGE));
            event.status = cur.getInt(cur.getColumnIndex(ReactionEventSQL.COLUMN_NAME_STATUS));
            events.add(event);
        }
        cur.close();
        unlock();
        return events;
    }


}
