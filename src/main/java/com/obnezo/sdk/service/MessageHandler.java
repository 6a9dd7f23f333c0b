/*
 * Runs on the looper it is given. App requests are answered whether or not the user is logged in,
 * while all other message codes are internal work that only runs when logged in. A pending chat
 * message may first have its file uploaded through SystemConnection, which hands out an upload url
 * and then takes the bytes. It is then sent with MessageConnection, and the stored copy is swapped
 * for the server's copy. A remote message is confirmed with the server, stored as CONFIRM, sent as
 * SMS and moved to SENDING or FAILED. Retries are posted back to this handler as delayed messages.
 */
package com.obnezo.sdk.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.SMSBroadcastReceiver;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.SystemConnection;
import com.obnezo.sdk.storage.StorageHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Sends the locally stored PENDING messages to the server (MESSAGE_SEND_PENDING_MESSAGES),
 * uploading their attachment files first, and handles the remote messages: those the server asks
 * the user's phone to send as SMS (MESSAGE_CONFIRM_REMOTE_MESSAGES, REQ_CONFIRM_REMOTE_MESSAGE) and
 * the SMS status reports of SMSBroadcastReceiver (MESSAGE_REMOTE_MESSAGE_STATUS).
 */
final class MessageHandler extends ServiceHandler {

    private MessageConnection messageConn;
    private SystemConnection sysConn;

    MessageHandler(AppService service, Looper looper, String schemaBase) {
        super(service, looper, "idtm_MessageHandler");
        // Both connections are built from the same schemaBase, so messages and uploads go to the
        // same server.
        this.messageConn = new MessageConnection(schemaBase);
        this.sysConn = new SystemConnection(schemaBase);
    }

    @Override
    void handleRequestMessage(Message msg) {
        // MESSAGE_APPREQUEST is routed before any login check, because handleAppRequest must
        // answer the app even when logged out. Every other code goes to handleInternalMessage.
        switch (msg.what) {
            case AppService.MESSAGE_APPREQUEST:
                handleAppRequest(msg);
                break;
            default:
                handleInternalMessage(msg);
        }
    }

    private void handleInternalMessage(Message msg) {
        // Internal work that arrives while logged out is dropped; login starts it again.
        if (!this.service.isLoggedIn()) {
            return;
        }
        switch (msg.what) {
            case AppService.MESSAGE_SEND_PENDING_MESSAGES:
                handleSendPendingMessages();
                break;
            case AppService.MESSAGE_CONFIRM_REMOTE_MESSAGES:
                handleConfirmRemoteMessages();
                break;
            case AppService.MESSAGE_REMOTE_MESSAGE_STATUS:
                // The status report's id and status travel in the message's data bundle, in the
                // extras that SMSBroadcastReceiver fills.
                handleRemoteMessageStatus(msg.getData());
                break;
            default:
                Log.w(this.tag, "Unknown message received: " + msg.what);
        }
    }

    private void handleAppRequest(Message msg) {
        Bundle bu = msg.getData();
        // A message without an "apprequest" parcelable is dropped, and no listener hears about it.
        AppRequest request = bu.getParcelable("apprequest");

        if (request == null) {
            return;
        }

        if (!this.service.isLoggedIn()) {
            // handleNotLoggedIn reports the request back to the app instead of dropping it.
            this.handleNotLoggedIn(request, msg);
        }
        else {
            switch (request.requestType) {
                case AppRequest.REQ_CONFIRM_REMOTE_MESSAGE:
                    this.handleConfirmRemoteMessage(request, bu, msg);
                    break;
                default:
                    // Every request type other than REQ_CONFIRM_REMOTE_MESSAGE fails with code
                    // -16.
                    this.handleFailed(request, -16, "Request not supported: " + request.requestType, msg);
            }
        }
    }

    /**
     * Sends the pending messages oldest first. A message the server refuses becomes FAILED, so it
     * can be resent; without network the rest stay PENDING and are tried again later.
     */
    private void handleSendPendingMessages() {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        List<ChatMessage> pending = sh.getMessages(ChatMessage.ChatMessageStatus.PENDING, null, null, true);
        for (ChatMessage cm : pending) {
            // Network is checked before each message, so if it drops partway through the loop, the
            // messages not yet sent stay PENDING and one delayed retry is queued.
            if (!this.isNetworkAvailable()) {
                this.retrySendPendingMessages();
                return;
            }
            // A message without an attachment gets a made-up HTTP_OK here, so it takes the same
            // path straight to sendMessage.
            ResponseData resp = cm.isAttachmentMessage() ? uploadAttachment(cm) : new ResponseData(HttpURLConnection.HTTP_OK);
            if (resp.type == HttpURLConnection.HTTP_OK) {
                // A failed upload skips sending, and its result goes to the switch below. For
                // example, the -13 of an unreadable file ends in the default branch and marks the
                // message FAILED.
                resp = this.messageConn.sendMessage(this.service.getOAuthData(), cm);
            }
            switch (resp.type) {
                case HttpURLConnection.HTTP_OK:
                    ChatMessage sent = (ChatMessage) resp.getObject("message");
                    // The server's copy replaces the local message under its old id, so the local
                    // row takes on what the server returned.
                    sh.replaceMessage(cm.id, cm.isAttachmentMessage(), sent);
                    break;
                case -11:
                    this.retrySendPendingMessages();
                    return;
                default:
                    Log.w(this.tag, "Message not sent: " + resp.toString());
                    // On an auth error the loop stops, and this message and all later ones stay
                    // PENDING.
                    if (this.checkAuthError(resp)) {
                        // The message stays pending and is sent once the token is refreshed.
                        this.service.notifyAuthError();
                        return;
                    }
                    sh.updateChatMessageStatus(cm.conversationId, cm.id, ChatMessage.ChatMessageStatus.FAILED);
                    break;
            }
        }
    }

