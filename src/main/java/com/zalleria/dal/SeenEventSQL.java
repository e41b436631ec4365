/*
 * Defines the seenevent table and opens SeenEvents.db for SeenEvent. onCreate creates the table
 * and an index on contact_id. onUpgrade reruns those statements for databases older than version
 * 51, and a downgrade leaves the file as it is.
 */
package com.zalleria.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SeenEventSQL extends SQLiteOpenHelper{
    public static final String TABLE_NAME = "seenevent";
    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_CONTACT_ID = "contact_id";
    public static final String COLUMN_NAME_CONTACT_JID = "jid";
    public static final String COLUMN_NAME_CONTACT_PUBLIC_TOKEN = "public_token";
    public static final String COLUMN_NAME_CONTACT_TEMP_TOKEN = "temp_token";
    public static final String COLUMN_NAME_TIME = "timestamp";
    public static final String COLUMN_NAME_EVENT_TYPE = "eventtype";
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    public static final String COLUMN_NAME_LONGITUDE = "longitude";
    public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
    public static final String COLUMN_NAME_LOCATION_NAME = "location_name";
    public static final String COLUMN_NAME_LOCATION_ID = "location_id";

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String FLOAT_TYPE = " REAL";
    private static final String COMMA_SEP = ",";
    /**
     * _id is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it on insert. IF NOT
     * EXISTS lets the statement run again on a database that already has the table, without an
     * error or a change.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME+ " (" +
                    COLUMN_NAME_ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    COLUMN_NAME_CONTACT_ID + INT_TYPE+COMMA_SEP+
                    COLUMN_NAME_CONTACT_JID+ TEXT_TYPE +COMMA_SEP+
                    COLUMN_NAME_CONTACT_PUBLIC_TOKEN+ TEXT_TYPE+COMMA_SEP+
                    COLUMN_NAME_CONTACT_TEMP_TOKEN+ TEXT_TYPE+COMMA_SEP+
                    COLUMN_NAME_TIME+ TEXT_TYPE+COMMA_SEP+
                    COLUMN_NAME_EVENT_TYPE+ INT_TYPE+COMMA_SEP +
                    COLUMN_NAME_LATITUDE+ FLOAT_TYPE+COMMA_SEP +
                    COLUMN_NAME_LONGITUDE+ FLOAT_TYPE+COMMA_SEP +
                    COLUMN_NAME_LOCATION_ACCURACY+ FLOAT_TYPE+COMMA_SEP +
                    COLUMN_NAME_LOCATION_NAME+ TEXT_TYPE+COMMA_SEP+
                    COLUMN_NAME_LOCATION_ID+ INT_TYPE+" )";
    /**
     * The index is named contact_id_idx and covers the contact_id filter and grouping that
     * SeenEvent queries use.
     */
    private static final String SQL_CREATE_INDEX_CONTACT_ID =
            "CREATE INDEX IF NOT EXISTS "+ COLUMN_NAME_CONTACT_ID +"_idx ON "+TABLE_NAME+"("+COLUMN_NAME_CONTACT_ID+")";
    public static final String DATABASE_NAME = "SeenEvents.db";
    /**
     * Raising this makes the helper call onUpgrade, but only old versions below 51 get the create
     * statements.
     */
    public static final int DATABASE_VERSION = 51;

    public SeenEventSQL(Context context){
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db){
        Log.d("SQL", "Creating SeenEvent");
        db.execSQL(SQL_CREATE_ENTRIES);
        db.execSQL(SQL_CREATE_INDEX_CONTACT_ID);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both statements use IF NOT EXISTS. An upgrade from, say, version 50 creates a missing
        // table and index but leaves the columns of an existing table unchanged, and versions 51
        // and up run nothing.
        if(oldVersion<51) {
            onCreate(db);
        }
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws. Opening a file written at
     * a higher version therefore does not fail and leaves its schema as found.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //nothing to do on downgrade
    }
}
