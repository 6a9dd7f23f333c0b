/*
 * Keeps conversations, chat messages, message attachments, conversation contact rows and remote
 * messages in SQLite tables, using the database that the shared StorageHandler supplies on every
 * call. SQL text is built once into an array indexed by the int constants: RAW_ entries run as
 * full statements, and WHERE_ entries are passed as selections with bound arguments. Write methods
 * wrap their work in one transaction and hand a single reusable ContentValues to private helpers,
 * which first try an update guarded by the stored modifiedon value and only then an insert. Read
 * methods turn cursor rows into objects through createMessage, which picks a builder by the stored
 * message type and loads attachments from their own table by message id.
 */
package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no database state beyond the handler and the prepared SQL, so each method asks the handler
 * for the database when it runs.
 */
final class StorageConversationHandler implements StorageConstants {

    /** Class TAG */
    private static final String TAG = "idtm_StorageConvHandler";

    /* Raw Query - Selection All */
    private static final int RAW_NR_CONVERSATIONS = 0;

    private static final int RAW_NR_UNREAD_CHATMESSAGES = 1;
    private static final int RAW_NR_CHATMESSAGES = 2;
    private static final int RAW_GET_MSG_LATEST_CREATEDON = 3;
    private static final int RAW_GET_MSG_LATEST_CREATEDON_USERID = 4;
    private static final int RAW_GET_MSG_OLDEST_CREATEDON = 5;
    private static final int RAW_GET_LAST_CHATMESSAGES = 6;
    private static final int RAW_GET_LAST_CONVERSATION_CHATMESSAGE = 7;
    private static final int RAW_GET_ALL_SENDER_IDS = 8;

    /* WHERE Clause - Selection */

    private static final int WHERE_CHATMESSAGES_ID = 9;
    private static final int WHERE_REMOTEMESSAGES_ID = 10;
    private static final int WHERE_REMOTEMESSAGES_MESSAGE_ID = 11;
    private static final int WHERE_REMOTEMESSAGES_STATUS = 12;
    private static final int WHERE_CONVERSATIONS_ID = 13;
    private static final int WHERE_CHATMESSAGES_NOT_SYSTEM_MESSAGE = 14;
    private static final int WHERE_CHATMESSAGES_CONVERSATION_ID = 15;
    private static final int WHERE_CHATMESSAGES_GET_BY_CREATEDON = 16;

    /* WHERE Clause - Update */

    private static final int WHERE_UPDATE_CHATMESSAGE = 17;
    private static final int WHERE_SET_CONVERSATION_READ = 18;
    private static final int WHERE_UPDATE_CONVERSATION = 19;

    /* WHERE Clause - Attachments, Favorites, Unread */

    private static final int WHERE_ATTACHMENTS_MESSAGE_ID = 20;
    private static final int WHERE_SET_CONVERSATIONS_FAVORITE = 21;
    private static final int WHERE_GET_CONVERSATIONS_FAVORITE = 22;
    private static final int WHERE_GET_CONVERSATIONS_UNREAD = 23;

    /**
     * Total number of unread messages in all conversations
     */
    private static final int RAW_TOTAL_UNREAD_MESSAGES = 24;

    /**
     * Supplies the SQLiteDatabase; every method fetches it afresh instead of keeping it in a
     * field.
     */
    private StorageHandler handler;
    /**
     * Filled once in the constructor; each slot is reached only through the int constants above,
     * so a constant and its slot must stay paired.
     */
    private String[] queries;


    StorageConversationHandler(StorageHandler handler) {
        this.handler = handler;
        initQueries();
    }


    private void initQueries() {

        // The length must stay one above the highest constant, which is 24 here; a constant past
        // the end would throw ArrayIndexOutOfBoundsException when assigned.
        queries = new String[25];

        queries[RAW_NR_CONVERSATIONS] = "SELECT COUNT(*) FROM conversations";
        // Bound in order as conversation id, the READ status value and a user id, so it counts
        // messages from other senders that are not yet read.
        queries[RAW_NR_UNREAD_CHATMESSAGES] = "SELECT COUNT(*) FROM chatmessages" +
                " WHERE conversationid=?" +
                " AND status!=?" +
                " AND senderid!=?";
        queries[RAW_NR_CHATMESSAGES] = "SELECT COUNT(*) FROM chatmessages" +
                " WHERE conversationid=?";
        // MAX and MIN over no matching rows still return one row holding NULL, which Android's
        // cursor reads back as 0; callers treat 0 as no message found.
        queries[RAW_GET_MSG_LATEST_CREATEDON] = "SELECT MAX(createdon" +
                ") FROM chatmessages WHERE conversationid=?";
        queries[RAW_GET_MSG_LATEST_CREATEDON_USERID] = "SELECT MAX(createdon" +
                ") FROM chatmessages WHERE conversationid=? AND senderid!=?";
        queries[RAW_GET_MSG_OLDEST_CREATEDON] = "SELECT MIN(createdon" +
                ") FROM chatmessages WHERE conversationid=?";
        // The subquery finds the newest createdon per conversation among the three bound message
        // types, and the join back on conversation id and createdon returns the full rows; two
        // rows sharing that newest createdon both come back.
        queries[RAW_GET_LAST_CHATMESSAGES] = "SELECT * FROM chatmessages" +
                " yt INNER JOIN(SELECT conversationid, MAX(createdon) createdon" +
                " from chatmessages ss " +
                " where messagetype=? OR messagetype=? OR messagetype=? group by conversationid) ss on yt.conversationid" +
                "==ss.conversationid and " + "yt.createdon==ss.createdon";
        // Uses the same three message-type placeholders as the join above, but for one
        // conversation and only its newest row.
        queries[RAW_GET_LAST_CONVERSATION_CHATMESSAGE] = "SELECT * FROM chatmessages" +
                " WHERE conversationid=? AND (messagetype=? OR " +
                "messagetype=? OR " +
                "messagetype=?" + ")" +
                " ORDER BY createdon DESC LIMIT 1";
        // Rows with a NULL sender are dropped, and DISTINCT leaves one entry per sender id.
        queries[RAW_GET_ALL_SENDER_IDS] = "SELECT DISTINCT senderid FROM chatmessages" +
                " WHERE senderid IS NOT NULL" +
                " AND conversationid =?";

        queries[WHERE_CHATMESSAGES_ID] = "id=?";
        queries[WHERE_ATTACHMENTS_MESSAGE_ID] = "messageid=?";
        queries[WHERE_REMOTEMESSAGES_ID] = "id=?";
        queries[WHERE_REMOTEMESSAGES_MESSAGE_ID] = "messageid=?";
        queries[WHERE_REMOTEMESSAGES_STATUS] = "status=?";
        queries[WHERE_CONVERSATIONS_ID] = "id=?";
        queries[WHERE_CHATMESSAGES_NOT_SYSTEM_MESSAGE] = "messagetype!=?";
        queries[WHERE_CHATMESSAGES_CONVERSATION_ID] = "conversationid=?";
        // getMessageByCreatedOn binds the creation time as its decimal text, together with the
        // conversation id.
        queries[WHERE_CHATMESSAGES_GET_BY_CREATEDON] = "conversationid=?" + " AND createdon=?";

        // Only update a message whose stored modification time is older
        queries[WHERE_UPDATE_CHATMESSAGE]
                = "id=?" + " AND modifiedon < ?";

        // For conversation read, update chatmessages and conversation
        queries[WHERE_SET_CONVERSATION_READ]
                = "conversationid==?" + " AND senderid!=?";

        // Uses <= unlike the message rule, so an equal modifiedon still rewrites the row: stored
        // 100 with incoming 100 updates, while incoming 99 does not.
        queries[WHERE_UPDATE_CONVERSATION]
                = "id=?" + " AND modifiedon <=?";

        queries[WHERE_ATTACHMENTS_MESSAGE_ID] = "messageid=?";

        // The single placeholder is a template that setFavoriteConversations swaps for one "?" per
        // id.
        queries[WHERE_SET_CONVERSATIONS_FAVORITE] = "id IN (?)";
        queries[WHERE_GET_CONVERSATIONS_FAVORITE] = "isfavorite =?";
        // Takes no arguments, so callers pass null selection args.
        queries[WHERE_GET_CONVERSATIONS_UNREAD] = "nrunread >0";

        // SUM over an empty conversations table yields NULL, which is read back as 0.
        queries[RAW_TOTAL_UNREAD_MESSAGES] = "SELECT SUM(nrunread)" + " FROM conversations";
    }