    private void retrySendPendingMessages() {
        // The hasMessages check keeps at most one delayed resend in the queue, so repeated
        // failures do not pile up retries.
        if (!this.hasMessages(AppService.MESSAGE_SEND_PENDING_MESSAGES)) {
            this.sendEmptyMessageDelayed(AppService.MESSAGE_SEND_PENDING_MESSAGES, AppService.MESSAGE_DELAY);
        }
    }

    /**
     * Uploads the file of a data or sticker attachment and puts the object url in its place. An
     * image is scaled to AppService.IMAGE_MAX_WIDTH. Other attachments are sent as they are.
     */
    private ResponseData uploadAttachment(ChatMessage cm) {
        MessageAttachment ma = cm.attachment;
        String mimeType = ma.mimeType;
        byte[] buf;
        try {
            if (ma.type == MessageAttachment.AttachmentType.STICKER) {
                // A sticker's bytes come from its asset, whatever its url is.
                buf = loadAssetData(ma.asset);
            } else if (ma.type == MessageAttachment.AttachmentType.DATA && isLocalUri(ma.url)) {
                if (mimeType != null && mimeType.startsWith("image/")) {
                    buf = loadImageData(ma.url, AppService.IMAGE_MAX_WIDTH);
                    // The scaled image is uploaded and recorded under AppService.IMAGE_MIMETYPE,
                    // replacing the attachment's original image type.
                    mimeType = AppService.IMAGE_MIMETYPE;
                } else {
                    buf = loadUriData(ma.url);
                }
            } else {
                return new ResponseData(HttpURLConnection.HTTP_OK);
            }
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            return new ResponseData(-13, e.toString());
        }

        // MimeTypeMap gives null for a type it does not know, and that null is then passed on as
        // the extension.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        ResponseData resp = this.sysConn.uploadUrl(this.service.getOAuthData(), extension, mimeType);
        if (resp.type != HttpURLConnection.HTTP_OK) {
            return resp;
        }
        String uploadUrl = resp.getString("upload_url");
        String objectUrl = resp.getString("object_url");
        // The bytes are PUT to the upload url, while objectUrl is where the file can be read
        // afterwards.
        resp = this.sysConn.uploadFile(this.service.getOAuthData(), uploadUrl, mimeType, buf);
        if (resp.type == HttpURLConnection.HTTP_OK) {
            // The attachment is changed only after a successful upload. Because ma is cm's own
            // attachment, sendMessage then sends these new values.
            ma.url = objectUrl;
            ma.thumbnailUrl = objectUrl;
            ma.mimeType = mimeType;
            // The size is the number of bytes uploaded, so for an image it is the scaled size and
            // not the original file's.
            ma.size = buf.length;
        }
        return resp;
    }

    private static boolean isLocalUri(String url) {
        // Only content: and file: schemes count as local.
        return url != null && (url.startsWith("content:") || url.startsWith("file:"));
    }

    private void handleConfirmRemoteMessages() {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        for (RemoteMessage rm : sh.getRemoteMessages(RemoteMessage.RemoteMessageStatus.PENDING)) {
            // The loop stops at the first false (a -11 result or an auth error), leaving the rest
            // PENDING. In the -11 case confirmRemoteMessage has already queued a new pass.
            if (!confirmRemoteMessage(rm)) {
                return;
            }
        }
    }

