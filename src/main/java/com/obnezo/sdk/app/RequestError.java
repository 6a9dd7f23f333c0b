package com.obnezo.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnezo.sdk.server.ServerError;

/**
 * Why a request failed: a code (negative for local errors such as -11 no network, else the
 * server's HTTP status), a message, and the exception or server error behind it if any.
 */
public class RequestError implements Parcelable {

    public int code;
    public String message;
    public Throwable exception;
    public ServerError serverError;

    public RequestError(int code, String message, Throwable exception, ServerError serverError) {
        this.code = code;
        this.message = message;
        this.exception = exception;
        this.serverError = serverError;
    }

    @Override
    public String toString() {
        return "RequestError[" + code + ", " + message + ", " + exception + ", " + serverError + "]";
    }

    /* PARCELABLE METHODS */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
        out.writeString(message);
        out.writeSerializable(exception);
        out.writeParcelable(serverError, flags);
    }

    private RequestError(Parcel in) {
        code = in.readInt();
        message = in.readString();
        exception = (Throwable) in.readSerializable();
        serverError = in.readParcelable(ServerError.class.getClassLoader());
    }

    public static final Parcelable.Creator<RequestError> CREATOR = new Parcelable.Creator<RequestError>() {
        @Override
        public RequestError createFromParcel(Parcel in) {
            return new RequestError(in);
        }

        @Override
        public RequestError[] newArray(int size) {
            return new RequestError[size];
        }
    };
}
