/*
 * Keeps locally stored chat conversations, their member contacts and their messages in step with a
 * remote server, and carries out app requests that create, rename, re-avatar, delete or leave
 * conversations, extend their membership, delete messages or page in older messages.
 * handleRequestMessage splits looper messages: app requests go through handleAppRequest, every
 * other what goes through handleInternalMessage. Most paths end in updateConversations or
 * updateConversation, which hand each server copy to syncConversation; it merges that copy with
 * the stored one, filling members through syncContacts and messages through loadMessagesSince or
 * setLatestMessage. contactCache is shared state that each sync entry point clears first, so
 * member lookups within one pass reuse contacts already seen. Failures travel back as a non-null
 * ResponseData, and null means success.
 */
package com.obnezo.sdk.service;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.server.ContactConnection;
import com.obnezo.sdk.server.ConversationConnection;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.SystemConnection;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.util.MsisdnUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs conversation and message sync on the handler's looper. App requests arrive as
 * MESSAGE_APPREQUEST. Every other what is an internal trigger, and those are dropped silently while
 * the service is logged out.
 */
final class ConversationHandler extends ServiceHandler {

    private ConversationConnection conversationConn;
    private MessageConnection messageConn;
    private ContactConnection contactConn;
    private SystemConnection sysConn;
    /**
     * Contacts keyed by userId, as put by copyContactsIntoMap. syncContacts reads it to skip
     * fetching members already known, and loadConversationContacts adds each contact it fetches so
     * later conversations in the same pass reuse them.
     */
    private HashMap<String, Contact> contactCache;

    /**
     * A page that comes back exactly this full makes updateConversations ask for another one; a
     * shorter page ends the loop.
     */
    private static final int CONVERSATION_PAGE_SIZE = 100;
    /**
     * Page size for both message loaders; loadMessagesSince stops paging as soon as a page returns
     * fewer than this many messages.
     */
    private static final int MESSAGE_PAGE_SIZE = 50;

    /**
     * All four connections target the same domainServer. The cache starts empty and is only filled
     * during a sync.
     */
    ConversationHandler (AppService service, Looper looper, String domainServer) {
        super(service, looper, "idtm_ConversationHandler");

        conversationConn = new ConversationConnection(domainServer);
        messageConn = new MessageConnection(domainServer);
        contactConn = new ContactConnection(domainServer);
        sysConn = new SystemConnection(domainServer);

        contactCache = new HashMap<>();
    }

    @Override
    void handleRequestMessage (Message msg) {
        // App requests are routed before any login check so that a logged-out caller still gets an
        // answer through handleNotLoggedIn; every other what is an internal trigger.
        switch (msg.what) {
            case AppService.MESSAGE_APPREQUEST:
                handleAppRequest(msg);
                break;
            default:
                handleInternalMessage(msg);
                break;
        }
    }