    /**
     * Runs the row write and the contact rewrite in one transaction, so an exception in either
     * rolls both back.
     */
    boolean storeConversation(Conversation conv) {

        boolean ret = true;
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put("id", conv.id);
        cv.put("topic", conv.topic);
        cv.put("ownerid", conv.ownerId);
        cv.put("createdon", conv.createdOn);
        cv.put("modifiedon", conv.modifiedOn);
        cv.put("lastreadon", conv.lastReadOn);
        cv.put("avatarurl", conv.avatarUrl);
        // The flag is written only when set, so updating an existing row never clears a stored
        // oldestcached value.
        if (conv.oldestCached) {
            cv.put("oldestcached", 1);
        }
        cv.put("nrunread", conv.nrUnreadMessages);
        cv.put("isgroup", conv.isGroup ? 1 : 0);
        // -1 marks an unknown refresh time; leaving the column out keeps the stored value on
        // update.
        if (conv.refreshedOn != -1) {
            cv.put("refreshedon", conv.refreshedOn);
        }

        try {
            // When the stored row has a newer modifiedon and the insert also fails, this returns
            // false and the transaction commits without any change.
            ret = storeConversation(db, conv, cv);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }


    /**
     * Returns 0 also when the cursor yields no row.
     */
    int getNrConversations() {

        int nr = 0;
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.rawQuery(queries[RAW_NR_CONVERSATIONS], null);
        if (c.moveToFirst()) {
            nr = c.getInt(0);
        }
        c.close();

        return nr;
    }

    /**
     * Return the total number of unread messages in all conversations in the storage
     * @return The total number of unread messages.
     */
    public int getTotalUnreadMessageCount() {
        // Reads the single SUM row, so an empty table gives 0 instead of an error.
        int nr = 0;
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.rawQuery(queries[RAW_TOTAL_UNREAD_MESSAGES], null);
        if (c.moveToFirst()) {
            nr = c.getInt(0);
        }
        c.close();

        return nr;
    }

    /**
     * Delegates to the private overload, which code already holding a database can call directly.
     */
    int getNrUnreadMessages(String conversationId, String userId) {

        SQLiteDatabase db = handler.getWritableDatabase();
        return getNrUnreadMessages(db, conversationId, userId);
    }

    /**
     * Counts every message of the conversation regardless of type or status.
     */
    int getNrMessages(String conversationId) {

        int nr = 0;
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] params = {conversationId};
        Cursor c = db.rawQuery(queries[RAW_NR_CHATMESSAGES], params);
        if (c.moveToFirst()) {
            nr = c.getInt(0);
        }
        c.close();

        return nr;
    }

    /**
     * Returns null when no row has the id or when createMessage cannot build the stored type.
     */
    ChatMessage getMessage(String messageId) {

        SQLiteDatabase db = handler.getWritableDatabase();
        String[] params = {messageId};
        Cursor c = db.query("chatmessages", null, queries[WHERE_CHATMESSAGES_ID], params, null, null, null);
        ChatMessage cm = null;
        if (c.moveToFirst()) {
            cm = createMessage(db, c);
        }
        c.close();

        return cm;
    }


    /**
     * Writes only createdon, modifiedon, status and taskid by id, without the modifiedon guard
     * that storeMessage applies, so the row takes these values whatever its current modifiedon;
     * true when a row matched.
     */
    boolean updateMessage(ChatMessage message) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val = true;
        ContentValues cv = new ContentValues();

        try {
            cv.put("createdon", message.createdOn);
            cv.put("modifiedon", message.modifiedOn);
            cv.put("status", message.status.getValue());
            cv.put("taskid", message.taskId);
            val = db.update("chatmessages", cv, queries[WHERE_CHATMESSAGES_ID],
                    new String[]{message.id}) > 0;
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }


