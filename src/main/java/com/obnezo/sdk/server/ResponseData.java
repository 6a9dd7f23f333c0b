package com.obnezo.sdk.server;

import java.util.HashMap;

/**
 * The result of one server call. type is 200 on success, the HTTP status of any other answer, or
 * a negative code for a failure without an answer (see {@link ServerConnection}). The values a
 * successful call read from the server are stored under the keys its caller reads.
 */
public class ResponseData {

    /**
     * 200, another HTTP status, or a negative local code
     */
    public int type;

    /**
     * What went wrong, null on success
     */
    public String message;

    /**
     * The exception behind a negative type, if there was one
     */
    public Throwable exception;

    /**
     * The error the server sent with a status other than 200, null otherwise
     */
    public ServerError serverError;

    private final HashMap<String, Object> values = new HashMap<>();

    public ResponseData(int type) {
        this.type = type;
    }

    public ResponseData(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public ResponseData(int type, Exception e) {
        this.type = type;
        this.exception = e;
        this.message = (e != null) ? e.getMessage() : null;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object getObject(String key) {
        return values.get(key);
    }

    /**
     * @return the value if it is a String, null otherwise
     */
    public String getString(String key) {
        Object o = values.get(key);
        return (o instanceof String) ? (String) o : null;
    }

    /**
     * @return the value if it is a Boolean, false otherwise
     */
    public boolean getBoolean(String key) {
        Object o = values.get(key);
        return (o instanceof Boolean) && (Boolean) o;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ResponseData[type=").append(type)
                .append(", message=").append(message)
                .append(", exception=").append(exception)
                .append(", serverError=").append(serverError)
                .append(", keys=").append(values.keySet())
                .append("]");
        return sb.toString();
    }
}
