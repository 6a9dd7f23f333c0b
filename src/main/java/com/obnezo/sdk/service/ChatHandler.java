/*
 * Handles app requests to send a text message, send an attachment of one of seven kinds, or resend
 * a failed message, each ending in a PENDING ChatMessage held by StorageHandler. The login check
 * runs before any request type is looked at. Text sends build their message directly, attachment
 * kinds each read their own Bundle keys and then share scheduleAttachment, and resends rewrite an
 * existing row. Each success path runs in the same order: write storage, notify the listener with
 * STATUS_FINISHED, then wake the message handler. Failures go through handleFailed with -15 or
 * -16, or through handleNotLoggedIn.
 */
package com.obnezo.sdk.service;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.storage.StorageHandler;

import java.util.UUID;

/**
 * Turns chat send requests into locally stored PENDING messages. Every path ends by asking the
 * message handler (MESSAGE_SEND_PENDING_MESSAGES) to take over, so nothing here talks to the
 * server.
 */
final class ChatHandler extends ServiceHandler {
    ChatHandler(AppService service, Looper looper, String schemaBase) {
        super(service, looper, "idtm_ChatHandler");
    }

    @Override
    void handleRequestMessage(Message msg) {
        // Only app requests (MESSAGE_APPREQUEST) are handled. Any other what value is dropped
        // without a log.
        switch (msg.what) {
            case AppService.MESSAGE_APPREQUEST:
                this.handleAppRequest(msg);
                break;
        }
    }

    /**
     * Reads the AppRequest parcelled under "apprequest". Without one there is no request to report
     * on, so the message is dropped. A logged-out caller gets handleNotLoggedIn whatever type it
     * asked for. Only three types are dispatched; any other is failed with -16 and a text naming
     * the type.
     */
    private void handleAppRequest(Message msg) {
        Bundle bu = msg.getData();
        AppRequest request = bu.getParcelable("apprequest");

        if (request == null) {
            return;
        }

        if (!this.service.isLoggedIn()) {
            this.handleNotLoggedIn(request, msg);
        }
        else {
            switch (request.requestType) {
                case AppRequest.REQ_SEND_TEXT_MESSAGE:
                    this.handleSendTextMessage(request, bu, msg);
                    break;
                case AppRequest.REQ_SEND_ATTACHMENT_MESSAGE:
                    this.handleSendAttachmentMessage(request, bu, msg);
                    break;
                case AppRequest.REQ_RESEND_MESSAGE:
                    this.handleResendMessage(request, bu, msg);
                    break;
                default:
                    this.handleFailed(request,
                            -16,
                            "Request not supported: " + request.requestType, msg);
            }
        }
    }

    /**
     * Uses a random UUID as the id and the stored user id in both user arguments. The same time ct
     * goes into both time arguments, so a new text message starts with equal timestamps.
     * conversationid and messagebody are passed through as read from the Bundle.
     */
    private void handleSendTextMessage(AppRequest request, Bundle bu, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        String conversationId = bu.getString("conversationid");
        String messageBody = bu.getString("messagebody");
        long ct = System.currentTimeMillis();
        String userId = sh.getUserId();

        ChatMessage cm = new ChatMessage(UUID.randomUUID().toString(), conversationId,
                userId, userId, ct,
                ct, ChatMessage.ChatMessageStatus.PENDING, messageBody);
        // Storing comes first, so the success notification and the MESSAGE_SEND_PENDING_MESSAGES
        // request both follow a completed store.
        sh.storeMessage(cm);
        this.notifyListener(AppRequest.STATUS_FINISHED, request, msg);

        this.service.sendMessageToMessageHandler(AppService.MESSAGE_SEND_PENDING_MESSAGES, false);
    }

    /**
     * Works on the stored row for messageid rather than creating one, so the message keeps its id.
     * Only a message now in FAILED qualifies. A missing message, or any other status such as
     * PENDING, is failed with -15.
     */
    private void handleResendMessage(AppRequest request, Bundle bu, Message msg) {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        String messageId = bu.getString("messageid");
        ChatMessage cm = sh.getMessage(messageId);
        if (cm == null || cm.status != ChatMessage.ChatMessageStatus.FAILED) {
            this.handleFailed(request, -15,
                    "No such message or message status is not FAILED.", msg);
        }
        else {
            // Both timestamps become the resend time and status returns to PENDING. taskId is
            // cleared so nothing from the earlier attempt stays attached. updateMessage writes
            // over the existing row instead of adding one.
            cm.modifiedOn = System.currentTimeMillis();
            cm.createdOn = cm.modifiedOn;
            cm.status = ChatMessage.ChatMessageStatus.PENDING;
            cm.taskId = null;
            sh.updateMessage(cm);
            this.notifyListener(AppRequest.STATUS_FINISHED, request, msg);

            this.service.sendMessageToMessageHandler(AppService.MESSAGE_SEND_PENDING_MESSAGES, false);
        }
    }

    /**
     * The kind arrives as a Serializable under attachmenttype and picks one of seven builders,
     * each of which reads conversationid and ends in scheduleAttachment. An unmatched value only
     * logs a warning, and the listener gets no status for that request.
     */
    private void handleSendAttachmentMessage(AppRequest request, Bundle bu, Message msg) {
        MessageAttachment.AttachmentType at =
                (MessageAttachment.AttachmentType) bu.getSerializable("attachmenttype");
        switch (at) {
            case DATA:
                this.handleDataAttachment(request, bu, msg);
                break;
            case REFERENCE:
                this.handleReferenceAttachment(request, bu, msg);
                break;
            case PLACE:
                this.handlePlaceAttachment(request, bu, msg);
                break;
            case STICKER:
                this.handleStickerAttachment(request, bu, msg);
                break;
            case CONTACT:
                this.handleContactAttachment(request, bu, msg);
                break;
            case CALL:
                this.handleCallAttachment(request, bu, msg);
                break;
            case RAW:
                this.handleRawAttachment(request, bu, msg);
                break;
            default:
                Log.w(this.tag, "Invalid attachment type: " + at);
        }
    }

