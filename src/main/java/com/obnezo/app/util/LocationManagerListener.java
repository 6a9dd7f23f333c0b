package com.obnezo.app.util;

/**
 * Receives the outcome of {@link LocationManager#connect()}, on the main thread.
 */
public interface LocationManagerListener {

    /**
     * A location is known now; {@link LocationManager#getLocation()} returns it.
     */
    void notifyLocationManagerConnected();

    /**
     * No location could be had: no permission, no enabled provider, or no fix in time.
     * {@link LocationManager#getLocation()} still returns an earlier location, if there was one.
     */
    void notifyLocationManagerError();
}
