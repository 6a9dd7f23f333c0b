package com.obnezo.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * The conversation manager provides access to the SDK conversations and messages.
 */
public final class ConversationManager {
    private static final String TAG = "idtm_ConversationManager";
    /**
     * Bundle key containing the conversation id.
     */
    public static final String RESULT_CONVERSATION_ID = "conversationid";
    private CopyOnWriteArraySet<ConversationListener> listeners;
    private AppManager appManager;
    private StorageListener storageListener;

    /*package*/ ConversationManager(AppManager appManager) {
        this.appManager = appManager;
        this.listeners = new CopyOnWriteArraySet<ConversationListener>();
        initStorageListener();
    }

    /**
     * Adds a callback to receive events from the conversation manager
     *
     * @param listener the callback
     */
    public synchronized void addListener(ConversationListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Removes a callback from the conversation manager
     *
     * @param listener the callback to be removed
     */
    public synchronized void removeListener(ConversationListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Returns all conversations (private and group)
     *
     * @param includeContacts true to add contacts to the conversation objects
     * @return a List of {@link Conversation}s
     */
    public List<Conversation> getConversations(boolean includeContacts) {
        List<Conversation> conversations;
        Context ctx = AppManager.getInstance().getContext();
        if(ctx == null) {
            conversations = null;
        } else {
            StorageHandler sh = StorageHandler.getInstance(ctx);
            conversations = sh.getConversations(includeContacts);
        }
        return conversations;
    }

    /**
     * Returns all favorite conversations.
     *
     * @return a List of {@link Conversation}s
     */
    public List<Conversation> getFavoriteConversations() {
        List<Conversation> conversations;
        Context ctx = AppManager.getInstance().getContext();
        if(ctx == null) {
            conversations = null;
        } else {
            StorageHandler sh = StorageHandler.getInstance(ctx);
            conversations = sh.getFavoriteConversations();
        }
        return conversations;
    }

    /**
     * Returns the total unread messages count for all conversations.
     *
     * @return the unread message count.
     */
    public int getTotalUnreadMessageCount() {
        int count;
        Context ctx = AppManager.getInstance().getContext();
        if(ctx == null) {
            count = 0;
        } else {
            StorageHandler sh = StorageHandler.getInstance(ctx);
            count = sh.getTotalUnreadMessageCount();
        }
        return count;
    }

    /**
     * Sets or removes a list of conversations from the favorites.
     *
     * @param conversationIds list of ids of the conversations
     * @param favorite true to mark the conversations as favorite, false to remove them from the favorites
     * @return true if the operation was successful
     */
    public boolean setFavoriteConversations(ArrayList<String> conversationIds, boolean favorite) {
        if (conversationIds == null || conversationIds.size() == 0) {
            throw new IllegalArgumentException("conversationIds may not be null or empty.");
        } else {
            for(String id : conversationIds) {
                if(TextUtils.isEmpty(id)) {
                    throw new IllegalArgumentException("conversation id cannot be null or empty.");
                }
            }
        }
        boolean retval;
        Context ctx = AppManager.getInstance().getContext();
        if(ctx == null) {
            retval = false;
        } else {
            StorageHandler sh = StorageHandler.getInstance(ctx);
            retval = sh.setFavoriteConversations(conversationIds, favorite);
        }
        return retval;
    }

    /**
     * Returns a conversation
     *
     * @param conversationId the id of the conversation
     * @param includeContacts true to add contacts to the conversation object
     * @return the {@link Conversation}
     */
    public Conversation getConversation(String conversationId, boolean includeContacts) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        Conversation conversation;
        Context ctx = AppManager.getInstance().getContext();
        if(ctx == null) {
            conversation = null;
        } else {
            StorageHandler sh = StorageHandler.getInstance(ctx);
            conversation = sh.getConversation(conversationId, includeContacts);
        }
        return conversation;
    }

    /**
     * Returns the messages of a conversation
     *
     * @param conversationId the id of the conversation
     * @return a List of {@link ChatMessage}s
     */
    public List<ChatMessage> getMessages(String conversationId) {
        return getMessages(conversationId, null, -1, -1);
    }

    /**
     * Returns the messages of a conversation
     *
     * @param conversationId the conversation id
     * @param messageId the first message id
     * @param timestamp the timestamp to limit the query results to
     * @param pageSize the number of messages to return
     *
     * @return The list of {@link ChatMessage}s or null
     *
     * @throws IllegalArgumentException if the conversation id is null or empty.
     *
     */
    public List<ChatMessage> getMessages(String conversationId, String messageId, long timestamp, int pageSize) {
        if(conversationId == null || conversationId.length() == 0) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        List<ChatMessage> messages;
        Context ctx = AppManager.getInstance().getContext();
        if(ctx == null) {
            messages = null;
        } else {
            StorageHandler sh = StorageHandler.getInstance(ctx);
            messages = sh.getMessages(conversationId, messageId, timestamp, pageSize);
        }
        return messages;
    }


    /**
     * Sets a conversation as active.
     *
     * @param conversationId the id of the active conversation
     */
    public void setActiveConversation(String conversationId) {
        AppRequest request = new AppRequest(AppRequest.CONTENT_APP, AppRequest.REQ_SET_ACTIVE_CONVERSATION);
        Bundle b = new Bundle();
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        sendRequest(request, b, false);
    }

    /**
     * Set a conversation as read.
     *
     * @param conversationId the id of the conversation
     */
    public void setConversationRead(String conversationId) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        Context ctx = AppManager.getInstance().getContext();
        if(ctx != null) {
            StorageHandler sh = StorageHandler.getInstance(ctx);
            Conversation c = sh.getConversation(conversationId, true);
            if(c != null) {
                sh.setConversationRead(c);
            }
        }
    }

