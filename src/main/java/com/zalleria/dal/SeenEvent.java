/*
 * Stores and reads contact sighting events in the seenevent table through the ProximityORM base
 * class. The overrides give that base class static read and write handles, one static lock and one
 * static reference count, so every SeenEvent instance shares the same connections and counter.
 * Each insert or query runs between lock() and unlock() and takes its database from getWDB() or
 * getRDB(). addEvent turns a SeenEventObj into a row and writes the new id back into it. getEvents
 * turns rows back into objects, newest first, and can refill objects the caller already holds.
 */
package com.zalleria.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SeenEvent extends ProximityORM {
    public static final String TAG = "SeenEventORM";

    private static SQLiteDatabase rDB;
    private static SQLiteDatabase wDB;
    private static Lock dbLock = new ReentrantLock();
    private static int openRefCount = 0;

    public SeenEvent(Context ctx) {
        super(ctx);
    }

    /**
     * Returns a new SeenEventSQL helper on each call, while the handles opened from it are kept in
     * the static fields.
     */
    @Override
    SQLiteOpenHelper getOpener(Context ctx) {
        return new SeenEventSQL(ctx);
    }

    @Override
    protected SQLiteDatabase getReadableDatabase(SQLiteOpenHelper dbHelper) {
        // A handle that is null, or one that has been closed, is replaced by a fresh one from the
        // helper. Otherwise every instance gets the same static handle.
        if(rDB == null || !rDB.isOpen()) {
            rDB = dbHelper.getReadableDatabase();
        }
        return rDB;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase(SQLiteOpenHelper dbHelper) {
        // Same reuse rule as the read handle, kept in its own static field.
        if(wDB == null || !wDB.isOpen()) {
            wDB = dbHelper.getWritableDatabase();
        }
        return wDB;
    }

    @Override
    protected Lock getLock() {
        // Created once with the class and then reused by all instances.
        if (dbLock == null) {
            dbLock = new ReentrantLock();
        }
        return dbLock;
    }

    @Override
    protected int getRefCount() {
        return openRefCount;
    }

    /**
     * Replaces the shared static count outright rather than adding to it, so callers pass the full
     * new value.
     */
    @Override
    protected void alterRefCount(int newCount) {
        openRefCount = newCount;
    }

    @Override
    protected void freeDBs() {
        // Only drops the references. The next getReadableDatabase or getWritableDatabase call then
        // asks the helper for new handles.
        rDB = null;
        wDB = null;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    //Add the event to the history
    public void addEvent(SeenEventObj event) {
        // event.timestamp must be set, because a null timestamp makes getTime() throw before the
        // lock is taken. Location fields are copied as they are, so an event with no location is
        // stored with 0 in each float.
        ContentValues values = new ContentValues();
        values.put(SeenEventSQL.COLUMN_NAME_CONTACT_ID, event.contactid);
        values.put(SeenEventSQL.COLUMN_NAME_CONTACT_JID, event.jid);
        values.put(SeenEventSQL.COLUMN_NAME_CONTACT_PUBLIC_TOKEN, event.publictoken);
        values.put(SeenEventSQL.COLUMN_NAME_CONTACT_TEMP_TOKEN, event.temptoken);
        values.put(SeenEventSQL.COLUMN_NAME_TIME, event.timestamp.getTime());
        values.put(SeenEventSQL.COLUMN_NAME_EVENT_TYPE, event.getEventType());
        values.put(SeenEventSQL.COLUMN_NAME_LATITUDE, event.latitude);
        values.put(SeenEventSQL.COLUMN_NAME_LONGITUDE, event.longitude);
        values.put(SeenEventSQL.COLUMN_NAME_LOCATION_ACCURACY, event.location_accuracy);
        values.put(SeenEventSQL.COLUMN_NAME_LOCATION_NAME, event.location_name);
        values.put(SeenEventSQL.COLUMN_NAME_LOCATION_ID, event.location_id);

        lock();
        // insert returns the new row id, or -1 if it fails, and that value becomes the event's id
        // in either case.
        long id = getWDB().insert(SeenEventSQL.TABLE_NAME, null, values);
        unlock();
        event.setId(id);
    }

    //get a list of the distinct contact id's that have seen events
    public List<Long> getContactHistory() {
        String[] projection = {
                SeenEventSQL.COLUMN_NAME_CONTACT_ID,
        };


        Log.d("SQL", "Querying SeenEventSQL getContactHistory");
        lock();
        // distinct=true with grouping on contact_id yields each contact id once, in no set order.
        // An empty table gives an empty list.
        Cursor cur = getRDB().query(true, SeenEventSQL.TABLE_NAME, projection, null, null, projection[0], null, null, null);
        cur.moveToFirst();
        List<Long> results = new ArrayList<Long>();
        for (int i = 0; i < cur.getCount(); i++) {
            cur.moveToPosition(i);
            results.add(cur.getLong(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_CONTACT_ID)));
        }
        cur.close();
        unlock();
        return results;
    }

    //Gets the 100 most recent seen events for the contact
    public List<SeenEventObj> getContactLatestHistory(ContactObj contact) {
        // Builds the where clause by concatenation, so contact id 42 gives contact_id=42. Results
        // are newest first, capped at 100, and no cached objects are reused.
        return getEvents(SeenEventSQL.COLUMN_NAME_CONTACT_ID + "=" + contact.getId(), 100, null);
    }


    //Queries a where, and returns matching results
    public List<SeenEventObj> getEvents(String where, int limit, List<SeenEventObj> cachedObjects) {
        String[] projection = {
                SeenEventSQL.COLUMN_NAME_ID,
                SeenEventSQL.COLUMN_NAME_CONTACT_ID,
                SeenEventSQL.COLUMN_NAME_CONTACT_JID,
                SeenEventSQL.COLUMN_NAME_CONTACT_PUBLIC_TOKEN,
                SeenEventSQL.COLUMN_NAME_CONTACT_TEMP_TOKEN,
                SeenEventSQL.COLUMN_NAME_TIME,
                SeenEventSQL.COLUMN_NAME_EVENT_TYPE,
                SeenEventSQL.COLUMN_NAME_LATITUDE,
                SeenEventSQL.COLUMN_NAME_LONGITUDE,
                SeenEventSQL.COLUMN_NAME_LOCATION_ACCURACY,
                SeenEventSQL.COLUMN_NAME_LOCATION_NAME,
                SeenEventSQL.COLUMN_NAME_LOCATION_ID,
        };


        Log.d("SQL", "Querying SeenEventSQL getContact Where: " + where);
        lock();
        // where is used as raw SQL with no bound arguments, and a null where matches every row.
        // Rows are ordered by the timestamp column descending and limit is passed as text, so a
        // limit of 20 returns at most the 20 latest matches.
        Cursor cur = getRDB().query(SeenEventSQL.TABLE_NAME, projection, where, null, null, null,
                SeenEventSQL.COLUMN_NAME_TIME+" DESC",
                ""+limit);
        cur.moveToFirst();
        List<SeenEventObj> results = new ArrayList<SeenEventObj>();
        // Indexes the caller's objects by their id cast to int, skipping null entries, so a
        // returned row with a matching id refills that object instead of creating a new one.
        SparseArray<SeenEventObj> cachedObjectLookup = new SparseArray<SeenEventObj>();
        if(cachedObjects!=null) {
            for (SeenEventObj cachedObject : cachedObjects) {
                if(cachedObject!=null) {
                    cachedObjectLookup.put((int) cachedObject.getId(), cachedObject);
                }
            }
        }
        for (int i = 0; i < cur.getCount(); i++) {
            cur.moveToPosition(i);
            long eventId = cur.getLong(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_ID));
            SeenEventObj row;
            // Example: if cachedObjects holds an event with id 7 and row 7 comes back, that same
            // instance is overwritten field by field and added to the result. Ids that are not
            // cached get fresh objects.
            if(cachedObjectLookup.get((int) eventId)!=null) {
                row = cachedObjectLookup.get((int) eventId);
            } else {
                row= new SeenEventObj();
                row.setId(eventId);
            }
            row.contactid = cur.getLong(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_CONTACT_ID));
            row.jid = cur.getString(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_CONTACT_JID));
            row.publictoken = cur.getString(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_CONTACT_PUBLIC_TOKEN));
            row.temptoken = cur.getString(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_CONTACT_TEMP_TOKEN));
            // Time is stored by addEvent as epoch milliseconds and is rebuilt into a Date here.
            row.timestamp = new Date(cur.getLong(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_TIME)));
            row.setEventType(cur.getInt(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_EVENT_TYPE)));
            row.latitude = cur.getFloat(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_LATITUDE));
            row.longitude = cur.getFloat(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_LONGITUDE));
            row.location_accuracy = cur.getFloat(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_LOCATION_ACCURACY));
            row.location_name = cur.getString(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_LOCATION_NAME));
            row.location_id = cur.getString(cur.getColumnIndex(SeenEventSQL.COLUMN_NAME_LOCATION_ID));

            results.add(row);
        }
        // The cursor is closed before the lock is released, so all reads from it happen while the
        // lock is held.
        cur.close();
        unlock();
        return results;
    }
}
