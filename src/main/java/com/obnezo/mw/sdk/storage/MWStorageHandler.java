/*
 * Keeps a local SQLite store of messages, the magic words found in them, and the matches that link
 * the two. One process-wide instance comes from getInstance, and onCreate or onUpgrade builds the
 * three tables inside a transaction. isMWMessageProcessed tells whether a message id already has a
 * row, storeMWMessage and storeMWMatches write rows, and getMWMatches reads a message's matches
 * back joined to each magic word's url. Every table declares ON CONFLICT REPLACE on its key, so
 * writing an existing key overwrites the old row instead of failing.
 */
package com.obnezo.mw.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.data.MagicWord;

import java.util.ArrayList;
import java.util.List;

public class MWStorageHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "idtm_mw_storage_dbase";
    /**
     * Raising this number makes onUpgrade run, which drops all three tables and the data in them.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MAGICWORDS = "magicwords";
    private static final String MAGICWORD_ID = "id";
    private static final String URL = "url";

    private static final String TABLE_MESSAGES = "messages";
    private static final String MESSAGE_ID = "id";
    private static final String CONVERSATION_ID = "conversation_id";
    private static final String USER_ID = "user_id";
    private static final String CREATEDON = "createdon";
    private static final String BODY = "body";

    private static final String TABLE_MW_MATCHES = "mw_matches";
    private static final String MW_MATCHES_MESSAGE_ID = "message_id";
    private static final String MW_MATCHES_MAGICWORD_ID = "magicword_id";
    private static final String START = "start";
    private static final String END = "end";
    private static final String MATCH = "match";
    
    private static MWStorageHandler instance;

    private MWStorageHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads cannot each build a helper; only the context given on the first
     * call is used, and later contexts are ignored.
     */
    public static synchronized MWStorageHandler getInstance(Context context) {
        if (instance==null)
            instance = new MWStorageHandler(context);

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // If create throws, endTransaction runs without setTransactionSuccessful, so any
            // partly created tables are rolled back.
            db.beginTransaction();
            create(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are ignored, so any upgrade discards all stored data and rebuilds
        // the empty schema.
        try {
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAGICWORDS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MW_MATCHES);
            create(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Delete ALL stored data.
     * @return <b>true</b> if the deletion was successful.
     */
    public boolean clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        boolean result = true;
        try {
            db.beginTransaction();
            // Matches are deleted before the magic words and messages they refer to.
            db.execSQL("delete from " + TABLE_MW_MATCHES);
            db.execSQL("delete from " + TABLE_MAGICWORDS);
            db.execSQL("delete from " + TABLE_MESSAGES);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // Any SQLException rolls back all three deletes and reports false; other exceptions
            // still end the transaction but propagate to the caller.
            result = false;
        } finally {
            db.endTransaction();
        }
        return result;
    }
    
    public ArrayList<MWMatch> getMWMatches(MWMessage message) {
    	SQLiteDatabase db = getWritableDatabase();
    	// The inner join drops any match whose magic word row is missing. createMWMatch reads
    	// columns by name, which works because no column name appears in both tables.
    	String q = "SELECT * FROM " + TABLE_MW_MATCHES + " t_match " + " INNER JOIN " + TABLE_MAGICWORDS + " t_mw" + " ON t_match ." + MW_MATCHES_MAGICWORD_ID + "=t_mw." + MAGICWORD_ID + " WHERE t_match." + MW_MATCHES_MESSAGE_ID + "=?";

    	Cursor cursor = db.rawQuery(q, new String[] {message.id});
    	ArrayList<MWMatch> matches = new ArrayList<MWMatch>();
    	// A message with no matches yields an empty list, not null.
    	while (cursor.moveToNext())
    		matches.add(createMWMatch(cursor));
    	cursor.close();
    	
    	return matches;
    }
    
    /**
     * True as soon as a messages row with this id exists; stored matches are not checked.
     */
    public boolean isMWMessageProcessed(MWMessage message) {
        SQLiteDatabase db = getWritableDatabase();
    	Cursor cursor = db.query(TABLE_MESSAGES, null, MESSAGE_ID + "=?", new String[] {message.id}, null, null, null);
    	int count = cursor.getCount();
    	cursor.close();
    	return count > 0;
    }
    
    /**
     * Reads the cursor's current row only; the caller must have moved the cursor onto a valid row
     * first.
     */
    private MWMatch createMWMatch(Cursor cursor) {
    	int start = cursor.getInt(cursor.getColumnIndex(START));
    	int end = cursor.getInt(cursor.getColumnIndex(END));
    	String messageId = cursor.getString(cursor.getColumnIndex(MW_MATCHES_MESSAGE_ID));
    	String magicWordId = cursor.getString(cursor.getColumnIndex(MW_MATCHES_MAGICWORD_ID));
    	String match = cursor.getString(cursor.getColumnIndex(MATCH));
    	String url = cursor.getString(cursor.getColumnIndex(URL));
    	return new MWMatch(messageId, start, end, match, new MagicWord(magicWordId, url));
    }
    
    /**
     * Because of ON CONFLICT REPLACE, storing an id that already exists replaces the old row.
     * insert returns -1 on failure, for example when a NOT NULL column gets null, and that becomes
     * false.
     */
    public boolean storeMWMessage(MWMessage message) {
    	SQLiteDatabase db = getWritableDatabase();
    	db.beginTransaction();
    	ContentValues cv = new ContentValues();
    	cv.put(MESSAGE_ID, message.id);
    	cv.put(CONVERSATION_ID, message.conversationId);
    	cv.put(USER_ID, message.userId);
    	cv.put(CREATEDON, message.createdOn);
    	cv.put(BODY, message.body);

    	boolean inserted;
    	try {
	    	inserted = db.insert(TABLE_MESSAGES, null, cv)!=-1;
	    	db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    	return inserted;
    }
    
    /**
     * Stops at the first failed match and returns false, but the transaction is still marked
     * successful, so rows written before that match stay committed. An empty list writes nothing
     * and returns true.
     */
    public boolean storeMWMatches(List<MWMatch> matches) {
    	SQLiteDatabase db = getWritableDatabase();
    	db.beginTransaction();
    	boolean result = true;
    	try {
    		for (MWMatch match : matches) {
    			if (!storeMWMatch(db, match)) {
    				result = false;
    				break;
    			}
    		}
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    	return result;
    }
    
    /**
     * The magic word row is written first, replacing any row with the same id, so the last url
     * stored for an id wins. The match row is written only if that insert succeeded.
     */
    private boolean storeMWMatch(SQLiteDatabase db, MWMatch match) {
    	boolean result = false;
    	ContentValues cv = new ContentValues();
    	cv.put(MAGICWORD_ID, match.magicWord.id);
    	cv.put(URL, match.magicWord.url);
    	if (db.insert(TABLE_MAGICWORDS, null, cv)!=-1)
    		result = storeMatchRow(db, match);
    	return result;
    }
    
    /**
     * Matches are keyed by message id and start offset, so a second match at the same start in the
     * same message replaces the first.
     */
    private boolean storeMatchRow(SQLiteDatabase db, MWMatch match) {
    	ContentValues cv = new ContentValues();
    	cv.put(MW_MATCHES_MESSAGE_ID, match.messageId);
    	cv.put(MW_MATCHES_MAGICWORD_ID, match.magicWord.id);
    	cv.put(START, match.start);
    	cv.put(END, match.end);
    	cv.put(MATCH, match.match);
    	return db.insert(TABLE_MW_MATCHES, null, cv)!=-1;
    }
    
    private void create(SQLiteDatabase db) {
        String query = 
        "CREATE TABLE " + TABLE_MAGICWORDS + " ("
        		+ MAGICWORD_ID + " TEXT NOT NULL, "
        		+ URL + " TEXT NOT NULL, " 
                + "PRIMARY KEY (" + MAGICWORD_ID + "), " 
                + "UNIQUE (" + MAGICWORD_ID + ") ON CONFLICT REPLACE"
                + ");";
        
        db.execSQL(query);
        
        query = 
                "CREATE TABLE " + TABLE_MESSAGES + " ("
                		+ MESSAGE_ID + " TEXT NOT NULL, "
                		+ CONVERSATION_ID + " TEXT NOT NULL, " 
                		+ USER_ID + " TEXT NOT NULL, "
                		+ CREATEDON + " INTEGER NOT NULL, "
                		+ BODY + " TEXT NOT NULL, "
                        + "PRIMARY KEY (" + MESSAGE_ID + "), " 
                        + "UNIQUE (" + MESSAGE_ID + ") ON CONFLICT REPLACE"
                        + ");";
        
        db.execSQL(query);
        
        // The composite key (message_id, start) allows many matches per message as long as their
        // start offsets differ.
        query = 
                "CREATE TABLE " + TABLE_MW_MATCHES + " ("
                		+ MW_MATCHES_MESSAGE_ID + " TEXT NOT NULL, "
                		+ MW_MATCHES_MAGICWORD_ID + " TEXT NOT NULL, " 
                		+ START + " INTEGER NOT NULL, "
                		+ END + " INTEGER NOT NULL, "
                		+ MATCH + " TEXT NOT NULL, "
                        + "PRIMARY KEY (" + MW_MATCHES_MESSAGE_ID + ", " + START + "), " 
                        + "FOREIGN KEY (" + MW_MATCHES_MESSAGE_ID + ") REFERENCES " + TABLE_MESSAGES + " (" + MESSAGE_ID + "), " 
                        + "FOREIGN KEY (" + MW_MATCHES_MAGICWORD_ID + ") REFERENCES " + TABLE_MAGICWORDS + " (" + MAGICWORD_ID + "), " 
                        + "UNIQUE (" + MW_MATCHES_MESSAGE_ID + ", " + START + ") ON CONFLICT REPLACE"
                        + ");";
        

        db.execSQL(query);
    }
}
