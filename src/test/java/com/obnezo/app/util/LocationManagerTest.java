/*
 * Checks that LocationManager answers with a location under Robolectric, both when the platform
 * already knows one and when it must wait for a fix. setUp gives each test an activity and the
 * shadow of the platform's location service with GPS and network enabled. Each test connects, sets
 * the Recorder as listener and runs the main looper; the shadow then stands in for the platform.
 * The assertions expect the connected callback to reach a listener set after connect() once the
 * looper has run.
 */
package com.obnezo.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    private Activity activity;
    private ShadowLocationManager shadow;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // Both location permissions are granted on the application before any manager is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // Through this shadow the tests set providers, last known locations and simulated fixes.
        shadow = shadowOf((android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        shadow.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadow.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void lastKnownLocationIsAnswered() {
        Location known = location(android.location.LocationManager.GPS_PROVIDER, 48.1, 11.6);
        // A GPS location of 48.1, 11.6 that the manager may answer at once, without waiting for a
        // fix.
        shadow.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, known);
        LocationManager lm = new LocationManager(activity);

        lm.connect();
        lm.setListener(recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recorder.connected);
        assertFalse(lm.isConnecting());
        // A delta of 0 expects the known location's values back exactly.
        assertEquals(48.1, lm.getLocation().getLatitude(), 0);
        assertEquals(11.6, lm.getLocation().getLongitude(), 0);
    }

    @Test
    public void fixIsAwaitedWhenNoLocationIsKnown() {
        LocationManager lm = new LocationManager(activity);
        lm.connect();
        lm.setListener(recorder);
        shadowOf(Looper.getMainLooper()).idle();
        // With no last known location on any provider, the manager is still waiting after the
        // looper has run.
        assertTrue(lm.isConnecting());

        Location fix = location(android.location.LocationManager.NETWORK_PROVIDER, 52.5, 13.4);
        // The fix comes from the network provider, so the wait is not limited to GPS.
        shadow.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recorder.connected);
        assertFalse(lm.isConnecting());
        assertEquals(52.5, lm.getLocation().getLatitude(), 0);
    }

    private static Location location(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Counts each listener callback so that a test can check how often it came.
     */
    private static final class Recorder implements LocationManagerListener {
        int connected;
        int errors;

        @Override
        public void notifyLocationManagerConnected() {
            connected++;
        }

        @Override
        public void notifyLocationManagerError() {
            errors++;
        }
    }
}