    /**
     * Creates a new conversation
     *
     * @param participants the participants of the conversation,
     *                     With two or more participants, the conversation is considered a group conversation
     * @param topic the topic of the conversation. The topic must not be null or empty if there are two or more participants
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if there is not at least one participant, or if there are two or more participants and the topic is empty
     */
    public AppRequest createConversation(ArrayList<Contact> participants, String topic) {
        int count = (participants != null) ? participants.size() : 0;
        if (count == 0) {
            throw new IllegalArgumentException("At least one contact must be provided");
        }
        if(count >= 2 && TextUtils.isEmpty(topic)) {
            throw new IllegalArgumentException("Topic cannot be empty with a group conversation");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_CREATE_CONVERSATION);
        Bundle b = new Bundle();
        b.putParcelableArrayList("contacts", participants);
        b.putString("conversationtopic", topic);
        return sendRequest(request, b, true);
    }


    /**
     * Adds new participants to a conversation
     *
     * @param conversationId the conversation id
     * @param contacts the participants to be added
     *                 At least one participant must be provided
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id is null or empty, or if there is not at least one participant
     */
    public AppRequest addContactsToConversation(String conversationId, ArrayList<Contact> contacts) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversationId cannot be null or empty");
        } else {
            if(contacts == null || contacts.size() == 0) {
                throw new IllegalArgumentException("At least one contact must be provided");
            }
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_ADD_CONTACTS_TO_CONVERSATION);
        Bundle b = new Bundle();
        b.putParcelableArrayList("contacts", contacts);
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        return sendRequest(request, b, true);
    }

    /**
     * Returns the status of a request.
     *
     * @param requestId the id of the request to check
     * @return the request status
     */
    public int getRequestStatus(int requestId) {
        return appManager.getRequestStatus(requestId);
    }

    /**
     * Deletes a conversation
     *
     * @param conversationId the id of the conversation to delete
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id is null or empty
     */
    public AppRequest deleteConversation(String conversationId) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_DELETE_CONVERSATION);
        Bundle b = new Bundle();
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        return sendRequest(request, b, true);
    }

    /**
     * Leaves a conversation
     *
     * @param conversationId the id of the conversation to leave
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id is null or empty
     */
    public AppRequest leaveConversation(String conversationId) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_LEAVE_CONVERSATION);
        Bundle b = new Bundle();
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        return sendRequest(request, b, true);
    }

    /**
     * Reloads the conversations
     *
     * @return The {@link AppRequest}
     */
    public AppRequest refreshConversations() {
        AppRequest request;
        request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_REFRESH_CONVERSATIONS);
        return sendRequest(request, null, true);
    }

    /**
     * Reloads a conversation
     *
     * @param conversationId the conversation id
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id is null or empty
     */
    public AppRequest refreshConversation(String conversationId) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversationId may not be null or empty");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_REFRESH_CONVERSATION);
        Bundle b = new Bundle();
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        return sendRequest(request, b, true);
    }

    /**
     * Loads earlier messages
     *
     * @param conversationId the conversation id
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id is null or empty
     */
    public AppRequest loadEarlierMessages(String conversationId, int size) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        AppRequest request;
        request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_LOAD_EARLIER_MESSAGES);
        Bundle b = new Bundle();
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putInt("earliersize", size);
        return sendRequest(request, b, true);
    }

    /**
     * Updates a conversation topic
     *
     * @param conversationId the id of the conversation that needs to have a new topic
     * @param topic the topic for the conversation (must not be null or empty)
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id or the topic are null or empty.
     */
    public AppRequest updateConversationTopic(String conversationId, String topic) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        if(TextUtils.isEmpty(topic)) {
            throw new IllegalArgumentException("Cannot set topic to null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_UPDATE_CONVERSATION_TOPIC);
        Bundle b = new Bundle();
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("conversationtopic", topic);
        return sendRequest(request, b, true);
    }

    /**
     * Updates a conversation avatar.
     *
     * @param conversationId the id of the conversation that needs to have a new avatar
     * @param avatar the avatar for the conversation
     * @param mimeType the avatar mimetype
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id or the mimetype are null or empty, or if the avatar is null.
     */
    public AppRequest updateConversationAvatar(String conversationId, Uri avatar, String mimeType) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty");
        }
        if(avatar == null) {
            throw new IllegalArgumentException("Conversation avatar uri cannot be null");
        }
        if(TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_UPDATE_CONVERSATION_AVATAR);
        Bundle b = new Bundle();
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("conversationavatar", avatar.toString());
        b.putString("mimetype", mimeType);
        return sendRequest(request, b, true);
    }

    /**
     * Deletes a message
     *
     * @param messageId the id of the message to delete
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the message id is null or empty
     */
    public AppRequest deleteMessage(String messageId) {
        if(TextUtils.isEmpty(messageId)) {
            throw new IllegalArgumentException("Message id cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CONVERSATION, AppRequest.REQ_DELETE_MESSAGE);
        Bundle b = new Bundle();
        b.putString("messageid", messageId);
        return sendRequest(request, b, true);
    }

    /**
     * Sends a text message
     *
     * @param conversationId the id of the conversation
     * @param body the body of the text message
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id is null or empty
     */
    public AppRequest sendMessage(String conversationId, String body) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_TEXT_MESSAGE);
        Bundle b = new Bundle();
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("messagebody", body);
        return sendRequest(request, b, true);
    }

    /**
     * Sends an attachment containing a link
     *
     * @param conversationId the id of the conversation
     * @param mimetype the mimetype of the link
     * @param attachmentUrl the url of the object being attached
     * @param attachmentThumbnailUrl the url of the thumbnail of the object being attached
     * @param source the source of the attachment
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if any argument is null, or if any string argument is empty.
     */
    public AppRequest sendReferenceAttachment(String conversationId, String mimetype, String attachmentUrl, String attachmentThumbnailUrl, MessageAttachment.ReferenceSource source) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        if(TextUtils.isEmpty(mimetype)) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        if(TextUtils.isEmpty(attachmentUrl)) {
            throw new IllegalArgumentException("Url cannot be null or empty.");
        }
        if(TextUtils.isEmpty(attachmentThumbnailUrl)) {
            throw new IllegalArgumentException("Thumbnail Url cannot be null or empty.");
        }
        if(source == null) {
            throw new IllegalArgumentException("MessageAttachment reference source cannot be null.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.REFERENCE);
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("mimetype", mimetype);
        b.putString("attachmenturl", attachmentUrl);
        b.putString("attachmentthumbnailurl", attachmentThumbnailUrl);
        b.putSerializable("attachmentreference", source);
        return sendRequest(request, b, true);
    }

    /**
     * Sends an attchment containing a place
     *
     * @param conversationId the id of the conversation
     * @param placeId the id of the place
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if any arguments are null or empty
     */
    public AppRequest sendPlaceAttachment(String conversationId, String placeId) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        if(TextUtils.isEmpty(placeId)) {
            throw new IllegalArgumentException("PlaceId cannot be null.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.PLACE);
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("placeid", placeId);
        return sendRequest(request, b, true);
    }

    /**
     * Sends an attachment containing a data asset
     *
     * @param conversationId the id of the conversation
     * @param mimetype the mimetype of the attachment
     * @param attachmentContentUri the uri of the attachment
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if any arguments are null or empty
     */
    public AppRequest sendDataAttachment(String conversationId, String mimetype, Uri attachmentContentUri) {
        if(attachmentContentUri == null) {
            throw new IllegalArgumentException("Uri cannot be null.");
        }
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("Conversation id cannot be null or empty.");
        }
        if(TextUtils.isEmpty(mimetype)) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.DATA);
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("mimetype", mimetype);
        b.putString("attachmenturl", attachmentContentUri.toString());
        return sendRequest(request, b, true);
    }

    /**
     * Sends an attachment containing a sticker
     *
     * @param conversationId the id of the conversation
     * @param mimetype the mimetype of the sticker
     * @param asset the asset associated with the sticker
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the mimetype or asset are null or empty.
     */
    public AppRequest sendStickerAttachment(String conversationId, String mimetype, String asset) {
        if(TextUtils.isEmpty(asset)) {
            throw new IllegalArgumentException("Asset filename cannot be null.");
        }
        if(TextUtils.isEmpty(mimetype)) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.STICKER);
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("mimetype", mimetype);
        b.putString("asset", asset);
        return sendRequest(request, b, true);
    }

    /**
     * Sends an attachment containing data directly
     *
     * @param conversationId the id of the conversation
     * @param mimetype the mimetype of the data
     * @param data the raw data
     * @param thumbnailUrl (optional) the url of the thumbnail image.
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the data is null, or if the mimetype is null or empty.
     */
    public AppRequest sendRawAttachment(String conversationId, String mimetype, String data, String thumbnailUrl) {
        if(data == null) {
            throw new IllegalArgumentException("Url cannot be null");
        }
        if(TextUtils.isEmpty(mimetype)) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.RAW);
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("mimetype", mimetype);
        b.putString("attachmenturl", data);
        b.putString("attachmentthumbnailurl", thumbnailUrl);
        return sendRequest(request, b, true);
    }

    /**
     * Resends a message that was not sent to the server
     *
     * @param messageId the id of the message
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the message id is null or empty
     */
    public AppRequest resendMessage(String messageId) {
        if(TextUtils.isEmpty(messageId)) {
            throw new IllegalArgumentException("MessageId  cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_RESEND_MESSAGE);
        Bundle b = new Bundle();
        b.putString("messageid", messageId);
        return sendRequest(request, b, true);
    }

    /**
     * Shares a contact
     *
     * @param conversationId the id of the conversation
     * @param contact the contact
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id is null or empty or if the contact is null
     */
    public AppRequest shareContact(String conversationId, JSONObject contact) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversation id cannot be null or empty");
        }
        if(contact == null) {
            throw new IllegalArgumentException("contact cannot be null");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.CONTACT);
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("attachmenturl", contact.toString());
        return sendRequest(request, b, true);
    }

    /**
     * Sets up a call
     *
     * @param conversationId the id of the conversation
     * @param call the call data
     *
     * @return The {@link AppRequest}
     *
     * @throws IllegalArgumentException if the conversation id is null or empty or if the call data is null
     */
    public AppRequest setupCall(String conversationId, JSONObject call) {
        if(TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("conversation id cannot be null or empty");
        }
        if(call == null) {
            throw new IllegalArgumentException("Call data cannot be null");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_CHAT, AppRequest.REQ_SEND_ATTACHMENT_MESSAGE);
        Bundle b = new Bundle();
        b.putSerializable("attachmenttype", MessageAttachment.AttachmentType.CALL);
        b.putString(RESULT_CONVERSATION_ID, conversationId);
        b.putString("attachmenturl", call.toString());
        return sendRequest(request, b, true);
    }

    private AppRequest sendRequest(AppRequest request, Bundle data, boolean addListener) {
        if(addListener) {
            request.receiver = new AppResultReceiver() {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    notifyListeners(resultCode, resultData);
                }
            };
        }
        appManager.sendRequest(request, data);
        return request;
    }

    /*package*/ synchronized void stop() {
        listeners.clear();
        StorageHandler.getInstance(appManager.getContext()).removeListener(storageListener);
    }

    private synchronized void notifyListeners(int id, Bundle resultData) {
        AppRequest request = appManager.removeRequest(id);
        if(request != null) {
            request.status = resultData.getInt("status");
            switch(request.status) {
                case AppRequest.STATUS_FAILED: {
                    RequestError error = resultData.getParcelable("requesterror");
                    for (ConversationListener callback : listeners) {
                        callback.onConversationRequestFailed(request, error);
                    }
                    break;
                }
                default: {
                    for (ConversationListener callback : listeners) {
                        callback.onConversationRequestFinished(request, resultData);
                    }
                    break;
                }
            }
        }
    }

    private void initStorageListener() {
        this.storageListener = new StorageListener() {
            @Override
            public void notifyStorageChanged(final int updateType, final HashMap<String, Object> changes) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        handleNotifyStorageChanged(updateType, changes);
                    }
                });
            }
        };
        StorageHandler.getInstance(this.appManager.getContext()).addListener(this.storageListener);
    }

    private void handleNotifyStorageChanged(int updateType, HashMap<String, Object> changes) {
        switch(updateType) {
            case 1: {
                Conversation conversation = (Conversation) changes.get("conversation");
                for(ConversationListener callback : listeners) {
                    callback.onConversationStored(conversation);
                }
                break;
            }
            case 2: {
                String conversationId = (String) changes.get("conversationid");
                for(ConversationListener callback : listeners) {
                    callback.onConversationDeleted(conversationId);
                }
                break;
            }
            case 6: {
                List<ChatMessage> messages = new ArrayList<>(1);
                ChatMessage message = (ChatMessage) changes.get("message");
                messages.add(message);
                for(ConversationListener callback : listeners) {
                    callback.onMessagesStored(message.conversationId, messages);
                }
                break;
            }
            case 5: {
                String conversationId = (String) changes.get("conversationid");
                List<ChatMessage> messages = (List<ChatMessage>) changes.get("messages");
                for(ConversationListener callback : listeners) {
                    callback.onMessagesStored(conversationId, messages);
                }
                break;
            }
            case 10: {
                List<String> messageIds = new ArrayList<>(1);
                messageIds.add((String)changes.get("messageid"));
                for(ConversationListener callback : listeners) {
                    callback.onMessagesDeleted(messageIds);
                }
                break;
            }
            case 9: {
                List<String> messageIds = (List<String>) changes.get("messageids");
                for(ConversationListener callback : listeners) {
                    callback.onMessagesDeleted(messageIds);
                }
                break;
            }
            case 7: {
                String tmpId = (String) changes.get("tmpmessageid");
                ChatMessage message = (ChatMessage) changes.get("newmessage");
                for (ConversationListener callback : listeners) {
                    callback.onMessageReplaced(tmpId, message);
                }
                break;
            }
            case 8: {
                for(ConversationListener callback : listeners) {
                    callback.onMessageStateChanged((String)changes.get("conversationid"),
                            (String)changes.get("messageid"),
                            (ChatMessage.ChatMessageStatus)changes.get("status"));
                }
                break;
            }
        }
    }
}
