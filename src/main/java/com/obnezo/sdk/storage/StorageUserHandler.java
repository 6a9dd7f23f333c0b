/*
 * Persists the logged-in user's profile in TABLE_USER of the StorageHandler database. storeUser
 * clears the table and inserts the new row. getUser and getUserId read the first row back, and
 * deleteUser empties the table.
 */
package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnezo.sdk.data.User;

/**
 * Handler for all operations related to the logged in user. The user table holds at most one
 * row: storing a user replaces whatever was stored before.
 */
final class StorageUserHandler implements StorageConstants {
    private static final String TAG = "idtm_StorageUserHandler";

    private StorageHandler handler;
    private String[] queries;

    StorageUserHandler(StorageHandler handler) {
        this.handler = handler;
        initQueries();
    }

    private static final int QUERY_GET_USER = 0;
    private static final int QUERY_GET_USER_ID = 1;

    private void initQueries() {
        // Two slots, matching the two QUERY_ indexes.
        queries = new String[2];
        queries[QUERY_GET_USER] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_USER)
                .toString();
        queries[QUERY_GET_USER_ID] = new StringBuilder()
                .append("SELECT ")
                .append(USER_ID)
                .append(" FROM ")
                .append(TABLE_USER)
                .toString();
    }

    /**
     * Null when no user is stored.
     */
    String getUserId() {
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.rawQuery(queries[QUERY_GET_USER_ID], null);
        String id = null;
        if (c.moveToFirst()) {
            // Column index 0 is safe because this query selects only USER_ID.
            id = c.getString(0);
        }
        c.close();
        return id;
    }

    /**
     * Null when no user is stored.
     */
    User getUser() {
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.rawQuery(queries[QUERY_GET_USER], null);
        User user = null;
        if (c.moveToFirst()) {
            user = new User(c.getString(c.getColumnIndex(USER_ID)),
                    c.getString(c.getColumnIndex(USER_MOBILE_NUMBER)),
                    c.getString(c.getColumnIndex(USER_FIRSTNAME)),
                    c.getString(c.getColumnIndex(USER_LASTNAME)),
                    c.getString(c.getColumnIndex(USER_AVATAR_URL)));
        }
        c.close();
        return user;
    }

    /**
     * The old row is deleted and the new one inserted in one transaction. A user without id is
     * not stored.
     */
    boolean storeUser(User user) {
        // A null user, or one without an id, returns false without touching the database.
        if (user == null || user.id == null) {
            return false;
        }
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(USER_ID, user.id);
            cv.put(USER_MOBILE_NUMBER, user.mobileNumber);
            cv.put(USER_FIRSTNAME, user.firstName);
            cv.put(USER_LASTNAME, user.lastName);
            cv.put(USER_AVATAR_URL, user.avatarUrl);
            // The delete runs inside the transaction. If the insert then fails, the transaction is
            // not marked successful, endTransaction rolls the delete back, and the previous user
            // stays stored.
            db.delete(TABLE_USER, null, null);
            boolean ret = db.insert(TABLE_USER, null, cv) != -1;
            if (ret) {
                db.setTransactionSuccessful();
            }
            return ret;
        } finally {
            db.endTransaction();
        }
    }

    boolean deleteUser() {
        SQLiteDatabase db = handler.getWritableDatabase();
        // Returns false when there was no user to delete.
        return db.delete(TABLE_USER, null, null) > 0;
    }
}
