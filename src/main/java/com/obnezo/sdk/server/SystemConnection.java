package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads of files (avatars, attachments) in two steps: uploadUrl asks the server under the
 * "system" path for a place to put the bytes and the URL they will be served at; uploadFile then
 * PUTs the bytes to that place. The object URL is what gets stored as avatar or attachment URL.
 */
public final class SystemConnection extends ServerConnection {

    public static final String TAG = "idtm_SystemConnection";

    private static final String EXTENSION = "extension";
    private static final String UPLOAD_URL = "upload_url";
    private static final String OBJECT_URL = "object_url";

    public SystemConnection(String url) {
        super(url, TAG);
    }

    /**
     * Asks for an upload place for one file.
     *
     * @param data          data
     * @param fileExtension the file extension without dot, e.g. "jpg"; may be null
     * @param mimeType      the mime type of the file
     * @return an object with a feedback code. If code=200 it also holds:
     * -# upload_url: where uploadFile must send the bytes
     * -# object_url: where the file will be served
     */
    public ResponseData uploadUrl(OAuthData data, String fileExtension, String mimeType) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(mimeType)) {
            return invalidArgumentResponse("mimeType cannot be null or empty");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("system").appendPath("uploadurl")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(EXTENSION, fileExtension);
                params.put(MIME_TYPE, mimeType);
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
                    resp = handleUploadUrlOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("uploadUrl", rc, conn);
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
     * Sends the bytes of a file to an upload URL got from uploadUrl. The URL is a place of its own,
     * so no session token is sent with it.
     *
     * @param data      data
     * @param uploadUrl the upload_url of uploadUrl
     * @param mimeType  the mime type given to uploadUrl
     * @param bytes     the file content
     * @return status. OK is 200.
     */
    public ResponseData uploadFile(OAuthData data, String uploadUrl, String mimeType, byte[] bytes) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(uploadUrl)) {
            return invalidArgumentResponse("uploadUrl cannot be null or empty");
        }
        if (TextUtils.isEmpty(mimeType)) {
            return invalidArgumentResponse("mimeType cannot be null or empty");
        }
        if (bytes == null) {
            return invalidArgumentResponse("data bytes cannot be null");
        }

        try {
            ResponseData resp;

            conn = createDataPutConnection(uploadUrl, mimeType);
            conn.setFixedLengthStreamingMode(bytes.length);
            out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleUploadFileOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("uploadFile", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    private ResponseData handleUploadUrlOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put(UPLOAD_URL, getStringNotNull(UPLOAD_URL, o));
        resp.put(OBJECT_URL, getStringNotNull(OBJECT_URL, o));
        return resp;
    }

    /**
     * The body is ignored; HTTP 200 is the only success condition.
     */
    private ResponseData handleUploadFileOk(String data) throws JSONException {
        return new ResponseData(HttpURLConnection.HTTP_OK);
    }
}
