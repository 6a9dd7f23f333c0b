package com.obnezo.sdk.server;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error the server sent with a status other than 200. The body is a JSON object
 * {"error": code, "error_description": text}; any other body is kept as the description. It travels
 * to the app inside a RequestError, hence Parcelable.
 */
public class ServerError implements Parcelable {

    /**
     * The error code the server sends, with status 400, for a missing, unknown or expired access
     * token.
     */
    public static final String ERROR_INVALID_TOKEN = "invalid_token";

    /**
     * The HTTP status
     */
    public int status;

    /**
     * The error code, null if the body had none
     */
    public String error;

    /**
     * The description, or the raw body if it was not JSON
     */
    public String message;

    public ServerError(int status, String error, String message) {
        this.status = status;
        this.error = error;
        this.message = message;
    }

    /**
     * Reads an error body. Never returns null; an empty or non-JSON body gives a null code.
     */
    public static ServerError parse(int status, String body) {
        String error = null;
        String message = null;
        if (body != null && body.length() > 0) {
            try {
                JSONObject o = new JSONObject(body);
                error = o.isNull("error") ? null : o.optString("error", null);
                message = o.isNull("error_description") ? null : o.optString("error_description", null);
            } catch (JSONException e) {
                message = body;
            }
        }
        return new ServerError(status, error, message);
    }

    /**
     * @return true if the access token was missing, unknown or expired; the user must log in
     * again
     */
    public boolean isAuthError() {
        return ERROR_INVALID_TOKEN.equals(error);
    }

    @Override
    public String toString() {
        return "ServerError[status=" + status + ", error=" + error + ", message=" + message + "]";
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
        out.writeString(error);
        out.writeString(message);
    }

    private ServerError(Parcel in) {
        this(in.readInt(), in.readString(), in.readString());
    }

    public static final Parcelable.Creator<ServerError> CREATOR = new Parcelable.Creator<ServerError>() {
        @Override
        public ServerError createFromParcel(Parcel in) {
            return new ServerError(in);
        }

        @Override
        public ServerError[] newArray(int size) {
            return new ServerError[size];
        }
    };
}