    /**
     * The result reports only whether the chat message row existed; remote message and attachment
     * rows linked by this message id are removed in the same transaction either way.
     */
    boolean deleteMessage(String messageId) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val = true;
        String[] params = {messageId};

        try {
            /* delete chat message */
            if (db.delete("chatmessages", queries[WHERE_CHATMESSAGES_ID], params) > 0) {
                val = true;
            }
            else {
                val = false;
            }

            /* delete remote message */
            db.delete("remotemessages", queries[WHERE_REMOTEMESSAGES_MESSAGE_ID], params);

            /* delete attachment message */
            db.delete("attachments", queries[WHERE_ATTACHMENTS_MESSAGE_ID], params);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }


    /**
     * Deletes the placeholder under tmpId and, only when that row existed and hasAttachment is
     * set, the attachment rows keyed by tmpId; then stores newMessage through the guarded
     * update-or-insert path, all in one transaction.
     */
    boolean replaceMessage(String tmpId, boolean hasAttachment, ChatMessage newMessage) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val = true;

        try {
            /* Delete temp Chat Message */
            String[] params = {tmpId};
            if (db.delete("chatmessages", queries[WHERE_CHATMESSAGES_ID], params) > 0) {
                /* Delete its attachment as well */
                if (hasAttachment) {
                    db.delete("attachments", queries[WHERE_ATTACHMENTS_MESSAGE_ID], params);
                }

            }

            /* Store new Chat Message */
            ContentValues cv = new ContentValues();
            storeMessage(db, newMessage, cv);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }


    /**
     * Matches on message id alone; conversationId is not part of the filter.
     */
    boolean updateChatMessageStatus(String conversationId, String messageId, ChatMessage.ChatMessageStatus status) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();

