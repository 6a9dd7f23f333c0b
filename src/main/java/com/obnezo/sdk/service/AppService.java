/*
 * Runs as a started Android service that owns a set of background HandlerThreads, one per handler
 * type plus a pool of conversation handlers, and hands work to them as Message objects. Intents
 * reaching onStartCommand are routed by their extras: app requests by content type, push events to
 * the push handler, and remote message status to the message handler. Handlers call back into the
 * package-private send and notify methods, and every sendMessageTo method drops its message once
 * onDestroy has set the stopped flag. Login drives a startup chain: conversations are initialized,
 * then message deliveries, then a full refresh. Progress through that chain is kept as int flags
 * in a per-app SharedPreferences file.
 */
package com.obnezo.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.PushEvent;
import com.obnezo.sdk.util.ValueUtils;

import java.util.ArrayList;

public class AppService extends Service {
    /**
     * Names of manifest meta-data entries read through AppManager.getApplicationMetaData; onCreate
     * reads the server URL and the external id under these names and passes them to the handlers
     * it builds.
     */
    public static final String IDTM_EXTERNAL_ID = "idtm_external_id";
    public static final String IDTM_CONSUMER_KEY = "idtm_consumer_key";
    public static final String IDTM_SERVER_URL = "idtm_server_url";
    public static final String IDTM_EVENTLISTENER_CLASS = "idtm_eventlistener_class";
    public static final String IDTM_GCM_PROJECT_NUMBER = "idtm_gcm_project_number";

    private final static String TAG = "idtm_AppService";
    /**
     * Keys used in intent extras, message bundles and the preference file; several, such as
     * KEY_CONVERSATIONS_INITIALIZED, name stored preferences, so changing a value leaves whatever
     * is already stored under the old name unread.
     */
    public final static String KEY_USER = "user";
    public final static String KEY_PASSWORD = "password";
    public final static String KEY_EXTERNAL_AUTH_TOKEN = "externalauthtoken";
    public final static String KEY_OAUTH_SESSION_TOKEN = "oauthsessiontoken";
    public final static String KEY_VERIFICATION_CODE = "verificationcode";
    public final static String KEY_VERIFICATION_METHOD = "verificationmethod";
    public final static String KEY_CONVERSATION_ID = "conversationid";
    public final static String KEY_MESSAGE_ID = "messageid";
    public final static String KEY_CONTACT_LIST = "contacts";
    public final static String KEY_CONTACTID_LIST = "contactids";
    public final static String KEY_MOBILENUMBER = "mobilenumber";
    public final static String KEY_MOBILENUMBER_LIST = "mobilenumbers";
    public final static String KEY_HAS_USER_NAME = "hasusername";
    public final static String KEY_ATTACHMENT_TYPE = "attachmenttype";
    public final static String KEY_ATTACHMENT_SOURCE = "attachmentsource";
    public final static String KEY_REMOTE_MESSAGE_ID = "remotemessageid";
    public final static String KEY_REMOTE_MESSAGE_STATUS = "remotemessagestatus";
    public final static String KEY_REMOTE_MESSAGE_CONFIRM = "remotemessageconfirm";
    public final static String KEY_EARLIER_MESSAGES_SIZE = "earliersize";
    public final static String KEY_ATTACHMENT_URL = "attachmenturl";
    public final static String KEY_ATTACHMENT_REFERENCE = "attachmentreference";
    public final static String KEY_ATTACHMENT_THUMBNAIL_URL = "attachmentthumbnailurl";
    public final static String KEY_NOTIFICATION_DISABLE = "notificationdisable";
    public final static String KEY_SETTINGS_SYNC_NATIVE_MESSAGES = "syncmessages";
    public final static String KEY_BLOCK = "block";
    public final static String KEY_PUSH_TOKEN = "push_token";
    public final static String KEY_PUSH_APP_ID = "push_app_id";
    public final static String KEY_PAYLOAD = "payload";
    public final static String KEY_IMPORT_REFRESHED_TIME = "importrefreshedtime";
    public final static String KEY_USER_AVATAR = "useravatar";
    public final static String KEY_ASSET = "asset";
    public final static String KEY_CONVERSATION_AVATAR = "conversationavatar";
    public final static String KEY_MESSAGE_BODY = "messagebody";
    public final static String KEY_CONVERSATION_TOPIC = "conversationtopic";
    public final static String KEY_RECIPIENT_ID = "recipientid";
    public final static String KEY_PLACE_ID = "placeid";
    public final static String KEY_RECIPIENT_PHONE = "recipientphone";
    public final static String KEY_MIMETYPE = "mimetype";
    public final static String KEY_STATUS = "status";
    public final static String KEY_APPREQUEST = "apprequest";
    public final static String KEY_APPREQUEST_DATA = "apprequestdata";
    public final static String KEY_PUSHEVENT = "pushevent";
    public static final String KEY_CONTACTS_REFRESHED_TIME = "contactsrefreshedtime";
    public final static String KEY_CONVERSATIONS_REFRESHED_TIME = "conversationsrefreshedtime";
    public final static String KEY_CONVERSATIONS_INITIALIZED = "conversationsinit";
    public final static String KEY_MSGDELIVERIES_INITIALIZED = "msgdeliveriesinit";
    public final static String KEY_REQUESTERROR = "requesterror";
    public final static String KEY_USER_ID = "userid";