    private void handleInternalMessage (Message msg) {
        if (service.isLoggedIn()) {
            switch (msg.what) {
                case AppService.MESSAGE_REFRESH_CONVERSATIONS:
                    handleRefreshConversations();
                    break;
                case AppService.MESSAGE_REFRESH_CONVERSATION:
                    handleRefreshConversation(msg);
                    break;
                case AppService.MESSAGE_INIT_CONVERSATIONS:
                    handleInitConversations();
                    break;
                case AppService.MESSAGE_ACTIVE_CONVERSATION:
                    handleActiveConversation(msg);
                    break;
                // Reached only while logged in; when logged out, even an unknown what is dropped
                // without a log line.
                default:
                    Log.w(tag, "Unknown message received: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Counts only app requests and the two refresh triggers; pending MESSAGE_INIT_CONVERSATIONS or
     * MESSAGE_ACTIVE_CONVERSATION messages do not make this true.
     */
    boolean hasMessages () {
        return hasMessages(AppService.MESSAGE_APPREQUEST) ||
                hasMessages(AppService.MESSAGE_REFRESH_CONVERSATIONS) ||
                hasMessages(AppService.MESSAGE_REFRESH_CONVERSATION);
    }

    private void handleAppRequest (Message msg) {
        Bundle data = msg.getData();
        // With no request parcel there is nothing to report back to, so the message is dropped
        // without notifying anyone.
        AppRequest req = data.getParcelable("apprequest");
        if (req == null) {
            return;
        }
        // The login check comes after reading the request so the failure can be reported against
        // it.
        if (!service.isLoggedIn()) {
            handleNotLoggedIn(req, msg);
            return;
        }
        switch (req.requestType) {
            case AppRequest.REQ_REFRESH_CONVERSATIONS:
                handleRefreshConversations(req, msg);
                break;

            case AppRequest.REQ_LOAD_EARLIER_MESSAGES:
                handleLoadEarlierMessages(req, data, msg);
                break;
            case AppRequest.REQ_REFRESH_CONVERSATION:
                handleRefreshConversation(req, data, msg);
                break;
            case AppRequest.REQ_CREATE_CONVERSATION:
                handleCreateConversation(req, data, msg);
                break;
            case AppRequest.REQ_UPDATE_CONVERSATION_TOPIC:
                handleUpdateConversationTopic(req, data, msg);
                break;
            case AppRequest.REQ_UPDATE_CONVERSATION_AVATAR:
                handleUpdateConversationAvatar(req, data, msg);
                break;
            case AppRequest.REQ_DELETE_CONVERSATION:
                handleDeleteConversation(req, data, msg);
                break;
            case AppRequest.REQ_DELETE_MESSAGE:
                handleDeleteMessage(req, data, msg);
                break;
            case AppRequest.REQ_LEAVE_CONVERSATION:
                handleLeaveConversation(req, data, msg);
                break;
            case AppRequest.REQ_ADD_CONTACTS_TO_CONVERSATION:
                handleAddContactsToConversation(req, data, msg);
                break;
            default:
                // Any request type not listed above fails with code -16 and the type number in the
                // text.
                handleFailed(req, -16, "Request not supported: " +
                        req.requestType, msg);
                break;
        }
    }

    // Conversations
    // Internal methods
    private void handleRefreshConversations () {
        // Refreshes are skipped until the initial import (MESSAGE_INIT_CONVERSATIONS) has
        // completed.
        if (service.conversationsInitialized()) {
            // When offline, the same trigger is posted again through the service instead of trying
            // the fetch.
            if (! isNetworkAvailable()) {
                service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATIONS, true);
            } else {
                // A null result means every page was synced and the refresh timestamp moved
                // forward.
                ResponseData resp = updateConversations();
                if (resp != null) {
                    // Error occurred
                    Log.w(tag, "Internal handleRefreshConversations error: " + resp.toString());
                    // Type -11 posts the trigger again. Any other type only raises an auth
                    // notification when checkAuthError accepts it; otherwise the error is just
                    // logged.
                    switch (resp.type) {
                        case -11:
                            service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATIONS, true);
                            break;
                        default:
                            if (checkAuthError(resp)) {
                                service.notifyAuthError();
                            }
                    }
                }
            }
        }
    }

    /**
     * Unlike handleRefreshConversations it does not wait for conversationsInitialized, since this
     * is the import that the check waits on. Only a fully successful pass reaches
     * notifyConversationsInitialized; an offline state or a -11 result posts the trigger again.
     */
    private void handleInitConversations () {
        if (! isNetworkAvailable()) {
            service.sendMessageToConversationHandler(AppService.MESSAGE_INIT_CONVERSATIONS, true);
        } else {
            ResponseData resp = updateConversations();
            if (resp != null) {
                // Error occurred
                Log.w(tag, "Internal handleImportConversations error: " + resp.toString());
                switch (resp.type) {
                    case -11:
                        service.sendMessageToConversationHandler(AppService.MESSAGE_INIT_CONVERSATIONS, true);
                        break;
                    default:
                        if (checkAuthError(resp)) {
                            service.notifyAuthError();
                        }
                }
            } else {
                service.notifyConversationsInitialized();
            }
        }
    }

    /**
     * Takes the conversation id from the message bundle, so a retry posts the original message and
     * keeps that id.
     */
    private void handleRefreshConversation (Message msg) {
        if (! isNetworkAvailable()) {
            service.sendMessageToConversationHandler(msg, true);
        } else {
            // The id is passed on unchecked; a missing key gives null here.
            String conversationId = msg.getData().getString("conversationid");
            ResponseData resp = updateConversation(conversationId);
            if (resp != null) {
                // Error occurred
                Log.w(tag, "Internal handleRefreshConversation error: " + resp.toString());
                switch (resp.type) {
                    case -11:
                        service.sendMessageToConversationHandler(msg, true);
                        break;
                    default:
                        if (checkAuthError(resp)) {
                            service.notifyAuthError();
                        }
                }
            }
        }
    }

    /**
     * Does nothing until the initial import has finished or when the bundle has no conversation
     * id. Otherwise the stored conversation is marked read locally before any network use, so the
     * local state changes even when offline.
     */
    private void handleActiveConversation (Message msg) {
        if (service.conversationsInitialized()) {
            StorageHandler sh = StorageHandler.getInstance(service);
            String conversationId = msg.getData().getString("conversationid");

            if (TextUtils.isEmpty(conversationId)) {
                return;
            }

            Conversation conv = sh.getConversation(conversationId, true);
            String userId = sh.getUserId();

            if (userId != null && conv != null) {
                // Mark the conversation as read locally
                conv.nrUnreadMessages = 0;
                sh.setConversationRead(conv);

                if (isNetworkAvailable()) {
                    // Same argument order as loadMessagesSince: the current time as the lower
                    // bound, -1 for no upper bound, a limit of 0, and false in the slot other
                    // callers fill with !activeConversation. The reply content is not used; only
                    // -14 and 400 results are checked for an auth error.
                    ResponseData resp = messageConn.getMessages(service.getOAuthData(), conversationId, false ,
                            System.currentTimeMillis(), -1, 0);
                    switch (resp.type) {
                        case -14:
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            if (checkAuthError(resp)) {
                                service.notifyAuthError();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Request from framework
    private void handleRefreshConversations (AppRequest req, Message msg) {
        // Before the initial import, the request message itself is posted again rather than
        // failed, so the caller gets no answer until a later pass finds the conversations
        // initialized.
        if (! service.conversationsInitialized()) {
            service.sendMessageToConversationHandler(msg, true);
            return;
        }
        if (! checkNetworkConnection(req, msg)) return;

        ResponseData resp = updateConversations();
        if (resp != null) {
            handleFailed(req, resp.type, resp, msg);
        } else {
            notifyListener(AppRequest.STATUS_FINISHED, req, msg);
        }
    }

    /**
     * earliersize is how many older messages to fetch; if the key is absent getInt gives 0, the
     * loader makes no request and the request still finishes.
     */
    private void handleLoadEarlierMessages (AppRequest req, Bundle data, Message msg) {
        String conversationId = data.getString("conversationid");
        int size = data.getInt("earliersize");

        StorageHandler sh = StorageHandler.getInstance(service);
        Conversation conv = sh.getConversation(conversationId, true);
        String userId = sh.getUserId();
        if (userId == null) {
            handleFailed(req, -14, "Missing User from the database, please check logged in", msg);
        } else if (conv == null) {
            handleFailed(req, -15, "Could not find the conversation from the storage", msg);
        } else {
            // The oldest stored createdOn becomes the upper bound, so only messages older than
            // everything held locally are fetched.
            long before = sh.getMessagesOldestCreatedOn(conversationId);
            if (before <= 0) {
                // No messages stored yet.
                before = -1;
            }
            // Only decides the flag passed to getMessages; loadMessagesBefore marks other senders'
            // messages READ either way.
            boolean activeConversation = conv.id.equals(service.activeConversation);
            if (! checkNetworkConnection(req, msg)) return;

            ResponseData resp = loadMessagesBefore(service.getOAuthData(), conv, userId, sh, before, size, activeConversation);
            if (resp == null) {
                // With nothing stored before (before -1), the fetched page is the whole local
                // history, so lastMessage is read back from storage and refreshedOn set to its
                // createdOn, or -1 when storage is still empty. Otherwise refreshedOn becomes -1,
                // which is not 0, so a later syncExistingConversation takes the loadMessagesSince
                // path from it rather than setLatestMessage.
                if (before == -1) {
                    conv.lastMessage = sh.getLastMessage(conv.id);
                    conv.refreshedOn = conv.lastMessage != null ? conv.lastMessage.createdOn : -1;
                } else {
                    conv.refreshedOn = -1;
                }
                // Older messages can come from people no longer in the conversation, so their
                // contacts are attached before the conversation is stored.
                resp = validateMessagesContacts(service.getOAuthData(), sh, conv);
                if (resp != null) {
                    // Error occurred
                    handleFailed(req, resp.type, resp, msg);
                } else {
                    sh.storeConversation(conv);
                    notifyListener(AppRequest.STATUS_FINISHED, req, msg);
                }
            } else {
                handleFailed(req, resp.type, resp, msg);
            }
        }
    }
    /**
     * Collects every message sender not among the conversation's contacts. Senders found in
     * storage are added at once; the rest are fetched together in one loadInactiveMembers call.
     * Those fetched contacts are attached to the conversation but not put into contactCache.
     */
    private ResponseData validateMessagesContacts (OAuthData data, StorageHandler sh, Conversation conversation) {
        List<String> ids = sh.getSenderIdsOfAllMessages(conversation.id);
        List<String> buf = new ArrayList<>();
        for (String id : ids) {
            if (! conversation.containsContact(id)) {
                // Sender not in contact list
                Contact c = sh.getContact(id);
                if (c != null) {
                    // Contact present in storage.
                    conversation.addContact(c);
                } else {
                    // Contact not in storage, need to be loaded
                    buf.add(id);
                }
            }
        }
        ResponseData resp = null;
        List<Contact> contactBuf = new ArrayList<>();
        // When every sender is already known, no request is made and null is returned.
        if (buf.size() != 0) {
            resp = loadInactiveMembers(data, buf, contactBuf);
            // On a failed fetch contactBuf stays empty, so nothing is added and the error is
            // returned.
            conversation.addContacts(contactBuf);
        }
        return resp;
    }

    private void handleRefreshConversation (AppRequest req, Bundle data, Message msg) {
        // The network check comes first; the id is read only once a fetch will be made.
        if (! checkNetworkConnection(req, msg)) return;
        String conversationId = data.getString("conversationid");
        ResponseData resp = updateConversation (conversationId);
        if (resp != null) {
            handleFailed(req, resp.type, resp, msg);
        } else {
            notifyListener(AppRequest.STATUS_FINISHED, req, msg);
        }
    }

    private void handleCreateConversation (AppRequest req, Bundle data, Message msg) {
        ArrayList<Contact> contacts = data.getParcelableArrayList("contacts");
        String topic = data.getString("conversationtopic");
        // Every number is checked before any network use; the first one that fails E164 validation
        // ends the request with -15 and nothing is sent.
        for (Contact c : contacts) {
            if (! MsisdnUtils.validateE164(c.mobileNumber)) {
                handleFailed(req, -15, "Contacts must have a valid phoneNumber in the E164 format", msg);
                return;
            }
        }
        if (! checkNetworkConnection(req, msg)) return;

        // On 200 the server returns the created conversation, which is synced into storage before
        // the request is finished.
        ResponseData resp = conversationConn.createConversation(service.getOAuthData(), contacts, topic);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                Conversation conv = (Conversation) resp.getObject("conversation");
                handleCreateConversationOk(conv, req, msg);
                break;
            default:
                // Some other reason: failed
                handleFailed(req, resp.type, resp, msg);
        }
    }
    /**
     * Clearing the cache leaves it empty, so syncContacts puts every member id in its fetch list
     * and loads them all from the server. The result of syncConversation is not checked before the
     * request is finished.
     */
    private void handleCreateConversationOk (Conversation conv, AppRequest req, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(service);
        contactCache.clear();
        // Created here, it holds nothing unseen: refreshes load what comes after its creation
        conv.refreshedOn = conv.createdOn;
        // Store the new conversation
        syncConversation(service.getOAuthData(), conv, sh);
        // The new conversation id is written into the request message's bundle under
        // result_conversationid before notifyListener is called with it.
        msg.getData().putString("result_conversationid", conv.id);
        notifyListener(AppRequest.STATUS_FINISHED, req, msg);
    }

    private void handleAddContactsToConversation (AppRequest req, Bundle data, Message msg) {
        String conversationId = data.getString("conversationid");
        ArrayList<Contact> contacts = data.getParcelableArrayList("contacts");

        // Same E164 check as conversation creation: one bad number fails the whole request with
        // -15 before any network call.
        for (Contact c : contacts) {
            if (! MsisdnUtils.validateE164(c.mobileNumber)) {
                handleFailed(req, -15, "Contacts must have a valid phoneNumber in the E164 format", msg);
                return;
            }
        }
        if (! checkNetworkConnection(req, msg)) return;

        ResponseData resp = conversationConn.addContactsToConversation(service.getOAuthData(), conversationId, contacts);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                Conversation conv = (Conversation) resp.getObject("conversation");
                handleAddContactsToConversationOk(conv, req, msg);
                break;
            default:
                // Some other reason: failed
                handleFailed(req, resp.type, resp, msg);
        }
    }
    /**
     * With the cache cleared, syncContacts fetches every member again, the newly added ones
     * included, rather than reusing contacts from an earlier pass.
     */
    private void handleAddContactsToConversationOk (Conversation conv, AppRequest req, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(service);
        contactCache.clear();
        // Store the updated conversation
        syncConversation(service.getOAuthData(), conv, sh);
        msg.getData().putString("result_conversationid", conv.id);
        notifyListener(AppRequest.STATUS_FINISHED, req, msg);
    }

    private void handleDeleteConversation (AppRequest req, Bundle data, Message msg) {
        String conversationId = data.getString("conversationid");

        StorageHandler sh = StorageHandler.getInstance(service);

        if (! checkNetworkConnection(req, msg)) return;

        ResponseData resp = conversationConn.deleteConversation(service.getOAuthData(), conversationId);
        // Both 200 and 400 remove the conversation from storage and finish the request; any other
        // type fails it and storage is left as it was.
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_BAD_REQUEST:
                sh.deleteConversation(conversationId);
                notifyListener(AppRequest.STATUS_FINISHED, req, msg);
                break;
            default:
                // Some other reason: failed
                handleFailed(req, resp.type, resp, msg);
        }
    }

    private void handleDeleteMessage (AppRequest req, Bundle data, Message msg) {
        String messageId = data.getString("messageid");
        StorageHandler sh = StorageHandler.getInstance(service);
        // The message is looked up locally first because the server call needs its conversationId;
        // an id unknown to storage fails with -15 and makes no network call.
        ChatMessage cm = sh.getMessage(messageId);
        if (cm == null) {
            handleFailed(req, -15, "Cannot delete message with id: " + messageId, msg);
            return;
        }
        if (! checkNetworkConnection(req, msg)) return;

        ResponseData resp = messageConn.deleteMessage(service.getOAuthData(), cm.conversationId, cm.id);
        // As with conversations, 200 and 400 both delete the stored message and finish the
        // request.
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_BAD_REQUEST:
                sh.deleteMessage(messageId);
                notifyListener(AppRequest.STATUS_FINISHED, req, msg);
                break;
            default:
                // Some other reason: failed
                handleFailed(req, resp.type, resp, msg);
        }
    }

    private void handleLeaveConversation (AppRequest req, Bundle data, Message msg) {
        String conversationId = data.getString("conversationid");
        StorageHandler sh = StorageHandler.getInstance(service);

        if (! checkNetworkConnection(req, msg)) return;

        ResponseData resp = conversationConn.leaveConversation(service.getOAuthData(), conversationId);
        // Leaving removes the whole local conversation, with the same 200 and 400 handling as a
        // delete.
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_BAD_REQUEST:
                sh.deleteConversation(conversationId);
                notifyListener(AppRequest.STATUS_FINISHED, req, msg);
                break;
            default:
                // Some other reason: failed
                handleFailed(req, resp.type, resp, msg);
        }
    }

    private ResponseData updateConversations () {
        StorageHandler storage = StorageHandler.getInstance(service);
        // The stored refresh time, 0 when never set, is the lower bound for every page in this
        // pass; lastModifiedOn starts from it and only grows.
        long refreshedTime = service.getLongPreference("conversationsrefreshedtime", 0);
        OAuthData data = service.getOAuthData();
        long lastModifiedOn = refreshedTime;
        ResponseData resp = null;
        boolean err = false;
        int pageSize = CONVERSATION_PAGE_SIZE;
        // Preloading every stored contact lets syncContacts fetch only members that appear nowhere
        // in storage.
        List<Contact> storedContacts = storage.getContacts();
        contactCache.clear();
        copyContactsIntoMap(storedContacts, contactCache);
        int offset = 0;
        // Paging goes on while the last page was full and nothing failed. For example, 230 changed
        // conversations come back as pages of 100, 100 and 30 at offsets 0, 100 and 200, and the
        // short page ends the loop; with exactly 200, a third request returning 0 ends it.
        for (int size = pageSize;  size == pageSize && (! err);  ) {
            // size is reset each round, so a failed request leaves it 0 and the loop ends even
            // apart from err.
            size = 0;
            resp = conversationConn.getConversations(data, refreshedTime, -1, CONVERSATION_PAGE_SIZE, offset);
            switch (resp.type) {
                case HttpURLConnection.HTTP_OK:
                    List<Conversation> buf = (List) resp.getObject("conversations");
                    for (Conversation c : buf) {
                        // The first sync failure stops the rest of the page and the paging loop,
                        // and resp keeps that failure as the return value.
                        resp = syncConversation(data, c, storage);
                        if (resp != null) {
                            // Error occurred
                            err = true;
                            break;
                        }
                        // Tracks the newest modifiedOn among conversations synced so far.
                        lastModifiedOn = Math.max(c.modifiedOn, lastModifiedOn);
                    }
                    size = buf.size();
                    offset += size;
                    break;
                default:
                    // A non-200 response is returned unchanged as the error.
                    err = true;
            }
        }
        // Note that if an error occurs, the timestamp in storage will not be updated, so whatever has been retrieved
        // until now will have an effect.
        if (! err) {
            // With no conversations returned, lastModifiedOn is still refreshedTime, so the stored
            // time moves forward by one.
            service.storeLongPreference("conversationsrefreshedtime", lastModifiedOn + 1);
            // After a successful loop resp still holds the last page's 200 response, so it is
            // cleared to signal success.
            resp = null;
        }
        return resp;
    }

    /**
     * The cache is cleared but not preloaded, so syncContacts fetches every member of this
     * conversation from the server. A non-200 response is returned as the error; on 200 the sync
     * result, null on success, replaces it.
     */
    private ResponseData updateConversation (String conversationId) {
        StorageHandler storage = StorageHandler.getInstance(service);
        OAuthData data = service.getOAuthData();
        contactCache.clear();
        ResponseData resp = conversationConn.getConversation(data, conversationId);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                Conversation c = (Conversation) resp.getObject("conversation");
                resp = syncConversation(data, c, storage);
                break;
        }
        return resp;
    }

    private ResponseData syncConversation (OAuthData data, Conversation conv, StorageHandler storage) {
        String userId = storage.getUserId();
        ResponseData result;
        // Every sync needs the stored user id: it decides membership and which messages count as
        // from others.
        if (userId == null) {
            result = new ResponseData(-14, "Missing User from the database, please check logged in");
        } else if (! conv.isMember(userId)) {
            // This user was removed from the conversation. Ignore it.
            result = null;
        } else {
            // Whether the conversation is already stored decides between the full import and the
            // merge.
            Conversation curConv = storage.getConversation(conv.id, true);
            result = (curConv == null) ? syncNewConversation(data, userId, conv, storage) :
                    syncExistingConversation(data, userId, curConv, conv, storage);
        }
        return result;
    }

    /**
     * Even when syncContacts fails, the conversation is stored with its contacts cleared and the
     * contact error is returned. setLatestMessage returns null, so after a member load that
     * succeeds, the result depends only on validateMessagesContacts.
     */
    private ResponseData syncNewConversation (OAuthData data, String userId, Conversation conv,
                                              StorageHandler storage) {
        ResponseData resp = syncContacts(data, conv);
        if (resp != null) {
            conv.contacts.clear();
        } else {
            resp = setLatestMessage(service.getOAuthData(), conv, storage);
        }
        // The first error is returned, so the pass fails and the conversation is synced again.
        ResponseData validated = validateMessagesContacts(service.getOAuthData(), storage, conv);
        resp = resp != null ? resp : validated;
        storage.storeConversation(conv);
        return resp;
    }

    /**
     * A stored copy newer than the server copy is kept and nothing is written. Equal modifiedOn
     * values still sync, since the test is strict.
     */
    private ResponseData syncExistingConversation (OAuthData data, String userId, Conversation curConv,
                                                   Conversation newConv, StorageHandler storage) {
        ResponseData resp;
        if (curConv.modifiedOn > newConv.modifiedOn) {
            // No need to save it just yet.
            resp = null;
        } else {
            // The stored members go into the cache so syncContacts only asks the server for
            // members added since.
            copyContactsIntoMap(curConv.contacts, contactCache);

            // A failed member load returns at once; the new copy is not stored and no messages are
            // fetched.
            resp = syncContacts (data, newConv);
            if (resp == null) {
                // refreshedOn 0 means no message refresh point yet, so only the server's latest
                // message is taken as the starting point instead of paging through history.
                if (curConv.refreshedOn == 0) {
                    resp = setLatestMessage(service.getOAuthData(), newConv, storage);
                } else {
                    boolean activeConversation = newConv.id.equals(service.activeConversation);
                    resp = loadMessagesSince(data, newConv, userId, storage, curConv.refreshedOn, activeConversation);
                    if (resp == null) {
                        // Read back from storage after the new messages are stored, so it reflects
                        // the newest message held locally.
                        newConv.lastMessage = storage.getLastMessage(newConv.id);
                    }
                    if (activeConversation) {
                        // No unread messages for the active conversation
                        newConv.nrUnreadMessages = 0;
                    }
                }
                // A failed message load stays the result, so the pass fails and is done again.
                ResponseData validated = validateMessagesContacts(service.getOAuthData(), storage, newConv);
                resp = resp != null ? resp : validated;
                storage.storeConversation(newConv);
            }
        }
        return resp;
    }

    /**
     * Members found in the cache are used directly; the rest are fetched in one getMembers call.
     * The resulting list has cached contacts first and fetched ones after, not the order of
     * conv.members. Contacts are set only on success, so a failed fetch leaves conv.contacts as it
     * was.
     */
    private ResponseData syncContacts (OAuthData data, Conversation conv) {
        ArrayList<String> buf = new ArrayList<>();
        ArrayList<Contact> contacts = new ArrayList<>();
        // Load already known contacts
        for (String id : conv.members) {
            if (contactCache.containsKey(id)) {
                contacts.add(contactCache.get(id));
            } else {
                buf.add(id);
            }
        }
        ResponseData resp = null;
        boolean err = false;
        if (buf.size() > 0) {
            resp = loadConversationContacts(data, conv.id, buf, contacts, contactCache);
            err = resp != null;
        }
        if (! err) {
            // Set the list of contacts into the conversation
            conv.setContacts(contacts);
            resp = null;
        }
        return resp;
    }

    /**
     * Keys by userId; when a userId repeats, the later contact replaces the earlier one.
     */
    private void copyContactsIntoMap (List<Contact> contacts, HashMap<String, Contact> cache) {
        for (Contact c : contacts) {
            cache.put(c.userId, c);
        }
    }

    /**
     * The cache parameter has the same name as the field it receives. Fetched contacts go both to
     * the output list and into the cache, so later conversations in the same pass reuse them.
     */
    private ResponseData loadConversationContacts (OAuthData data, String conversationId,
                                                   List<String> userIds, List<Contact> contacts, HashMap<String, Contact> contactCache) {
        boolean err = false;
        ResponseData resp = conversationConn.getMembers(data, conversationId, userIds);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                List<Contact> buf = (List<Contact>) resp.getObject("contacts");
                contacts.addAll(buf);
                copyContactsIntoMap(buf, contactCache);
                break;
            default:
                err = true;
        }
        if (! err) {
            resp = null;
        }
        return resp;
    }

    /**
     * Fetches contacts of users who are not members; on success they are only appended to the
     * caller's list, and on failure the list is unchanged.
     */
    private ResponseData loadInactiveMembers (OAuthData data, List<String> userIds, List<Contact> contacts) {
        boolean err = false;
        ResponseData resp = contactConn.getInactiveContacts(data, userIds);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                List<Contact> buf = (List<Contact>) resp.getObject("contacts");
                contacts.addAll(buf);
                break;
            default:
                err = true;
        }
        if (! err) {
            resp = null;
        }
        return resp;
    }
    /**
     * Pages backwards from before until amount messages have been asked for or a request fails.
     * For example, amount 120 with page size 50 asks for 50, 50 and then 20: amount goes 120, 70,
     * 20, and at 20 the limit drops to 20 and the loop ends at 0. Pages stored before a failure
     * stay stored.
     */
    private ResponseData loadMessagesBefore (OAuthData data, Conversation conv, String userId, StorageHandler storage,
                                             long before, int amount, boolean activeConversation) {
        int pageSize = MESSAGE_PAGE_SIZE;
        ResponseData errResp = null;
        int limit = pageSize;
        for (; amount > 0 && errResp == null; amount -= limit) {
            if (amount < pageSize) {
                limit = amount;
            }
            ResponseData resp = messageConn.getMessages(data, conv.id, !activeConversation, -1, before, limit);
            switch (resp.type) {
                case HttpURLConnection.HTTP_OK:
                    List<ChatMessage> buf = (List<ChatMessage>) resp.getObject("messages");
                    for (ChatMessage m : buf) {
                        // Each message's createdOn overwrites before, so the last message in the
                        // page sets the bound for the next request.
                        before = m.createdOn;
                        // Messages from other senders are marked READ whether or not the
                        // conversation is active; the user's own keep their status.
                        if (! userId.equals(m.senderId)) {
                            m.status = ChatMessage.ChatMessageStatus.READ;
                        }
                    }
                    // A page shorter than requested marks the conversation's oldest messages as
                    // cached; the loop still continues while amount remains.
                    if (buf.size() < limit) {
                        conv.oldestCached = true;
                    }
                    storage.storeMessages(conv.id, buf);
                    break;
                default:
                    // Error occurred
                    errResp = resp;
            }
        }
        return errResp;
    }

