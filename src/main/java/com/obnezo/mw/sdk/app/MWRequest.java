package com.obnezo.mw.sdk.app;

import com.obnezo.mw.sdk.data.MWMessage;

/**
 * One request to the magic-word server: the message whose body is looked up and the location the
 * words are looked up near. A latitude and longitude of -1 both mean the location is unknown.
 */
public class MWRequest {

    private static int nextId = 1;

    public final int id;
    public final MWMessage message;
    public final double latitude;
    public final double longitude;

    MWRequest(MWMessage message, double latitude, double longitude) {
        synchronized (MWRequest.class) {
            this.id = nextId++;
        }
        this.message = message;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @return true unless both latitude and longitude are -1
     */
    public boolean hasLocation() {
        return !(latitude == -1 && longitude == -1);
    }

    @Override
    public String toString() {
        return "MWRequest[" + id + ", " + message.id + ", " + latitude + ", " + longitude + "]";
    }
}