    public static final String IMAGE_MIMETYPE = "image/jpeg";
    public static final int IMAGE_MAX_WIDTH = 1280;

    /**
     * Number of ConversationHandler threads in the pool that getNextHandler picks from; onCreate
     * starts one HandlerThread per slot.
     */
    private final static int CONVERSATIONHANDLER_SIZE = 2;
    /**
     * Delay in milliseconds used whenever a send helper is called with startDelay true, so a
     * delayed job runs about five seconds later.
     */
    static final int MESSAGE_DELAY = 5000;

    /**
     * Message.what codes this service puts on handler queues; syncNativeMessages also tests the
     * import queue for MESSAGE_SYNC_NATIVE_MESSAGES by code, so the values must stay distinct.
     */
    static final int MESSAGE_APPREQUEST = 112;
    static final int MESSAGE_PUSHEVENT = 113;
    static final int MESSAGE_REFRESH_CONVERSATIONS = 114;
    static final int MESSAGE_REFRESH_CONVERSATION = 115;
    static final int MESSAGE_REFRESH_MSGDELIVERIES = 116;
    static final int MESSAGE_REFRESH_EXTERNALDATA = 117;
    static final int MESSAGE_SEND_PENDING_MESSAGES = 118;
    static final int MESSAGE_INIT_GCM_CONNECTION = 119;
    static final int MESSAGE_CHECK_GCM_CONNECTION = 120;
    static final int MESSAGE_NOTIFICATION_EVENT = 121;
    static final int MESSAGE_NOTIFICATION_REMOTE = 122;
    static final int MESSAGE_NOTIFICATION_DISABLE = 123;
    static final int MESSAGE_CONFIRM_REMOTE_MESSAGES = 124;
    static final int MESSAGE_REMOTE_MESSAGE_STATUS = 125;
    static final int MESSAGE_REFRESH_TOKEN = 126;
    static final int MESSAGE_SYNC_NATIVE_MESSAGES = 127;
    static final int MESSAGE_INIT_MSGDELIVERIES = 128;
    static final int MESSAGE_INIT_CONVERSATIONS = 129;
    static final int MESSAGE_REFRESH_USER = 130;
    static final int MESSAGE_PROFILE_DELETED = 131;
    static final int MESSAGE_HANDLE_POLLING = 132;
    static final int MESSAGE_VIDEO_TRANSCODING_STATUS = 133;
    static final int MESSAGE_ACTIVE_CONVERSATION = 134;
    static final int MESSAGE_FRIENDS_DISCOVERY = 135;
    static final int MESSAGE_STORAGE_CHANGED = 136;
    static final int MESSAGE_REFRESH_BLOCKED_CONTACTS = 137;

