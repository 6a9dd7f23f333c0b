package com.obnezo.sdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.ExternalData;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.NativeMessage;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single SQLite helper for the SDK. Each table has a sub-handler that receives this helper, and
 * the public methods here forward to it. Listeners are notified only when that handler reports a
 * change. Listeners get an integer action code and a map of named values.
 */
public final class StorageHandler extends SQLiteOpenHelper implements StorageConstants {

    private static final String TAG = "idtm_StorageHandler";
    /**
     * Lazily created by getInstance. After the first call, the context passed in later calls is
     * ignored.
     */
    private static StorageHandler handler;

    /**
     * Get the singleton instance.
     *
     * @param context application context or service.
     * @return singleton instance
     */
    public static synchronized StorageHandler getInstance(final Context context) {
        if (StorageHandler.handler == null) {
            StorageHandler.handler = new StorageHandler(context);
        }
        return StorageHandler.handler;
    }

    private CopyOnWriteArrayList<StorageListener> listeners;
    private StorageContactHandler contactHandler;
    private StorageUserHandler userHandler;
    private StorageConversationHandler convHandler;
    private StorageNativeMessageHandler nativeMessageHandler;
    private StorageExternalDataHandler externalHandler;

    /**
     * Constructor
     *
     * @param context application context or service.
     */
    public StorageHandler(final Context context) {
        // The schema version 56 must match the last step in onUpgrade. A database at version 52 to
        // 55 is migrated; any other older version is dropped and rebuilt. Passing the application
        // context keeps the helper from holding on to an Activity or Service.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.listeners = new CopyOnWriteArrayList<StorageListener>();
        this.contactHandler = new StorageContactHandler(this);
        this.userHandler = new StorageUserHandler(this);
        this.convHandler = new StorageConversationHandler(this);
        this.nativeMessageHandler = new StorageNativeMessageHandler(this);
        this.externalHandler = new StorageExternalDataHandler(this);
    }


    /**
     * Remove a listener for storage events
     *
     * @param listener StorageListener
     */
    public void removeListener(final StorageListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Register a new listener for storage events
     *
     * @param listener StorageListener
     */
    public void addListener(final StorageListener listener) {
        // A listener already present, compared with equals, is not added again, so each listener
        // receives an event at most once.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Iterates a snapshot of the list, so listeners may be added or removed meanwhile, on any
     * thread or inside notifyStorageChanged; a change applies from the next event on.
     */
    private void notifyListeners(final int action, final HashMap<String, Object> properties) {
        for (StorageListener listener : this.listeners) {
            listener.notifyStorageChanged(action, properties);
        }
    }

    /**
     * The database is closed before the listeners are cleared. Listeners must register again if
     * the helper is used after close.
     */
    @Override
    public void close() {
        super.close();
        synchronized (this.listeners) {
            this.listeners.clear();
        }
    }

    /**
     * Update conversation metadata, generally update topic and/or avatarurl
     *
     * @param conversationId Conversation id
     * @param topic          Conversation topic
     * @param avatarURL      Conversation avatarurl
     * @return true if a row was updated
     */
    public boolean updateConversationMetaData(final String conversationId, String topic, String avatarURL) {
        return this.convHandler.updateConversationMetaData(conversationId, topic, avatarURL);
    }

    /**
     * Store conversation and its contacts.
     *
     * @param conversation Conversation to store
     * @return true if the row got stored
     */
    public boolean storeConversation(final Conversation conversation) {
        // Contacts are stored even when the conversation row is not. Listeners get action 1 with
        // key "conversation" first, then action 3 with "contacts", and only for parts that
        // actually changed.
        boolean stored = this.convHandler.storeConversation(conversation);
        final ArrayList<Contact> buf = this.contactHandler.storeContacts(conversation.contacts);
        if (stored) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("conversation", conversation);
            this.notifyListeners(1, m);
        }
        if (buf.size() > 0) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("contacts", buf);
            this.notifyListeners(3, m);
        }
        return stored;
    }

