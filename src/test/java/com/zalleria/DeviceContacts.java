/*
 * An address book in an in-memory SQLite database, registered under the contacts authority so the
 * app's contact queries reach it. onCreate builds two tables. addPerson writes a raw contact and
 * then its name and phone rows through insert. Every query, insert, update and delete maps the
 * URI's path to a table with table(), and each write then notifies observers of the contacts URI.
 */
package com.zalleria;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * The device's address book (the system contacts provider, which Robolectric lacks): raw contacts
 * with their name and phone rows, the phone list joined with names and accounts, and a change
 * notification on the contacts URI after each write.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * Serves as the table for /data/phones. It yields each phone row of a raw contact not marked
     * deleted, with that contact's account and a display_name taken from its name row, which is
     * null if it has none.
     */
    private static final String PHONES = "(SELECT d.data1 AS data1, d.data2 AS data2, r.account_type AS account_type,"
            + " r.account_name AS account_name, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
            + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
            + " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND r.deleted = 0)";

    private SQLiteDatabase db;

    /** Installs the address book on the device; returns it. */
    public static DeviceContacts install() {
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database, so its contents live only as long as this
        // provider.
        db = SQLiteDatabase.create(null);
        // deleted defaults to 0, so raw contacts inserted without it still show in PHONES.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
        return true;
    }

    /** A person the user saves in a Google account of the phone, as the contacts app does. */
    public void addPerson(String name, String number) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        // The new raw contact's id is read back from the URI that insert returns, and both data
        // rows point at it.
        long id = rowId(insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phoneRow.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(Phone.NUMBER, number);
        insert(ContactsContract.Data.CONTENT_URI, phoneRow);
    }

    private static long rowId(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Maps a path to a table, for example "/raw_contacts/5" to raw_contacts and "/data/phones" to
     * the PHONES subquery. Any other path, such as "/data", maps to data.
     */
    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/raw_contacts")) {
            return "raw_contacts";
        }
        return path.startsWith("/data/phones") ? PHONES : "data";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // SQLiteQueryBuilder puts this string after FROM, so the parenthesised PHONES subquery
        // works as a table.
        builder.setTables(table(uri));
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the insert fails, and that value then becomes the
        // URI's last segment.
        long id = db.insert(table(uri), null, values);
        changed();
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table.equals("raw_contacts")) {
            // A raw contact's data rows go first. The same selection runs as a subquery, which
            // must still find the raw rows, so this has to happen before they are deleted.
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs);
        }
        int count = db.delete(table, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Reports no MIME type for any URI.
        return null;
    }

    private void changed() {
        // Notifies the contacts URI whichever table changed, so one observer there sees every
        // write.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
