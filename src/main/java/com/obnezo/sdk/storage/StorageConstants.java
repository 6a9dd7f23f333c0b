/*
 * Holds the database file name, the schema version number and every table and column name as
 * string constants. Classes that implement this interface, such as the contact handler, use the
 * names unqualified to build SQL text, ContentValues keys and cursor column lookups. Lookups go by
 * exact string, so changing a value changes which column the queries touch and which cursor column
 * a reader finds.
 */
package com.obnezo.sdk.storage;

/**
 * Interface containing all constant definitions for database tables and
 * their columns.
 */
public interface StorageConstants {
    public static final String DATABASE_NAME = "idtm_storage_dbase";
    public static final int DATABASE_VERSION = 56;

    public static final String TABLE_USER = "user";
    public static final String USER_ID = "id";
    public static final String USER_MOBILE_NUMBER = "mobilenumber";
    public static final String USER_FIRSTNAME = "firstname";
    public static final String USER_LASTNAME = "lastname";
    public static final String USER_AVATAR_URL = "avatarurl";

    /**
     * The native contact and native message tables each have a column named synced; the same
     * string is harmless because each belongs to its own table and is never joined here.
     */
    public static final String TABLE_NATIVECONTACTS = "nativecontacts";
    public static final String NATIVECONTACTS_CONTACT_ID = "contactid";
    public static final String NATIVECONTACTS_LOOKUP_KEY = "lookupkey";
    public static final String NATIVECONTACTS_SIGNATURE = "signature";
    public static final String NATIVECONTACTS_SYNCED = "synced";

    public static final String TABLE_NATIVEMESSAGES = "nativemessages";
    public static final String NATIVEMESSAGES_THREADID = "threadid";
    public static final String NATIVEMESSAGES_ADDRESS = "address";
    public static final String NATIVEMESSAGES_BODY = "body";
    public static final String NATIVEMESSAGES_CREATEDON = "createdon";
    public static final String NATIVEMESSAGES_SENTBYME = "sentbyme";
    public static final String NATIVEMESSAGES_SYNCED = "synced";

    /**
     * Several column values here (id, body, createdon, status, conversationid) repeat in other
     * tables; only tables read together in one joined cursor need distinct names.
     */
    public static final String TABLE_REMOTEMESSAGES = "remotemessages";
    public static final String REMOTEMESSAGES_ID = "id";
    public static final String REMOTEMESSAGES_CONVERSATION_ID = "conversationid";
    public static final String REMOTEMESSAGES_MESSAGE_ID = "messageid";
    public static final String REMOTEMESSAGES_RECIPIENT_ID = "recipientid";
    public static final String REMOTEMESSAGES_RECIPIENT_NUMBER = "recipientnumber";
    public static final String REMOTEMESSAGES_BODY = "body";
    public static final String REMOTEMESSAGES_CREATEDON = "createdon";
    public static final String REMOTEMESSAGES_STATUS = "status";

    public static final String TABLE_ATTACHMENTS = "attachments";
    public static final String ATTACHMENTS_CONVERSATION_ID = "conversationid";
    public static final String ATTACHMENTS_MESSAGE_ID = "messageid";
    public static final String ATTACHMENTS_ASSET = "asset";
    public static final String ATTACHMENTS_CAPTION = "caption";
    public static final String ATTACHMENTS_MIMETYPE = "mimetype";
    public static final String ATTACHMENTS_PLACEID = "placeid";
    public static final String ATTACHMENTS_REFERENCE = "reference";
    public static final String ATTACHMENTS_SIZE = "size";
    public static final String ATTACHMENTS_THUMBNAIL_URL = "thumbnailurl";
    public static final String ATTACHMENTS_TYPE = "type";
    public static final String ATTACHMENTS_URL = "url";

