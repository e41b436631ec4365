/*
 * Shares a reference-counted SQLite helper among subclass instances, with the count, lock and
 * cleanup supplied by the subclass. Each instance counts up when it opens and counts down on
 * release; the handles close and freeDBs runs only when the count reaches zero. Callers take
 * lock(), use getRDB or getWDB, then call unlock(). If a handle is requested after release, it is
 * reopened for that one access and closed again in unlock.
 */
package com.zalleria.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.locks.Lock;

public abstract class ProximityORM {
    /**
     * Set when getRDB or getWDB had to reopen after release, so that unlock closes that extra
     * reference.
     */
    private boolean closeRequired = false;
    private Context ctx;
    private SQLiteDatabase rORMDB;
    private SQLiteDatabase wORMDB;
    private SQLiteOpenHelper mDBHelper;

    public ProximityORM(Context c)
    {
        ctx = c;
        // Opening under the subclass lock keeps the increment of the reference count from racing
        // with other instances.
        getLock().lock();
        try {
            openDB();
        } finally {
            getLock().unlock();
        }
    }

    private void openDB()
    {
        Log.i( getTag(), "openDB() " + toString() );
        mDBHelper      = getOpener( ctx );
        rORMDB = getReadableDatabase( mDBHelper );
        wORMDB = getWritableDatabase( mDBHelper );
        alterRefCount( getRefCount()+1 );
    }

    /**
     * Handles close only when this instance's decrement brings the shared count to zero; otherwise
     * other instances still use the database.
     */
    private void closeDB()
    {
        alterRefCount( getRefCount()-1 );
        if ( 0 == getRefCount() )
        {
            Log.i( getTag(), "closeDB()" );
            if ( rORMDB != null && rORMDB.isOpen() )
                rORMDB.close();
            if ( wORMDB != null && wORMDB.isOpen() )
                wORMDB.close();
            if ( mDBHelper != null )
                mDBHelper.close();
            rORMDB = null;
            wORMDB = null;
            mDBHelper = null;
            freeDBs();
        }
    }

    abstract String getTag();
    abstract SQLiteOpenHelper getOpener( Context ctx );
    protected abstract SQLiteDatabase getReadableDatabase( SQLiteOpenHelper opener );
    protected abstract SQLiteDatabase getWritableDatabase( SQLiteOpenHelper opener );
    protected abstract int  getRefCount();
    protected abstract void alterRefCount( int c );
    protected abstract void freeDBs();
    protected abstract Lock getLock();

    /**
     * A closed or released handle is reopened and marked for closing, which raises the reference
     * count by one until unlock runs.
     */
    protected SQLiteDatabase getRDB() {
        SQLiteDatabase ret = null;
        if ( rORMDB != null && rORMDB.isOpen() )
            ret = rORMDB;
        else {
            Log.w(getTag(), "getRDB() post release!");
            // major usage error going on, record and re-open for safety
            openDB();
            closeRequired = true;
            ret = rORMDB;
        }
        return ret;
    }

    private void closeIfRequried()
    {
        if ( closeRequired ) {
            Log.w(getTag(), "closing one off DB access!");
            closeRequired = false;
            closeDB();
        }
    }

    protected SQLiteDatabase getWDB() {
        SQLiteDatabase ret = null;
        if ( wORMDB != null && wORMDB.isOpen() )
            ret = wORMDB;
        else {
            Log.w(getTag(), "getWDB() post release!");
            // major usage error going on, record and re-open for safety
            openDB();
            closeRequired = true;
            ret = wORMDB;
        }
        return ret;
    }

    public void release()
    {
        getLock().lock();
        closeDB();
        getLock().unlock();
    }

    protected void lock()
    {
        getLock().lock();
    }

    /**
     * The one-off close must run before the lock is released, so that it happens under the same
     * lock as the reopen.
     */
    protected void unlock()
    {
        closeIfRequried();
        getLock().unlock();
    }
}