    /**
     * Get timestamp when latest update was done
     *
     * @param conversationId
     * @return Timestamp when latest update was done, otherwise 0
     */
    public long getConversationRefreshedOn(final String conversationId) {
        return this.convHandler.getConversationRefreshedOn(conversationId);
    }

    /**
     * Get conversations
     *
     * @param setContacts True to add Contacts to Conversation
     * @return List of conversations, which possibly is empty
     */
    public List<Conversation> getConversations(boolean setContacts) {
        List<Conversation> l = this.convHandler.getConversations();
        if (setContacts) {
            this.contactHandler.setContacts(l, false);
        }
        return l;
    }

    /**
     * Get conversation for given conversationId
     *
     * @param conversationId The id of the conversation
     * @param setContacts    True to add Contacts to Conversation
     * @return Conversarion or null if not found
     */
    public Conversation getConversation(final String conversationId, boolean setContacts) {
        // Data is read in the context of the current user id, so results depend on which user is
        // stored.
        String userId = this.userHandler.getUserId();
        Conversation conv = this.convHandler.getConversation(conversationId, userId);
        if ((conv != null) && setContacts) {
            this.contactHandler.setContacts(conv);
        }
        return conv;
    }

    /**
     * Delete conversation and all related data for given conversationId
     *
     * @param conversationId The id of the conversation.
     * @return true if the conversation was deleted
     */
    public boolean deleteConversation(final String conversationId) {
        // Action 2 carries only the id under "conversationid", because the conversation no longer
        // exists in storage.
        boolean deleted = this.convHandler.deleteConversation(conversationId);
        if (deleted) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("conversationid", conversationId);
            this.notifyListeners(2, m);
        }
        return deleted;
    }

    /**
     * Delete all conversations
     */
    public boolean deleteConversations() {
        // Unlike deleteConversation, no listener is notified.
        return this.convHandler.deleteConversations();
    }

    /**
     * Get total number of conversations
     *
     * @return Total number of conversations
     */
    public int getNrConversations() {
        return this.convHandler.getNrConversations();
    }

    /**
     * Check if the conversation exist
     *
     * @param conversationId
     * @return true if the conversation exist, otherwise false
     */
    public boolean containsConversation(final String conversationId) {
        return this.convHandler.containsConversation(conversationId);
    }

    /**
     * Retrieve number of unread messages for given conversation
     *
     * @param conversationId the conversation id to retrieve number of unread messages for
     * @param excludeUserId  user whose messages are not counted
     * @return number of unread messages
     */
    public int getNrUnreadMessages(final String conversationId, final String excludeUserId) {
        return this.convHandler.getNrUnreadMessages(conversationId, excludeUserId);
    }

    /**
     * Get number of messages for given conversation
     *
     * @param conversationId
     * @return number of messages
     */
    public int getNrMessages(final String conversationId) {
        return this.convHandler.getNrMessages(conversationId);
    }

    /**
     * Update chatmessage status for the given chatmessage id
     *
     * @param conversationId
     * @param messageId
     * @param status         ChatMessageStatus value
     * @return true if row was updated, otherwise false
     */
    public boolean updateChatMessageStatus(final String conversationId, final String messageId, final ChatMessage.ChatMessageStatus status) {
        // Action 8 carries "conversationid", "messageid" and "status".
        boolean updated = this.convHandler.updateChatMessageStatus(conversationId, messageId, status);
        if (updated) {
            final HashMap<String, Object> m = new HashMap<String, Object>(2);
            m.put("conversationid", conversationId);
            m.put("messageid", messageId);
            m.put("status", status);
            this.notifyListeners(8, m);
        }
        return updated;
    }

    /**
     * Update status for the given remote message id
     *
     * @param remotemessageId
     * @param status          RemoteMessageStatus value
     * @return true if row(s) was updated, otherwise false
     */
    public boolean updateRemoteMessageStatus(final String remotemessageId, final RemoteMessage.RemoteMessageStatus status) {
        // Action 11 carries "remotemessageid" and the new "status". One id may update more than
        // one row.
        boolean updated = this.convHandler.updateRemoteMessageStatus(remotemessageId, status);
        if (updated) {
            final HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("remotemessageid", remotemessageId);
            m.put("status", status);
            this.notifyListeners(11, m);
        }
        return updated;
    }

    /**
     * Replace given tmp id with the given in message
     *
     * @param tmpMessageId  The tmp message id to locate
     * @param hasAttachment True if the message has an attachment
     * @param inMessage     The new message
     * @return true if message was replaced, otherwise false
     */
    public boolean replaceMessage(final String tmpMessageId, final boolean hasAttachment, final ChatMessage inMessage) {
        // Action 7 carries the old id under "tmpmessageid" and the replacement under "newmessage",
        // so listeners can swap the entry in place.
        final boolean updated = this.convHandler.replaceMessage(tmpMessageId, hasAttachment, inMessage);
        if (updated) {
            final HashMap<String, Object> m = new HashMap<String, Object>(2);
            m.put("tmpmessageid", tmpMessageId);
            m.put("newmessage", inMessage);
            this.notifyListeners(7, m);
        }
        return updated;
    }

    /**
     * Delete message for given id
     *
     * @param messageId
     * @return if a row was deleted
     */
    public boolean deleteMessage(final String messageId) {
        // Action 10 carries only "messageid".
        final boolean deleted = this.convHandler.deleteMessage(messageId);
        if (deleted) {
            final HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("messageid", messageId);
            this.notifyListeners(10, m);
        }
        return deleted;
    }

    /**
     * Update message for given id
     *
     * @param message The partial or full message to use for updating
     * @return if a row was updated
     */
    public boolean updateMessage(final ChatMessage message) {
        // Uses action 6 with key "message", the same as storeMessage. Listeners cannot tell an
        // update from an insert by the code.
        final boolean updated = this.convHandler.updateMessage(message);
        if (updated) {
            final HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("message", message);
            this.notifyListeners(6, m);
        }
        return updated;
    }

    /**
     * Store chatmessages
     *
     * @param conversationId The conversation id
     * @param messages       The messages to store
     * @return Stored chatmessages
     */
    public List<ChatMessage> storeMessages(final String conversationId, final List<ChatMessage> messages) {
        // conversationId is not passed to storage; it is only added to the action-5 event.
        // Listeners are called only when at least one message was stored, and the event lists just
        // those messages.
        final ArrayList<ChatMessage> l = this.convHandler.storeMessages(messages);
        if (l.size() > 0) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("messages", l);
            m.put("conversationid", conversationId);
            this.notifyListeners(5, m);
        }
        return l;
    }

    /**
     * Store chatmessage
     *
     * @param message The chatmessage to store
     * @return true if the chatmessage was stored
     */
    public boolean storeMessage(final ChatMessage message) {
        final boolean stored = this.convHandler.storeMessage(message);
        if (stored) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("message", message);
            this.notifyListeners(6, m);
        }
        return stored;
    }

    /**
     * Get latest message createdon
     *
     * @param conversationId
     * @return timestamp, or 0 if no messages for the given conversation
     */
    public long getMessagesLatestCreatedOn(final String conversationId) {
        String userId = this.userHandler.getUserId();
        return this.convHandler.getMessagesLatestCreatedOn(conversationId, userId);
    }

    /**
     * Get oldest message createdon
     *
     * @param conversationId
     * @return timestamp, or 0 if no messages for the given conversation
     */
    public long getMessagesOldestCreatedOn(final String conversationId) {
        return this.convHandler.getMessagesOldestCreatedOn(conversationId);
    }

    /**
     * Get chatmessage for the given conversation with the same createdon
     *
     * @param conversationId
     * @param createdon
     * @return Chatmessage
     */
    public ChatMessage getMessageByCreatedOn(final String conversationId, long createdon) {
        return this.convHandler.getMessageByCreatedOn(conversationId, createdon);
    }

    /**
     * Get last message in the given conversation
     */
    public ChatMessage getLastMessage(final String conversationId) {
        return this.convHandler.getLastMessage(conversationId);
    }

    /**
     * Get message for given id
     *
     * @param messageId The message id to use for look up
     * @return Message or null if not found
     */
    public ChatMessage getMessage(final String messageId) {
        return this.convHandler.getMessage(messageId);
    }

    /**
     * Get total amount of unread messages
     *
     * @return total amount of unread messages
     */
    public int getTotalUnreadMessageCount() {
        return this.convHandler.getTotalUnreadMessageCount();
    }

    /**
     * Get a page of messages for the given conversation
     *
     * @param conversationId The conversation id to get messages for
     * @param messageId      The message id to page from
     * @param createdOn      Timestamp
     * @param pageSize       Number of messages
     * @return list of messages, which can be empty
     */
    public List<ChatMessage> getMessages(final String conversationId, final String messageId, final long createdOn, int pageSize) {
        return this.convHandler.getMessages(conversationId, messageId, createdOn, pageSize);
    }

    /**
     * Get messages with the given status
     *
     * @return List of messages
     */
    public List<ChatMessage> getMessages(final ChatMessage.ChatMessageStatus status, final String conversationId, final String excludeUserId, final boolean excludeSystemMessage) {
        return this.convHandler.getMessages(status, conversationId, excludeUserId, excludeSystemMessage);
    }

    /**
     * Set conversation read
     *
     * @param conversation
     * @return true if conversation was updated
     */
    public boolean setConversationRead(Conversation conversation) {
        // Action 1 reuses the caller's Conversation object as given. It is not reloaded after the
        // read state changes.
        String userId = this.userHandler.getUserId();
        boolean val = this.convHandler.setConversationRead(conversation.id, userId);
        if (val) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("conversation", conversation);
            this.notifyListeners(1, m);
        }
        return val;
    }

    /**
     * Set favorite conversations
     *
     * @param conversationIds
     * @param favorite
     */
    public boolean setFavoriteConversations(final List<String> conversationIds, final boolean favorite) {
        // No listener is notified; callers that show favorites must refresh themselves.
        return this.convHandler.setFavoriteConversations(conversationIds, favorite);
    }

    /**
     * Get favorite conversations
     *
     * @return Favorite conversations
     */
    public List<Conversation> getFavoriteConversations() {
        // Contacts are always attached here, unlike getConversations, where that is optional.
        List<Conversation> l = this.convHandler.getFavoriteConversations();
        this.contactHandler.setContacts(l, true);
        return l;
    }

    /**
     * Get unread conversations
     *
     * @return Unread conversations
     */
    public List<Conversation> getUnreadConversations() {
        List<Conversation> l = this.convHandler.getUnreadConversations();
        this.contactHandler.setContacts(l, true);
        return l;
    }

    /**
     * Get MessageDelivery for given mobile number
     *
     * @param mobileNumber The mobile number
     * @return the MessageDelivery, or null if not exist
     */
    public MessageDelivery getMessageDelivery(final String mobileNumber) {
        return this.contactHandler.getMessageDelivery(mobileNumber);
    }

    /**
     * Get message deliveries
     *
     * @return List of MessageDelivery, which can be empty
     */
    public List<MessageDelivery> getMessageDeliveries() {
        return this.contactHandler.getMessageDeliveries();
    }

    /**
     * Set message deliveries
     *
     * @param messageDeliveries The objects to store
     * @return Stored message deliveries
     */
    public List<MessageDelivery> storeMessageDeliveries(List<MessageDelivery> messageDeliveries) {
        // Action 14 is sent only for the deliveries reported as stored, under "messagedeliveries".
        final List<MessageDelivery> l = this.contactHandler.storeMessageDeliveries(messageDeliveries);
        if (l.size() > 0) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("messagedeliveries", l);
            this.notifyListeners(14, m);
        }
        return l;
    }

    /**
     * Get sender ids for the given conversation
     *
     * @param conversationId The conversation id to use for look up.
     * @return sender ids
     */
    public List<String> getSenderIdsOfAllMessages(final String conversationId) {
        return this.convHandler.getSenderIdsOfAllMessages(conversationId);
    }

    /**
     * Get valid, ie not old, mobile numbers from MessageDelivery
     *
     * @param fresh Minimum timestamp an external mobile number must have been updated on to be considered valid
     * @return valid mobile numbers
     */
    public List<String> getValidMessageDeliveryNumbers(final long fresh) {
        return this.contactHandler.getValidMessageDeliveryNumbers(fresh);
    }

    /**
     * Get valid, ie not old, msisdnd from ExternalData
     *
     * @param fresh Minimum timestamp msisdn must have been updated on to be considered valid
     * @return msisdnd
     */
    public List<String> getValidExternalDataMsisdns(final long fresh) {
        return this.externalHandler.getValidExternalDataMsisdns(fresh);
    }

    /**
     * Get external mobile numbers to use for friends discovery
     *
     * @return list of mobile numbers for friends discovery
     */
    public List<String> getMsisdnsForFriendsDiscovery() {
        return this.contactHandler.getMsisdnsForFriendsDiscovery();
    }

    /**
     * Get ExternalData for given mobile number
     *
     * @param msisdn
     * @return ExternalData
     */
    public ExternalData getExternalData(final String msisdn) {
        return this.externalHandler.getExternalData(msisdn);
    }

    /**
     * Get external data
     *
     * @return List of ExternalData, which can be empty
     */
    public List<ExternalData> getExternalData() {
        return this.externalHandler.getExternalData();
    }

    /**
     * Store ExternalData
     *
     * @param externalData The objects to store
     * @return The stored objects
     */
    public List<ExternalData> storeExternalData(List<ExternalData> externalData) {
        // Action 16 is sent only for the entries reported as stored, under "externaldata".
        final List<ExternalData> l = this.externalHandler.storeExternalData(externalData);
        if (l.size() > 0) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("externaldata", l);
            this.notifyListeners(16, m);
        }
        return l;
    }

    /**
     * Get lastest modified on timestamp from contacts
     *
     * @return timestamp
     */
    public long getContactsLatestModifiedOn() {
        String userId = this.userHandler.getUserId();
        return this.contactHandler.getContactsLatestModifiedOn(userId);
    }

    /**
     * Insert or update the given Contact
     *
     * @param contact
     * @return True if a row got updated, otherwise false
     */
    public boolean storeContact(final Contact contact) {
        // Action 4 carries the single contact under "contact". storeContacts uses action 3 with a
        // list instead.
        final boolean val = this.contactHandler.storeContact(contact);
        if (val) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("contact", contact);
            this.notifyListeners(4, m);
        }
        return val;
    }

    /**
     * Insert or update the given Contacts
     *
     * @param contacts Contacts to store
     * @return list of Contacts that was updated
     */
    public List<Contact> storeContacts(List<Contact> contacts) {
        final ArrayList<Contact> l = this.contactHandler.storeContacts(contacts);
        if (l.size() > 0) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("contacts", l);
            this.notifyListeners(3, m);
        }
        return l;
    }

    /**
     * Delete all Contacts
     */
    public boolean deleteContacts() {
        // No listener is notified here.
        return this.contactHandler.deleteContacts();
    }

    /**
     * Block Contact for given id
     *
     * @param userId Contact id
     * @param block
     * @return true if a row was updated
     */
    public boolean blockContact(final String userId, boolean block) {
        // Blocking changes are not sent to listeners.
        return this.contactHandler.blockContact(userId, block);
    }

    /**
     * Set blocked contacts for given ids
     *
     * @param userIds
     */
    public boolean setBlockedContacts(final List<String> userIds) {
        return this.contactHandler.setBlockedContacts(userIds);
    }

    /**
     * Get Contacts
     *
     * @return List of Contact, or an empty list if there are no Contacts
     */
    public List<Contact> getContacts() {
        String userId = this.userHandler.getUserId();
        return this.contactHandler.getContacts(userId);
    }

    /**
     * Get total number of Contacts
     *
     * @return total number of Contacts
     */
    public int getNrContacts() {
        return this.contactHandler.getNrContacts();
    }

    /**
     * Retrieve Contact for given id
     *
     * @param contactId The Contact id to retrieve
     * @return Contact or null if no data for given id
     */
    public Contact getContact(final String contactId) {
        return this.contactHandler.getContact(contactId);
    }

    /**
     * Retrieve Contact for given mobile number
     *
     * @param msisdnNumber The Contacts mobile number
     * @return Contact or null if no data for given id
     */
    public Contact getContactByMsisdn(final String msisdnNumber) {
        return this.contactHandler.getContactByMsisdn(msisdnNumber);
    }

    /**
     * Store User
     *
     * @param user The data to store
     * @return True if stored, otherwise false
     */
    public boolean storeUser(final User user) {
        // Action 15 carries the stored User under "user".
        final boolean val = this.userHandler.storeUser(user);
        if (val) {
            HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("user", user);
            this.notifyListeners(15, m);
        }
        return val;
    }

    /**
     * Delete application data
     *
     * @return always true
     */
    public boolean deleteUser() {
        // Clears user, conversations, contacts and external data in that order. The sub-handler
        // results are ignored and no listener is notified, so the method returns true whatever
        // happened.
        this.userHandler.deleteUser();
        this.convHandler.deleteConversations();
        this.contactHandler.deleteContacts();
        this.externalHandler.deleteExternalData();

        return true;
    }

    /**
     * Get current user id
     *
     * @return User id
     */
    public String getUserId() {
        return this.userHandler.getUserId();
    }

    /**
     * Get current user
     *
     * @return current user
     */
    public User getUser() {
        return this.userHandler.getUser();
    }

    /**
     * Store RemoteMessage
     *
     * @param remoteMessage The message to store
     * @return True if stored, otherwise false
     */
    public boolean storeRemoteMessage(final RemoteMessage remoteMessage) {
        final boolean val = this.convHandler.storeRemoteMessage(remoteMessage);
        // A stored remote message in any other status produces no event.
        if (val && (remoteMessage.status == RemoteMessage.RemoteMessageStatus.CONFIRM)) {
            // Listeners are notified only for confirmed remote messages
            final HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("remotemessage", remoteMessage);
            this.notifyListeners(12, m);
        }
        return val;
    }

    /**
     * Get remote messages that has the given status
     *
     * @param status
     */
    public List<RemoteMessage> getRemoteMessages(final RemoteMessage.RemoteMessageStatus status) {
        // Each message gets its contact looked up by recipientId. getRemoteMessage(id) does not do
        // this.
        final List<RemoteMessage> l = this.convHandler.getRemoteMessages(status);
        this.appendContactsToRemoteMessages(l);
        return l;
    }

    /**
     * Delete remote message
     *
     * @param remoteMessageId RemoteMessageID to delete
     * @return true if a row was deleted
     */
    public boolean deleteRemoteMessage(final String remoteMessageId) {
        final boolean deleted = this.convHandler.deleteRemoteMessage(remoteMessageId);
        if (deleted) {
            final HashMap<String, Object> m = new HashMap<String, Object>(1);
            m.put("remotemessageid", remoteMessageId);
            this.notifyListeners(13, m);
        }
        return deleted;
    }

    /**
     * Get remote messages
     *
     * @return remote messages
     */
    public List<RemoteMessage> getRemoteMessages() {
        final List<RemoteMessage> l = this.convHandler.getRemoteMessages();
        this.appendContactsToRemoteMessages(l);
        return l;
    }

    /**
     * Runs one contact lookup per message. m.contact is null when no contact exists for the
     * recipient. The same list is changed in place and returned.
     */
    private List<RemoteMessage> appendContactsToRemoteMessages(final List<RemoteMessage> remoteMessages) {
        for (RemoteMessage m : remoteMessages) {
            m.contact = this.contactHandler.getContact(m.recipientId);
        }
        return remoteMessages;
    }

    /**
     * Get remote message for given id
     *
     * @param id The RemoteMessage id to use for look up
     * @return remote message or null if not exist
     */
    public RemoteMessage getRemoteMessage(final String id) {
        // The returned message has no contact attached.
        return this.convHandler.getRemoteMessage(id);
    }

    /**
     * Store native message
     *
     * @param message The message object to store
     * @return True if stored, otherwise false
     */
    public boolean storeNativeMessage(final NativeMessage message) {
        // Native messages are stored without any listener event.
        return this.nativeMessageHandler.storeNativeMessage(message);
    }

    /**
     * Get the NativeMessage for the given address and body
     *
     * @param address   The message address
     * @param body      The message body
     * @param createdOn Time the message was created
     * @param sentByMe  True if the message was sent by the user
     * @return NativeMessage
     */
    public NativeMessage getNativeMessage(final String address, final String body, final long createdOn, final boolean sentByMe) {
        return this.nativeMessageHandler.getNativeMessage(address, body, createdOn, sentByMe);
    }

    /**
     * Runs only when the database file does not exist yet. If createTables throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the work back. The error is
     * printed, not rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            this.createTables(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Opening with an older app version than the stored database throws away all data and rebuilds
     * the current schema. No data is kept.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.beginTransaction();
            this.dropTables(db);
            this.createTables(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All migration steps run in one transaction, so a failed step leaves the old schema as it
        // was. The exception is rethrown, so opening the database fails and keeps the old version
        // rather than opening an unmigrated schema.
        try {
            db.beginTransaction();
            // The missing breaks are required. A database at 52 runs every later step in order
            // (52→53, then 54→55, then 55→56). Version 53 has no step of its own because 53→54
            // changes nothing here. For a new schema version, add its case before the default,
            // move the break to the end, and raise the version passed to super().
            switch (oldVersion) {
                case 52:
                    upgrade52To53(db);

                case 53:
                case 54:
                    upgrade54To55(db);

                case 55:
                    upgrade55To56(db);
                    break;

                // Versions below 52, or any version not listed, are not migrated. All tables are
                // dropped and recreated, so every stored row is lost.
                default:
                    // Unknown version, recreate the database
                    this.dropTables(db);
                    this.createTables(db);
                    break;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Existing rows get 0 through the DEFAULT. createTables declares these columns without a
     * default, so rows inserted there hold NULL unless a value is written.
     */
    private void upgrade52To53(SQLiteDatabase db) {
        String query = "ALTER TABLE conversations ADD COLUMN isfavorite INTEGER DEFAULT 0";
        db.execSQL(query);
        query = "ALTER TABLE contacts ADD COLUMN blocked INTEGER DEFAULT 0";
        db.execSQL(query);
    }

    /**
     * Same name and definition as the index in createTables, so a fresh install and an upgraded
     * database end up with the same index. CREATE INDEX without IF NOT EXISTS fails if the name
     * already exists.
     */
    private void upgrade54To55(SQLiteDatabase db) {
        String query = "CREATE INDEX cmindexconvid on chatmessages(conversationid, createdon DESC)";
        db.execSQL(query);
    }

    /**
     * Must stay identical to the convcontacts index in createTables.
     */
    private void upgrade55To56(SQLiteDatabase db) {
        String query = "CREATE INDEX ccindexconvid on convcontacts(ccconversationid)";
        db.execSQL(query);
    }

    /**
     * IF EXISTS lets this run on a schema that is partly missing, for example one left by an old
     * version. Keep this list in step with createTables, or leftover tables will make the later
     * CREATE TABLE fail.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS contacts");
        db.execSQL("DROP TABLE IF EXISTS conversations");
        db.execSQL("DROP TABLE IF EXISTS chatmessages");
        db.execSQL("DROP TABLE IF EXISTS attachments");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS convcontacts");
        db.execSQL("DROP TABLE IF EXISTS remotemessages");
        db.execSQL("DROP TABLE IF EXISTS nativecontacts");
        db.execSQL("DROP TABLE IF EXISTS nativemessages");
        db.execSQL("DROP TABLE IF EXISTS msgdeliveries");
        db.execSQL("DROP TABLE IF EXISTS externaldata");
        db.execSQL("DROP INDEX IF EXISTS cmindexconvid");
        db.execSQL("DROP INDEX IF EXISTS ccindexconvid");
    }

    /**
     * Builds the full current schema. This must give the same result as a version-52 database
     * after every upgrade step, including the two indexes added at the end.
     */
    private void createTables(SQLiteDatabase db) {
        String query = "CREATE TABLE contacts (userid TEXT NOT NULL,"
                + "firstname TEXT, lastname TEXT, mobilenumber TEXT, "
                + "avatarurl TEXT, modifiedon INTEGER, blocked INTEGER, PRIMARY KEY (userid));";
        db.execSQL(query);

        query = "CREATE TABLE msgdeliveries (mobilenumber TEXT NOT NULL,"
                + "deliveryvia TEXT, modifiedon INTEGER, PRIMARY KEY (mobilenumber));";
        db.execSQL(query);

        query = "CREATE TABLE externaldata (msisdn TEXT NOT NULL,"
                + "deliveryvia TEXT NOT NULL, modifiedon INTEGER, PRIMARY KEY (msisdn));";
        db.execSQL(query);

        query = "CREATE TABLE conversations  (id TEXT NOT NULL,"
                + "topic TEXT, ownerid TEXT, createdon INTEGER, "
                + "modifiedon INTEGER, lastreadon INTEGER, avatarurl TEXT, refreshedon INTEGER, oldestcached INTEGER, nrunread INTEGER, isgroup INTEGER, isfavorite INTEGER, PRIMARY KEY (id));";
        db.execSQL(query);

        query = "CREATE TABLE chatmessages (id TEXT NOT NULL, "
                + "conversationid TEXT NOT NULL, messagetype TEXT, "
                + "senderid TEXT, ownerid TEXT, createdon INTEGER, "
                + "modifiedon INTEGER, body TEXT, systemtype TEXT, "
                + "status TEXT, taskid TEXT, PRIMARY KEY (id));";
        db.execSQL(query);

        query = "CREATE TABLE attachments (messageid TEXT NOT NULL, "
                + "type TEXT NOT NULL, conversationid TEXT NOT NULL, "
                + "caption TEXT, mimetype TEXT, url TEXT, "
                + "thumbnailurl TEXT, size INTEGER, reference TEXT, "
                + "placeid TEXT, asset TEXT, PRIMARY KEY (messageid));";
        db.execSQL(query);

        query = "CREATE TABLE user (id TEXT NOT NULL,"
                + "firstname TEXT, lastname TEXT, avatarurl TEXT, "
                + "mobilenumber TEXT, PRIMARY KEY (id));";
        db.execSQL(query);

        // One row per (conversation, user) pair. ccismember records membership, so a user can stay
        // listed without being a member.
        query = "CREATE TABLE convcontacts (ccconversationid TEXT NOT NULL, ccuserid"
                + " TEXT NOT NULL, ccismember INTEGER NOT NULL, PRIMARY KEY (ccconversationid, ccuserid));";
        db.execSQL(query);

        // Every column except messageid is NOT NULL, so a RemoteMessage missing any of those
        // values cannot be inserted.
        query = "CREATE TABLE remotemessages (id TEXT NOT NULL,"
                + "messageid TEXT,conversationid TEXT NOT NULL,body TEXT NOT NULL,"
                + "recipientid TEXT NOT NULL,recipientnumber TEXT NOT NULL, createdon INTEGER NOT NULL, "
                + "status TEXT NOT NULL, PRIMARY KEY (id));";
        db.execSQL(query);

        query = "CREATE TABLE nativecontacts (lookupkey TEXT NOT NULL,"
                + "contactid INTEGER, signature TEXT NOT NULL, "
                + "synced INTEGER, PRIMARY KEY (lookupkey));";
        db.execSQL(query);

        // The primary key is the four values getNativeMessage takes (body, address, createdon,
        // sentbyme). Storing the same message twice hits the key rather than adding a row.
        query = "CREATE TABLE nativemessages (body TEXT NOT NULL, "
                + "createdon INTEGER, threadid INTEGER, "
                + "address TEXT NOT NULL, "
                + "sentbyme INTEGER, synced INTEGER, PRIMARY KEY ("
                + "body, address, createdon, sentbyme));";
        db.execSQL(query);

        // Serves per-conversation reads ordered newest first, as used by message paging.
        query = "CREATE INDEX cmindexconvid on chatmessages(conversationid, createdon DESC)";
        db.execSQL(query);

        query = "CREATE INDEX ccindexconvid on convcontacts(ccconversationid)";
        db.execSQL(query);
    }

}
