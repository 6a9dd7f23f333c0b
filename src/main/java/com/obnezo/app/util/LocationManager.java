package com.obnezo.app.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Gets the user's location from the platform's {@link android.location.LocationManager}, for the
 * magic words of the chat. {@link #connect()} takes the newest last known location of the enabled
 * providers; when there is none it asks the network (else the GPS) provider for one fix and waits
 * up to {@link #FIX_TIMEOUT_MS}; the end of that wait is reported as connected, with no location.
 * The outcome reaches the listener on the main thread, always after connect has returned, so a
 * listener set right after connect still hears it.
 * <p>
 * No location service, or no provider to ask (e.g. a missing location permission), ends in
 * notifyLocationManagerError; nothing here asks for the permission.
 */
public class LocationManager {

    private static final String TAG = "app_LocationManager";

    /**
     * How long connect waits for a fix when no provider knows a location, in milliseconds.
     */
    public static final long FIX_TIMEOUT_MS = 15000;

    private static final String[] FIX_PROVIDERS = {
            android.location.LocationManager.NETWORK_PROVIDER,
            android.location.LocationManager.GPS_PROVIDER
    };

    private final android.location.LocationManager platform;
    private final Handler handler;
    private LocationManagerListener listener;
    private Location location;
    private boolean connecting;
    private LocationListener updateListener;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (connecting) {
                Log.w(TAG, "No location fix within " + FIX_TIMEOUT_MS + " ms");
                stopUpdates();
                connecting = false;
                notifyListener(true);
            }
        }
    };

    public LocationManager(Activity activity) {
        this.platform = (android.location.LocationManager)activity.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param listener the listener of connect's outcome, or null for none
     */
    public void setListener(LocationManagerListener listener) {
        this.listener = listener;
    }

    /**
     * @return true from connect until a fix arrives or the wait for it ends
     */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * @return the last known location, or null when none is known yet
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Asks for a location; the outcome is reported to the listener. Does nothing while connecting.
     * Call on the main thread.
     */
    public void connect() {
        if (connecting) {
            return;
        }
        if (platform == null) {
            Log.w(TAG, "No location service");
            postResult(false);
            return;
        }

        Location last = getLastKnownLocation();
        if (last != null) {
            location = last;
            postResult(true);
            return;
        }

        if (requestFix()) {
            connecting = true;
            handler.postDelayed(timeout, FIX_TIMEOUT_MS);
        } else {
            postResult(false);
        }
    }

    /**
     * Stops waiting for a fix; pending reports are dropped. The known location is kept.
     */
    public void disconnect() {
        stopUpdates();
        handler.removeCallbacksAndMessages(null);
        connecting = false;
    }

    /**
     * @return the newest last known location of the enabled providers, or null
     */
    private Location getLastKnownLocation() {
        Location best = null;
        List<String> providers;
        try {
            providers = platform.getProviders(true);
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to list the location providers", e);
            return null;
        }
        for (String provider : providers) {
            try {
                Location l = platform.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // E.g. the GPS provider with only the coarse permission granted.
                Log.w(TAG, "No permission for the last location of " + provider);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown provider " + provider);
            }
        }
        return best;
    }

    /**
     * Asks the first enabled provider that allows it for location updates until the first fix.
     *
     * @return true if a request is running
     */
    private boolean requestFix() {
        for (String provider : FIX_PROVIDERS) {
            try {
                if (!platform.isProviderEnabled(provider)) {
                    continue;
                }
                LocationListener l = createUpdateListener();
                platform.requestLocationUpdates(provider, 0, 0, l, Looper.getMainLooper());
                updateListener = l;
                return true;
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for locations of " + provider);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown provider " + provider);
            }
        }
        Log.w(TAG, "No location provider to ask for a fix");
        return false;
    }

    private LocationListener createUpdateListener() {
        // All four methods are implemented: before API 30 none of them has a default.
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                if (updateListener != this) {
                    return;
                }
                stopUpdates();
                handler.removeCallbacks(timeout);
                location = l;
                connecting = false;
                notifyListener(true);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    private void stopUpdates() {
        if (updateListener != null) {
            try {
                platform.removeUpdates(updateListener);
            } catch (SecurityException e) {
                Log.w(TAG, "Cannot remove the location updates", e);
            }
            updateListener = null;
        }
    }

    private void postResult(final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListener(connected);
            }
        });
    }

    private void notifyListener(boolean connected) {
        LocationManagerListener l = listener;
        if (l == null) {
            return;
        }
        if (connected) {
            l.notifyLocationManagerConnected();
        } else {
            l.notifyLocationManagerError();
        }
    }
}
