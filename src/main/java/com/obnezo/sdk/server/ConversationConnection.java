package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's conversations under the "conversations" path: listing, reading, creating, adding
 * members, changing topic and avatar, deleting, leaving and reading members. Every answer that
 * holds a conversation is parsed by ServerConnection.parseConversation.
 */
public final class ConversationConnection extends ServerConnection {

    public static final String TAG = "idtm_ConversationConnection";

    private static final String CONVERSATIONS = "conversations";
    private static final String CONVERSATION = "conversation";
    private static final String MODIFIED_SINCE = "modified_since";
    private static final String MODIFIED_BEFORE = "modified_before";
    private static final String LIMIT = "limit";
    private static final String OFFSET = "offset";
    private static final String IDS = "ids";

    public ConversationConnection(String url) {
        super(url, TAG);
    }

    /**
     * Lists the user's conversations modified in a time range, oldest modification first.
     *
     * @param data           data
     * @param modifiedSince  lowest modification time, inclusive, or -1 for no bound
     * @param modifiedBefore modification time to stay under, or -1 for no bound
     * @param limit          page size, at least 1
     * @param offset         number of conversations of the range to skip
     * @return an object with a feedback code. If code=200 it also holds conversations: an
     * ArrayList of {@link Conversation}
     */
    public ResponseData getConversations(OAuthData data, long modifiedSince, long modifiedBefore, int limit, int offset) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (limit < 1 || offset < 0) {
            return invalidArgumentResponse("limit must be positive and offset not negative");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri.Builder b = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations")
                    .appendQueryParameter(LIMIT, Integer.toString(limit))
                    .appendQueryParameter(OFFSET, Integer.toString(offset));
            if (modifiedSince >= 0) {
                b.appendQueryParameter(MODIFIED_SINCE, Long.toString(modifiedSince));
            }
            if (modifiedBefore >= 0) {
                b.appendQueryParameter(MODIFIED_BEFORE, Long.toString(modifiedBefore));
            }
            Uri u = b.build();

            ResponseData resp;

            conn = createGetConnection(u.toString());
            setSessionToken(conn, data);
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleGetConversationsOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("getConversations", rc, conn);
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
     * Reads one conversation of the user.
     *
     * @param data           data
     * @param conversationId id of the conversation
     * @return an object with a feedback code. If code=200 it also holds the conversation
     */
    public ResponseData getConversation(OAuthData data, String conversationId) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(conversationId)) {
            return invalidArgumentResponse("conversationId cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations").appendPath(conversationId)
                    .build();

            ResponseData resp;

            conn = createGetConnection(u.toString());
            setSessionToken(conn, data);
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleConversationOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("getConversation", rc, conn);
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
     * Creates a conversation of the user with the given contacts. A contact is sent by its user id,
     * or by its mobile number when it has none (a number from the address book); the server makes
     * an entry for a number without an account. With one other member and no topic the server
     * answers the existing one-to-one conversation if there is one.
     *
     * @param data     data
     * @param contacts the other members
     * @param topic    the topic, or null
     * @return an object with a feedback code. If code=200 it also holds the conversation
     */
    public ResponseData createConversation(OAuthData data, ArrayList<Contact> contacts, String topic) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (contacts == null || contacts.isEmpty()) {
            return invalidArgumentResponse("contacts cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(TOPIC, TextUtils.isEmpty(topic) ? null : topic);
                params.put(MEMBERS, writeMembers(contacts));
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
                    resp = handleConversationOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("createConversation", rc, conn);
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
     * Adds members to a conversation, sent like those of createConversation.
     *
     * @param data           data
     * @param conversationId id of the conversation
     * @param contacts       the new members
     * @return an object with a feedback code. If code=200 it also holds the conversation
     */
    public ResponseData addContactsToConversation(OAuthData data, String conversationId, ArrayList<Contact> contacts) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(conversationId)) {
            return invalidArgumentResponse("conversationId cannot be null or empty");
        }
        if (contacts == null || contacts.isEmpty()) {
            return invalidArgumentResponse("contacts cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations").appendPath(conversationId).appendPath("members")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(MEMBERS, writeMembers(contacts));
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
                    resp = handleConversationOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("addContactsToConversation", rc, conn);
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
     * Sets the topic of a conversation; null or "" removes it.
     *
     * @return an object with a feedback code. If code=200 it also holds the conversation
     */
    public ResponseData updateTopic(OAuthData data, String conversationId, String topic) {
        return updateConversation(data, conversationId, TOPIC, topic, "updateTopic");
    }

    /**
     * Sets the avatar URL of a conversation (an object_url of SystemConnection); null removes it.
     *
     * @return an object with a feedback code. If code=200 it also holds the conversation
     */
    public ResponseData updateAvatar(OAuthData data, String conversationId, String avatarUrl) {
        return updateConversation(data, conversationId, AVATAR_URL, avatarUrl, "updateAvatar");
    }

    /**
     * PUT /conversations/{id} with one key; a null value is sent as JSON null, which clears it.
     */
    private ResponseData updateConversation(OAuthData data, String conversationId, String key, String value, String method) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(conversationId)) {
            return invalidArgumentResponse("conversationId cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations").appendPath(conversationId)
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(key, TextUtils.isEmpty(value) ? JSONObject.NULL : value);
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
                    resp = handleConversationOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse(method, rc, conn);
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
     * Deletes a conversation: for every member when the user owns it, otherwise the user leaves
     * it. A 400 means the conversation is already gone for the user.
     *
     * @return status. OK is 200.
     */
    public ResponseData deleteConversation(OAuthData data, String conversationId) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(conversationId)) {
            return invalidArgumentResponse("conversationId cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations").appendPath(conversationId)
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
                    resp = handleErrorResponse("deleteConversation", rc, conn);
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
     * The user leaves a conversation. A 400 means the user is no member (any more).
     *
     * @return status. OK is 200.
     */
    public ResponseData leaveConversation(OAuthData data, String conversationId) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(conversationId)) {
            return invalidArgumentResponse("conversationId cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations").appendPath(conversationId).appendPath("leave")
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
                    resp = handleErrorResponse("leaveConversation", rc, conn);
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
     * Reads members of a conversation.
     *
     * @param data           data
     * @param conversationId id of the conversation
     * @param userIds        ids of the members wanted, null or empty for all
     * @return an object with a feedback code. If code=200 it also holds contacts: an ArrayList of
     * {@link Contact}
     */
    public ResponseData getMembers(OAuthData data, String conversationId, List<String> userIds) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(conversationId)) {
            return invalidArgumentResponse("conversationId cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri.Builder b = Uri.parse(serverUrl).buildUpon()
                    .appendPath("conversations").appendPath(conversationId).appendPath("members");
            if (userIds != null && !userIds.isEmpty()) {
                b.appendQueryParameter(IDS, TextUtils.join(",", userIds));
            }
            Uri u = b.build();

            ResponseData resp;

            conn = createGetConnection(u.toString());
            setSessionToken(conn, data);
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleGetMembersOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("getMembers", rc, conn);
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
     * Each contact goes as {"id": userId} or, without a user id, {"msisdn": mobileNumber}.
     */
    private JSONArray writeMembers(List<Contact> contacts) throws JSONException {
        JSONArray a = new JSONArray();
        for (Contact c : contacts) {
            JSONObject o = new JSONObject();
            if (!TextUtils.isEmpty(c.userId)) {
                o.put(ID, c.userId);
            } else if (!TextUtils.isEmpty(c.mobileNumber)) {
                o.put(MSISDN, c.mobileNumber);
            } else {
                throw new JSONException("Contact without user id and mobile number: " + c);
            }
            a.put(o);
        }
        return a;
    }

    private ResponseData handleGetConversationsOk(String data) throws JSONException {
        JSONArray a = new JSONObject(data).getJSONArray(CONVERSATIONS);
        ArrayList<Conversation> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(parseConversation(a.getJSONObject(i)));
        }
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("conversations", l);
        return resp;
    }

    private ResponseData handleConversationOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("conversation", parseConversation(new JSONObject(data).getJSONObject(CONVERSATION)));
        return resp;
    }

    private ResponseData handleGetMembersOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("contacts", parseContacts(new JSONObject(data).getJSONArray(MEMBERS)));
        return resp;
    }

    /**
     * The body is ignored; HTTP 200 is the only success condition.
     */
    private ResponseData handleStatusOk(String data) throws JSONException {
        return new ResponseData(HttpURLConnection.HTTP_OK);
    }
}
