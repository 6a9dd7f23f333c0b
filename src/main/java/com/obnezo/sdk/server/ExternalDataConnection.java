package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.ExternalData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what the server knows of mobile numbers for the app's external id (meta-data
 * idtm_external_id), under "externaldata/{externalId}".
 */
public final class ExternalDataConnection extends ServerConnection {

    public static final String TAG = "idtm_ExternalDataConn";

    private static final String MSISDNS = "msisdns";
    private static final String DATA = "data";
    private static final String EXTERNALDATA = "externaldata";

    private final String externalId;

    public ExternalDataConnection(String url, String externalId) {
        super(url, TAG);
        this.externalId = externalId;
    }

    /**
     * Asks for the data of the given numbers.
     *
     * @param data    data
     * @param msisdns mobile numbers in E.164 format
     * @return an object with a feedback code. If code=200 it also holds externaldata: an
     * ArrayList of {@link ExternalData}, only for the numbers that have data, modifiedOn being the
     * time of the answer
     */
    public ResponseData getExternalData(OAuthData data, List<String> msisdns) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(externalId)) {
            return invalidArgumentResponse("externalId cannot be null or empty");
        }
        if (msisdns == null || msisdns.isEmpty()) {
            return invalidArgumentResponse("Msisdns cannot not be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("externaldata").appendPath(externalId)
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
                    resp = handleGetExternalDataOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("getExternalData", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    private ResponseData handleGetExternalDataOk(String data) throws JSONException {
        JSONArray a = new JSONObject(data).getJSONArray(EXTERNALDATA);
        ArrayList<ExternalData> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            l.add(new ExternalData(getStringNotNull(MSISDN, o), getString(DATA, o), o.getLong(MODIFIED_AT)));
        }
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("externaldata", l);
        return resp;
    }
}