    private void handlePlaceAttachment(AppRequest request, Bundle bu, Message msg) {
        String conversationId = bu.getString("conversationid");
        String placeId = bu.getString("placeid");
        long ct = System.currentTimeMillis();
        String messageId = UUID.randomUUID().toString();

        // Only placeid reaches the builder; its first two arguments are null.
        MessageAttachment ma = MessageAttachment.
                newPlaceAttachment(null, null, placeId);
        this.scheduleAttachment(request, msg, messageId, conversationId, ct, ma);
    }

    private void handleReferenceAttachment(AppRequest request, Bundle bu, Message msg) {
        String conversationId = bu.getString("conversationid");
        String attachmentUrl = bu.getString("attachmenturl");
        String attachmentThumbnailUrl = bu.getString("attachmentthumbnailurl");
        String mimeType = bu.getString("mimetype");
        long ct = System.currentTimeMillis();
        MessageAttachment.ReferenceSource rs =
                (MessageAttachment.ReferenceSource)bu.getSerializable("attachmentreference");
        String messageId = UUID.randomUUID().toString();

        // The url, thumbnail url, MIME type and ReferenceSource come from the Bundle, with a null
        // first argument.
        MessageAttachment ma = MessageAttachment.newReferenceAttachment(
                null, mimeType, attachmentUrl, attachmentThumbnailUrl, rs);
        this.scheduleAttachment(request, msg, messageId, conversationId, ct, ma);
    }

    private void handleDataAttachment(AppRequest request, Bundle bu, Message msg) {
        String conversationId = bu.getString("conversationid");
        String sendingLocation = bu.getString("attachmenturl");
        String mimeType = bu.getString("mimetype");
        long ct = System.currentTimeMillis();
        String messageId = UUID.randomUUID().toString();

        // The local path read under attachmenturl fills both location arguments, and the size
        // argument is -1.
        MessageAttachment ma = MessageAttachment.newDataAttachment(
                null, mimeType, sendingLocation, sendingLocation, -1);
        this.scheduleAttachment(request, msg, messageId, conversationId, ct, ma);
    }

    private void handleStickerAttachment(AppRequest request, Bundle bu, Message msg) {
        String conversationId = bu.getString("conversationid");
        String asset = bu.getString("asset");
        String mimeType = bu.getString("mimetype");
        long ct = System.currentTimeMillis();
        String attachmentUrl= "file:///android_asset/" + asset;
        String messageId = UUID.randomUUID().toString();

        MessageAttachment ma = MessageAttachment.newStickerAttachment(
                null, mimeType, attachmentUrl, attachmentUrl, asset);
        this.scheduleAttachment(request, msg, messageId, conversationId, ct, ma);
    }

    private void handleContactAttachment(AppRequest request, Bundle bu, Message msg) {
        String conversationId = bu.getString("conversationid");
        // The display name travels under the attachmenturl key, which has no contact-specific key
        // of its own.
        String displayName = bu.getString("attachmenturl");
        String messageId = UUID.randomUUID().toString();
        long ct = System.currentTimeMillis();

        MessageAttachment ma = MessageAttachment.newContactAttachment(displayName);
        this.scheduleAttachment(request, msg, messageId, conversationId, ct, ma);
    }

    private void handleCallAttachment(AppRequest request, Bundle bu, Message msg) {
        String conversationId = bu.getString("conversationid");
        // The value under attachmenturl is used as placeId and is the only input to the call
        // builder.
        String placeId = bu.getString("attachmenturl");
        String messageId = UUID.randomUUID().toString();
        long ct = System.currentTimeMillis();

        MessageAttachment ma = MessageAttachment.newCallAttachment(placeId);
        this.scheduleAttachment(request, msg, messageId, conversationId, ct, ma);
    }

    private void handleRawAttachment(AppRequest request, Bundle bu, Message msg) {
        String conversationId = bu.getString("conversationid");
        String mimeType = bu.getString("mimetype");
        String attachmentUrl = bu.getString("attachmenturl");
        String attachmentThumbnailUrl = bu.getString("attachmentthumbnailurl");
        String messageId = UUID.randomUUID().toString();
        long createdOn = System.currentTimeMillis();

        // MIME type, url and thumbnail url are passed straight through, with no leading null
        // argument as in the data, reference, place and sticker builders.
        MessageAttachment ma = MessageAttachment.newRawAttachment(mimeType, attachmentUrl,
                attachmentThumbnailUrl);
        this.scheduleAttachment(request, msg, messageId, conversationId, createdOn, ma);
    }

    /**
     * Shared tail of every attachment send. The message has a null body and carries ma instead,
     * with the same store, notify, then MESSAGE_SEND_PENDING_MESSAGES order as text sends.
     */
    private void scheduleAttachment(AppRequest request, Message msg, String messageId,
            String conversationId, long createdOn, MessageAttachment ma) {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        String userId = sh.getUserId();

        // This constructor takes the attachment and a null body in its last two places, where text
        // sends pass only a body. The id and timestamp are the ones the calling builder chose.
        ChatMessage cm = new ChatMessage(messageId, conversationId, userId, userId, createdOn,
                createdOn, ChatMessage.ChatMessageStatus.PENDING, ma, null);
        sh.storeMessage(cm);
        this.notifyListener(AppRequest.STATUS_FINISHED, request, msg);

        this.service.sendMessageToMessageHandler(AppService.MESSAGE_SEND_PENDING_MESSAGES, false);
    }
}
