package com.obnezo.sdk.service;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obnezo.sdk.data.NativeMessage;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.UserConnection;
import com.obnezo.sdk.storage.StorageHandler;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the device's SMS to the server once each (MESSAGE_SYNC_NATIVE_MESSAGES, when the user's
 * settings ask for it) and tells the server which of the user's numbers may be friends
 * (MESSAGE_FRIENDS_DISCOVERY). Nothing runs while logged out.
 */
final class ImportHandler extends ServiceHandler {

    private static final Uri SMS_URI = Uri.parse("content://sms");
    /**
     * Type column values of the SMS provider: received and sent messages.
     */
    private static final int SMS_TYPE_INBOX = 1;
    private static final int SMS_TYPE_SENT = 2;

    private MessageConnection messageConn;
    private UserConnection userConn;
    private boolean loggedIn;

    ImportHandler(AppService service, Looper looper, String schemaBase) {
        super(service, looper, "idtm_ImportHandler");
        this.messageConn = new MessageConnection(schemaBase);
        this.userConn = new UserConnection(schemaBase);
    }

    void notifyLoggedIn() {
        this.loggedIn = true;
    }

    /**
     * The queue is cleared here because AppService.handleLoggedOut does not clear it.
     */
    void notifyLoggedOut() {
        this.loggedIn = false;
        this.removeCallbacksAndMessages(null);
    }

    @Override
    void handleRequestMessage(Message msg) {
        if (!this.loggedIn) {
            return;
        }
        switch (msg.what) {
            case AppService.MESSAGE_SYNC_NATIVE_MESSAGES:
                handleSyncNativeMessages();
                break;
            case AppService.MESSAGE_FRIENDS_DISCOVERY:
                handleFriendsDiscovery();
                break;
            default:
                Log.w(this.tag, "Unknown message received: " + msg.what);
        }
    }

    private void handleSyncNativeMessages() {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        List<NativeMessage> buf = new ArrayList<>();
        Cursor c = this.service.getContentResolver().query(SMS_URI,
                new String[]{"thread_id", "address", "body", "date", "type"}, null, null, "date ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int type = c.getInt(4);
                    String address = c.getString(1);
                    String body = c.getString(2);
                    if ((type != SMS_TYPE_INBOX && type != SMS_TYPE_SENT) || address == null || body == null) {
                        continue;
                    }
                    NativeMessage nm = new NativeMessage(c.getLong(0), address, body, c.getLong(3),
                            type == SMS_TYPE_SENT, false);
                    if (sh.getNativeMessage(nm.address, nm.body, nm.createdOn, nm.sentByMe) == null) {
                        buf.add(nm);
                    }
                }
            } finally {
                c.close();
            }
        }
        if (buf.isEmpty()) {
            return;
        }

        long importTime = System.currentTimeMillis();
        ResponseData resp = this.messageConn.uploadNativeMessages(this.service.getOAuthData(), buf);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                for (NativeMessage nm : buf) {
                    nm.synced = true;
                    sh.storeNativeMessage(nm);
                }
                // The "messages imported" push refreshes the conversations from the earliest
                // import not refreshed yet.
                long last = this.service.getLongPreference(AppService.KEY_IMPORT_REFRESHED_TIME, 0L);
                this.service.storeLongPreference(AppService.KEY_IMPORT_REFRESHED_TIME,
                        last > 0 ? Math.min(last, importTime) : importTime);
                break;
            case -11:
                this.service.sendMessageToImportHandler(AppService.MESSAGE_SYNC_NATIVE_MESSAGES, AppService.MESSAGE_DELAY);
                break;
            default:
                Log.w(this.tag, "Native messages not uploaded: " + resp.toString());
                if (this.checkAuthError(resp)) {
                    this.service.notifyAuthError();
                }
        }
    }

    private void handleFriendsDiscovery() {
        List<String> msisdns = StorageHandler.getInstance(this.service).getMsisdnsForFriendsDiscovery();
        if (msisdns.isEmpty()) {
            return;
        }
        ResponseData resp = this.userConn.discoverFriends(this.service.getOAuthData(), msisdns);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                break;
            case -11:
                this.service.sendMessageToImportHandler(AppService.MESSAGE_FRIENDS_DISCOVERY, AppService.MESSAGE_DELAY);
                break;
            default:
                Log.w(this.tag, "Friends discovery failed: " + resp.toString());
                if (this.checkAuthError(resp)) {
                    this.service.notifyAuthError();
                }
        }
    }
}
