/*
 * Stores external-data rows, each a msisdn, a data string and a modifiedOn time, in the database
 * that StorageHandler opens. The SQL is built once in the constructor into queries, indexed by the
 * QUERY_ constants. Each read runs one rawQuery and maps rows with createExternalData. Writes go
 * through replace, and deleteExternalData empties the whole table.
 */
package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnezo.sdk.data.ExternalData;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler for the external data kept per mobile number, stored like the message deliveries of
 * {@link StorageContactHandler}.
 */
final class StorageExternalDataHandler implements StorageConstants {
    private static final String TAG = "idtm_StorageExternalDataHandler";

    /**
     * Supplies the database. Every method, including the reads, asks it for the writable one.
     */
    private StorageHandler handler;
    private String[] queries;

    StorageExternalDataHandler(StorageHandler handler) {
        this.handler = handler;
        initQueries();
    }

    private static final int QUERY_GET_EXTERNALDATA = 0;
    private static final int QUERY_GET_EXTERNALDATAS = 1;
    private static final int QUERY_GET_VALID_MSISDNS = 2;

    private void initQueries() {
        // The array length must cover every QUERY_ index, which is three here.
        queries = new String[3];
        queries[QUERY_GET_EXTERNALDATA] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_EXTERNALDATA)
                .append(" WHERE ")
                .append(EXTERNALDATA_MSISDN)
                .append("=?")
                .toString();
        queries[QUERY_GET_EXTERNALDATAS] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_EXTERNALDATA)
                .toString();
        queries[QUERY_GET_VALID_MSISDNS] = new StringBuilder()
                .append("SELECT ")
                .append(EXTERNALDATA_MSISDN)
                .append(" FROM ")
                .append(TABLE_EXTERNALDATA)
                .append(" WHERE ")
                .append(EXTERNALDATA_MODIFIEDON)
                .append(" >=?")
                .toString();
    }

    /**
     * Numbers whose data was modified at or after time. The bound is inclusive.
     */
    List<String> getValidExternalDataMsisdns(long time) {
        SQLiteDatabase db = handler.getWritableDatabase();
        // The time is bound as a string argument, as rawQuery only takes string arguments.
        String[] arguments = new String[] {Long.toString(time)};

        Cursor c = db.rawQuery(queries[QUERY_GET_VALID_MSISDNS], arguments);
        ArrayList<String> buf = new ArrayList<String>();
        while (c.moveToNext()) {
            buf.add(c.getString(c.getColumnIndex(EXTERNALDATA_MSISDN)));
        }
        c.close();
        return buf;
    }

    /**
     * Returns null when the number has no entry.
     */
    ExternalData getExternalData(String msisdn) {
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] arguments = new String[] {msisdn};

        Cursor c = db.rawQuery(queries[QUERY_GET_EXTERNALDATA], arguments);
        ExternalData ed = null;
        // If several rows match, only the first is returned.
        if (c.moveToFirst()) {
            ed = createExternalData(c);
        }
        c.close();
        return ed;
    }

    List<ExternalData> getExternalData() {
        SQLiteDatabase db = handler.getWritableDatabase();

        // There is no ORDER BY, so the order of the list is whatever SQLite returns.
        Cursor c = db.rawQuery(queries[QUERY_GET_EXTERNALDATAS], null);
        ArrayList<ExternalData> buf = new ArrayList<ExternalData>();
        while (c.moveToNext()) {
            buf.add(createExternalData(c));
        }
        c.close();
        return buf;
    }

    /**
     * All entries are written in one transaction. Null entries, and entries without data (the
     * column is NOT NULL), are skipped; the returned list holds only those written.
     */
    List<ExternalData> storeExternalData(List<ExternalData> externalData) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        // One ContentValues is reused and cleared for each entry, so no value from the previous
        // entry carries over.
        ContentValues cv = new ContentValues();
        ArrayList<ExternalData> buf = new ArrayList<ExternalData>();
        try {
            // A null list throws NullPointerException here, and the transaction is rolled back.
            for (ExternalData ed : externalData) {
                if (ed != null && ed.data != null) {
                    cv.clear();
                    cv.put(EXTERNALDATA_MSISDN, ed.msisdn);
                    cv.put(EXTERNALDATA_DATA, ed.data);
                    cv.put(EXTERNALDATA_MODIFIEDON, ed.modifiedOn);
                    // replace returns -1 when the write fails. That entry is left out of the
                    // result, and the loop goes on.
                    if (db.replace(TABLE_EXTERNALDATA, null, cv) != -1) {
                        buf.add(ed);
                    }
                }
            }
            // This commits even if some replaces failed. Only an exception skips it, and
            // endTransaction then rolls everything back.
            db.setTransactionSuccessful();
            return buf;
        } finally {
            db.endTransaction();
        }
    }

    boolean deleteExternalData() {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.delete(TABLE_EXTERNALDATA, null, null);
        // The result is always true, whether or not any rows existed.
        return true;
    }

    private ExternalData createExternalData(Cursor c) {
        return new ExternalData(c.getString(c.getColumnIndex(EXTERNALDATA_MSISDN)),
                c.getString(c.getColumnIndex(EXTERNALDATA_DATA)),
                c.getLong(c.getColumnIndex(EXTERNALDATA_MODIFIEDON)));
    }
}
