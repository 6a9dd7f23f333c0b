package com.obnezo.sdk.server;

import android.util.Log;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.util.JSONHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every connection to the messaging server. It holds the server's base URL and the
 * connection and streams of the request in progress, opens connections for each HTTP method, adds
 * the session token, and turns error statuses and exceptions into {@link ResponseData}. One
 * instance serves one request at a time: each call overwrites conn, in and out, and close()
 * releases them.
 * <p>
 * Codes given without a request: -14 not logged in, -15 invalid argument. Codes for exceptions:
 * -11 IOException (no network or connection lost; handlers retry on it), -12 JSONException (a 200
 * whose body could not be read), -13 anything else. Any other status is returned as its HTTP code
 * with a {@link ServerError} read from the error body.
 * <p>
 * The JSON objects several connections share are read here: users as contacts, messages with
 * their attachments, and conversations. Times are milliseconds since 1970 as JSON numbers, the
 * same as the "created_at" PushBroadcastParser reads.
 */
public abstract class ServerConnection extends JSONHandler {

    /**
     * Milliseconds to wait for the connection to open.
     */
    public static final int CONNECT_TIMEOUT = 15000;
    /**
     * Milliseconds to wait for data once connected.
     */
    public static final int READ_TIMEOUT = 30000;

    /**
     * Header that carries the OAuth grant type of a login.
     */
    public static final String HEADER_GRANT_TYPE = "Grant-Type";

    // Keys of the shared JSON objects
    protected static final String ID = "id";
    protected static final String MSISDN = "msisdn";
    protected static final String FIRSTNAME = "firstname";
    protected static final String LASTNAME = "lastname";
    protected static final String AVATAR_URL = "avatar_url";
    protected static final String BLOCKED = "blocked";
    protected static final String CREATED_AT = "created_at";
    protected static final String MODIFIED_AT = "modified_at";
    protected static final String CONVERSATION_ID = "conversation_id";
    protected static final String SENDER_ID = "sender_id";
    protected static final String OWNER_ID = "owner_id";
    protected static final String TYPE = "type";
    protected static final String BODY = "body";
    protected static final String SYSTEM_TYPE = "system_type";
    protected static final String STATUS = "status";
    protected static final String ATTACHMENT = "attachment";
    protected static final String CAPTION = "caption";
    protected static final String MIME_TYPE = "mime_type";
    protected static final String URL_KEY = "url";
    protected static final String THUMBNAIL_URL = "thumbnail_url";
    protected static final String SIZE = "size";
    protected static final String REFERENCE = "reference";
    protected static final String PLACE_ID = "place_id";
    protected static final String ASSET = "asset";
    protected static final String TOPIC = "topic";
    protected static final String IS_GROUP = "is_group";
    protected static final String UNREAD_COUNT = "unread_count";
    protected static final String LAST_READ_AT = "last_read_at";
    protected static final String MEMBERS = "members";
    protected static final String LAST_MESSAGE = "last_message";

    protected final String serverUrl;
    protected final String tag;

    protected HttpURLConnection conn;
    protected InputStream in;
    protected OutputStream out;

    protected ServerConnection(String url, String tag) {
        this.serverUrl = url;
        this.tag = tag;
    }

    protected HttpURLConnection createGetConnection(String url) throws IOException {
        return createConnection(url, "GET");
    }

    protected HttpURLConnection createDeleteConnection(String url) throws IOException {
        return createConnection(url, "DELETE");
    }

    protected HttpURLConnection createJSONPostConnection(String url) throws IOException {
        return createJSONConnection(url, "POST");
    }

    protected HttpURLConnection createJSONPutConnection(String url) throws IOException {
        return createJSONConnection(url, "PUT");
    }

    /**
     * Opens a PUT that sends raw bytes of the given mime type, as used for uploads.
     */
    protected HttpURLConnection createDataPutConnection(String url, String mimeType) throws IOException {
        HttpURLConnection c = createConnection(url, "PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", mimeType);
        return c;
    }

