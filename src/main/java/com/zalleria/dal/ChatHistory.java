/*
 * Keeps chat messages in the SQLite table "chathistory" and gives the rest of the app typed reads
 * and writes over it. The ProximityORM hooks below share one set of static database handles, one
 * lock and one reference count across every instance. Writes go through rowToValues, which maps a
 * ChatHistoryRow onto columns. Most reads build a WHERE clause and pass it to
 * getChatHistory(String, int), the single place that turns cursor rows back into ChatHistoryRow
 * objects. The same table also holds raw non-permanent packets, which are marked by their delivery
 * status and read back separately as raw text.
 */
package com.zalleria.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.zalleria.xmpp.ProximityXMPPService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class ChatHistory extends ProximityORM {
	public static final String TAG = "ChatHistoryORM";
	
	public ChatHistory(Context c) {
		super(c);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

    /* Database Stuff */
    private static SQLiteDatabase rDB;
    /**
     * Both handles are static, so every ChatHistory instance reuses the same open connections
     * until freeDBs clears them.
     */
    private static SQLiteDatabase wDB;
    private static Lock dbLock = new ReentrantLock();
    /**
     * Static like the handles, so each instance reads and updates one shared count through
     * getRefCount and alterRefCount.
     */
    private static int openRefCount = 0;

    /**
     * Opens a new handle only when none is cached or the cached one has been closed. Otherwise the
     * shared one is returned.
     */
    @Override
	protected SQLiteDatabase getReadableDatabase(SQLiteOpenHelper dbHelp) {
		if (rDB == null || !rDB.isOpen())
			rDB = dbHelp.getReadableDatabase();
		
		return rDB;
	}

    @Override
	protected SQLiteDatabase getWritableDatabase(SQLiteOpenHelper dbHelp) {
		if (wDB == null || !wDB.isOpen())
			wDB = dbHelp.getWritableDatabase();
		
		return wDB;
	}

    @Override
	protected Lock getLock() {
		// Created once and then reused, so all instances serialise on the same lock.
		if (dbLock == null)
			dbLock = new ReentrantLock();
		
		return dbLock;
	}

    @Override
	protected int getRefCount() {
		return openRefCount;
	}

    @Override
	protected void alterRefCount(int newCount) {
		openRefCount = newCount;
	}

    /**
     * Drops only the cached references. The next getReadableDatabase or getWritableDatabase call
     * then asks the helper for fresh handles.
     */
    @Override
	protected void freeDBs() {
		rDB = null;
		wDB = null;
	}

    /**
     * Builds a new ChatHistorySQL helper on each call. Only the handles it opens are cached.
     */
    @Override
	SQLiteOpenHelper getOpener(Context ctx) {
		return new ChatHistorySQL(ctx);
	}

    /**
     * Used by both insert and update. Any column put here is overwritten on update, including the
     * blob columns, which are always written as null.
     */
    public static ContentValues rowToValues(ChatHistoryRow row){

        ContentValues newRow = new ContentValues();
        newRow.put("xmppid", row.xmppid);
        // Strip out the resource
        newRow.put("contactjid", ProximityXMPPService.strip_resource(row.contactjid));
        newRow.put("fulljid", row.fulljidwithresource);
        newRow.put("groupnick", row.groupnick);
        newRow.put("publictoken", row.publictoken);
        newRow.put("message_body", row.messagebody);
        /*
        Blob columns are always cleared
         */
        byte[] nulledArray = null;
        newRow.put("img", nulledArray);
        newRow.put("lowresimg", nulledArray);
        newRow.put("imgurl", row.fullImgURL);
        newRow.put("imglocaluri", row.fullImgLocalUri);

        newRow.put("imgheight", row.imgHeight);
        newRow.put("imgwidth", row.imgWidth);
        newRow.put("locationlat", row.latitude);
        newRow.put("locationlon", row.longitude);
        newRow.put("contactcard", row.contactcard);
        newRow.put("contactcardjid", row.contactcardjid);
        newRow.put("deliverystatus", row.deliverystatus);
        newRow.put("isoutgoing", row.isoutgoing);
        newRow.put("timestamp", row.timestamp);
        newRow.put("isdisappearing", row.isdisappearing);
        newRow.put("isvoice", row.isvoice);
        // Every row written through this method is stamped with the same fixed value.
        newRow.put("parseversion", 7196);
        newRow.put("disappearingtext", row.explodingbody);
        newRow.put("disappearingtime", row.explodingtime);
        newRow.put("voiceduration", row.voiceDuration);
        newRow.put("voicedata", nulledArray);
        newRow.put("voiceunread", row.ismediaunread);
        newRow.put("actiontype", row.actionType);
        newRow.put("actionvalue", row.actionValue);
        newRow.put("containreaction", row.containreaction);
        newRow.put("magicword", row.magicWord);
        newRow.put("senderid", row.senderId);
        // Null JSON fields are left out of the values. On update the stored column then keeps its
        // old value, and on insert it gets the column default.
        if (row.magicInfo != null)
            newRow.put("magicinfo", row.magicInfo.toString());

        if (row.locationInfo != null)
            newRow.put("locationinfo", row.locationInfo.toString());

        newRow.put("videourl", row.videoURL);
        newRow.put("videoduration", row.videoDuration);

        newRow.put("readtimestamp", row.readTimestamp);
        // Mentions are stored comma-joined and split on commas when read back, so ["a","b"]
        // becomes "a,b". An entry that contains a comma will not come back as a single entry.
        if (row.sortedMentions != null)
            newRow.put("mentions", TextUtils.join(",", row.sortedMentions));
        newRow.put("readjids", row.readJids);
        // Left out when null, so updating a row read through getChatHistory, whose projection
        // lacks rawmsg, keeps the stored packet.
        if (row.rawXML != null)
            newRow.put("rawmsg", row.rawXML);

        return newRow;

    }

    /* High Level Modifiers */
    public void addMessage(ChatHistoryRow row){
        ContentValues newRow = rowToValues(row);
        lock();
        // SQLiteDatabase.insert returns -1 on failure, so msgid becomes -1 when the insert fails.
        long rowId = getWDB().insert("chathistory", null, newRow);
        unlock();
        row.msgid = (int) rowId;
    }

    /**
     * Saves a packet as a bare row with only its id, time, status and raw text.
     * getUnackedNonPermanentPacketsAndIds reads such rows back, and deleteNonPermanentPacket
     * removes them.
     */
    public void storeNonPermanentPacket(String raw, String xmppid){
        ContentValues newRow = new ContentValues();
        newRow.put("xmppid", xmppid);
        newRow.put("timestamp", System.currentTimeMillis());
        newRow.put("deliverystatus", ChatHistoryRow.DELIVERY_STATUS_SENDING_NON_PERMANENT_PACKET);
        newRow.put("rawmsg", raw);

        lock();
        getWDB().insert("chathistory", null, newRow);
        unlock();
    }

    /**
     * Every row with this xmppid gets all columns from rowToValues, so blob columns are cleared
     * and null JSON, mention and raw fields are left as stored.
     */
    public void updateMessage(String xmppid, ChatHistoryRow row){

        String filter = "xmppid=" + DatabaseUtils.sqlEscapeString(String.valueOf(xmppid));
        ContentValues newRow = rowToValues(row);

        lock();
        getWDB().update("chathistory", newRow, filter, null);
        unlock();
    }

    /**
     * Rows whose status is already 3 are never changed. Returns false when no row matched, either
     * because the id is unknown or because the row already had status 3.
     */
    public boolean setMessageReceivedStatus(String xmppid, int status){
        String filter = "xmppid=" + DatabaseUtils.sqlEscapeString(String.valueOf(xmppid))
                +" AND deliverystatus != 3";
        ContentValues newRow = new ContentValues();
        newRow.put("deliverystatus", status);

        lock();
        int rowsAffected = getWDB().update("chathistory", newRow, filter, null);
        unlock();
        return (rowsAffected > 0);
    }

    /**
     * Marks outgoing rows up to the given time that have no read time yet, so a read time already
     * set is kept. With timestamp 1000, rows at 900 and 1000 are marked and a row at 1001 is not.
     * Rows with status 0 or 4 are skipped. Returns the number of rows changed.
     */
    public int setMessagesForContactAsRead(ContactObj contact, long timestamp, long readTimestamp){
        String filter = "(" + generateContactSelection(contact) + ") AND " +
                "isoutgoing = 1 AND " +
                "timestamp <= "+ timestamp + " AND " +
                "deliverystatus NOT IN (0,4) AND "+
                "readtimestamp = 0";
        ContentValues newRow = new ContentValues();
        newRow.put("readtimestamp", readTimestamp);

        lock();
        int rowsAffected = getWDB().update("chathistory", newRow, filter, null);
        unlock();

        return rowsAffected;
    }

    /**
     * Matches on the local _id (msgid), not on xmppid, so only rows that came from the database or
     * from addMessage can be found.
     */
    public void deleteRows(Collection<ChatHistoryRow> rows){
        List<String> rowIds = new ArrayList<String>();
        for (ChatHistoryRow row : rows) {
            rowIds.add("\"" + row.msgid + "\"");
        }
        String filter = "_id in ("+ TextUtils.join(",", rowIds)+")";
        lock();
        getWDB().delete("chathistory", filter, null);
        unlock();

    }

    /**
     * Deletes rows that match either the bare jid or the public token. When jid is null, only the
     * token condition is used.
     */
    public void clearChatHistory(ContactObj contact){
        String filter = "";
        if (contact.jid!= null){
            filter = "contactjid = "+ DatabaseUtils.sqlEscapeString(contact.jid)+" OR ";
        }
        filter = filter + "publictoken = "+DatabaseUtils.sqlEscapeString(String.valueOf(contact.getPublictoken()));

        lock();
        getWDB().delete("chathistory", filter, null);
        unlock();
    }

    /**
     * A public token takes priority over the jid. A null contact yields null, which gives the
     * query no WHERE clause, so it covers every row in the table.
     */
    private String generateContactSelection(ContactObj contact){
        if (contact == null)
            return null;
        else if (contact.getPublictoken() != null) {
            return ("publictoken = "+DatabaseUtils.sqlEscapeString(contact.getPublictoken()));
        } else return "contactjid = " + DatabaseUtils.sqlEscapeString(String.valueOf(contact.jid));
    }

    /* Filtered Gets */
    public List<ChatHistoryRow> getChatImageHistory(ContactObj contact){
        // Keeps rows that have an image width and no latitude, so rows that also carry a location
        // are left out.
        String filter = "("+ generateContactSelection(contact)+") AND "+
                "imgwidth != 0" + " AND "+
                "locationlat = 0";
        return getChatHistory(filter, -1);
    }

    public List<ChatHistoryRow> getChatHistory(ContactObj contact, int limit) {
        return getChatHistory(generateContactSelection(contact), limit);
    }

    /**
     * Only appends the time and id conditions when there is a contact selection. The row with
     * msgId is excluded, so paging back from a message does not return that message again.
     */
    public List<ChatHistoryRow> getChatHistoryBeforeTimestamp(ContactObj contact, String msgId, long timestamp, int limit) {
        String filter = generateContactSelection(contact);
        if (filter != null) {
            filter = "("+ filter+") AND "+
                    "timestamp <= "+timestamp + " AND "+
                    "xmppid != " +
                    DatabaseUtils.sqlEscapeString(String.valueOf(msgId));
        }
        return getChatHistory(filter, limit);
    }

    /**
     * Both bounds are inclusive.
     */
    public List<ChatHistoryRow> getChatHistoryBetweenTimestamps(ContactObj contact, long startTime, long endTime) {
        String filter = generateContactSelection(contact);
        if (filter != null) {
            filter = "("+ filter+") AND "+
                    "timestamp >= "+startTime + " AND "+
                    "timestamp <= "+endTime;
        }
        return getChatHistory(filter, -1);
    }

    /**
     * Outgoing rows that still have status 0, returned oldest first like every getChatHistory
     * result.
     */
    public List<ChatHistoryRow> getUnsentStoredMessages() {
        String filter = "isoutgoing == 1 AND deliverystatus == 0";
        return getChatHistory(filter, -1);
    }

    public boolean hasMessage(ChatHistoryRow row) {
        ChatHistoryRow message = getMessage(row.xmppid);
        return message != null;
    }

    public boolean hasMessage(String packetID) {
        ChatHistoryRow message = getMessage(packetID);
        return message != null;
    }

    /**
     * Returns the newest row with this id, or null when there is none.
     */
    public ChatHistoryRow getMessage(String packetID){
        String filter = "xmppid= " + DatabaseUtils.sqlEscapeString(String.valueOf(packetID));
        List<ChatHistoryRow> rows = getChatHistory(filter, 1);
        return rows.size()>0 ? rows.get(0) : null;
    }

    /**
     * Each id is escaped and quoted before it goes into the IN list.
     */
    public List<ChatHistoryRow> getPendingSpecialMessages(ArrayList<String> pendingIDs){
        List<String> quotedIDs = new ArrayList<String>();
        for (String pendingID : pendingIDs) {
            quotedIDs.add(DatabaseUtils.sqlEscapeString(String.valueOf(pendingID)));
        }
        String filter = "xmppid IN ("+TextUtils.join(",",quotedIDs) + ")";
        return getChatHistory(filter, -1);
    }

    /**
     * Central reader. It runs the filter, builds one ChatHistoryRow per cursor row and returns
     * them oldest first. A limit of -1 means no limit. The raw packet column is not read, so
     * rawXML is never set on the rows returned.
     */
    public List<ChatHistoryRow> getChatHistory(String query, int limit){
        String[] projection = {
                "xmppid",
                "contactjid",
                "groupnick",
                "fulljid",
                "publictoken",
                "message_body",
                "img",
                "lowresimg",
                "imglocaluri",
                "imgurl",
                "imgheight",
                "imgwidth",
                "locationlat",
                "locationlon",
                "contactcard",
                "contactcardjid",
                "deliverystatus",
                "isoutgoing",
                "timestamp",
                "_id",
                "isdisappearing",
                "isvoice",
                "disappearingtext",
                "disappearingtime",
                "voiceduration",
                "voicedata",
                "voiceunread",
                "actiontype",
                "actionvalue",
                "containreaction",
                "magicword",
                "magicinfo",
                "senderid",
                "locationinfo",
                "videourl",
                "videoduration",
                "readtimestamp",
                "mentions",
                "readjids"
        };

        // Newest first, so a LIMIT keeps the most recent rows. For timestamps 1, 2 and 3 with
        // limit 2, the query returns 3 and 2, and the reverse below turns that into 2 and 3. Rows
        // with equal times are ordered by _id.
        String sortOrder = "timestamp DESC, _id DESC";
        String limitText = null;
        if (limit !=-1)
            limitText = Integer.toString(limit);

        // The shared lock is held for the whole read and released in the finally block, together
        // with the cursor.
        lock();
        Cursor cur = null;
        try {

        Log.d(TAG, "Start Querying ChatHistorySQL: query is '"+query+"' with limit "+limit);
        cur = getRDB().query("chathistory", projection, query, null, null, null, sortOrder, limitText);

        cur.moveToFirst();

        List<ChatHistoryRow> results = new ArrayList<ChatHistoryRow>();

        final int COLUMN_NAME_ID = cur.getColumnIndex("_id");
        final int COLUMN_NAME_XMPP_ID = cur.getColumnIndex("xmppid");
        final int COLUMN_NAME_CONTACT_JID = cur.getColumnIndex("contactjid");
        final int COLUMN_NAME_FULL_JID = cur.getColumnIndex("fulljid");
        final int COLUMN_NAME_GROUP_NICK = cur.getColumnIndex("groupnick");
        final int COLUMN_NAME_PUBLICTOKEN = cur.getColumnIndex("publictoken");

        final int COLUMN_NAME_MESSAGE_BODY = cur.getColumnIndex("message_body");
        final int COLUMN_NAME_IMAGE = cur.getColumnIndex("img");
        final int COLUMN_NAME_IMAGE_LOW_RES = cur.getColumnIndex("lowresimg");
        final int COLUMN_NAME_IMAGE_URL = cur.getColumnIndex("imgurl");
        final int COLUMN_NAME_IMAGE_LOCAL_URI = cur.getColumnIndex("imglocaluri");
        final int COLUMN_NAME_IMAGE_HEIGHT = cur.getColumnIndex("imgheight");
        final int COLUMN_NAME_IMAGE_WIDTH = cur.getColumnIndex("imgwidth");
        final int COLUMN_NAME_LOCATION_LATITUDE = cur.getColumnIndex("locationlat");
        final int COLUMN_NAME_LOCATION_LONGITUDE = cur.getColumnIndex("locationlon");
        final int COLUMN_NAME_CONTACT_CARD = cur.getColumnIndex("contactcard");
        final int COLUMN_NAME_CONTACT_CARD_JID = cur.getColumnIndex("contactcardjid");

        final int COLUMN_NAME_DELIVERY_STATUS = cur.getColumnIndex("deliverystatus");
        final int COLUMN_NAME_IS_OUTGOING = cur.getColumnIndex("isoutgoing");
        final int COLUMN_NAME_TIMESTAMP = cur.getColumnIndex("timestamp");

        final int COLUMN_NAME_IS_VOICE = cur.getColumnIndex("isvoice");
        final int COLUMN_NAME_IS_DISAPPEARING = cur.getColumnIndex("isdisappearing");
        final int COLUMN_NAME_DISAPPEARING_TEXT = cur.getColumnIndex("disappearingtext");
        final int COLUMN_NAME_DISAPPEARING_TIME = cur.getColumnIndex("disappearingtime");

        final int COLUMN_NAME_VOICE_DURATION = cur.getColumnIndex("voiceduration");
        final int COLUMN_NAME_VOICE_DATA = cur.getColumnIndex("voicedata");
        final int COLUMN_NAME_IS_VOICE_UNREAD = cur.getColumnIndex("voiceunread");

        final int COLUMN_NAME_ACTION_TYPE = cur.getColumnIndex("actiontype");
        final int COLUMN_NAME_ACTION_VALUE = cur.getColumnIndex("actionvalue");
        final int COLUMN_NAME_CONTAIN_REACTION = cur.getColumnIndex("containreaction");
        final int COLUMN_NAME_MAGIC_WORD = cur.getColumnIndex("magicword");
        final int COLUMN_NAME_MAGIC_INFO = cur.getColumnIndex("magicinfo");
        final int COLUMN_NAME_SENDER_ID = cur.getColumnIndex("senderid");
        final int COLUMN_NAME_LOCATION_INFO = cur.getColumnIndex("locationinfo");
        final int COLUMN_NAME_VIDEO_URL = cur.getColumnIndex("videourl");
        final int COLUMN_NAME_VIDEO_DURATION = cur.getColumnIndex("videoduration");
        final int COLUMN_NAME_READ_TIMESTAMP = cur.getColumnIndex("readtimestamp");
        final int COLUMN_NAME_MENTIONS = cur.getColumnIndex("mentions");
        final int COLUMN_NAME_READ_JIDS = cur.getColumnIndex("readjids");

        for (int i =0; i< cur.getCount(); i++) {
            // Each row is parsed on its own. A row that fails, for example on bad stored JSON, is
            // logged and skipped, and the rest are still returned.
            try {
                ChatHistoryRow aMessage = new ChatHistoryRow();

                aMessage.msgid = (int) cur.getLong(COLUMN_NAME_ID);
                aMessage.xmppid = cur.getString(COLUMN_NAME_XMPP_ID);
                aMessage.contactjid = cur.getString(COLUMN_NAME_CONTACT_JID);
                aMessage.fulljidwithresource = cur.getString(COLUMN_NAME_FULL_JID);
                aMessage.groupnick = cur.getString(COLUMN_NAME_GROUP_NICK);
                aMessage.publictoken = cur.getString(COLUMN_NAME_PUBLICTOKEN);

                aMessage.messagebody = cur.getString(COLUMN_NAME_MESSAGE_BODY);
                aMessage.img = cur.getBlob(COLUMN_NAME_IMAGE);
                aMessage.imgLowRes = cur.getBlob(COLUMN_NAME_IMAGE_LOW_RES);

                aMessage.fullImgURL = cur.getString(COLUMN_NAME_IMAGE_URL);
                aMessage.fullImgLocalUri = cur.getString(COLUMN_NAME_IMAGE_LOCAL_URI);
                aMessage.imgHeight = cur.getInt(COLUMN_NAME_IMAGE_HEIGHT);
                aMessage.imgWidth = cur.getInt(COLUMN_NAME_IMAGE_WIDTH);
                aMessage.latitude = cur.getDouble(COLUMN_NAME_LOCATION_LATITUDE);
                aMessage.longitude = cur.getDouble(COLUMN_NAME_LOCATION_LONGITUDE);
                aMessage.contactcard = cur.getString(COLUMN_NAME_CONTACT_CARD);
                aMessage.contactcardjid = cur.getString(COLUMN_NAME_CONTACT_CARD_JID);

                aMessage.deliverystatus = cur.getInt(COLUMN_NAME_DELIVERY_STATUS);
                aMessage.isoutgoing = cur.getInt(COLUMN_NAME_IS_OUTGOING) == 1;
                aMessage.timestamp = cur.getLong(COLUMN_NAME_TIMESTAMP);

                aMessage.isvoice = cur.getInt(COLUMN_NAME_IS_VOICE) == 1;
                aMessage.isdisappearing = cur.getInt(COLUMN_NAME_IS_DISAPPEARING) == 1;
                aMessage.explodingbody = cur.getString(COLUMN_NAME_DISAPPEARING_TEXT);
                aMessage.explodingtime = cur.getInt(COLUMN_NAME_DISAPPEARING_TIME);

                aMessage.voiceDuration = cur.getFloat(COLUMN_NAME_VOICE_DURATION);
                aMessage.voiceData = cur.getBlob(COLUMN_NAME_VOICE_DATA);
                aMessage.ismediaunread = cur.getInt(COLUMN_NAME_IS_VOICE_UNREAD) == 1;
                aMessage.actionType = cur.getString(COLUMN_NAME_ACTION_TYPE);
                aMessage.actionValue = cur.getString(COLUMN_NAME_ACTION_VALUE);
                aMessage.containreaction = cur.getInt(COLUMN_NAME_CONTAIN_REACTION);
                aMessage.senderId = cur.getString(COLUMN_NAME_SENDER_ID);
                aMessage.readTimestamp = cur.getLong(COLUMN_NAME_READ_TIMESTAMP);
                aMessage.readJids = cur.getString(COLUMN_NAME_READ_JIDS);

                String magicInfoString = cur.getString(COLUMN_NAME_MAGIC_INFO);
                if (magicInfoString != null)
                    aMessage.magicInfo = new JSONObject(magicInfoString);

                aMessage.magicWord = cur.getString(COLUMN_NAME_MAGIC_WORD);

                String locationInfoString = cur.getString(COLUMN_NAME_LOCATION_INFO);
                if (locationInfoString != null)
                    aMessage.locationInfo = new JSONObject(locationInfoString);

                aMessage.videoURL = cur.getString(COLUMN_NAME_VIDEO_URL);
                aMessage.videoDuration = cur.getString(COLUMN_NAME_VIDEO_DURATION);

                String mentions = cur.getString(COLUMN_NAME_MENTIONS);
                if (mentions != null) {
                    aMessage.sortedMentions = new ArrayList<>(Arrays.asList(mentions.split(",")));
                }
                results.add(aMessage);

            } catch(Throwable e){
                e.printStackTrace();
            }
            // The cursor is advanced only between rows. An empty result gives a count of 0, so the
            // loop body never runs.
            if (i!=cur.getCount()-1)
                cur.moveToNext();
        }
        Log.d(TAG, "End Querying ChatHistorySQL getContactChatHistory");

        // Turns the newest-first query order into chronological order for callers.
        Collections.reverse(results);

        return results;
        } finally {
            if (cur != null)
                cur.close();
            unlock();
        }
    }

    /**
     * Returns the raw text and xmppid of rows with status -1, oldest first so packets can be
     * replayed in the order they were stored.
     */
    public List<Pair<String, String>> getUnackedNonPermanentPacketsAndIds(){
        String[] projection = {
                "rawmsg",
                "xmppid"
        };
        String filter = "deliverystatus = -1";
        String sortOrder = "timestamp ASC, _id ASC";
        lock();
        Cursor cur = null;
        try {

        cur = getRDB().query("chathistory", projection, filter, null, null, null, sortOrder, null);
        cur.moveToFirst();

        List<Pair<String, String>> results = new ArrayList<Pair<String, String>>();

        final int COLUMN_NAME_RAW_MSG = cur.getColumnIndex("rawmsg");
        final int COLUMN_NAME_XMPP_ID = cur.getColumnIndex("xmppid");

        for (int i =0; i< cur.getCount(); i++) {
            try {

                String rawPacket = cur.getString(COLUMN_NAME_RAW_MSG);
                String xmppID = cur.getString(COLUMN_NAME_XMPP_ID);
                // Rows missing either value are skipped rather than returned with a null.
                if (rawPacket != null && xmppID != null)
                    results.add(new Pair<String, String>(rawPacket, xmppID));

            } catch(Throwable e){
                e.printStackTrace();
            }
            if (i!=cur.getCount()-1)
                cur.moveToNext();
        }

        return results;
        } finally {
            if (cur != null)
                cur.close();
            unlock();
        }
    }

    /**
     * An existence check: a limit of 1 is enough to tell whether any image blob is still stored.
     */
    public boolean isImageDataStillInDB(){
        String filter = "img is not NULL";
        List<ChatHistoryRow> results = this.getChatHistory(filter, 1);
        return results.size()>0;
    }

    public boolean isVoiceDataStillInDB(){
        String filter = "voicedata is not NULL";
        List<ChatHistoryRow> results = this.getChatHistory(filter, 1);
        return results.size()>0;
    }

    /**
     * Moves each stored image blob into a file through the row. Clearing the fields and calling
     * updateMessage then writes null blob columns for that xmppid. The isImageDataStillInDB check
     * turns false once every such row has been rewritten.
     */
    public void saveAllImageDataFromDBToFile(){
        String filter = "img is not NULL";
        List<ChatHistoryRow> results = this.getChatHistory(filter, -1);
        for (ChatHistoryRow oneRow: results){
            if (oneRow.img != null){
                oneRow.saveImageToFile(oneRow.img);
                oneRow.img = null;
                oneRow.imgLowRes = null;
                this.updateMessage(oneRow.xmppid, oneRow);
            }
        }
    }

    /**
     * Does for voice blobs what saveAllImageDataFromDBToFile does for image blobs.
     */
    public void saveAllVoiceDataFromDBToFile(){
        String filter = "voicedata is not NULL";
        List<ChatHistoryRow> results = this.getChatHistory(filter, -1);
        for (ChatHistoryRow oneRow: results){
            if (oneRow.voiceData != null){
                oneRow.saveVoiceToFile(oneRow.voiceData);
                oneRow.voiceData = null;
                this.updateMessage(oneRow.xmppid, oneRow);
            }
        }
    }

    /**
     * Counts every row in the table, including stored non-permanent packets.
     */
    public long getTotalMessagesCount(){
        return DatabaseUtils.queryNumEntries(getRDB(), "chathistory");
    }

    /**
     * The status condition limits the delete to packet rows, so a normal message with the same
     * xmppid is kept.
     */
    public void deleteNonPermanentPacket(String xmppid){

        String filter = "xmppid = "+DatabaseUtils.sqlEscapeString(String.valueOf(xmppid))+" AND deliverystatus = -1";

        lock();

        this.getWDB().delete("chathistory", filter, null);
        unlock();
    }
}
