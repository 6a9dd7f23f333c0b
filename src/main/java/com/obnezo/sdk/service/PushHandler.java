/*
 * Handles push work on a Looper thread while the service is logged in. It takes incoming push
 * events by numeric type and turns them into storage updates or refresh requests for the
 * conversation, message and user handlers. It also registers the instance-ID token with the
 * backend, rechecks that registration every hour, and polls the active conversation when pushes
 * stop arriving. notifyLoggedIn starts the registration chain by queuing
 * MESSAGE_INIT_GCM_CONNECTION, and notifyLoggedOut drops every queued message, which ends both
 * that chain and polling. pushReceivedTime links event handling and polling: a recent push
 * suppresses a polling refresh. Registration state lives in the push_token and push_app_id
 * preferences, which the check compares with live instance-ID values.
 */
package com.obnezo.sdk.service;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.PushConnection;
import com.obnezo.sdk.server.PushEvent;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.storage.StorageHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class PushHandler extends ServiceHandler {
    /**
     * 5 000 ms is the refresh interval when no push token is stored. 30 000 ms is both the poll
     * interval when a token exists and the push silence that triggers a refresh.
     */
    private static final long POLLING_DELAY_ACTIVE = 1000 * 5;
    private static final long POLLING_DELAY_IDLE = 1000 * 30;
    /**
     * A failed initialization step retries after 60 000 ms, and a healthy registration is
     * rechecked after 3 600 000 ms, which is one hour.
     */
    private static final long GCM_INIT_TIME = 1000 * 60;
    private static final long GCM_CHECK_TIME = 1000 * 60 * 60;

    private final String TAG = "idtm_PushHandler";
    /**
     * Updated after each handled event and when a conversation becomes active, so handlePolling
     * can measure how long pushes have been silent.
     */
    private long pushReceivedTime;
    /**
     * Set when the backend accepts the token and reset to 0 at the start of each initialization.
     */
    private long gcmRegisteredTime;

    private PushConnection pushConnection;
    private String senderId;
    private String regId;
    /**
     * Holds the most recent push events, keyed by their "data" string, in insertion order.
     */
    private LinkedHashMap<String, PushEvent> events;

    PushHandler(AppService service, Looper looper, String uri) {
        super(service, looper, "idtm_PushHandler");

        // Read from the application meta-data and trimmed; getGCMToken passes it as the sender
        // when requesting a token.
        senderId = AppManager.getApplicationMetaData(service, AppService.IDTM_GCM_PROJECT_NUMBER).trim();

        // init push connection
        pushConnection = new PushConnection(uri);

        // init events array
        events = new LinkedHashMap<String, PushEvent>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, PushEvent> eldest) {
                // Runs after each put, so the map never holds more than 20 entries: the 21st
                // distinct key evicts the earliest inserted one. Re-putting an existing key does
                // not move it, because the map keeps insertion order.
                return size() > 20;
            }
        };
    }

    @Override
    public void destroy() {
    }

    @Override
    void handleRequestMessage(Message msg) {
        // While logged out every message is dropped, including delayed retries and polling ticks,
        // so those chains stop until notifyLoggedIn queues a new initialization.
        if (service.isLoggedIn()) {
            switch (msg.what) {
                case AppService.MESSAGE_PUSHEVENT:
                    // The event arrives as a Parcelable stored under "pushevent" in the message
                    // bundle.
                    handlePushEvent(msg.getData().getParcelable("pushevent"), msg);
                    break;
                case AppService.MESSAGE_INIT_GCM_CONNECTION:
                    initGCMConnection();
                    break;
                case AppService.MESSAGE_CHECK_GCM_CONNECTION:
                    checkGCMConnection();
                    break;
                case AppService.MESSAGE_HANDLE_POLLING:
                    handlePolling();
                    break;
                case AppService.MESSAGE_ACTIVE_CONVERSATION:
                    handleActiveConversation(msg.getData().getString("conversationid"));
                    break;
                default:
                    Log.w(tag, "Unknown message received: " + msg.what);
                    break;
            }
        }
    }

    void notifyLoggedOut() {
        // Passing null removes every pending callback and message of this handler, including
        // delayed polling, GCM checks and init retries.
        this.removeCallbacksAndMessages(null);
    }

    void notifyLoggedIn() {
        // The first step of the registration chain. Every later init, check and retry message is
        // queued by this handler itself.
        this.sendEmptyMessage(AppService.MESSAGE_INIT_GCM_CONNECTION);
    }

    /**
     * Events that are null or carry no "data" string are dropped without being dispatched or
     * recorded. An event whose data is already in events is still dispatched and then put again.
     */
    private void handlePushEvent(PushEvent event, Message msg) {
        if (event != null) {
            String data = event.data.getString("data");
            if (data != null) {
                if (events.containsKey(data)) {
                    // event already received, nothing special done
                }
                Log.i(tag, "PushEvent received: " + event.type + ", " + event.info);

                // The numeric type selects the handler. Type 32 is accepted without action, and
                // any other unlisted type is only logged.
                switch(event.type) {
                    case 18:
                        handleMessageCreated(event, msg);
                        break;
                    case 3:
                        handleNewMessage(event, msg);
                        break;
                    case 25:
                        handleInitiateCall(event, msg);
                        break;
                    case 16:
                        handleMessageDelivered(event, msg);
                        break;
                    case 21:
                        handleMessageStatusChanged(event, msg);
                        break;
                    case 7:
                        handleLeaveConversation(event, msg);
                        break;
                    case 9:
                        handleConversationModified(event, msg);
                        break;
                    case 17:
                        handleConversationCreated(event, msg);
                        break;
                    case 8:
                        handleJoinConversation(event, msg);
                        break;
                    case 20:
                        handleConversationDeleted(event, msg);
                        break;
                    case 4:
                        handleDeleteMessage(event, msg);
                        break;
                    case 2:
                        handleRemoteMessage(event, msg);
                        break;
                    case 19:
                        handleProfileDeleted(event, msg);
                        break;
                    case 23:
                        handleProfileModified(event, msg);
                        break;
                    case 24:
                        handleVideoTranscodingStatus(event, msg);
                        break;
                    case 13:
                        handleMessagesImported(event, msg);
                        break;
                    case 32:
                        // nothing to do here
                        break;
                    default:
                        Log.i(tag, "Invalid received pushevent: " + event.toString());
                        break;
                }

                // Runs for every event that has data, including unknown types, so any such push
                // delays the next polling refresh.
                pushReceivedTime = System.currentTimeMillis();
                events.put(data, event);
            }
        }
    }

    /**
     * These push types only ask the conversation handler, via MESSAGE_REFRESH_CONVERSATION, to
     * refresh the named conversation.
     */
    private void handleMessageCreated(PushEvent event, Message msg) {
        Bundle b = new Bundle();
        b.putString("conversationid", event.getString("conversationid"));
        service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
    }

    private void handleNewMessage(PushEvent event, Message msg) {
        Bundle b = new Bundle();
        b.putString("conversationid", event.getString("conversationid"));
        service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
    }

    private void handleInitiateCall(PushEvent event, Message msg) {
        Bundle b = new Bundle();
        b.putString("conversationid", event.getString("conversationid"));
        service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
    }

    private void handleMessageDelivered(PushEvent event, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(service);
        // The status is always set to DELIVERED, whatever the event holds.
        sh.updateChatMessageStatus(event.getString("conversationid"), event.getString("messageid"), ChatMessage.ChatMessageStatus.DELIVERED);
    }

    private void handleMessageStatusChanged(PushEvent event, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(service);
        // Here the new status comes from the event as a serialized ChatMessageStatus, not a fixed
        // value.
        sh.updateChatMessageStatus(event.getString("conversationid"), event.getString("messageid"), (ChatMessage.ChatMessageStatus)event.data.getSerializable("status"));
    }

    private void handleLeaveConversation(PushEvent event, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(service);
        User user = sh.getUser();
        String conversationId = event.getString("conversationid");
        String profileId = event.getString("profileid");
        // Compares the leaving profile with the stored user: the local copy is deleted only when
        // the user left, and otherwise the conversation is refreshed.
        if (profileId.equals(user.id)) {
            // we left, update
            sh.deleteConversation(conversationId);
        } else {
            // someone left, update conversation
            Bundle b = new Bundle();
            b.putString("conversationid", event.getString("conversationid"));
            service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
        }
    }

    private void handleConversationModified(PushEvent event, Message msg) {
        Bundle b = new Bundle();
        b.putString("conversationid", event.getString("conversationid"));
        service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
    }

    private void handleConversationCreated(PushEvent event, Message msg) {
        Bundle b = new Bundle();
        b.putString("conversationid", event.getString("conversationid"));
        service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
    }

    private void handleJoinConversation(PushEvent event, Message msg) {
        Bundle b = new Bundle();
        b.putString("conversationid", event.getString("conversationid"));
        service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
    }

    private void handleConversationDeleted(PushEvent event, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(service);
        sh.deleteConversation(event.getString("conversationid"));
    }

    private void handleDeleteMessage(PushEvent event, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(service);
        sh.deleteMessage(event.getString("messageid"));
    }

    private void handleRemoteMessage(PushEvent event, Message msg) {
        String conversationId = event.getString("conversationid");
        long createdOn = event.getLong("createdon");
        String body = event.getString("body");
        String recipientId = event.getString("recipientid");
        String recipientPhone = event.getString("recipientphone");

        StorageHandler sh = StorageHandler.getInstance(service);
        // The remote message is stored as PENDING under a new random UUID, and then the message
        // handler is sent MESSAGE_CONFIRM_REMOTE_MESSAGES.
        RemoteMessage remoteMessage = new RemoteMessage(UUID.randomUUID().toString(),
                null, conversationId, recipientId, recipientPhone, body, createdOn, RemoteMessage.RemoteMessageStatus.PENDING);

        sh.storeRemoteMessage(remoteMessage);

        // Called once per event, right after storing, so each remote push produces one
        // confirmation request to the message handler.
        service.sendMessageToMessageHandler(AppService.MESSAGE_CONFIRM_REMOTE_MESSAGES, false);
    }

    private void handleProfileDeleted(PushEvent event, Message msg) {
        // The event's contents are not read; only MESSAGE_PROFILE_DELETED is sent to the user
        // handler.
        service.sendMessageToUserHandler(AppService.MESSAGE_PROFILE_DELETED, false);
    }

    private void handleProfileModified(PushEvent event, Message msg) {
        String id = event.getString("id");
        String firstName = event.getString("firstname");
        String lastName = event.getString("lastname");
        String url = event.getString("avatar_url");

        StorageHandler sh = StorageHandler.getInstance(service);
        User u = sh.getUser();
        // If the id is the stored user's, the user record is updated. Otherwise only a contact
        // already stored under that id is updated, and an unknown id changes nothing.
        if (u.id.equals(id)) {
            u.firstName = firstName;
            u.lastName = lastName;
            u.avatarUrl = url;
            sh.storeUser(u);
        } else {
            Contact c = sh.getContact(id);
            if (c != null) {
                c.firstName = firstName;
                c.lastName = lastName;
                c.avatarUrl = url;
                sh.storeContact(c);
            }
        }
    }

    private void handleVideoTranscodingStatus(PushEvent event, Message msg) {
        String status = event.getString("status");
        // TODO: do something with it
        if (status.equals("Completed")) {

        } else if (status.equals("Failed")) {

        }
    }

    private void handleMessagesImported(PushEvent event, Message msg) {
        // update import time and catch up
        long lastConversationRefreshTime = service.getLongPreference("conversationsrefreshedtime", 0L);
        long lastImportRefreshTime = service.getLongPreference("importrefreshedtime", 0L);
        // If importrefreshedtime is 1000 and conversationsrefreshedtime is 5000, the latter becomes
        // 1000, so the refresh from MESSAGE_REFRESH_CONVERSATIONS starts no later than the import.
        // When no import time is stored (0), the conversation time is left as is.
        if (lastImportRefreshTime > 0) {
            service.storeLongPreference("conversationsrefreshedtime", Math.min(lastImportRefreshTime, lastConversationRefreshTime));
        }
        // Clearing the import time means a later import event leaves the conversation time
        // untouched until a new import time is stored.
        service.storeLongPreference("importrefreshedtime", 0L);
        // Asks for a refresh of all conversations, which then starts from the possibly lowered
        // conversationsrefreshedtime.
        service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATIONS, false);
    }

    private void handleActiveConversation(String active) {
        // An empty id stops polling by removing queued MESSAGE_HANDLE_POLLING messages.
        if (TextUtils.isEmpty(active)) {
            this.removeMessages(AppService.MESSAGE_HANDLE_POLLING);
        } else {
            // Resetting the time here means that, when a push token exists, the first
            // handlePolling call only schedules the next check and does not refresh. Without a
            // token it refreshes at once.
            pushReceivedTime = System.currentTimeMillis();
            this.handlePolling();
        }
    }

    private void handlePolling() {
        // Reads the active conversation from the service, not from the message. Once it is empty,
        // no further tick is queued and the chain stops.
        String convId = service.activeConversation;
        if (!TextUtils.isEmpty(convId)) {
            String token = service.getStringPreference("push_token", null);
            if (TextUtils.isEmpty(token)) {
                // With no stored token, the conversation is refreshed every 5 s.
                this.refreshConversation(convId);
                this.sendEmptyMessageDelayed(AppService.MESSAGE_HANDLE_POLLING, POLLING_DELAY_ACTIVE);
            } else {
                // check if we got pushes
                if (System.currentTimeMillis() - pushReceivedTime > POLLING_DELAY_IDLE) {
                    this.refreshConversation(convId);
                }
                // and setup next check
                this.sendEmptyMessageDelayed(AppService.MESSAGE_HANDLE_POLLING, POLLING_DELAY_IDLE);
            }
        }
    }

    private void refreshConversation(String convId) {
        // TODO: shouldn't update if loading already
        Bundle b = new Bundle();
        b.putString("conversationid", convId);
        service.sendMessageToConversationHandler(AppService.MESSAGE_REFRESH_CONVERSATION, 0, b);
    }

    //
    // GCM methods
    //

    private void checkGCMConnection() {
        // get current google play info
        final String gcmToken = this.getGCMToken();
        // Compares the live instance-ID token and id with the stored ones. Missing Play services,
        // any empty value or any mismatch leads to a full re-initialization. Only when everything
        // matches is the next hourly check queued.
        final String regToken = this.getRegisteredToken();
        final String gcmAppId = this.getGCMAppId();
        final String regAppId = this.getRegisteredAppId();

        // 1. if google play service not installed, init
        if (!isPlayServiceInstalled()) {
            initGCMConnection();
            return;
        }

        // 2. if saved tokens look wrong, init
        if (TextUtils.isEmpty(gcmToken) || TextUtils.isEmpty(regToken) || !gcmToken.equals(regToken)) {
            initGCMConnection();
            return;
        }

        // 3. if saved appId's look wrong, init
        if (TextUtils.isEmpty(gcmAppId) || TextUtils.isEmpty(regAppId) || !gcmAppId.equals(regAppId)) {
            initGCMConnection();
            return;
        }

        // check again later
        this.sendEmptyMessageDelayed(AppService.MESSAGE_CHECK_GCM_CONNECTION, GCM_CHECK_TIME);
    }

    private void initGCMConnection() {
        // clear old gcm token if any
        gcmRegisteredTime = 0;
        // Stored settings are written as null before anything else, so a failed attempt leaves no
        // registration behind. While these preferences read back empty, handlePolling treats the
        // device as having no token and polls every 5 s.
        this.storeGCMSettings(null, null);

        // get google play info
        if (!isPlayServiceInstalled()) {
            Log.w(tag, "Google play service not installed or could not be obtained");
            // Each failed step before the backend call retries the whole initialization after
            // GCM_INIT_TIME.
            this.sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, GCM_INIT_TIME);
            return;
        }
        final String token = this.getGCMToken();
        if (TextUtils.isEmpty(token)) {
            Log.w(tag, "Google play service token not obtained");
            this.sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, GCM_INIT_TIME);
            return;
        }
        final String appId = this.getGCMAppId();
        if (TextUtils.isEmpty(appId)) {
            Log.w(tag, "Google play service appId not obtained");
            this.sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, GCM_INIT_TIME);
            return;
        }

        // get android version
        String androidVersion;
        try {
            PackageManager manager =  service.getPackageManager();
            // The result of the package lookup is discarded; only its NameNotFoundException leads
            // to a retry. The version sent to the backend is the OS release string.
            manager.getPackageInfo(service.getPackageName(), 0);
            androidVersion = Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(tag, "getAppVersion code or name error: " + e.toString());
            this.sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, GCM_INIT_TIME);
            return;
        }

        registerGCMToBackend(token, androidVersion, appId);
    }

    private boolean isPlayServiceInstalled() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(service);
        // Any result other than SUCCESS counts as not installed, including states the user could
        // resolve.
        return (resultCode == ConnectionResult.SUCCESS);
    }

    private String getGCMToken() {
        String token = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(service);
            // Runs on this handler's looper thread. On IOException the method returns null, and
            // callers treat that like an empty token.
            token = instanceID.getToken(senderId, "GCM", null);

        } catch (IOException e) {
            Log.w(tag, "Could not obtain GCM Token: " + e.toString());
        }

        return token;
    }

    private String getGCMAppId() {
        InstanceID instanceID = InstanceID.getInstance(service);
        // The instance id is stored as push_app_id after registration, and checkGCMConnection
        // compares the two.
        return instanceID.getId();
    }

    private String getRegisteredToken() {
        String token = service.getStringPreference("push_token", null);
        // Turns an empty stored string into null, so callers see a single "absent" value.
        if (TextUtils.isEmpty(token)) {
            token = null;
        }
        return token;
    }

    private String getRegisteredAppId() {
        String appId = service.getStringPreference("push_app_id", null);
        if (TextUtils.isEmpty(appId)) {
            appId = null;
        }
        return appId;
    }

    private void registerGCMToBackend(String token, String androidVersion, String appId) {
        // check network
        if (!this.isNetworkAvailable()) {
            // Without a network, registration retries after AppService.MESSAGE_DELAY instead of
            // GCM_INIT_TIME.
            this.sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, AppService.MESSAGE_DELAY);
            return;
        }

        // register token with backend
        ResponseData resp = pushConnection.registerPushToken(service.getOAuthData(), token, androidVersion, appId);
        switch(resp.type) {
            case HttpURLConnection.HTTP_OK:
                // Settings are stored only after the backend returns HTTP 200, and that success is
                // what starts the hourly check cycle.
                this.storeGCMSettings(token, appId);
                gcmRegisteredTime = System.currentTimeMillis();
                this.sendEmptyMessageDelayed(AppService.MESSAGE_CHECK_GCM_CONNECTION, GCM_CHECK_TIME);
                Log.i(tag, "Registered GCM ok");
                return;
            case -11:
                // Result type -11, the same code checkNetworkConnection reports, is retried after
                // MESSAGE_DELAY just like a missing network.
                this.sendEmptyMessageDelayed(AppService.MESSAGE_INIT_GCM_CONNECTION, AppService.MESSAGE_DELAY);
                return;
            default:
                Log.w(tag, "error registering token from GCM to Backend");
                // For any other result this handler queues no retry; it only tells the service
                // when checkAuthError classifies the response as an auth error.
                if (this.checkAuthError(resp)) {
                    service.notifyAuthError();
                }
                return;
        }
    }

    private void storeGCMSettings(String token, String appId) {
        // Writing null for both values is how initGCMConnection clears a previous registration.
        service.storeStringPreference("push_token", token);
        service.storeStringPreference("push_app_id", appId);
    }
}
