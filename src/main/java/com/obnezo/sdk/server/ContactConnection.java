package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.MessageDelivery;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other users as seen by the logged in user, under the "contacts" path: how a message reaches a
 * mobile number (message deliveries), the users the user blocked, and the profiles of users who
 * are no longer members of a conversation.
 */
public final class ContactConnection extends ServerConnection {

    public static final String TAG = "idtm_ContactConnection";

    private static final String MSISDNS = "msisdns";
    private static final String IDS = "ids";
    private static final String DELIVERY_VIA = "delivery_via";
    private static final String MESSAGE_DELIVERIES = "messagedeliveries";
    private static final String CONTACT_IDS = "contact_ids";
    private static final String CONTACTS = "contacts";

    public ContactConnection(String url) {
        super(url, TAG);
    }

    /**
     * Asks how messages reach the given numbers: "ip" for a number with an account, "sms" for
     * any other.
     *
     * @param data    data
     * @param msisdns mobile numbers in E.164 format
     * @return an object with a feedback code. If code=200 it also holds messagedeliveries: an
     * ArrayList of {@link MessageDelivery}, one per number, modifiedOn being the time of the answer
     */
    public ResponseData getMessageDeliveries(OAuthData data, List<String> msisdns) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (msisdns == null || msisdns.isEmpty()) {
            return invalidArgumentResponse("Msisdns cannot not be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("contacts").appendPath("messagedeliveries")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(MSISDNS, new JSONArray(msisdns));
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
                    resp = handleGetMessageDeliveriesOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("getMessageDeliveries", rc, conn);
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
     * Blocks a user.
     *
     * @param data   data
     * @param userId id of the user to block
     * @return status. OK is 200.
     */
    public ResponseData block(OAuthData data, String userId) {
        return setBlocked(data, userId, true);
    }

    /**
     * Unblocks a user.
     *
     * @param data   data
     * @param userId id of the user to unblock
     * @return status. OK is 200.
     */
    public ResponseData unblock(OAuthData data, String userId) {
        return setBlocked(data, userId, false);
    }

    /**
     * PUT /contacts/blocked/{userId} blocks, DELETE unblocks.
     */
    private ResponseData setBlocked(OAuthData data, String userId, boolean block) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(userId)) {
            return invalidArgumentResponse("userId cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("contacts").appendPath("blocked").appendPath(userId)
                    .build();

            ResponseData resp;

            if (block) {
                conn = createJSONPutConnection(u.toString());
                setSessionToken(conn, data);
                writeBody("{}");
            } else {
                conn = createDeleteConnection(u.toString());
                setSessionToken(conn, data);
            }
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleSetBlockedOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse(block ? "block" : "unblock", rc, conn);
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
     * Lists the users the user blocked.
     *
     * @param data data
     * @return an object with a feedback code. If code=200 it also holds contactids: an ArrayList
     * of user ids
     */
    public ResponseData getBlockedContacts(OAuthData data) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("contacts").appendPath("blocked")
                    .build();

            ResponseData resp;

            conn = createGetConnection(u.toString());
            setSessionToken(conn, data);
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleGetBlockedContactsOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("getBlockedContacts", rc, conn);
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
     * Reads the profiles of users by id, whether or not they still share a conversation with the
     * user (senders of old messages who left).
     *
     * @param data    data
     * @param userIds ids of the users
     * @return an object with a feedback code. If code=200 it also holds contacts: an ArrayList of
     * {@link com.obnezo.sdk.data.Contact}; unknown ids are left out
     */
    public ResponseData getInactiveContacts(OAuthData data, List<String> userIds) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (userIds == null || userIds.isEmpty()) {
            return invalidArgumentResponse("userIds cannot not be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("contacts").appendPath("lookup")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(IDS, new JSONArray(userIds));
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
                    resp = handleGetInactiveContactsOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("getInactiveContacts", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    private ResponseData handleGetMessageDeliveriesOk(String data) throws JSONException {
        JSONArray a = new JSONObject(data).getJSONArray(MESSAGE_DELIVERIES);
        ArrayList<MessageDelivery> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            l.add(new MessageDelivery(getStringNotNull(MSISDN, o),
                    MessageDelivery.getDeliveryVia(getString(DELIVERY_VIA, o)), o.getLong(MODIFIED_AT)));
        }
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("messagedeliveries", l);
        return resp;
    }

    /**
     * The body is ignored; HTTP 200 is the only success condition.
     */
    private ResponseData handleSetBlockedOk(String data) throws JSONException {
        return new ResponseData(HttpURLConnection.HTTP_OK);
    }

    private ResponseData handleGetBlockedContactsOk(String data) throws JSONException {
        JSONArray a = new JSONObject(data).getJSONArray(CONTACT_IDS);
        ArrayList<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getString(i));
        }
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("contactids", l);
        return resp;
    }

    private ResponseData handleGetInactiveContactsOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("contacts", parseContacts(new JSONObject(data).getJSONArray(CONTACTS)));
        return resp;
    }
}