    private MessageHandler messageHandler;
    private ChatHandler chatHandler;
    private ContactHandler contactHandler;
    private PushHandler pushHandler;
    private UserHandler userHandler;
    private AppEventHandler eventHandler;
    private ExternalDataHandler externalHandler;
    private ImportHandler importHandler;

    /**
     * Filled in onCreate and only read afterwards; getNextHandler spreads conversation work across
     * these handlers.
     */
    private ArrayList<ConversationHandler> handlers = new ArrayList<>();

    /**
     * Conversation id from the last REQ_SET_ACTIVE_CONVERSATION request, set on the thread that
     * runs onStartCommand; null until such a request arrives.
     */
    String activeConversation;
    String url;
    /**
     * Set only by onDestroy; every sendMessageTo method and notifyAuthError check it, so no new
     * work is queued onto loopers that are quitting.
     */
    private boolean stopped;
    /**
     * Built in initSharedPreferences; getSharedPreferences depends on it, so no preference access
     * may happen before onCreate has called that method.
     */
    private String sharedPrefName;

    /**
     * Kept in a field so the change listener stays strongly reachable for the life of the service,
     * since SharedPreferences does not keep a strong reference to registered listeners.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Read once here and passed to the constructor of every handler except AppEventHandler.
        String url = AppManager.getApplicationMetaData(this, IDTM_SERVER_URL);

        // Runs first so sharedPrefName is set before any handler is built or any preference is
        // read.
        initSharedPreferences();

        Looper looper;
        // Each pass starts a background HandlerThread and binds a ConversationHandler to its
        // looper; getLooper blocks until the thread has prepared its looper, so no handler is
        // built against a null looper.
        for (int i = 0; i < CONVERSATIONHANDLER_SIZE; i++) {
            HandlerThread handlerThread = new HandlerThread("ConversationHandler", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            looper = handlerThread.getLooper();
            handlers.add(new ConversationHandler(this, looper, url));
        }
        // Every other handler gets its own background-priority thread, so each queue is drained on
        // a separate thread; all must exist before handleLoggedIn below sends to them.
        HandlerThread handlerThread = new HandlerThread("UserHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        userHandler = new UserHandler(this, looper, url);

        handlerThread = new HandlerThread("MessageHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        messageHandler = new MessageHandler(this, looper, url);

        handlerThread = new HandlerThread("ImportHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        importHandler = new ImportHandler(this, looper, url);

        handlerThread = new HandlerThread("ChatHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        chatHandler = new ChatHandler(this, looper, url);

        handlerThread = new HandlerThread("ContactHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        contactHandler = new ContactHandler(this, looper, url);

        handlerThread = new HandlerThread("PushHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        pushHandler = new PushHandler(this, looper, url);

        handlerThread = new HandlerThread("AppEventHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        eventHandler = new AppEventHandler(this, looper);

        // The external id comes from manifest meta-data and is given only to the
        // ExternalDataHandler.
        String externalId = AppManager.getApplicationMetaData(this, IDTM_EXTERNAL_ID);
        handlerThread = new HandlerThread("ExternalDataHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        externalHandler = new ExternalDataHandler(this, looper, url, externalId);

        // Once all handlers exist, a user the user handler already reports as logged in starts the
        // startup chain without waiting for a request.
        if (isLoggedIn()) {
            handleLoggedIn();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates a START_STICKY service, so nothing is
        // dispatched then. Only the first matching extra is handled: an intent carrying both app
        // request data and a push event takes only the app request path.
        if (intent != null) {
            if (intent.hasExtra(KEY_APPREQUEST_DATA)) {
                Bundle bundleData = intent.getBundleExtra(KEY_APPREQUEST_DATA);
                handleAppRequest(bundleData, startId);
            } else if (intent.hasExtra(KEY_PUSHEVENT)) {
                PushEvent pushEvent = intent.getParcelableExtra(KEY_PUSHEVENT);
                handlePushEvent(pushEvent);
            } else if (intent.hasExtra(KEY_REMOTE_MESSAGE_STATUS)) {
                RemoteMessage.RemoteMessageStatus status = (RemoteMessage.RemoteMessageStatus) intent.getSerializableExtra(KEY_REMOTE_MESSAGE_STATUS);
                String messageID = intent.getStringExtra(KEY_REMOTE_MESSAGE_ID);
                handleRemoteMessageStatus(status, messageID);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and its login check.
        return START_STICKY;
    }

    /**
     * Unlike the other routes, this calls handleMessage directly, so the push event is processed
     * on the thread running onStartCommand instead of being queued on the push handler's thread.
     */
    private void handlePushEvent(PushEvent pushEvent) {
        Bundle bundleData = new Bundle();
        Message message = new Message();
        message.what = AppService.MESSAGE_PUSHEVENT;
        bundleData.putParcelable(AppService.KEY_PUSHEVENT, pushEvent);
        message.setData(bundleData);
        pushHandler.handleMessage(message);
    }

