/*
 * Keeps a record of device SMS in TABLE_NATIVEMESSAGES so a message can be found again by address,
 * body, creation time and direction. storeNativeMessage writes one row with its booleans as 0/1
 * integers. getNativeMessage looks a message up with the single prepared query, which must match
 * all four fields exactly.
 */
package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnezo.sdk.data.NativeMessage;

/**
 * Handler for the device SMS that were copied to the server.
 */
final class StorageNativeMessageHandler implements StorageConstants {
    private static final String TAG = "idtm_StorageNativeMessageHandler";

    private StorageHandler handler;
    private String[] queries;

    StorageNativeMessageHandler(StorageHandler handler) {
        this.handler = handler;
        initQueries();
    }

    private static final int QUERY_GET_NATIVEMESSAGE = 0;

    private void initQueries() {
        // One slot, for the single QUERY_ index.
        queries = new String[1];
        queries[QUERY_GET_NATIVEMESSAGE] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_NATIVEMESSAGES)
                .append(" WHERE ")
                .append(NATIVEMESSAGES_ADDRESS).append("=? AND ")
                .append(NATIVEMESSAGES_BODY).append("=? AND ")
                .append(NATIVEMESSAGES_CREATEDON).append("=? AND ")
                .append(NATIVEMESSAGES_SENTBYME).append("=?")
                .toString();
    }

    /**
     * replace is SQLite INSERT OR REPLACE: storing a message again overwrites its row.
     */
    boolean storeNativeMessage(NativeMessage message) {
        SQLiteDatabase db = handler.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(NATIVEMESSAGES_THREADID, message.threadId);
        cv.put(NATIVEMESSAGES_ADDRESS, message.address);
        cv.put(NATIVEMESSAGES_BODY, message.body);
        cv.put(NATIVEMESSAGES_CREATEDON, message.createdOn);
        // Booleans are stored as 1 or 0. getNativeMessage binds the same strings and reads back
        // with == 1.
        cv.put(NATIVEMESSAGES_SENTBYME, message.sentByMe ? 1 : 0);
        cv.put(NATIVEMESSAGES_SYNCED, message.synced ? 1 : 0);
        // Returns false only when replace reports -1.
        return db.replace(TABLE_NATIVEMESSAGES, null, cv) != -1;
    }

    /**
     * Null when the message is not stored.
     */
    NativeMessage getNativeMessage(String address, String body, long createdOn, boolean sentByMe) {
        SQLiteDatabase db = handler.getWritableDatabase();
        // All four values are bound as strings. createdOn must equal the stored time exactly, for
        // example 1700000000000 matches only that millisecond.
        String[] arguments = new String[] {address, body, Long.toString(createdOn), sentByMe ? "1" : "0"};

        Cursor c = db.rawQuery(queries[QUERY_GET_NATIVEMESSAGE], arguments);
        NativeMessage message = null;
        // Only the first matching row is read.
        if (c.moveToFirst()) {
            message = new NativeMessage(c.getLong(c.getColumnIndex(NATIVEMESSAGES_THREADID)),
                    c.getString(c.getColumnIndex(NATIVEMESSAGES_ADDRESS)),
                    c.getString(c.getColumnIndex(NATIVEMESSAGES_BODY)),
                    c.getLong(c.getColumnIndex(NATIVEMESSAGES_CREATEDON)),
                    c.getInt(c.getColumnIndex(NATIVEMESSAGES_SENTBYME)) == 1,
                    c.getInt(c.getColumnIndex(NATIVEMESSAGES_SYNCED)) == 1);
        }
        c.close();
        return message;
    }
}
