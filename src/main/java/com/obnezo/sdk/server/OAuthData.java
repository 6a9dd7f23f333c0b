package com.obnezo.sdk.server;

import android.text.TextUtils;

/**
 * The credentials sent with a request: the app's consumer key and, once logged in, the user's
 * access token.
 */
public class OAuthData {

    /**
     * The consumer key of the app, from the meta-data idtm_consumer_key
     */
    public String consumerKey;

    private String token;

    public OAuthData(String consumerKey, String token) {
        this.consumerKey = consumerKey;
        this.token = token;
    }

    /**
     * @return true if there is a non empty access token
     */
    public boolean containsToken() {
        return !TextUtils.isEmpty(token);
    }

    public String getToken() {
        return token;
    }

    /**
     * @param token the new access token, null when logged out
     */
    public void setToken(String token) {
        this.token = token;
    }

    public OAuthData copy() {
        return new OAuthData(consumerKey, token);
    }

    @Override
    public String toString() {
        // The token itself is left out of logs.
        return "OAuthData[consumerKey=" + consumerKey + ", token=" + (containsToken() ? "set" : "none") + "]";
    }
}