        boolean val = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", status.getValue());
            val = db.update("chatmessages", cv, queries[WHERE_CHATMESSAGES_ID],
                    new String[]{messageId}) > 0;
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }


    /**
     * Sets the status string on the remote message row with this id; false when no row matched.
     */
    boolean updateRemoteMessageStatus(String remoteMessageId, RemoteMessage.RemoteMessageStatus status) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();

        boolean val = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", status.getValue());
            val = db.update("remotemessages", cv, queries[WHERE_REMOTEMESSAGES_ID],
                    new String[]{remoteMessageId}) > 0;
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }


    /**
     * True only when a row with this id was removed.
     */
    boolean deleteRemoteMessage(String remoteMessageId) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();

        boolean val = true;
        try {
            /* delete Remote Message */
            val = db.delete("remotemessages", queries[WHERE_REMOTEMESSAGES_ID], new String[]{remoteMessageId}) > 0;

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }


    /**
     * Single-message form of the guarded update-or-insert path, inside its own transaction.
     */
    boolean storeMessage(ChatMessage message) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val = true;

        try {
            ContentValues cv = new ContentValues();
            val = storeMessage(db, message, cv);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }


    /**
     * Insert-or-update of one remote message inside its own transaction.
     */
    boolean storeRemoteMessage(RemoteMessage remoteMessage) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val = true;

        try {
            ContentValues cv = new ContentValues();
            val = storeRemoteMessage(db, remoteMessage, cv);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }


    /**
     * Newest first by createdon; the status is bound as its stored string value.
     */
    List<RemoteMessage> getRemoteMessages(RemoteMessage.RemoteMessageStatus status) {

        SQLiteDatabase db = handler.getReadableDatabase();
        Cursor c = db.query("remotemessages", null, queries[WHERE_REMOTEMESSAGES_STATUS],
                new String[]{status.getValue()}, null, null, "createdon" + " DESC");

        List<RemoteMessage> rmList = new ArrayList<>();
        while (c.moveToNext()) {
            rmList.add(createRemoteMessage(c));
        }
        c.close();

        return rmList;
    }


    /**
     * Returns every remote message regardless of status, newest first.
     */
    List<RemoteMessage> getRemoteMessages() {

        SQLiteDatabase db = handler.getReadableDatabase();
        Cursor c = db.query("remotemessages", null, null, null, null, null, "createdon" + " DESC");

        List<RemoteMessage> rmList = new ArrayList<>();
        while (c.moveToNext()) {
            rmList.add(createRemoteMessage(c));
        }
        c.close();

        return rmList;
    }


    /**
     * Null when no row has the id.
     */
    RemoteMessage getRemoteMessage(String id) {

        RemoteMessage rm = null;

        SQLiteDatabase db = handler.getReadableDatabase();
        Cursor c = db.query("remotemessages", null, queries[WHERE_REMOTEMESSAGES_ID], new String[]{id}, null, null, null);

        if (c.moveToFirst()) {
            rm = createRemoteMessage(c);
        }
        c.close();
        return rm;
    }


    /**
     * The RemoteMessage constructor takes recipient id, recipient number and then body, which
     * differs from the order the columns are read above, so the arguments must keep this sequence.
     */
    private RemoteMessage createRemoteMessage(Cursor cursor) {

        String id = cursor.getString(cursor.getColumnIndex("id"));
        String messageId = cursor.getString(cursor.getColumnIndex("messageid"));
        String convId = cursor.getString(cursor.getColumnIndex("conversationid"));
        String body = cursor.getString(cursor.getColumnIndex("body"));
        String recipientId = cursor.getString(cursor.getColumnIndex("recipientid"));
        String recipientPhone = cursor.getString(cursor.getColumnIndex("recipientnumber"));
        long createdon = cursor.getLong(cursor.getColumnIndex("createdon"));
        String statusStr = cursor.getString(cursor.getColumnIndex("status"));
        RemoteMessage.RemoteMessageStatus status = RemoteMessage.getRemoteMessageStatus(statusStr);
        return new RemoteMessage(id, messageId, convId, recipientId, recipientPhone, body, createdon, status);
    }


    /**
     * Returns the newest createdon among messages not sent by userId, falls back to the newest
     * from any sender, and gives 0 when the conversation has no messages.
     */
    long getMessagesLatestCreatedOn(String conversationId, String userId) {

        long val = 0;
        SQLiteDatabase db = handler.getWritableDatabase();

        /**
         * We should have as a createdOn value just the value from a message
         * sent by the other user.
         */
        Cursor c = db.rawQuery(queries[RAW_GET_MSG_LATEST_CREATEDON_USERID], new String[]{conversationId, userId});
        if (c.moveToFirst()) {
            val = c.getLong(0);
            c.close();
        }
        // Also reached when every message comes from userId or has a NULL senderid, since NULL
        // never satisfies senderid!=? and the first MAX then reads as 0.
        if (val == 0) {
            /* If not found, get it from the last message from the conversation*/
            c = db.rawQuery(queries[RAW_GET_MSG_LATEST_CREATEDON], new String[]{conversationId});

            if (c.moveToFirst()) {
                val = c.getLong(0);
            }
            c.close();
        }

        return val;
    }


    /**
     * Returns 0 when the conversation has no messages.
     */
    long getMessagesOldestCreatedOn(String conversationId) {

        long val = 0;
        SQLiteDatabase db = handler.getWritableDatabase();

        String[] params = {conversationId};
        Cursor c = db.rawQuery(queries[RAW_GET_MSG_OLDEST_CREATEDON], params);
        if (c.moveToFirst()) {
            val = c.getLong(0);
        }
        c.close();

        return val;
    }

    /**
     * Delegates to the overload that takes an open database, which other methods here reuse.
     */
    ChatMessage getLastMessage(String conversationId) {

        SQLiteDatabase db = handler.getWritableDatabase();
        return getLastMessage(db, conversationId);
    }

    /**
     * Returns each distinct non-null sender id once, in whatever order SQLite yields them.
     */
    List<String> getSenderIdsOfAllMessages(String conversationId) {
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.rawQuery(queries[RAW_GET_ALL_SENDER_IDS],
                new String[]{conversationId});
        List<String> buf = new ArrayList<>();
        while (c.moveToNext()) {
            buf.add(c.getString((c.getColumnIndex("senderid"))));
        }
        c.close();
        return buf;
    }

    /**
     * Returns 0 both when the conversation is absent and when its refreshedon column holds NULL.
     */
    long getConversationRefreshedOn(String conversationId) {
        SQLiteDatabase db = handler.getWritableDatabase();
        long val = 0;

        String[] params = {conversationId};
        String[] columns = {"refreshedon"};
        Cursor c = db.query("conversations", columns,
                queries[WHERE_CONVERSATIONS_ID], params, null, null, null);

        if (c.moveToFirst()) {
            val = c.getLong(c.getColumnIndex("refreshedon"));
        }
        c.close();

        return val;
    }

    /**
     * True when a conversation row has this id; only the id column is fetched.
     */
    boolean containsConversation(String conversationId) {

        SQLiteDatabase db = handler.getWritableDatabase();
        String[] params = {conversationId};
        String[] columns = {"id"};
        Cursor c = db.query("conversations", columns,
                queries[WHERE_CONVERSATIONS_ID], params, null, null, null);
        boolean val = c.moveToFirst();
        c.close();

        return val;
    }

    /**
     * A null topic or avatar URL leaves that column unchanged; the result tells whether a
     * conversation row with this id was updated.
     */
    boolean updateConversationMetaData(String conversationId, String topic, String avatarUrl) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val = true;
        try {
            ContentValues cv = new ContentValues();
            if (topic != null) {
                cv.put("topic", topic);
            }
            if (avatarUrl != null) {
                cv.put("avatarurl", avatarUrl);
            }
            val = db.update("conversations", cv, queries[WHERE_CONVERSATIONS_ID],
                    new String[]{conversationId}) > 0;
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }

    /**
     * Must run inside the caller's transaction after the conversation row is written, because it
     * clears cv, which still holds the conversation columns; storeConversation does not use its
     * result.
     */
    boolean insertConversationContacts(SQLiteDatabase db, Conversation conv, ContentValues cv) {

        /* Insert Conversation Contacts data into DB */
        for (Contact c : conv.contacts) {
            // Clearing for each contact keeps one contact's columns from carrying into the next
            // insert.
            cv.clear();
            cv.put("ccconversationid", conv.id);
            cv.put("ccuserid", c.userId);
            // The member flag comes from conv.isMember for each contact, stored as 1 or 0.
            cv.put("ccismember", conv.isMember(c.userId) ? 1 : 0);
            db.insert("convcontacts", null, cv);
        }
        return false;
    }

    /**
     * Empties all five tables in one transaction, so either every table is cleared or, on an
     * exception, none is.
     */
    boolean deleteConversations() {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val = true;
        try {
            db.delete("conversations", null, null);
            db.delete("convcontacts", null, null);
            db.delete("chatmessages", null, null);
            db.delete("attachments", null, null);
            db.delete("remotemessages", null, null);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }

    /**
     * Returns whether the conversation row existed; contacts, messages, attachments and remote
     * messages keyed by the id are removed either way, in the same transaction.
     */
    boolean deleteConversation(String conversationId) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val = true;
        try {
            String[] args = {conversationId};
            /* delete conversation*/
            if (db.delete("conversations", "id" + "=?", args) > 0) {
                val = true;
            }
            else {
                val = false;
            }

            /* delete Conversation Contacts */
            db.delete("convcontacts", "ccconversationid" + "=?", args);

            /* delete chat messages */
            db.delete("chatmessages", "conversationid" + "=?", args);

            /* delete attachments*/
            db.delete("attachments", "conversationid" + "=?", args);

            /* delete remote messages */
            db.delete("remotemessages", "conversationid" + "=?", args);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return val;
    }


    /**
     * The first argument binds the conversation id and the next three the SYSTEM, TEXT and
     * ATTACHMENT values in placeholder order; null when the conversation has none of these
     * messages or the newest one cannot be built.
     */
    ChatMessage getLastMessage(SQLiteDatabase db, String conversationId) {

        ChatMessage cm = null;
        String[] params = {conversationId, ChatMessage.MessageType.SYSTEM.getValue(),
                ChatMessage.MessageType.TEXT.getValue(), ChatMessage.MessageType.ATTACHMENT.getValue()};
        Cursor c = db.rawQuery(queries[RAW_GET_LAST_CONVERSATION_CHATMESSAGE], params);
        if (c.moveToFirst()) {
            cm = createMessage(db, c);
        }
        c.close();

        return cm;
    }


    /**
     * One pass over the join query maps each conversation id to its newest message; rows
     * createMessage cannot build are skipped, and when two rows tie on createdon the one read
     * later wins.
     */
    private void getLastMessages(SQLiteDatabase db, HashMap<String, ChatMessage> map) {

        String[] params = {ChatMessage.MessageType.SYSTEM.getValue(),
                ChatMessage.MessageType.TEXT.getValue(), ChatMessage.MessageType.ATTACHMENT.getValue()};
        Cursor c = db.rawQuery(queries[RAW_GET_LAST_CHATMESSAGES], params);
        while (c.moveToNext()) {
            ChatMessage cm = createMessage(db, c);
            if (cm != null) {
                map.put(cm.conversationId, cm);
            }
        }
        c.close();
    }


    /**
     * The caller's cv must already hold the conversation columns, since the update or insert uses
     * it before insertConversationContacts clears it.
     */
    private boolean storeConversation(SQLiteDatabase db, Conversation conv, ContentValues cv) {

        boolean stored = false;

        /* If entry already exists try updating, otherwise create a new entry */
        if (updateConversation(db, conv, cv) || insertConversation(db, cv)) {
            insertConversationContacts(db, conv, cv);
            stored = true;
        }
        return stored;
    }


    /**
     * Any exception from insertOrThrow is swallowed and reported as false.
     */
    private boolean insertConversation(SQLiteDatabase db, ContentValues cv) {

        boolean inserted = false;

        try {
            inserted = db.insertOrThrow("conversations", null, cv) != -1;
        }
        catch (Exception ignored) {
        }

        return inserted;
    }


    /**
     * Binds the id and modifiedon as decimal text; on a match the conversation's contact rows are
     * deleted so storeConversation can write the current set without leftovers.
     */
    private boolean updateConversation(SQLiteDatabase db, Conversation conv, ContentValues cv) {

        boolean val = false;
        String[] args = {conv.id, Long.toString(conv.modifiedOn)};

        if (db.update("conversations", cv, queries[WHERE_UPDATE_CONVERSATION], args) > 0) {
            String[] args1 = {conv.id};
            db.delete("convcontacts", "ccconversationid" + "=?", args1);
            val = true;
        }

        return val;
    }


    /**
     * Loads the newest message of every conversation with one query first, then attaches it by id;
     * a conversation with no matching message gets null.
     */
    List<Conversation> getConversations() {

        ArrayList<Conversation> l = new ArrayList<>();
        SQLiteDatabase db = handler.getWritableDatabase();
        HashMap<String, ChatMessage> cmMap = new HashMap<>();
        getLastMessages(db, cmMap);

        Cursor c = db.query("conversations", null, null, null, null, null, null);
        while (c.moveToNext()) {
            Conversation conv = createConversation(db, c);
            conv.lastMessage = cmMap.get(conv.id);
            l.add(conv);
        }

        c.close();

        return l;
    }


    /**
     * Returns null without touching the database when userId is null; userId is not otherwise
     * used, and the newest message comes from a separate query.
     */
    Conversation getConversation(String conversationId, String userId) {

        Conversation conv = null;

        if (userId != null) {
            SQLiteDatabase db = handler.getWritableDatabase();
            String[] params = {conversationId};

            Cursor c = db.query("conversations", null, queries[WHERE_CONVERSATIONS_ID], params, null, null, null);
            if (c.moveToFirst()) {
                conv = createConversation(db, c);
                conv.lastMessage = getLastMessage(db, conv.id);
            }

            c.close();
        }

        return conv;
    }


    /**
     * All messages share one transaction and one ContentValues; the returned list holds only
     * messages whose guarded update or insert succeeded.
     */
    ArrayList<ChatMessage> storeMessages(List<ChatMessage> messages) {

        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        ArrayList<ChatMessage> buf = new ArrayList<>();

        try {
            for (ChatMessage msg : messages) {
                if (storeMessage(db, msg, cv)) {
                    buf.add(msg);
                }
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            /* On error the transaction is not committed, so none of the messages is stored */
            e.printStackTrace();
            buf.clear();
        }
        finally {
            db.endTransaction();
        }

        return buf;
    }

    /**
     * Pages backwards through one conversation, newest first, skipping excludeMessageId; INDEXED
     * BY forces SQLite to use cmindexconvid, and the query fails to prepare if that index does not
     * exist.
     */
    List<ChatMessage> getMessages(
            String conversationId,
            String excludeMessageId,
            long beforeCreatedOn,
            int maxMessages) {

        SQLiteDatabase db = handler.getWritableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append("chatmessages");

        sb.append(" INDEXED BY ");
        sb.append("cmindexconvid");

        sb.append(" WHERE ").append("conversationid").append("=? ");
        // A negative value means no upper bound; the bound is inclusive and is written into the
        // SQL as a literal number instead of being bound.
        if (beforeCreatedOn >= 0) {
            sb.append(" AND ").append("createdon").append(" <=")
              .append(Long.toString(beforeCreatedOn));
        }

        sb.append(" ORDER BY ");
        sb.append("createdon");
        sb.append(" DESC");

        if (maxMessages >= 0) {
            // One extra row is fetched so the page can still be full after the excluded message is
            // skipped: maxMessages 20 gives LIMIT 21, and a negative maxMessages fetches every
            // row.
            sb.append(" LIMIT ").append(Integer.toString(maxMessages + 1));
        }

        String[] params = {conversationId};
        Cursor c = db.rawQuery(sb.toString(), params);

        List<ChatMessage> l = createMessages(db, c, excludeMessageId, maxMessages);

        c.close();

        return l;
    }

    /**
     * Returns the first row read when several messages share that createdon, and null when none
     * match.
     */
    ChatMessage getMessageByCreatedOn(String conversationId, long createdon) {

        SQLiteDatabase db = handler.getReadableDatabase();

        ChatMessage cm = null;

        Cursor c = db.query("chatmessages", null, queries[WHERE_CHATMESSAGES_GET_BY_CREATEDON],
                new String[]{conversationId, String.valueOf(createdon)}, null, null, null);
        if (c.moveToFirst()) {
            cm = createMessage(db, c);
        }
        c.close();

        return cm;
    }

    /**
     * Marks every message in the conversation not sent by excludeUserId as READ and resets the
     * unread counter in one transaction; the result reflects only the conversation row update, and
     * rows with a NULL senderid keep their status.
     */
    boolean setConversationRead(String conversationId, String excludeUserId) {

        boolean ret = false;
        // Without excludeUserId nothing is updated and false is returned.
        if(excludeUserId!=null) {
            SQLiteDatabase db = handler.getWritableDatabase();

            db.beginTransaction();

            try {
                ContentValues cv = new ContentValues();
                cv.put("status", ChatMessage.ChatMessageStatus.READ.getValue());
                db.update("chatmessages", cv, queries[WHERE_SET_CONVERSATION_READ],
                        new String[]{conversationId, excludeUserId});
                cv.clear();
                cv.put("nrunread", 0);
                ret = db.update("conversations", cv, queries[WHERE_CONVERSATIONS_ID],
                        new String[]{conversationId}) > 0;

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return ret;
    }

    /**
     * Commits only if the number of changed rows equals the list size, otherwise rolls back and
     * returns false; an id listed twice changes one row, so a list with duplicates returns false
     * and changes nothing.
     */
    boolean setFavoriteConversations(List<String> conversationIds, boolean favorite) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        boolean val = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("isfavorite", favorite ? 1 : 0);
            // One placeholder per conversation id
            String where = queries[WHERE_SET_CONVERSATIONS_FAVORITE].replace("?",
                    TextUtils.join(",", Collections.nCopies(conversationIds.size(), "?")));
            // For ids a, b and c the selection reads "id IN (?,?,?)" with the ids bound in list
            // order, and rows counts the conversation rows that matched.
            int rows = db.update("conversations", cv, where,
                    conversationIds.toArray(new String[conversationIds.size()]));
            val = rows == conversationIds.size();
            if (val) {
                db.setTransactionSuccessful();
            }
        }
        finally {
            db.endTransaction();
        }
        return val;
    }

    /**
     * Matches isfavorite against the text "1" and, unlike getConversations, leaves lastMessage
     * unset.
     */
    List<Conversation> getFavoriteConversations() {
        ArrayList<Conversation> favConvs = new ArrayList<>();

        SQLiteDatabase db = handler.getWritableDatabase();

        Cursor c = db.query("conversations", null, queries[WHERE_GET_CONVERSATIONS_FAVORITE],
                new String[]{"1"}, null, null, null);

        while (c.moveToNext()) {
            Conversation conv = createConversation(db, c);
            favConvs.add(conv);
        }

        c.close();

        return favConvs;
    }

    /**
     * Selects by the stored nrunread counter rather than by counting message rows, and fetches
     * each conversation's newest message with a separate query.
     */
    List<Conversation> getUnreadConversations() {
        ArrayList<Conversation> buf = new ArrayList<>();
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.query("conversations", null, queries[WHERE_GET_CONVERSATIONS_UNREAD],
                null, null, null, null);
        while (c.moveToNext()) {
            Conversation conv = createConversation(db, c);
            conv.lastMessage = getLastMessage(db, conv.id);
            buf.add(conv);
        }
        c.close();
        return buf;
    }

    /**
     * Adds each optional condition and its bound value in the same order: status, conversation c1,
     * excluded user u1 and excludeSystemMessage true give "status==? AND conversationid=? AND
     * senderid!=? AND messagetype!=?" with the status value, c1, u1 and the SYSTEM value.
     */
    List<ChatMessage> getMessages(
            ChatMessage.ChatMessageStatus status,
            String optionalConversationId,
            String excludeUserId,
            boolean excludeSystemMessage) {

        SQLiteDatabase db = handler.getWritableDatabase();
        ArrayList<String> params = new ArrayList<>();
        params.add(status.getValue());
        StringBuilder sb = new StringBuilder();
        sb.append("status");
        sb.append("==?");

        if (optionalConversationId != null) {
            sb.append(" AND ");
            sb.append(queries[WHERE_CHATMESSAGES_CONVERSATION_ID]);

            params.add(optionalConversationId);
        }

        if (excludeUserId != null) {
            sb.append(" AND ");
            sb.append("senderid");
            sb.append("!=?");

            params.add(excludeUserId);
        }

        if (excludeSystemMessage) {
            sb.append(" AND ");
            sb.append(queries[WHERE_CHATMESSAGES_NOT_SYSTEM_MESSAGE]);

            params.add(ChatMessage.MessageType.SYSTEM.getValue());
        }

        String[] p = new String[params.size()];
        p = params.toArray(p);

        Cursor c = db.query("chatmessages", null, sb.toString(), p, null, null,
                "createdon" + " ASC");

        // A null exclude id and page size -1 make createMessages keep every buildable row, oldest
        // first.
        List<ChatMessage> l = createMessages(db, c, null, -1);

        c.close();

        return l;
    }


    /**
     * fillMessage overwrites cv before the write, and storeAttachment clears it again afterwards,
     * so the attachment is written last and only after the message row was updated or inserted.
     */
    private boolean storeMessage(SQLiteDatabase db, ChatMessage message, ContentValues cv) {

        boolean stored = false;

        fillMessage(message, cv);

        // The update applies only when the stored modifiedon is strictly smaller: stored 50 with
        // incoming 60 updates, while incoming 50 falls through to the insert.
        if (updateMessage(db, message, cv) || insertChatMessage(db, cv)) {
            stored = true;
            if (message.attachment != null) {
                storeAttachment(db, message.conversationId, message.id, message.attachment, cv);
            }
        }
        return stored;
    }


    /**
     * Any insert exception is swallowed, so a failed insert after a skipped update ends as not
     * stored.
     */
    private boolean insertChatMessage(SQLiteDatabase db, ContentValues cv) {

        boolean inserted = false;

        try {
            inserted = db.insertOrThrow("chatmessages", null, cv) != -1;
        }
        catch (Exception ignored) {
        }

        return inserted;
    }


    /**
     * Reverses the message order: insert first, and only a constraint failure leads to the update
     * by id; any other SQLException reaches the caller and its transaction rolls back.
     */
    private boolean storeRemoteMessage(SQLiteDatabase db, RemoteMessage remoteMessage, ContentValues cv) {

        boolean stored = false;
        fillRemoteMessage(remoteMessage, cv);

        /* Try inserting first; if the entry already exists, update it */
        try {
            stored = db.insertOrThrow("remotemessages", null, cv) != -1;
        }
        catch (SQLiteConstraintException ignored) {
        }
        if (stored || updateRemoteMessage(db, remoteMessage, cv)) {
            stored = true;
        }
        return stored;
    }


    /**
     * Uses the same cv as the insert that may follow, so one column set serves both paths.
     */
    private boolean updateMessage(SQLiteDatabase db, ChatMessage msg, ContentValues cv) {

        String[] args = {msg.id, Long.toString(msg.modifiedOn)};
        return db.update("chatmessages", cv, queries[WHERE_UPDATE_CHATMESSAGE], args) > 0;
    }


    /**
     * Has no modifiedon guard, so a row with a matching id is always overwritten with cv.
     */
    private boolean updateRemoteMessage(SQLiteDatabase db, RemoteMessage msg, ContentValues cv) {

        return db.update("remotemessages", cv, queries[WHERE_REMOTEMESSAGES_ID], new String[]{msg.id}) > 0;
    }


    /**
     * Clearing first matters because storeMessages reuses one cv, and the previous message's
     * attachment columns would otherwise remain in it.
     */
    private void fillMessage(ChatMessage message, ContentValues cv) {

        cv.clear();
        cv.put("id", message.id);
        cv.put("conversationid", message.conversationId);
        cv.put("createdon", message.createdOn);
        cv.put("modifiedon", message.modifiedOn);
        cv.put("body", message.body);
        cv.put("messagetype", message.getMessageTypeValue());
        cv.put("systemtype", message.systemType);
        cv.put("status", message.getChatMessageStatusValue());
        cv.put("senderid", message.senderId);
        cv.put("ownerid", message.ownerId);
        cv.put("taskid", message.taskId);
    }


    /**
     * Clears cv first for the same reuse reason; the status goes in as its string value.
     */
    private void fillRemoteMessage(RemoteMessage message, ContentValues cv) {

        cv.clear();
        cv.put("id", message.id);
        cv.put("messageid", message.messageId);
        cv.put("conversationid", message.conversationId);
        cv.put("recipientid", message.recipientId);
        cv.put("recipientnumber", message.recipientNumber);
        cv.put("body", message.body);
        cv.put("createdon", message.createdon);
        cv.put("status", message.status.getValue());
    }


    /**
     * Reads only the first row for messageId and builds the attachment through the factory for its
     * stored type, each reading just the columns it takes; null when no row exists.
     */
    private MessageAttachment getAttachment(SQLiteDatabase db, String messageId) {

        String[] params = {messageId};
        Cursor c = db.query("attachments", null, "messageid" + "=?", params, null, null, null);
        MessageAttachment ma = null;
        if (c.moveToFirst()) {
            MessageAttachment.AttachmentType type = MessageAttachment.getType(c.getString(c.getColumnIndex("type")));
            switch (type) {
                case DATA:
                    ma = MessageAttachment.newDataAttachment(
                            c.getString(c.getColumnIndex("caption")),
                            c.getString(c.getColumnIndex("mimetype")),
                            c.getString(c.getColumnIndex("url")),
                            c.getString(c.getColumnIndex("thumbnailurl")),
                            c.getInt(c.getColumnIndex("size"))
                    );
                    break;
                case REFERENCE:
                    ma = MessageAttachment.newReferenceAttachment(
                            c.getString(c.getColumnIndex("caption")),
                            c.getString(c.getColumnIndex("mimetype")),
                            c.getString(c.getColumnIndex("url")),
                            c.getString(c.getColumnIndex("thumbnailurl")),
                            MessageAttachment.getReference(c.getString(c.getColumnIndex("reference")))
                    );
                    break;
                case PLACE:
                    ma = MessageAttachment.newPlaceAttachment(
                            c.getString(c.getColumnIndex("url")),
                            c.getString(c.getColumnIndex("thumbnailurl")),
                            c.getString(c.getColumnIndex("placeid"))
                    );
                    break;
                case STICKER:
                    ma = MessageAttachment.newStickerAttachment(
                            c.getString(c.getColumnIndex("caption")),
                            c.getString(c.getColumnIndex("mimetype")),
                            c.getString(c.getColumnIndex("url")),
                            c.getString(c.getColumnIndex("thumbnailurl")),
                            c.getString(c.getColumnIndex("asset"))
                    );
                    break;
                case CONTACT:
                    ma = MessageAttachment.newContactAttachment(
                            c.getString(c.getColumnIndex("url"))
                    );
                    break;
                case CALL:
                    ma = MessageAttachment.newCallAttachment(
                            c.getString(c.getColumnIndex("url"))
                    );
                    break;
                // Types without their own case become a raw attachment built from mime type, URL
                // and thumbnail URL.
                default:
                    ma = MessageAttachment.newRawAttachment(
                            c.getString(c.getColumnIndex("mimetype")),
                            c.getString(c.getColumnIndex("url")),
                            c.getString(c.getColumnIndex("thumbnailurl"))
                    );
                    break;
            }
        }

        c.close();

        return ma;
    }


    /**
     * Contacts are passed as null and lastMessage is left to callers; integer flag columns count
     * as true only when they hold exactly 1.
     */
    private Conversation createConversation(SQLiteDatabase db, Cursor c) {

        return new Conversation(
                c.getString(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("topic")),
                c.getString(c.getColumnIndex("ownerid")),
                c.getLong(c.getColumnIndex("createdon")),
                c.getLong(c.getColumnIndex("modifiedon")),
                c.getLong(c.getColumnIndex("lastreadon")),
                c.getString(c.getColumnIndex("avatarurl")),
                null,
                c.getInt(c.getColumnIndex("oldestcached")) == 1,
                c.getInt(c.getColumnIndex("nrunread")),
                c.getInt(c.getColumnIndex("isgroup")) == 1,
                c.getInt(c.getColumnIndex("isfavorite")) == 1,
                c.getLong(c.getColumnIndex("refreshedon"))
        );
    }


    /**
     * Returns null, with a warning, when the row has no id or no attachment row exists for it, and
     * callers then leave the message out.
     */
    private ChatMessage createAttachmentMessage(SQLiteDatabase db, Cursor c) {

        ChatMessage message = null;
        String chatMessageId = c.getString(c.getColumnIndex("id"));

        if (chatMessageId == null) {
            Log.w(TAG, "createAttachmentMessage: Error loading attachment: no chatMessageId");
        }
        else {
            MessageAttachment attachment = getAttachment(db, chatMessageId);
            if (attachment == null) {
                Log.w(TAG, "createAttachmentMessage: Error loading attachment");
            }
            else {
                message = new ChatMessage(
                        c.getString(c.getColumnIndex("id")),
                        c.getString(c.getColumnIndex("conversationid")),
                        c.getString(c.getColumnIndex("senderid")),
                        c.getString(c.getColumnIndex("ownerid")),
                        c.getLong(c.getColumnIndex("createdon")),
                        c.getLong(c.getColumnIndex("modifiedon")),
                        ChatMessage.getChatMessageStatus(c.getString(c.getColumnIndex("status"))),
                        attachment,
                        c.getString(c.getColumnIndex("taskid"))
                );
            }
        }

        return message;
    }


    /**
     * Builds a text message from the body; taskid and systemtype are not read.
     */
    private ChatMessage createTextMessage(SQLiteDatabase db, Cursor c) {

        return new ChatMessage(
                c.getString(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("conversationid")),
                c.getString(c.getColumnIndex("senderid")),
                c.getString(c.getColumnIndex("ownerid")),
                c.getLong(c.getColumnIndex("createdon")),
                c.getLong(c.getColumnIndex("modifiedon")),
                ChatMessage.getChatMessageStatus(c.getString(c.getColumnIndex("status"))),
                c.getString(c.getColumnIndex("body"))
        );
    }


    /**
     * System messages take no sender or owner; systemtype and body are passed through.
     */
    private ChatMessage createSystemMessage(SQLiteDatabase db, Cursor c) {

        return new ChatMessage(
                c.getString(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("conversationid")),
                c.getLong(c.getColumnIndex("createdon")),
                c.getLong(c.getColumnIndex("modifiedon")),
                ChatMessage.getChatMessageStatus(c.getString(c.getColumnIndex("status"))),
                c.getString(c.getColumnIndex("systemtype")),
                c.getString(c.getColumnIndex("body"))
        );
    }


    /**
     * A type string that getMessageType cannot map, or a type without a case, yields null.
     */
    private ChatMessage createMessage(SQLiteDatabase db, Cursor c) {

        String mts = c.getString(c.getColumnIndex("messagetype"));
        ChatMessage.MessageType mt = ChatMessage.getMessageType(mts);

        ChatMessage message = null;
        if (mt == null) {
            Log.i(TAG, "createmessage with unknown message type: " + mts);
        }
        else {
            switch (mt) {
                case TEXT:
                    message = createTextMessage(db, c);
                    break;
                case ATTACHMENT:
                    message = createAttachmentMessage(db, c);
                    break;
                case SYSTEM:
                    message = createSystemMessage(db, c);
                    break;
                default:
                    break;
            }
        }

        return message;
    }


    /**
     * The excluded id is skipped on its first match only and is not counted, while rows that
     * createMessage turns into null are counted but not added.
     */
    private List<ChatMessage> createMessages(SQLiteDatabase db, Cursor c, String excludeMsgId, int pageSize) {

        ArrayList<ChatMessage> l = new ArrayList<>();
        // Starting as true when there is no exclusion keeps equals from being called on a null id.
        boolean msgFound = (excludeMsgId == null);

        int i = 0;
        // With pageSize 2 and rows x, y, z where x is excluded, the result is y and z; with no
        // exclusion the loop stops after x and y; pageSize -1 never equals i, so every row is
        // read.
        while (c.moveToNext() && (i != pageSize)) {
            if (msgFound || !excludeMsgId.equals(c.getString(c.getColumnIndex("id")))) {
                ChatMessage cm = createMessage(db, c);
                if (cm != null) {
                    l.add(cm);
                }
                i++;
            }
            else {
                msgFound = true;
            }
        }

        return l;
    }

    /**
     * Counts messages whose status is not READ and whose sender is not userId; a NULL senderid
     * fails senderid!=?, so such messages are not counted.
     */
    private int getNrUnreadMessages(SQLiteDatabase db, String conversationId, String userId) {
        int nr = 0;
        String[] params = {conversationId, ChatMessage.ChatMessageStatus.READ.getValue(), userId};
        Cursor c = db.rawQuery(queries[RAW_NR_UNREAD_CHATMESSAGES], params);
        if (c.moveToFirst()) {
            nr = c.getInt(0);
        }
        c.close();
        return nr;
    }

    /**
     * Clears cv so only attachment columns are written; replace inserts the row or replaces a
     * conflicting one, and true means SQLite returned a row id.
     */
    private boolean storeAttachment(
            SQLiteDatabase db,
            String conversationId,
            String messageId,
            MessageAttachment attachment,
            ContentValues cv) {

        cv.clear();
        cv.put("type", attachment.getTypeString());
        cv.put("conversationid", conversationId);
        cv.put("messageid", messageId);
        cv.put("caption", attachment.caption);
        cv.put("mimetype", attachment.mimeType);
        cv.put("url", attachment.url);
        cv.put("thumbnailurl", attachment.thumbnailUrl);
        cv.put("size", attachment.size);
        cv.put("placeid", attachment.placeId);
        cv.put("reference", attachment.getReferenceString());
        cv.put("asset", attachment.asset);

        return db.replace("attachments", null, cv) != -1;
    }

}