    public static final String TABLE_CONVERSATIONS = "conversations";
    public static final String CONVERSATIONS_ID = "id";
    public static final String CONVERSATIONS_CREATEDON = "createdon";
    public static final String CONVERSATIONS_AVATAR_URL = "avatarurl";
    public static final String CONVERSATIONS_ISGROUP = "isgroup";
    public static final String CONVERSATIONS_ISFAVORITE = "isfavorite";
    public static final String CONVERSATIONS_LAST_READ_ON = "lastreadon";
    public static final String CONVERSATIONS_MODIFIEDON = "modifiedon";
    public static final String CONVERSATIONS_NR_UNREAD = "nrunread";
    public static final String CONVERSATIONS_OLDEST_CACHED = "oldestcached";
    public static final String CONVERSATIONS_OWNER_ID = "ownerid";
    public static final String CONVERSATIONS_REFRESHEDON = "refreshedon";
    public static final String CONVERSATIONS_TOPIC = "topic";

    /**
     * The contact handler reads these columns both from plain contact queries and from the
     * contacts-convcontacts join. userid identifies a contact in the update, block and lookup
     * statements. modifiedon limits updates to rows whose stored value is not newer than the
     * incoming one. blocked holds 1 or 0 and reads back as true only for 1.
     */
    public static final String TABLE_CONTACTS = "contacts";
    public static final String CONTACTS_USER_ID = "userid";
    public static final String CONTACTS_FIRSTNAME = "firstname";
    public static final String CONTACTS_LASTNAME = "lastname";
    public static final String CONTACTS_MOBILENUMBER = "mobilenumber";
    public static final String CONTACTS_AVATAR_URL = "avatarurl";
    public static final String CONTACTS_MODIFIEDON = "modifiedon";
    public static final String CONTACTS_BLOCKED = "blocked";

    /**
     * The cc prefix keeps these names distinct from the contacts columns: the join selects every
     * column of both tables, and the handler finds userid and ccuserid by name, so equal names
     * would make a lookup ambiguous.
     */
    public static final String TABLE_CONVCONTACTS = "convcontacts";
    public static final String CONVCONTACTS_CONVERSATION_ID = "ccconversationid";
    public static final String CONVCONTACTS_USER_ID = "ccuserid";
    /**
     * Read as an integer; 1 marks the contact as a member of the conversation, while any other
     * value leaves it listed among the conversation's contacts but not as a member.
     */
    public static final String CONVCONTACTS_IS_MEMBER = "ccismember";
    public static final String CONVCONTACTS_INDEX_CONVID = "ccindexconvid";

    /**
     * mobilenumber is the key for single lookups and the value returned by the number lists.
     * deliveryvia holds the string form of a MessageDelivery.DeliveryVia. modifiedon is compared
     * against a caller's time to pick recent entries.
     */
    public static final String TABLE_MSGDELIVERIES = "msgdeliveries";
    public static final String MSGDELIVERIES_MOBILENUMBER = "mobilenumber";
    public static final String MSGDELIVERIES_DELIVERY_VIA = "deliveryvia";
    public static final String MSGDELIVERIES_MODIFIEDON = "modifiedon";

    public static final String TABLE_EXTERNALDATA = "externaldata";
    public static final String EXTERNALDATA_MSISDN = "msisdn";
    public static final String EXTERNALDATA_DATA = "deliveryvia";
    public static final String EXTERNALDATA_MODIFIEDON = "modifiedon";

    /**
     * Chat message columns share plain names such as id, body and createdon with the remote
     * message table.
     */
    public static final String TABLE_CHATMESSAGES = "chatmessages";
    public static final String CHATMESSAGES_CONVERSATION_ID = "conversationid";
    public static final String CHATMESSAGES_ID = "id";
    public static final String CHATMESSAGES_STATUS = "status";
    public static final String CHATMESSAGES_MESSAGE_TYPE = "messagetype";
    public static final String CHATMESSAGES_BODY = "body";
    public static final String CHATMESSAGES_SENDER_ID = "senderid";
    public static final String CHATMESSAGES_TASK_ID = "taskid";
    public static final String CHATMESSAGES_SYSTEM_TYPE = "systemtype";
    public static final String CHATMESSAGES_CREATEDON = "createdon";
    public static final String CHATMESSAGES_MODIFIEDON = "modifiedon";
    public static final String CHATMESSAGES_OWNER_ID = "ownerid";
    public static final String CHATMESSAGES_INDEX_CONVID = "cmindexconvid";
}
