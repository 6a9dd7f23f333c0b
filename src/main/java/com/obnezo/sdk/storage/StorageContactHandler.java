/*
 * Reads and writes the contacts and message delivery tables, and fills conversations with their
 * contacts through a join with the conversation-contact table. SQL is built once in the
 * constructor into a queries array indexed by the QUERY_ constants, and each call binds its values
 * to ? placeholders. Write methods open a transaction and hand the database and one reused
 * ContentValues to private helpers, which clear and refill it for each row. Read methods walk a
 * cursor and map each row by column name through createContact or createMessageDelivery, then
 * close the cursor.
 */
package com.obnezo.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Handler for all operations related to contacts and message deliveries
 */
final class StorageContactHandler implements StorageConstants {
    private static final String TAG = "idtm_StorageContactHandler";

    /**
     * Supplies the writable database for every call; this class never opens a database itself.
     */
    private StorageHandler handler;
    /**
     * SQL statements and WHERE clauses, indexed by the QUERY_ constants; the array is sized 13 to
     * fit indices 0 through 12.
     */
    private String[] queries;

    StorageContactHandler(StorageHandler handler) {
        this.handler = handler;
        initQueries();
    }

    /**
     * Entries 0, 10 and 11 are WHERE clauses passed to update(). Entry 4 is a format template. The
     * others are complete statements for rawQuery().
     */
    private static final int QUERY_UPDATE_CONTACTS = 0;
    private static final int QUERY_GET_NR_CONTACTS = 1;
    private static final int QUERY_GET_CONTACT_BY_ID = 2;
    private static final int QUERY_GET_CONTACTS = 3;
    private static final int QUERY_GET_CONTACTS_CONVERSATIONS = 4;
    private static final int QUERY_GET_CONTACTS_CONVERSATION = 5;
    private static final int QUERY_GET_MSGDELIVERY = 6;
    private static final int QUERY_GET_MSGDELIVERIES = 7;
    private static final int QUERY_GET_MSGDELIVERY_VALID_NUMBERS = 8;
    private static final int QUERY_GET_MSISDNS_FRIENDS_DISCOVERY = 9;
    private static final int QUERY_BLOCK_CONTACT = 10;
    private static final int QUERY_BLOCK_CONTACTS = 11;
    private static final int QUERY_GET_CONTACT_BY_MSISDN = 12;

