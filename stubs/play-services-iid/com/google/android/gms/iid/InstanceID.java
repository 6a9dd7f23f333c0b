package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID, which no registry serves. There is no push
 * service here: getToken always fails, so the SDK's PushHandler keeps polling the server.
 */
public class InstanceID {

    private static InstanceID instance;

    private final String id = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle extras) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
