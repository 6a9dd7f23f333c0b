package com.obnezo.app.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Records the screens' sessions and events. There is no analytics service here, so everything
 * goes to the log under the tag "app_TrackingHandler".
 */
public final class TrackingHandler {
    private static final String TAG = "app_TrackingHandler";

    private static String packageName;
    private static int activeSessions;
    private static long sessionStart;

    private TrackingHandler() {
    }

    /**
     * Called once per screen before the other methods; later calls change nothing.
     */
    public static synchronized void init(Context context) {
        if (packageName == null && context != null) {
            packageName = context.getPackageName();
            Log.i(TAG, "init: " + packageName);
        }
    }

    /**
     * From an Activity's onStart. A session spans all screens started one after the other.
     */
    public static synchronized void startSession(Activity activity) {
        if (activeSessions == 0) {
            sessionStart = SystemClock.elapsedRealtime();
            Log.i(TAG, "session started: " + name(activity));
        }
        activeSessions++;
    }

    /**
     * From an Activity's onStop; the session ends when no screen is started any more.
     */
    public static synchronized void endSession(Activity activity) {
        if (activeSessions > 0) {
            activeSessions--;
            if (activeSessions == 0) {
                long seconds = (SystemClock.elapsedRealtime() - sessionStart) / 1000;
                Log.i(TAG, "session ended: " + name(activity) + " after " + seconds + " s");
            }
        }
    }

    /**
     * @param event e.g. "Hello View"
     */
    public static void log(String event) {
        Log.i(TAG, "event: " + event);
    }

    private static String name(Activity activity) {
        return activity != null ? activity.getClass().getSimpleName() : "null";
    }
}
