package com.obnezo.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class with helpers for reading values from a {@link JSONObject}. Parsers of server replies
 * and push messages extend it. A key holding JSON null is treated as missing.
 */
public class JSONHandler {

    public JSONHandler() {
    }


    /**
     * Get a mandatory string value. Non-string values (numbers, booleans) are converted to a string.
     *
     * @param key - the key
     * @param o   - the JSON object
     * @return the value, never null
     * @throws JSONException if the key is missing or holds JSON null
     */
    public String getStringNotNull(String key, JSONObject o) throws JSONException {
        if (!containsKeyValue(o, key)) {
            throw new JSONException("No value for: " + key);
        }
        return o.getString(key);
    }


    /**
     * Get an optional string value. Non-string values (numbers, booleans) are converted to a string.
     *
     * @param key - the key
     * @param o   - the JSON object
     * @return the value, or null if the key is missing or holds JSON null
     */
    public String getString(String key, JSONObject o) {
        if (!containsKeyValue(o, key)) {
            return null;
        }
        return o.optString(key, null);
    }


    /**
     * Get an optional boolean value. The strings "true" and "false" (any case) are accepted too.
     *
     * @param key - the key
     * @param o   - the JSON object
     * @return the value, or false if the key is missing, holds JSON null or is not a boolean
     */
    public boolean getBoolean(String key, JSONObject o) {
        if (!containsKeyValue(o, key)) {
            return false;
        }
        return o.optBoolean(key, false);
    }


    /**
     * Note the argument order, which differs from the getters.
     *
     * @param o   - the JSON object, may be null
     * @param key - the key
     * @return true if the object has the key with a value other than JSON null
     */
    public boolean containsKeyValue(JSONObject o, String key) {
        return o != null && key != null && o.has(key) && !o.isNull(key);
    }
}