    /**
     * The app confirms ("remotemessageconfirm" true) or cancels one remote message.
     */
    private void handleConfirmRemoteMessage(AppRequest request, Bundle bu, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        RemoteMessage rm = sh.getRemoteMessage(bu.getString("remotemessageid"));
        if (rm == null) {
            this.handleFailed(request, -15, "No such remote message", msg);
        } else if (bu.getBoolean("remotemessageconfirm")) {
            // A message that is no longer PENDING counts as confirmed without another server call,
            // so confirming twice does not send the SMS twice.
            if (rm.status != RemoteMessage.RemoteMessageStatus.PENDING || confirmRemoteMessage(rm)) {
                this.notifyListener(AppRequest.STATUS_FINISHED, request, msg);
            } else {
                this.handleFailed(request, -11, "Remote message not confirmed", msg);
            }
        } else {
            // The server's answer to the cancel is ignored, and the local row is deleted in any
            // case.
            this.messageConn.updateRemoteMessageStatus(this.service.getOAuthData(), rm.id,
                    RemoteMessage.RemoteMessageStatus.CANCELLED);
            sh.deleteRemoteMessage(rm.id);
            this.notifyListener(AppRequest.STATUS_FINISHED, request, msg);
        }
    }

    /**
     * Confirms a pending remote message with the server and sends it as SMS.
     *
     * @return false when the server could not be reached; the confirmation is tried again later
     */
    private boolean confirmRemoteMessage(RemoteMessage rm) {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        ResponseData resp = this.messageConn.confirmRemoteMessage(this.service.getOAuthData(), rm.id);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                rm.status = RemoteMessage.RemoteMessageStatus.CONFIRM;
                // CONFIRM is stored before the SMS goes out. sendSms then moves it on to SENDING
                // or FAILED.
                sh.storeRemoteMessage(rm);
                sendSms(rm);
                return true;
            case -11:
                this.sendEmptyMessageDelayed(AppService.MESSAGE_CONFIRM_REMOTE_MESSAGES, AppService.MESSAGE_DELAY);
                return false;
            default:
                Log.w(this.tag, "Remote message not confirmed: " + resp.toString());
                if (this.checkAuthError(resp)) {
                    this.service.notifyAuthError();
                    return false;
                }
                // Any other refusal drops the local copy and returns true, so the loop goes on to
                // the next message.
                sh.deleteRemoteMessage(rm.id);
                return true;
        }
    }

    /**
     * The sent and delivered reports reach SMSBroadcastReceiver with the extras it reads; the data
     * uri keeps the PendingIntents of different messages apart.
     */
    private void sendSms(RemoteMessage rm) {
        PendingIntent sent = createSmsIntent(rm, SMSBroadcastReceiver.REMOTE_SMS_SENT);
        PendingIntent delivered = createSmsIntent(rm, SMSBroadcastReceiver.REMOTE_SMS_DELIVERED);
        try {
            // A null service center address uses the default one. Invalid arguments, such as an
            // empty number or body, throw and are caught below.
            SmsManager.getDefault().sendTextMessage(rm.recipientNumber, null, rm.body, sent, delivered);
            updateRemoteMessageStatus(rm.id, RemoteMessage.RemoteMessageStatus.SENDING);
        } catch (RuntimeException e) {
            Log.w(this.tag, "Could not send SMS: " + e.toString());
            updateRemoteMessageStatus(rm.id, RemoteMessage.RemoteMessageStatus.FAILED);
        }
    }

    private PendingIntent createSmsIntent(RemoteMessage rm, int type) {
        Intent intent = new Intent(this.service, SMSBroadcastReceiver.class);
        // PendingIntent matching ignores extras. Without a data uri unique to each id and type,
        // FLAG_UPDATE_CURRENT would overwrite the extras of another message's pending intent.
        intent.setData(Uri.parse("remotemessage:" + rm.id + "/" + type));
        intent.putExtra(SMSBroadcastReceiver.REMOTE_MESSAGE_BROADCAST_TYPE, type);
        intent.putExtra("remotemessageid", rm.id);
        intent.putExtra("remotemessagebody", rm.body);
        intent.putExtra("remotemessagenumber", rm.recipientNumber);
        return PendingIntent.getBroadcast(this.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void handleRemoteMessageStatus(Bundle bu) {
        // A missing id or status arrives as null, and updateRemoteMessageStatus then does nothing.
        updateRemoteMessageStatus(bu.getString("remotemessageid"),
                (RemoteMessage.RemoteMessageStatus) bu.getSerializable("remotemessagestatus"));
    }

    /**
     * Stores the status and reports it to the server; a report that can't be made is only logged.
     */
    private void updateRemoteMessageStatus(String id, RemoteMessage.RemoteMessageStatus status) {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        // The server hears nothing when the local store returns false.
        if (id == null || status == null || !sh.updateRemoteMessageStatus(id, status)) {
            return;
        }
        ResponseData resp = this.messageConn.updateRemoteMessageStatus(this.service.getOAuthData(), id, status);
        // A failed report is not retried. Only an auth error raises notifyAuthError.
        if (resp.type != HttpURLConnection.HTTP_OK) {
            Log.w(this.tag, "Remote message status not reported: " + resp.toString());
            if (this.checkAuthError(resp)) {
                this.service.notifyAuthError();
            }
        }
    }
}
