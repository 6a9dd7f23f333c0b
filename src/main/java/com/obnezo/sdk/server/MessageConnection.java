package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.NativeMessage;
import com.obnezo.sdk.data.RemoteMessage;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages: reading pages of a conversation, sending and deleting messages (under
 * "conversations/{id}/messages"), the remote messages the user's phone sends as SMS on the
 * server's behalf ("remotemessages"), and the upload of the phone's own SMS ("nativemessages").
 */
public final class MessageConnection extends ServerConnection {

    public static final String TAG = "idtm_MessageConnection";

    private static final String MESSAGES = "messages";
    private static final String MESSAGE = "message";
    private static final String MARK = "mark";
    private static final String MARK_DELIVERED = "delivered";
    private static final String MARK_READ = "read";
    private static final String SINCE = "since";
    private static final String BEFORE = "before";
    private static final String LIMIT = "limit";
    private static final String CLIENT_MESSAGE_ID = "client_message_id";
    private static final String THREAD_ID = "thread_id";
    private static final String ADDRESS = "address";
    private static final String SENT_BY_ME = "sent_by_me";
    private static final String STORED = "stored";

    public MessageConnection(String url) {
        super(url, TAG);
    }

    /**
     * Reads a page of messages of a conversation. With since (and no before) the page holds the
     * oldest messages created after since, oldest first; otherwise it holds the newest messages
     * created before before (or the newest of all), newest first. Both bounds are exclusive. The
     * statuses are the user's view: its own messages sent, delivered or read, those of others
     * received or read.
     *
     * @param data           data
     * @param conversationId id of the conversation
     * @param keepUnread     true: the messages of others in the page only become delivered to the
     *                       user (the conversation is not on screen); false: the whole
     *                       conversation becomes read by the user, even with limit 0
     * @param since          creation time to stay above, or -1
     * @param before         creation time to stay under, or -1
     * @param limit          page size; 0 reads nothing and only marks
     * @return an object with a feedback code. If code=200 it also holds messages: an ArrayList of
     * {@link ChatMessage} in the order above
     */
    public ResponseData getMessages(OAuthData data, String conversationId, boolean keepUnread,
                                    long since, long before, int limit) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(conversationId)) {
            return invalidArgumentResponse("conversationId cannot be null or empty");
        }
        if (limit < 0) {
            return invalidArgumentResponse("limit cannot be negative");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri.Builder b = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations").appendPath(conversationId).appendPath("messages")
                    .appendQueryParameter(MARK, keepUnread ? MARK_DELIVERED : MARK_READ)
                    .appendQueryParameter(LIMIT, Integer.toString(limit));
            if (since >= 0) {
                b.appendQueryParameter(SINCE, Long.toString(since));
            }
            if (before >= 0) {
                b.appendQueryParameter(BEFORE, Long.toString(before));
            }
            Uri u = b.build();

            ResponseData resp;

            conn = createGetConnection(u.toString());
            setSessionToken(conn, data);
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleGetMessagesOk(readInputStream(in), conversationId);
                    break;

                default:
                    resp = handleErrorResponse("getMessages", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Deletes one of the user's own messages. A 400 means the message is already gone.
     *
     * @return status. OK is 200.
     */
    public ResponseData deleteMessage(OAuthData data, String conversationId, String messageId) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(conversationId) || TextUtils.isEmpty(messageId)) {
            return invalidArgumentResponse("conversationId and messageId cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations").appendPath(conversationId)
                    .appendPath("messages").appendPath(messageId)
                    .build();

            ResponseData resp;

            conn = createDeleteConnection(u.toString());
            setSessionToken(conn, data);
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleStatusOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("deleteMessage", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Posts a pending message: its body, or its attachment whose files were uploaded already (no
     * file: or content: URL left). The pending id goes along as client_message_id, so sending the
     * same message again after a lost answer gives back the message stored the first time.
     *
     * @param data    data
     * @param pending the locally stored PENDING message
     * @return an object with a feedback code. If code=200 it also holds message: the stored
     * {@link ChatMessage} with its server id, creation time and status sent
     */
    public ResponseData sendMessage(OAuthData data, ChatMessage pending) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (pending == null || TextUtils.isEmpty(pending.conversationId)) {
            return invalidArgumentResponse("message and its conversationId cannot be null");
        }
        if (pending.isTextMessage() && TextUtils.isEmpty(pending.body)) {
            return invalidArgumentResponse("A text message needs a body");
        }
        if (pending.isAttachmentMessage()) {
            if (pending.attachment == null) {
                return invalidArgumentResponse("An attachment message needs an attachment");
            }
            if (isLocalUrl(pending.attachment.url) || isLocalUrl(pending.attachment.thumbnailUrl)) {
                return invalidArgumentResponse("The attachment must be uploaded first: " + pending.attachment);
            }
        }
        if (!pending.isTextMessage() && !pending.isAttachmentMessage()) {
            return invalidArgumentResponse("Only text and attachment messages can be sent");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations").appendPath(pending.conversationId)
                    .appendPath("messages")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(CLIENT_MESSAGE_ID, pending.id);
                params.put(TYPE, pending.getMessageTypeValue());
                if (pending.isAttachmentMessage()) {
                    params.put(ATTACHMENT, writeAttachment(pending.attachment));
                } else {
                    params.put(BODY, pending.body);
                }
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }

            ResponseData resp;

            conn = createJSONPostConnection(u.toString());
            setSessionToken(conn, data);
            writeBody(jsonParams);
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleSendMessageOk(readInputStream(in), pending.conversationId);
                    break;

                default:
                    resp = handleErrorResponse("sendMessage", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Tells the server the user's phone takes on sending a remote message as SMS.
     *
     * @return status. OK is 200.
     */
    public ResponseData confirmRemoteMessage(OAuthData data, String remoteMessageId) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(remoteMessageId)) {
            return invalidArgumentResponse("remoteMessageId cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("remotemessages").appendPath(remoteMessageId).appendPath("confirm")
                    .build();

            ResponseData resp;

            conn = createJSONPostConnection(u.toString());
            setSessionToken(conn, data);
            writeBody("{}");
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleStatusOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("confirmRemoteMessage", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Reports how sending a remote message as SMS went (sent, delivered, failed, ...).
     *
     * @return status. OK is 200.
     */
    public ResponseData updateRemoteMessageStatus(OAuthData data, String remoteMessageId,
                                                  RemoteMessage.RemoteMessageStatus status) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(remoteMessageId) || status == null) {
            return invalidArgumentResponse("remoteMessageId and status cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("remotemessages").appendPath(remoteMessageId).appendPath("status")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(STATUS, status.getValue());
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }

            ResponseData resp;

            conn = createJSONPutConnection(u.toString());
            setSessionToken(conn, data);
            writeBody(jsonParams);
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleStatusOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("updateRemoteMessageStatus", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Uploads SMS of the phone's own store (the SMS import). The server keeps each one once.
     *
     * @return an object with a feedback code. If code=200 it also holds stored: the Integer count
     * of messages the server did not have yet
     */
    public ResponseData uploadNativeMessages(OAuthData data, List<NativeMessage> messages) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (messages == null || messages.isEmpty()) {
            return invalidArgumentResponse("messages cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("nativemessages")
                    .build();
            String jsonParams;
            try {
                JSONArray a = new JSONArray();
                for (NativeMessage m : messages) {
                    JSONObject o = new JSONObject();
                    o.put(THREAD_ID, m.threadId);
                    o.put(ADDRESS, m.address);
                    o.put(BODY, m.body);
                    o.put(CREATED_AT, m.createdOn);
                    o.put(SENT_BY_ME, m.sentByMe);
                    a.put(o);
                }
                JSONObject params = new JSONObject();
                params.put(MESSAGES, a);
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }

            ResponseData resp;

            conn = createJSONPostConnection(u.toString());
            setSessionToken(conn, data);
            writeBody(jsonParams);
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleUploadNativeMessagesOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("uploadNativeMessages", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    private static boolean isLocalUrl(String url) {
        return url != null && (url.startsWith("file:") || url.startsWith("content:"));
    }

    private ResponseData handleGetMessagesOk(String data, String conversationId) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("messages", parseChatMessages(new JSONObject(data).getJSONArray(MESSAGES), conversationId));
        return resp;
    }

    private ResponseData handleSendMessageOk(String data, String conversationId) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("message", parseChatMessage(new JSONObject(data).getJSONObject(MESSAGE), conversationId));
        return resp;
    }

    private ResponseData handleUploadNativeMessagesOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("stored", new JSONObject(data).getInt(STORED));
        return resp;
    }

    /**
     * The body is ignored; HTTP 200 is the only success condition.
     */
    private ResponseData handleStatusOk(String data) throws JSONException {
        return new ResponseData(HttpURLConnection.HTTP_OK);
    }
}