    private HttpURLConnection createJSONConnection(String url, String method) throws IOException {
        HttpURLConnection c = createConnection(url, method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        return c;
    }

    private HttpURLConnection createConnection(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    /**
     * Adds the access token as a bearer Authorization header. Nothing is added when there is no
     * token, so calls that may run logged out (userExists) go without one.
     */
    protected void setSessionToken(HttpURLConnection c, OAuthData data) {
        if (data != null && data.containsToken()) {
            c.setRequestProperty("Authorization", "Bearer " + data.getToken());
        }
    }

    /**
     * Must be called before the output stream is opened.
     */
    protected void setOauthGrantType(HttpURLConnection c, String grantType) {
        c.setRequestProperty(HEADER_GRANT_TYPE, grantType);
    }

    /**
     * Writes a request body as UTF-8 and closes the stream.
     */
    protected void writeBody(String body) throws IOException {
        out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Reads the whole stream as UTF-8. A null stream gives "".
     */
    protected String readInputStream(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int len;
        while ((len = is.read(b)) != -1) {
            buf.write(b, 0, len);
        }
        return buf.toString("UTF-8");
    }

    /**
     * Builds the response for a status other than 200: the type is the status, and the error body
     * is kept as a {@link ServerError}, which is never null here.
     *
     * @param method name of the call, for the log
     * @param rc     the HTTP status
     * @param c      the connection, whose error stream is read
     */
    protected ResponseData handleErrorResponse(String method, int rc, HttpURLConnection c) {
        String body = "";
        try {
            in = c.getErrorStream();
            body = readInputStream(in);
        } catch (IOException e) {
            Log.w(tag, method + ": could not read the error body", e);
        }
        ServerError se = ServerError.parse(rc, body);
        ResponseData resp = new ResponseData(rc, se.message != null ? se.message : se.error);
        resp.serverError = se;
        Log.w(tag, method + " failed: " + rc + " " + body);
        return resp;
    }

    protected ResponseData handleException(Exception e) {
        int type;
        if (e instanceof IOException) {
            type = -11;
        } else if (e instanceof JSONException) {
            type = -12;
        } else {
            type = -13;
        }
        Log.w(tag, "Request failed with " + type, e);
        return new ResponseData(type, e);
    }

    protected ResponseData invalidArgumentResponse(String message) {
        Log.w(tag, "Invalid argument: " + message);
        return new ResponseData(-15, message);
    }

    protected ResponseData notLoggedInResponse() {
        return new ResponseData(-14, "User is not logged in, please login first");
    }

    /**
     * Reads a user as a {@link Contact}: id, msisdn, firstname, lastname, avatar_url, modified_at
     * and blocked (whether the caller blocked this user). Only the id is required.
     */
    protected Contact parseContact(JSONObject o) throws JSONException {
        return new Contact(getStringNotNull(ID, o), getString(FIRSTNAME, o), getString(LASTNAME, o),
                getString(MSISDN, o), getString(AVATAR_URL, o), o.optLong(MODIFIED_AT, 0),
                getBoolean(BLOCKED, o));
    }

    protected ArrayList<Contact> parseContacts(JSONArray a) throws JSONException {
        ArrayList<Contact> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(parseContact(a.getJSONObject(i)));
        }
        return l;
    }

    /**
     * Reads a message. id, created_at, type and status are required; a missing conversation_id is
     * taken from conversationId, and a missing modified_at equals created_at. The status is the one
     * the caller sees: sent, delivered or read for its own messages, received or read for the
     * messages of others.
     *
     * @param conversationId the conversation the message was asked for, or null
     */
    protected ChatMessage parseChatMessage(JSONObject o, String conversationId) throws JSONException {
        String id = getStringNotNull(ID, o);
        String convId = getString(CONVERSATION_ID, o);
        if (convId == null) {
            convId = conversationId;
        }
        if (convId == null) {
            throw new JSONException("No value for: " + CONVERSATION_ID);
        }
        String senderId = getString(SENDER_ID, o);
        String ownerId = getString(OWNER_ID, o);
        if (ownerId == null) {
            ownerId = senderId;
        }
        long createdOn = o.getLong(CREATED_AT);
        long modifiedOn = o.optLong(MODIFIED_AT, createdOn);
        String st = getStringNotNull(STATUS, o);
        ChatMessage.ChatMessageStatus status = ChatMessage.getChatMessageStatus(st);
        if (status == null) {
            throw new JSONException("Invalid value for: " + STATUS + ", " + st);
        }
        String t = getStringNotNull(TYPE, o);
        ChatMessage.MessageType type = ChatMessage.getMessageType(t);
        if (type == null) {
            throw new JSONException("Invalid value for: " + TYPE + ", " + t);
        }
        switch (type) {
            case SYSTEM:
                return new ChatMessage(id, convId, createdOn, modifiedOn, status,
                        getString(SYSTEM_TYPE, o), getString(BODY, o));
            case ATTACHMENT:
                return new ChatMessage(id, convId, senderId, ownerId, createdOn, modifiedOn, status,
                        parseAttachment(o.getJSONObject(ATTACHMENT)), null);
            default:
                return new ChatMessage(id, convId, senderId, ownerId, createdOn, modifiedOn, status,
                        getString(BODY, o));
        }
    }

    protected ArrayList<ChatMessage> parseChatMessages(JSONArray a, String conversationId) throws JSONException {
        ArrayList<ChatMessage> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(parseChatMessage(a.getJSONObject(i), conversationId));
        }
        return l;
    }

    /**
     * Reads an attachment through the factory of its type, so each type keeps only its fields.
     */
    protected MessageAttachment parseAttachment(JSONObject o) throws JSONException {
        String t = getStringNotNull(TYPE, o);
        MessageAttachment.AttachmentType type = MessageAttachment.getType(t);
        if (type == null) {
            throw new JSONException("Invalid value for: attachment " + TYPE + ", " + t);
        }
        String caption = getString(CAPTION, o);
        String mimeType = getString(MIME_TYPE, o);
        String url = getString(URL_KEY, o);
        String thumbnailUrl = getString(THUMBNAIL_URL, o);
        switch (type) {
            case DATA:
                return MessageAttachment.newDataAttachment(caption, mimeType, url, thumbnailUrl, o.optInt(SIZE, 0));
            case REFERENCE:
                return MessageAttachment.newReferenceAttachment(caption, mimeType, url, thumbnailUrl,
                        MessageAttachment.getReference(getString(REFERENCE, o)));
            case PLACE:
                return MessageAttachment.newPlaceAttachment(url, thumbnailUrl, getString(PLACE_ID, o));
            case STICKER:
                return MessageAttachment.newStickerAttachment(caption, mimeType, url, thumbnailUrl, getString(ASSET, o));
            case CONTACT:
                return MessageAttachment.newContactAttachment(url);
            case CALL:
                return MessageAttachment.newCallAttachment(url);
            default:
                return MessageAttachment.newRawAttachment(mimeType, url, thumbnailUrl);
        }
    }

    /**
     * Writes an attachment with the keys parseAttachment reads; null fields are left out.
     */
    protected JSONObject writeAttachment(MessageAttachment a) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(TYPE, a.getTypeString());
        o.put(CAPTION, a.caption);
        o.put(MIME_TYPE, a.mimeType);
        o.put(URL_KEY, a.url);
        o.put(THUMBNAIL_URL, a.thumbnailUrl);
        o.put(SIZE, a.size);
        o.put(REFERENCE, a.getReferenceString());
        o.put(PLACE_ID, a.placeId);
        o.put(ASSET, a.asset);
        return o;
    }

