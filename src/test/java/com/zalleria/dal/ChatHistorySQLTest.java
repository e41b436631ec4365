/*
 * Checks the chat history table's columns after a fresh create and after an upgrade from an older
 * schema. The upgrade test builds the old table and an extra index by hand, runs onUpgrade on that
 * database, then checks that later columns exist and the extra index is gone.
 */
package com.zalleria.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatHistorySQLTest {

    private static Set<String> columns(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + ChatHistorySQL.TABLE_NAME + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }

    @Test
    public void freshDatabaseHasTheReactionColumnThatOnlyAnAlterAdds() {
        SQLiteDatabase db = new ChatHistorySQL(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Set<String> names = columns(db);
        assertTrue(names.contains(ChatHistorySQL.COLUMN_NAME_CONTAIN_REACTION));
        assertTrue(names.contains(ChatHistorySQL.COLUMN_NAME_XMPP_ID));
    }

    @Test
    public void upgradeFromAnOldVersionAddsTheLaterColumnsAndRebuildsIndices() {
        // An in-memory database (null path), so the old schema built below is all the upgrade
        // starts from.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + ChatHistorySQL.TABLE_NAME + " (_id INTEGER PRIMARY KEY, xmppid TEXT,"
                + " contactjid TEXT, publictoken TEXT, timestamp INT, deliverystatus INT)");
        db.execSQL("CREATE INDEX old_index ON " + ChatHistorySQL.TABLE_NAME + " (contactjid)");
        // Upgrades from version 54 to the current version on the hand-built database.
        new ChatHistorySQL(RuntimeEnvironment.getApplication()).onUpgrade(db, 54, ChatHistorySQL.DATABASE_VERSION);
        Set<String> names = columns(db);
        assertTrue(names.contains(ChatHistorySQL.COLUMN_NAME_MENTIONS));
        assertTrue(names.contains(ChatHistorySQL.COLUMN_NAME_READ_JIDS));
        assertTrue(names.contains(ChatHistorySQL.COLUMN_NAME_RAW_XML));
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='index' AND name='old_index'", null)) {
            assertTrue(c.getCount() == 0);
        }
    }
}
