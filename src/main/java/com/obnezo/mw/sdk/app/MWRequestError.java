package com.obnezo.mw.sdk.app;

/**
 * Why a request to the magic-word server failed: a code (the server's HTTP status, or one of the
 * negative ERROR_ codes for local errors), a message, and the exception behind it if any.
 */
public class MWRequestError {

    /**
     * No server url: MWManager is not initialized or the manifest lacks the meta-data
     * {@link MWManager#META_SERVER_URL}.
     */
    public static final int ERROR_NOT_CONFIGURED = -1;
    /**
     * The server answered 200 with a body that is not the expected JSON.
     */
    public static final int ERROR_BAD_RESPONSE = -2;
    /**
     * The server could not be reached or the connection broke.
     */
    public static final int ERROR_NETWORK = -11;

    public int code;
    public String message;
    public Throwable exception;

    public MWRequestError(int code, String message, Throwable exception) {
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "MWRequestError[" + code + ", " + message + ", " + exception + "]";
    }
}