    /**
     * Queued on the message handler's thread; status and message id travel in the bundle under the
     * same keys the incoming intent used.
     */
    private void handleRemoteMessageStatus(RemoteMessage.RemoteMessageStatus status, String messageID) {
        Bundle bundleData = new Bundle();
        Message message = messageHandler.obtainMessage(AppService.MESSAGE_REMOTE_MESSAGE_STATUS);
        bundleData.putString(AppService.KEY_REMOTE_MESSAGE_ID, messageID);
        bundleData.putSerializable(AppService.KEY_REMOTE_MESSAGE_STATUS, status);
        message.setData(bundleData);
        messageHandler.sendMessage(message);
    }

    /**
     * A bundle without an AppRequest under KEY_APPREQUEST is dropped without effect. On every
     * queued route arg1 carries the startId of the onStartCommand call, and the whole bundle is
     * passed on so the target handler can read its own extras.
     */
    private void handleAppRequest(Bundle bundleData, int startId) {
        AppRequest request = bundleData.getParcelable(KEY_APPREQUEST);

        if (request != null) {
            // route the request to the handler for its content type
            switch (request.contentType) {
                case AppRequest.CONTENT_APP: {
                    handleContentAppRequest(request, bundleData, startId);
                    break;
                }
                case AppRequest.CONTENT_CHAT: {
                    Message message = chatHandler.obtainMessage();
                    message.arg1 = startId;
                    message.what = AppService.MESSAGE_APPREQUEST;
                    message.setData(bundleData);
                    chatHandler.sendMessage(message);
                    break;
                }
                case AppRequest.CONTENT_REMOTE: {
                    Message message = messageHandler.obtainMessage();
                    message.arg1 = startId;
                    message.what = AppService.MESSAGE_APPREQUEST;
                    message.setData(bundleData);
                    messageHandler.sendMessage(message);
                    break;
                }
                case AppRequest.CONTENT_CONTACT: {
                    Message message = contactHandler.obtainMessage();
                    message.arg1 = startId;
                    message.what = AppService.MESSAGE_APPREQUEST;
                    message.setData(bundleData);
                    contactHandler.sendMessage(message);
                    break;
                }
                case AppRequest.CONTENT_USER: {
                    Message message = userHandler.obtainMessage();
                    message.arg1 = startId;
                    message.what = AppService.MESSAGE_APPREQUEST;
                    message.setData(bundleData);
                    userHandler.sendMessage(message);
                    break;
                }
                // Any content type not matched above, including unknown values, goes to one
                // conversation handler chosen by getNextHandler.
                default: {
                    sendMessageToConversationHandler(AppService.MESSAGE_APPREQUEST, startId, bundleData);
                    break;
                }
            }
        }
    }