    /**
     * Reads a conversation as the caller sees it. members holds user objects, the caller
     * included; each becomes a member id and a contact. unread_count and last_read_at are the
     * caller's. refreshedOn is -1, so that storing the conversation keeps the refresh time already
     * stored (StorageConversationHandler.storeConversation).
     */
    protected Conversation parseConversation(JSONObject o) throws JSONException {
        String id = getStringNotNull(ID, o);
        ChatMessage lastMessage = null;
        if (containsKeyValue(o, LAST_MESSAGE)) {
            lastMessage = parseChatMessage(o.getJSONObject(LAST_MESSAGE), id);
        }
        long createdOn = o.getLong(CREATED_AT);
        Conversation c = new Conversation(id, getString(TOPIC, o), getString(OWNER_ID, o), createdOn,
                o.optLong(MODIFIED_AT, createdOn), o.optLong(LAST_READ_AT, 0), getString(AVATAR_URL, o),
                lastMessage, false, o.optInt(UNREAD_COUNT, 0), getBoolean(IS_GROUP, o), false, -1);
        JSONArray members = o.optJSONArray(MEMBERS);
        for (int i = 0; members != null && i < members.length(); i++) {
            Contact contact = parseContact(members.getJSONObject(i));
            c.addMember(contact.userId);
            c.addContact(contact);
        }
        return c;
    }

    /**
     * Releases the streams and the connection of the last request; safe to call more than once.
     */
    protected void close() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            in = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
    }
}