    private void initQueries() {
        queries = new String[13];
        // Matches only when the stored row is not newer than the incoming one. Example: stored
        // modifiedon 200 and incoming 150 matches no row, so the newer stored data is kept.
        queries[QUERY_UPDATE_CONTACTS] = new StringBuilder()
                .append("userid = ? AND modifiedon <= ?")
                .toString();
        queries[QUERY_GET_NR_CONTACTS] = new StringBuilder()
                .append("SELECT COUNT(*) FROM ")
                .append(TABLE_CONTACTS)
                .toString();
        queries[QUERY_GET_CONTACT_BY_ID] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_CONTACTS)
                .append(" WHERE ")
                .append(CONTACTS_USER_ID)
                .append("=?")
                .toString();
        // Returns every contact except the one whose id is bound, which is the id getContacts
        // receives.
        queries[QUERY_GET_CONTACTS] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_CONTACTS)
                .append(" WHERE ")
                .append(CONTACTS_USER_ID)
                .append("!=?")
                .toString();
        // %1$s is replaced by an optional WHERE clause, see createSubsetQuery()
        queries[QUERY_GET_CONTACTS_CONVERSATIONS] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_CONTACTS)
                .append(" ltb INNER JOIN ")
                .append(TABLE_CONVCONTACTS)
                .append(" rtb ")
                .append(" ON ltb.")
                .append(CONTACTS_USER_ID)
                .append(" = rtb.").append(CONVCONTACTS_USER_ID)
                .append(" %1$s ")
                .append(" ORDER BY rtb.").append(CONVCONTACTS_CONVERSATION_ID)
                .toString();
        queries[QUERY_GET_CONTACTS_CONVERSATION] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_CONTACTS)
                .append(" ltb INNER JOIN ")
                .append(TABLE_CONVCONTACTS)
                .append(" rtb ")
                .append(" ON ltb.").append(CONTACTS_USER_ID)
                .append(" = rtb.").append(CONVCONTACTS_USER_ID)
                .append(" WHERE rtb.").append(CONVCONTACTS_CONVERSATION_ID)
                .append(" =?")
                .toString();
        queries[QUERY_GET_MSGDELIVERY] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_MSGDELIVERIES)
                .append(" WHERE ")
                .append(MSGDELIVERIES_MOBILENUMBER)
                .append("=?")
                .toString();
        queries[QUERY_GET_MSGDELIVERIES] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_MSGDELIVERIES)
                .toString();
        // Numbers whose entry was modified at or after the bound time. Example: time 1000 returns
        // rows at 1000 and 1500 but not at 999.
        queries[QUERY_GET_MSGDELIVERY_VALID_NUMBERS] = new StringBuilder()
                .append("SELECT ")
                .append(MSGDELIVERIES_MOBILENUMBER)
                .append(" FROM ")
                .append(TABLE_MSGDELIVERIES)
                .append(" WHERE ")
                .append(MSGDELIVERIES_MODIFIEDON)
                .append(" >=?")
                .toString();
        // The two DeliveryVia values are written into the SQL as quoted literals, not bound, so
        // only rows delivered via IP or SMS come back.
        queries[QUERY_GET_MSISDNS_FRIENDS_DISCOVERY] = new StringBuilder()
                .append("SELECT ")
                .append(MSGDELIVERIES_MOBILENUMBER)
                .append(" FROM ")
                .append(TABLE_MSGDELIVERIES)
                .append(" WHERE ")
                .append(MSGDELIVERIES_DELIVERY_VIA)
                .append("='")
                .append(MessageDelivery.DeliveryVia.IP.getValue())
                .append("' OR ")
                .append(MSGDELIVERIES_DELIVERY_VIA)
                .append("='")
                .append(MessageDelivery.DeliveryVia.SMS.getValue())
                .append("'")
                .toString();
        queries[QUERY_BLOCK_CONTACT] = new StringBuilder()
                .append(CONTACTS_USER_ID).append(" = ?")
                .toString();
        // Holds a single placeholder as a template; setBlockedContacts swaps it for one ? per id
        // before running the update.
        queries[QUERY_BLOCK_CONTACTS] = new StringBuilder()
                .append(CONTACTS_USER_ID).append(" IN (?)")
                .toString();
        queries[QUERY_GET_CONTACT_BY_MSISDN] = new StringBuilder()
                .append("SELECT * FROM ")
                .append(TABLE_CONTACTS)
                .append(" WHERE ")
                .append(CONTACTS_MOBILENUMBER)
                .append("=?")
                .toString();
    }

    /**
     * Both tables are emptied in one transaction, so they are cleared together or not at all. The
     * method returns true whenever no exception occurs; on an exception endTransaction rolls both
     * deletes back and the exception propagates.
     */
    boolean deleteContacts() {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_CONTACTS, null, null);
            db.delete(TABLE_MSGDELIVERIES, null, null);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the first row for the number, or null when none matches.
     */
    MessageDelivery getMessageDelivery(String mobileNumber) {
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] arguments = new String[] {mobileNumber};

        Cursor c = db.rawQuery(queries[QUERY_GET_MSGDELIVERY], arguments);
        MessageDelivery md = null;
        if (c.moveToFirst()) {
            md = createMessageDelivery(c);
        }
        c.close();
        return md;
    }

    /**
     * Every stored delivery, or an empty list when the table has no rows.
     */
    List<MessageDelivery> getMessageDeliveries() {
        SQLiteDatabase db = handler.getWritableDatabase();

        Cursor c = db.rawQuery(queries[QUERY_GET_MSGDELIVERIES], null);
        ArrayList<MessageDelivery> buf = new ArrayList<MessageDelivery>();
        while (c.moveToNext()) {
            buf.add(createMessageDelivery(c));
        }
        c.close();
        return buf;
    }

    List<String> getValidMessageDeliveryNumbers(long time) {
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] arguments = new String[] {Long.toString(time) };

        Cursor c = db.rawQuery(queries[QUERY_GET_MSGDELIVERY_VALID_NUMBERS], arguments);
        ArrayList<String> buf = new ArrayList<String>();
        while (c.moveToNext()) {
            buf.add(c.getString(c.getColumnIndex(MSGDELIVERIES_MOBILENUMBER)));
        }
        c.close();
        return buf;
    }

    List<String> getMsisdnsForFriendsDiscovery() {
        SQLiteDatabase db = handler.getWritableDatabase();

        Cursor c = db.rawQuery(queries[QUERY_GET_MSISDNS_FRIENDS_DISCOVERY], null);
        ArrayList<String> buf = new ArrayList<String>();
        while (c.moveToNext()) {
            buf.add(c.getString(c.getColumnIndex(MSGDELIVERIES_MOBILENUMBER)));
        }
        c.close();
        return buf;
    }

    /**
     * Commits even when the helper returns false for a null delivery; nothing was written in that
     * case.
     */
    boolean storeMessageDelivery(MessageDelivery messageDelivery) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        try {
            boolean val = storeMessageDelivery(db, messageDelivery, cv);
            db.setTransactionSuccessful();
            return val;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The whole list is written in one transaction. The result holds only the deliveries whose
     * replace succeeded, and null entries are skipped without aborting the rest.
     */
    ArrayList<MessageDelivery> storeMessageDeliveries(List<MessageDelivery> messageDeliveries) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        ArrayList<MessageDelivery> buf = new ArrayList<MessageDelivery>();
        try {
            for (MessageDelivery m : messageDeliveries) {
                if (storeMessageDelivery(db, m, cv)) {
                    buf.add(m);
                }
            }
            db.setTransactionSuccessful();
            return buf;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same pattern as the delivery batch: a contact that neither updates nor inserts is left out
     * of the result, but the other contacts are still committed.
     */
    ArrayList<Contact> storeContacts(List<Contact> contacts) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        ArrayList<Contact> buf = new ArrayList<Contact>();
        try {
            for (Contact c : contacts) {
                if (storeContact(db, c, cv)) {
                    buf.add(c);
                }
            }
            db.setTransactionSuccessful();
            return buf;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts every row, including blocked contacts and the current user's own row; it returns 0 if
     * the cursor yields no row.
     */
    int getNrContacts() {
        int nr = 0;
        SQLiteDatabase db = handler.getWritableDatabase();
        Cursor c = db.rawQuery(queries[QUERY_GET_NR_CONTACTS], null);
        if (c.moveToFirst()) {
            nr = c.getInt(0);
        }
        c.close();
        return nr;
    }

    boolean storeContact(Contact contact) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        try {
            boolean val = storeContact(db, contact, cv);
            db.setTransactionSuccessful();
            return val;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Commits only when at least one row changed. An unknown userId leaves the transaction
     * unmarked and returns false.
     */
    boolean blockContact(String userId, boolean block) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(CONTACTS_BLOCKED, block? 1 : 0);
            String[] arguments = new String[] { userId };
            boolean ret = db.update(TABLE_CONTACTS, cv, queries[QUERY_BLOCK_CONTACT], arguments) > 0;
            if (ret) {
                db.setTransactionSuccessful();
            }
            return ret;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the whole blocked set in one transaction: every contact is unblocked, then the
     * listed ids are blocked. A null or empty list leaves everyone unblocked. Listed ids without
     * a stored contact are skipped; the result is false when none of them matched a row.
     */
    boolean setBlockedContacts(List<String> userIds) {
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(CONTACTS_BLOCKED, 0);
            // Unblocking every contact first is what turns the list into the complete blocked set;
            // without this step, ids dropped from the list would stay blocked.
            db.update(TABLE_CONTACTS, cv, null, null);
            if ((userIds != null) && (userIds.size() > 0)) {
                cv.put(CONTACTS_BLOCKED, 1);
                // one placeholder per user id
                String where = queries[QUERY_BLOCK_CONTACTS]
                        .replace("?", TextUtils.join(",", Collections.nCopies(userIds.size(), "?")));
                // The arguments line up with the placeholders one to one. For three ids the clause
                // becomes userid IN (?,?,?) with three bound values.
                String[] arguments = new String[userIds.size()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = String.valueOf(userIds.get(i));
                }
                // ret is false when none of the ids matched, but the transaction still commits so
                // the unblock-all step holds.
                boolean ret = db.update(TABLE_CONTACTS, cv, where, arguments) > 0;
                db.setTransactionSuccessful();
                return ret;
            } else {
                db.setTransactionSuccessful();
                return true;
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Looks a contact up by userid and returns the first matching row, or null.
     */
    Contact getContact(String id) {
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] arguments = new String[] {id};

        Cursor c = db.rawQuery(queries[QUERY_GET_CONTACT_BY_ID], arguments);
        Contact contact = null;
        if (c.moveToFirst()) {
            contact = createContact(c);
        }
        c.close();
        return contact;
    }

    /**
     * If several contacts share the number, only the first row the cursor returns is used.
     */
    Contact getContactByMsisdn(String msisdn) {
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] arguments = new String[] {msisdn};

        Cursor c = db.rawQuery(queries[QUERY_GET_CONTACT_BY_MSISDN], arguments);
        Contact contact = null;
        if (c.moveToFirst()) {
            contact = createContact(c);
        }
        c.close();
        return contact;
    }

    /**
     * Takes the newest modifiedon among all contacts except userId. A null userId returns 0
     * without touching the database.
     */
    long getContactsLatestModifiedOn(String userId) {
        if (userId == null) {
            return 0;
        }
        long val = 0;
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] arguments = new String[] {userId};
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT MAX(");
        builder.append(CONTACTS_MODIFIEDON);
        builder.append(")");
        builder.append(" FROM ");
        builder.append(TABLE_CONTACTS);
        builder.append(" WHERE ");
        builder.append(CONTACTS_USER_ID);
        builder.append("!=?");

        Cursor c = db.rawQuery(builder.toString(), arguments);
        if (c.moveToFirst()) {
            val = c.getLong(0);
        }
        c.close();
        return val;
    }

    /**
     * A null userId returns an empty list without querying.
     */
    List<Contact> getContacts(String userId) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        if (userId == null) {
            return contacts;
        }

        SQLiteDatabase db = handler.getWritableDatabase();
        String[] arguments = new String[] {userId};

        Cursor c = db.rawQuery(queries[QUERY_GET_CONTACTS], arguments);
        while (c.moveToNext()) {
            contacts.add(createContact(c));
        }
        c.close();
        return contacts;
    }

    /**
     * Attaches contacts to every given conversation. When subset is true, the join is filtered to
     * these conversation ids. Otherwise the whole join is read and rows for other conversations
     * are skipped through the map check. A contact shared by several conversations is built once,
     * and the same object is added to each. With duplicate ids in the input, the map keeps the
     * last Conversation for that id. An empty list returns before any query.
     */
    void setContacts(List<Conversation> conversations, boolean subset) {
        if (conversations.size() == 0)
            return; //nothing to do
        int i = 0;
        String[] params = new String[conversations.size()];
        HashMap<String, Conversation> conversationsMap = new HashMap<String, Conversation>();
        for (Conversation c : conversations) {
            conversationsMap.put(c.id, c);
            params[i++] = c.id;
        }
        HashMap<String, Contact> contactMap = new HashMap<String, Contact>();
        Conversation conv = null;
        SQLiteDatabase db = handler.getWritableDatabase();
        // Example: subset with two conversations formats the template with " WHERE
        // rtb.ccconversationid IN (?,?)". Without subset the slot is empty and every
        // conversation's rows come back.
        String query = String.format(queries[QUERY_GET_CONTACTS_CONVERSATIONS],
                createSubsetQuery(subset? params.length : 0));
        // Arguments are bound only when placeholders were generated, because binding values to a
        // statement with no ? would not match.
        Cursor c = db.rawQuery(query, subset? params : null);
        while (c.moveToNext()) {
            String convId = c.getString(c.getColumnIndex(CONVCONTACTS_CONVERSATION_ID));
            if (conversationsMap.containsKey(convId)) {
                String contactId = c.getString(c.getColumnIndex(CONTACTS_USER_ID));
                Contact contact;
                if (contactMap.containsKey(contactId)) {
                    contact = contactMap.get(contactId);
                } else {
                    contact = createContact(c);
                    contactMap.put(contact.userId, contact);
                }
                // Rows arrive ordered by conversation id, so the Conversation is looked up again
                // only when the id changes from the previous row.
                if (conv == null || (!convId.equals(conv.id))) {
                    conv = conversationsMap.get(convId);
                }
                conv.contacts.add(contact);
                if (c.getInt(c.getColumnIndex(CONVCONTACTS_IS_MEMBER)) == 1) {
                    conv.addMember(contact.userId);
                }
            }
        }
        c.close();
    }

    /**
     * Builds a new Contact for every row and appends to the conversation's existing lists without
     * clearing them first.
     */
    void setContacts(Conversation conversation) {
        SQLiteDatabase db = handler.getWritableDatabase();
        String[] arguments = new String[] {conversation.id};

        Cursor c = db.rawQuery(queries[QUERY_GET_CONTACTS_CONVERSATION], arguments);
        while (c.moveToNext()) {
            Contact contact = createContact(c);
            conversation.contacts.add(contact);
            if (c.getInt(c.getColumnIndex(CONVCONTACTS_IS_MEMBER)) == 1) {
                conversation.addMember(contact.userId);
            }
        }
        c.close();
    }

    /**
     * cv is reused across calls, so it is cleared first to drop the previous row's values. The
     * blocked column is not written, so an update keeps the stored flag. The update is tried first
     * and the insert runs only when no row matched. Example: a new contact updates 0 rows and is
     * inserted. A stored row that is newer also updates 0 rows, so the insert is attempted, and
     * insertContact returns false if it fails.
     */
    private boolean storeContact(SQLiteDatabase db, Contact contact, ContentValues cv) {
        cv.clear();
        cv.put(CONTACTS_USER_ID, contact.userId);
        cv.put(CONTACTS_FIRSTNAME, contact.firstName);
        cv.put(CONTACTS_LASTNAME, contact.lastName);
        cv.put(CONTACTS_MOBILENUMBER, contact.mobileNumber);
        cv.put(CONTACTS_AVATAR_URL, contact.avatarUrl);
        cv.put(CONTACTS_MODIFIEDON, contact.modifiedOn);

        return updateContact(db, contact, cv) || insertContact(db, cv);
    }

    /**
     * Size 0 returns an empty string, which leaves the join unfiltered. Size 3 gives " WHERE
     * rtb.ccconversationid IN (?,?,?)".
     */
    private String createSubsetQuery(int size) {
        StringBuilder sb = new StringBuilder();
        if (size == 0) {
            return sb.toString();
        }
        sb.append(" WHERE rtb.")
                .append(CONVCONTACTS_CONVERSATION_ID)
                .append(" IN (");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * insertOrThrow raises on a failed insert. Any exception becomes false, so a batch loop moves
     * on to the next contact.
     */
    private boolean insertContact(SQLiteDatabase db, ContentValues cv) {
        try {
            return db.insertOrThrow(TABLE_CONTACTS, null, cv) != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The argument order matches the clause: userid first, then modifiedon.
     */
    private boolean updateContact(SQLiteDatabase db, Contact contact, ContentValues cv) {
        String[] arguments = new String[] {contact.userId, Long.toString(contact.modifiedOn)};
        return db.update(TABLE_CONTACTS, cv, queries[QUERY_UPDATE_CONTACTS], arguments) > 0;
    }

    /**
     * A null delivery returns false without touching the database. replace inserts the row or
     * replaces a conflicting one and returns -1 on failure, which yields false here.
     */
    private boolean storeMessageDelivery(SQLiteDatabase db, MessageDelivery msgDelivery, ContentValues cv) {
        if (msgDelivery != null) {
            cv.clear();
            cv.put(MSGDELIVERIES_MOBILENUMBER, msgDelivery.mobileNumber);
            cv.put(MSGDELIVERIES_DELIVERY_VIA, msgDelivery.getDeliveryViaString());
            cv.put(MSGDELIVERIES_MODIFIEDON, msgDelivery.modifiedOn);
            return db.replace(TABLE_MSGDELIVERIES, null, cv) > 0;
        } else {
            return false;
        }
    }

    /**
     * The stored deliveryvia string is turned back into its enum through
     * MessageDelivery.getDeliveryVia.
     */
    private MessageDelivery createMessageDelivery(Cursor c) {
        return new MessageDelivery(c.getString(c.getColumnIndex(MSGDELIVERIES_MOBILENUMBER)),
                MessageDelivery.getDeliveryVia(c.getString(c.getColumnIndex(MSGDELIVERIES_DELIVERY_VIA))),
                c.getLong(c.getColumnIndex(MSGDELIVERIES_MODIFIEDON)));
    }

    /**
     * blocked becomes true only when the column holds 1; any other stored value reads as false.
     */
    private Contact createContact(Cursor c) {
        return new Contact(c.getString(c.getColumnIndex(CONTACTS_USER_ID)),
                c.getString(c.getColumnIndex(CONTACTS_FIRSTNAME)),
                c.getString(c.getColumnIndex(CONTACTS_LASTNAME)),
                c.getString(c.getColumnIndex(CONTACTS_MOBILENUMBER)),
                c.getString(c.getColumnIndex(CONTACTS_AVATAR_URL)),
                c.getLong(c.getColumnIndex(CONTACTS_MODIFIEDON)),
                c.getInt(c.getColumnIndex(CONTACTS_BLOCKED)) == 1);
    }
}