    /**
     * Partly handled on this thread: REQ_SET_ACTIVE_CONVERSATION updates activeConversation here
     * before informing other handlers, and request types other than these two cases do nothing.
     */
    private void handleContentAppRequest(AppRequest request, Bundle bundleData, int startId) {
        switch (request.requestType) {
            case AppRequest.REQ_SET_ACTIVE_CONVERSATION: {
                activeConversation = bundleData.getString(KEY_CONVERSATION_ID);
                // The same Bundle object is attached to three messages with startId 0, so the
                // event, conversation and push handlers all see the new conversation id and share
                // that one bundle.
                sendMessageToAppEventHandler(AppService.MESSAGE_ACTIVE_CONVERSATION, 0, bundleData);
                sendMessageToConversationHandler(AppService.MESSAGE_ACTIVE_CONVERSATION, 0, bundleData);
                sendMessageToPushHandler(AppService.MESSAGE_ACTIVE_CONVERSATION, 0, bundleData);
                break;
            }
            case AppRequest.REQ_NOTIFICATION_DISABLE: {
                sendMessageToAppEventHandler(AppService.MESSAGE_NOTIFICATION_DISABLE, 0, bundleData);
                break;
            }
        }
    }

    /**
     * Same pattern for each send helper below: check stopped, then queue an empty message with
     * only what set, either now or after MESSAGE_DELAY. Example:
     * sendMessageToMessageHandler(MESSAGE_SEND_PENDING_MESSAGES, true) runs that job about 5000 ms
     * later on the message handler's thread.
     */
    void sendMessageToMessageHandler(int message, boolean startDelay) {
        if (!stopped) {
            if (startDelay) {
                messageHandler.sendEmptyMessageDelayed(message, MESSAGE_DELAY);
            } else {
                messageHandler.sendEmptyMessage(message);
            }
        }
    }

    void sendMessageToContactHandler(int message, boolean startDelay) {
        if (!stopped) {
            if (startDelay) {
                contactHandler.sendEmptyMessageDelayed(message, MESSAGE_DELAY);
            } else {
                contactHandler.sendEmptyMessage(message);
            }
        }
    }

    void sendMessageToExternalHandler(int message, boolean startDelay) {
        if (!stopped) {
            if (startDelay) {
                externalHandler.sendEmptyMessageDelayed(message, MESSAGE_DELAY);
            } else {
                externalHandler.sendEmptyMessage(message);
            }
        }
    }

    void sendMessageToImportHandler(int message, boolean startDelay) {
        if (!stopped) {
            if (startDelay) {
                importHandler.sendEmptyMessageDelayed(message, MESSAGE_DELAY);
            } else {
                importHandler.sendEmptyMessage(message);
            }
        }
    }

    /**
     * Unlike the boolean variant, the caller gives the delay in milliseconds; a delay of 0 queues
     * the message at once.
     */
    void sendMessageToImportHandler(int what, int delay) {
        if (!stopped) {
            importHandler.sendEmptyMessageDelayed(what, delay);
        }
    }

    void sendMessageToAppEventHandler(int message) {
        if (!stopped) {
            eventHandler.sendEmptyMessage(message);
        }
    }

