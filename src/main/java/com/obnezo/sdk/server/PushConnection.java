package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the push token of the device with the server under the "push" path.
 */
public final class PushConnection extends ServerConnection {

    public static final String TAG = "idtm_PushConnection";

    private static final String TOKEN = "token";
    private static final String OS = "os";
    private static final String OS_VERSION = "os_version";
    private static final String APP_ID = "app_id";

    public PushConnection(String url) {
        super(url, TAG);
    }

    /**
     * Registers the push token of this device for the user; a new token replaces the one of the
     * same app id.
     *
     * @param data      data
     * @param token     the push token
     * @param osVersion the Android version
     * @param appId     the app id, or null
     * @return status. OK is 200.
     */
    public ResponseData registerPushToken(OAuthData data, String token, String osVersion, String appId) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(token)) {
            return invalidArgumentResponse("token cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("push").appendPath("token")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(TOKEN, token);
                params.put(OS, "android");
                params.put(OS_VERSION, osVersion);
                params.put(APP_ID, appId);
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
                    resp = handleRegisterPushTokenOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("registerPushToken", rc, conn);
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
     * The body is ignored; HTTP 200 is the only success condition.
     */
    private ResponseData handleRegisterPushTokenOk(String data) throws JSONException {
        return new ResponseData(HttpURLConnection.HTTP_OK);
    }
}
