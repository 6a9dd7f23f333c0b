package com.obnezo.sdk.data;

/**
 * The {@link UserSettings} class holds the user's choices for the SDK.
 */
public final class UserSettings {

    /**
     * true to copy the device's SMS to the server
     */
    public boolean syncMessages;


    public UserSettings(boolean syncMessages) {
        this.syncMessages = syncMessages;
    }
}