    /**
     * Pages forward from since until a page has fewer than 50 messages or a request fails. since
     * follows the last message of each page, while conv.refreshedOn advances only to the newest
     * non-system message from another sender. For example, from since 1000, a page with another
     * user's message at 1010 and the user's own at 1020 moves since to 1020 but refreshedOn only
     * to 1010.
     */
    private ResponseData loadMessagesSince (OAuthData data, Conversation conv, String userId, StorageHandler storage,
                                            long since, boolean activeConversation) {
        int pageSize = MESSAGE_PAGE_SIZE;
        ResponseData errResp = null;
        long newRefreshedOn = since;
        for (int size = pageSize; size > 0 && size == pageSize && errResp == null; ) {
            ResponseData resp = messageConn.getMessages(data, conv.id, !activeConversation, since, -1, pageSize);
            switch (resp.type) {
                case HttpURLConnection.HTTP_OK:
                    List<ChatMessage> buf = (List<ChatMessage>) resp.getObject("messages");
                    for (ChatMessage m : buf) {
                        since = m.createdOn;
                        if (! userId.equals(m.senderId)) {
                            if (!m.isSystemMessage()) {
                                newRefreshedOn = Math.max(newRefreshedOn, m.createdOn);
                            }
                            // Other senders' messages are marked READ only while this is the
                            // active conversation; otherwise their status is left as received.
                            if (activeConversation) {
                                m.status = ChatMessage.ChatMessageStatus.READ;
                            }
                        }
                    }
                    // Written after every page, so pages stored before a later failure keep their
                    // refresh point on the conversation object.
                    conv.refreshedOn = newRefreshedOn;
                    storage.storeMessages(conv.id, buf);
                    size = buf.size();
                    break;
                default:
                    // Error occurred
                    errResp = resp;
            }
        }
        return errResp;
    }