    /**
     * obtainMessage puts startId in arg1 and 0 in arg2, matching the layout handleAppRequest uses
     * for queued requests.
     */
    void sendMessageToAppEventHandler(int message, int startId, Bundle bundleData) {
        if (!stopped) {
            Message msg = eventHandler.obtainMessage(message, startId, 0);
            msg.setData(bundleData);
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * The target is chosen per call, so consecutive messages for the same conversation may run on
     * different pool threads.
     */
    void sendMessageToConversationHandler(int message, int startId, Bundle bundleData) {
        if (!stopped) {
            boolean startDelay = false;
            ConversationHandler handler = getNextHandler();
            Message msg = handler.obtainMessage(message, startId, 0);
            msg.setData(bundleData);
            if (startDelay) {
                handler.sendMessageDelayed(msg, MESSAGE_DELAY);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    void sendMessageToPushHandler(int message, int startId, Bundle bundleData) {
        if (!stopped) {
            Message msg = pushHandler.obtainMessage(message, startId, 0);
            msg.setData(bundleData);
            pushHandler.sendMessage(msg);
        }
    }

    void sendMessageToContactHandler(int message, int startId, Bundle bundleData, boolean startDelay) {
        if (!stopped) {
            Message msg = contactHandler.obtainMessage(message, startId, 0);
            msg.setData(bundleData);
            if (startDelay) {
                contactHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
            } else {
                contactHandler.sendMessage(msg);
            }
        }
    }

    void sendMessageToUserHandler(int message, boolean startDelay) {
        if (!stopped) {
            if (startDelay) {
                userHandler.sendEmptyMessageDelayed(message, MESSAGE_DELAY);
            } else {
                userHandler.sendEmptyMessage(message);
            }
        }
    }

    /**
     * The caller's Message is not sent: its fields and data are copied into a message obtained
     * from the chosen handler, so the copy targets that handler and the original stays with the
     * caller.
     */
    void sendMessageToConversationHandler(Message message, boolean startDelay) {
        if (!stopped) {
            ConversationHandler handler = getNextHandler();
            Message msg = handler.obtainMessage();
            msg.copyFrom(message);
            if (startDelay) {
                handler.sendMessageDelayed(msg, MESSAGE_DELAY);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    void sendMessageToConversationHandler(int message, boolean startDelay) {
        if (!stopped) {
            if (startDelay) {
                getNextHandler().sendEmptyMessageDelayed(message, MESSAGE_DELAY);
            } else {
                getNextHandler().sendEmptyMessage(message);
            }
        }
    }

    /**
     * Prefers the least busy handler. With two handlers, if handler 0 is processing with an empty
     * queue and handler 1 is not processing but has queued messages, the first loop skips both and
     * the second returns handler 1. Only when every handler is processing and has queued messages
     * does control reach the last line.
     */
    private ConversationHandler getNextHandler() {
        // first look for handler that is neither processing nor has queued messages
        for (ConversationHandler handler : handlers) {
            if (!handler.isProcessing() && !handler.hasMessages()) {
                return handler;
            }
        }
        // then look for handler not processing message
        for (ConversationHandler handler : handlers) {
            if (!handler.isProcessing()) {
                return handler;
            }
        }
        // then look for handler without queued messages
        for (ConversationHandler handler : handlers) {
            if (!handler.hasMessages()) {
                return handler;
            }
        }
        // otherwise just pick a random handler
        return handlers.get(ValueUtils.randomInt(1));
    }

    @Override
    public void onDestroy() {
        // Set first so any send call made while the handlers are torn down, including from handler
        // threads still finishing work, queues nothing.
        stopped = true;
        destroy(userHandler);
        destroy(messageHandler);
        destroy(chatHandler);
        destroy(pushHandler);
        destroy(eventHandler);
        destroy(contactHandler);
        destroy(importHandler);
        destroy(externalHandler);

        for (ConversationHandler handler : handlers) {
            destroy(handler);
        }
    }

    /**
     * quit ends the looper's loop without running the messages still queued,
     * removeCallbacksAndMessages(null) then drops them, and destroy does the handler's own
     * cleanup; ServiceHandler is the common type of every handler built in onCreate.
     */
    private void destroy(ServiceHandler handler) {
        handler.getLooper().quit();
        handler.removeCallbacksAndMessages(null);
        handler.destroy();
    }

    /**
     * Opens the per-app file named in initSharedPreferences; Android returns the same cached
     * instance for the same name, so the preference helpers share one object.
     */
    SharedPreferences getSharedPreferences() {
        return this.getSharedPreferences(sharedPrefName, MODE_PRIVATE);
    }

    /**
     * Delegates to the user handler, so it is only valid after onCreate has built it.
     */
    boolean isLoggedIn() {
        return userHandler.isLoggedIn();
    }

    boolean isStopped() {
        return stopped;
    }

    OAuthData getOAuthData() {
        return userHandler.getOAuthData();
    }

    /**
     * Tells four handlers about the login, then starts exactly one stage of the startup chain. On
     * a fresh install both flags are missing and read as false, so MESSAGE_INIT_CONVERSATIONS is
     * queued; notifyConversationsInitialized later starts delivery init, and
     * notifyMessageDeliveriesInitialized finally calls handleRefreshData.
     */
    void handleLoggedIn() {
        pushHandler.notifyLoggedIn();
        importHandler.notifyLoggedIn();
        eventHandler.notifyLoggedIn();
        contactHandler.notifyLoggedIn();

        if (!getBooleanPreference(KEY_CONVERSATIONS_INITIALIZED)) {
            sendMessageToConversationHandler(MESSAGE_INIT_CONVERSATIONS, false);
        } else if (!getBooleanPreference(KEY_MSGDELIVERIES_INITIALIZED)) {
            sendMessageToContactHandler(MESSAGE_INIT_MSGDELIVERIES, false);
        } else {
            handleRefreshData();
        }
    }

    /**
     * Queues independent refresh jobs on separate threads at once, so their order of completion is
     * not fixed; native-message sync is queued only if its own checks pass.
     */
    private void handleRefreshData() {
        sendMessageToConversationHandler(MESSAGE_REFRESH_CONVERSATIONS, false);
        sendMessageToMessageHandler(MESSAGE_SEND_PENDING_MESSAGES, false);
        sendMessageToContactHandler(MESSAGE_REFRESH_MSGDELIVERIES, false);
        sendMessageToExternalHandler(MESSAGE_REFRESH_EXTERNALDATA, false);
        sendMessageToContactHandler(MESSAGE_REFRESH_BLOCKED_CONTACTS, false);
        syncNativeMessages();
    }

    /**
     * True only once both stages of the startup chain have stored their flags; syncNativeMessages
     * and notifyAddressBookChanged queue nothing until then.
     */
    boolean dataInitialized() {
        return getBooleanPreference(KEY_CONVERSATIONS_INITIALIZED) && getBooleanPreference(KEY_MSGDELIVERIES_INITIALIZED);
    }

    boolean conversationsInitialized() {
        return getBooleanPreference(KEY_CONVERSATIONS_INITIALIZED);
    }

    /**
     * Stores the flag before queuing the next stage, so a later login resumes at message-delivery
     * init instead of redoing conversations.
     */
    void notifyConversationsInitialized() {
        storeBooleanPreference(KEY_CONVERSATIONS_INITIALIZED, true);
        sendMessageToContactHandler(MESSAGE_INIT_MSGDELIVERIES, false);
    }

    /**
     * Marks the last stage done; from here on handleLoggedIn goes straight to handleRefreshData.
     */
    void notifyMessageDeliveriesInitialized() {
        storeBooleanPreference(KEY_MSGDELIVERIES_INITIALIZED, true);
        handleRefreshData();
    }

    /**
     * Clears every queued message and callback on the listed handlers before telling the push,
     * event, import and contact handlers about the logout, so queued work does not run for a user
     * who has logged out.
     */
    void handleLoggedOut() {
        userHandler.removeCallbacksAndMessages(null);
        messageHandler.removeCallbacksAndMessages(null);
        chatHandler.removeCallbacksAndMessages(null);
        pushHandler.removeCallbacksAndMessages(null);
        eventHandler.removeCallbacksAndMessages(null);
        contactHandler.removeCallbacksAndMessages(null);
        externalHandler.removeCallbacksAndMessages(null);

        for (ConversationHandler handler : handlers) {
            handler.removeCallbacksAndMessages(null);
        }
        pushHandler.notifyLoggedOut();
        eventHandler.notifyLoggedOut();
        importHandler.notifyLoggedOut();
        contactHandler.notifyLoggedOut();
    }

    /**
     * Queues a token refresh on the user handler's thread; the stopped check keeps auth errors
     * raised during shutdown from queuing work.
     */
    void notifyAuthError() {
        if (!stopped) {
            userHandler.sendEmptyMessage(AppService.MESSAGE_REFRESH_TOKEN);
        }
    }

    /**
     * Tells the push, event and import handlers to act as logged out without clearing any queue;
     * the contact handler is not notified here.
     */
    void notifyRefreshingToken() {
        pushHandler.notifyLoggedOut();
        eventHandler.notifyLoggedOut();
        importHandler.notifyLoggedOut();
    }

    /**
     * Each getter reopens the file by name and passes the caller's default, so a missing key
     * returns defValue.
     */
    String getStringPreference(String key, String defValue) {
        SharedPreferences settings = this.getSharedPreferences();
        return settings.getString(key, defValue);
    }

    long getLongPreference(String key, long defValue) {
        SharedPreferences settings = this.getSharedPreferences();
        return settings.getLong(key, defValue);
    }

    int getIntPreference(String key, int defValue) {
        SharedPreferences settings = this.getSharedPreferences();
        return settings.getInt(key, defValue);
    }

    /**
     * Booleans are stored as ints: a missing key reads as 0 and so false, and any positive value
     * is true. A key written with putBoolean would make getInt throw ClassCastException, so
     * boolean keys must go through storeBooleanPreference.
     */
    boolean getBooleanPreference(String key) {
        SharedPreferences settings = this.getSharedPreferences();
        int value = settings.getInt(key, 0);
        return value > 0;
    }

    /**
     * commit writes synchronously on the calling thread, so the value is on disk when this
     * returns; the same holds for the other store helpers.
     */
    void storeLongPreference(String key, long value) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    void storeIntPreference(String key, int value) {
        SharedPreferences settings = this.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    void storeStringPreference(String key, String value) {
        SharedPreferences settings = this.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Writes 1 or 0 so getBooleanPreference can read it back with getInt.
     */
    void storeBooleanPreference(String key, boolean value) {
        SharedPreferences settings = this.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value ? 1 : 0);
        editor.commit();
    }

    /**
     * Three gates: service running, both startup stages done, and the sync setting on. The
     * hasMessages check keeps at most one sync request waiting, so if handleRefreshData already
     * queued one, a setting change adds no second.
     */
    void syncNativeMessages() {
        if (!stopped && dataInitialized() && getBooleanPreference(AppService.KEY_SETTINGS_SYNC_NATIVE_MESSAGES)) {
            if (!importHandler.hasMessages(AppService.MESSAGE_SYNC_NATIVE_MESSAGES)) {
                sendMessageToImportHandler(AppService.MESSAGE_SYNC_NATIVE_MESSAGES, false);
            }
        }
    }

    /**
     * Before both startup stages have completed nothing is queued; afterwards an address book
     * change refreshes message deliveries and external data.
     */
    void notifyAddressBookChanged() {
        if (!stopped && dataInitialized()) {
            sendMessageToContactHandler(AppService.MESSAGE_REFRESH_MSGDELIVERIES, false);
            sendMessageToExternalHandler(AppService.MESSAGE_REFRESH_EXTERNALDATA, false);
        }
    }

    /**
     * The preference file is per app. For a package named com.example.app it is
     * "idtm_com.example.app", opened with MODE_PRIVATE.
     */
    private void initSharedPreferences() {
        sharedPrefName = "idtm_" + getPackageName();
        SharedPreferences settings = this.getSharedPreferences();

        // The listener runs on the main thread; only the native-sync key reacts, and any write to
        // it, on or off, calls syncNativeMessages, whose own checks decide whether a sync is
        // queued.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(AppService.KEY_SETTINGS_SYNC_NATIVE_MESSAGES)) {
                    syncNativeMessages();
                }
            }
        };
        settings.registerOnSharedPreferenceChangeListener(listener);
    }
}