    /**
     * Treats the conversation's latest message as already seen: it becomes READ, its createdOn
     * becomes refreshedOn and the unread count is cleared. With no latest message nothing changes.
     * The result is null on every path, and the data argument is not used.
     */
    private ResponseData setLatestMessage (OAuthData data, Conversation conv, StorageHandler storage) {
        if (conv.lastMessage != null) {
            // Mark the latest message as read and use it as the refresh point
            conv.lastMessage.status = ChatMessage.ChatMessageStatus.READ;
            conv.refreshedOn = conv.lastMessage.createdOn;
            conv.nrUnreadMessages = 0;
            storage.storeMessage(conv.lastMessage);
        }
        return null;
    }

    /**
     * The network check comes first; on 200 the topic returned by the server, not the requested
     * one, is stored.
     */
    private void handleUpdateConversationTopic (AppRequest req, Bundle data, Message msg) {
        OAuthData oauth = service.getOAuthData();

        String topic = data.getString("conversationtopic");
        String conversationId = data.getString("conversationid");

        if (! checkNetworkConnection(req, msg)) return;

        ResponseData resp = conversationConn.updateTopic(oauth, conversationId, topic);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                handleUpdateConversationTopicOK(req, resp, msg);
                break;
            default:
                handleFailed(req, resp.type, resp, msg);
        }
    }

    private void handleUpdateConversationAvatar (AppRequest req, Bundle data, Message msg) {
        String conversationId = data.getString("conversationid");

        String uri = data.getString("conversationavatar");
        String mimeType = data.getString("mimetype");

        // Update locally with the local avatar
        StorageHandler sh = StorageHandler.getInstance(service);
        // The local URI is stored before any loading or upload, so it stays in storage even when a
        // later step fails.
        sh.updateConversationMetaData(conversationId, null, uri);

        Throwable th = null;
        byte[] buf = null;
        try {
            // Once loading succeeds the request's mimetype is replaced with
            // AppService.IMAGE_MIMETYPE, so that type is used for the upload URL and the upload.
            buf = loadImageData(uri, AppService.IMAGE_MAX_WIDTH);
            mimeType = AppService.IMAGE_MIMETYPE;
        } catch (OutOfMemoryError e) {
            th = e;
        } catch (SecurityException e) {
            th = e;
        } catch (IOException e) {
            th = e;
        }
        // Running out of memory, a denied read and an I/O error all fail the request with -13,
        // before any network check.
        if (th != null) {
            handleFailed(req, -13, th, msg);
            return;
        }

        if (! checkNetworkConnection(req, msg)) return;

        MimeTypeMap map = MimeTypeMap.getSingleton();

        // Three server steps in order: get an upload URL for the file extension of the mimetype,
        // upload the bytes to it, then set the conversation avatar to the returned object URL in
        // handleUploadConversationAvatarOK. A failure at any step ends the request with that
        // step's response.
        ResponseData resp = sysConn.uploadUrl(service.getOAuthData(), map.getExtensionFromMimeType(mimeType), mimeType);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                final String uploadUrl = resp.getString("upload_url");
                final String objectUrl = resp.getString("object_url");

                resp = sysConn.uploadFile(service.getOAuthData(), uploadUrl, mimeType, buf);
                switch (resp.type) {
                    case HttpURLConnection.HTTP_OK:
                        handleUploadConversationAvatarOK(req, msg, conversationId, objectUrl);
                        break;
                    default:
                        handleFailed(req, resp.type, resp, msg);
                }
                break;
            default:
                handleFailed(req, resp.type, resp, msg);
        }
    }

    /**
     * The listener is told the request finished before the follow-up updateConversation runs, and
     * that refresh's result is not checked.
     */
    private void handleUpdateConversationTopicOK (AppRequest req, ResponseData resp, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(service);

        Conversation conversation = (Conversation) resp.getObject("conversation");
        sh.updateConversationMetaData(conversation.id, conversation.topic, null);

        notifyListener(AppRequest.STATUS_FINISHED, req, msg);

        // Also refresh locally so the conversation appears more complete
        updateConversation(conversation.id);
    }

    /**
     * On 200 the avatar URL returned by the server replaces the local URI stored earlier, then the
     * request finishes and the conversation is refreshed without checking the result.
     */
    private void handleUploadConversationAvatarOK (AppRequest req, Message msg, String conversationId, String objectUrl) {

        ResponseData resp = conversationConn.updateAvatar(service.getOAuthData(), conversationId, objectUrl);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                StorageHandler sh = StorageHandler.getInstance(service);

                Conversation conversation = (Conversation) resp.getObject("conversation");
                sh.updateConversationMetaData(conversation.id, null, conversation.avatarUrl);

                notifyListener(AppRequest.STATUS_FINISHED, req, msg);

                // Also refresh locally so the conversation appears more complete
                updateConversation(conversation.id);
                break;
            default:
                handleFailed(req, resp.type, resp, msg);
        }
    }

}
