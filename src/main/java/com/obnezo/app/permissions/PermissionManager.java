package com.obnezo.app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Checks a permission before a screen uses it and asks for it at run time (API 23 and up). The
 * result of {@link #validate} tells the caller what to do now:
 * <ul>
 * <li>{@link #PERMISSION_UNAVAILABLE} (0): the app cannot get it (not in the manifest, or not
 * grantable on this device) - go on without, or show an error;</li>
 * <li>{@link #PERMISSION_GRANTED} (1): go on at once;</li>
 * <li>{@link #PERMISSION_REQUESTED} (2): the system dialog was opened; the answer arrives in the
 * Activity's onRequestPermissionsResult with the request code given;</li>
 * <li>{@link #PERMISSION_DENIED} (3): the user refused it for good ("don't ask again").</li>
 * </ul>
 */
public final class PermissionManager {
    private static final String TAG = "app_PermissionManager";

    public static final int PERMISSION_UNAVAILABLE = 0;
    public static final int PERMISSION_GRANTED = 1;
    public static final int PERMISSION_REQUESTED = 2;
    public static final int PERMISSION_DENIED = 3;

    /**
     * Remembers which permissions were asked for once: only then does a missing rationale mean
     * that the user chose "don't ask again".
     */
    private static final String PREFS_NAME = "app_permissions";

    private PermissionManager() {
    }

    /**
     * @param activity    the Activity that gets onRequestPermissionsResult
     * @param permission  e.g. Manifest.permission.READ_SMS
     * @param requestCode handed to onRequestPermissionsResult
     * @return one of PERMISSION_UNAVAILABLE, PERMISSION_GRANTED, PERMISSION_REQUESTED,
     * PERMISSION_DENIED
     */
    public static int validate(Activity activity, String permission, int requestCode) {
        if (activity == null || permission == null) {
            return PERMISSION_UNAVAILABLE;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return PERMISSION_GRANTED;
        }
        // Below API 23 a declared permission is granted at install; one that is not granted then
        // cannot be had. A permission missing from the manifest can't be requested at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !isDeclared(activity, permission)) {
            return PERMISSION_UNAVAILABLE;
        }

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean askedBefore = prefs.getBoolean(permission, false);
        if (askedBefore && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return PERMISSION_DENIED;
        }
        prefs.edit().putBoolean(permission, true).apply();

        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return PERMISSION_REQUESTED;
    }

    /**
     * @param grantResults as handed to onRequestPermissionsResult
     * @return true when there is at least one result and all are granted
     */
    public static boolean isGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDeclared(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (permission.equals(p)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "isDeclared: " + e.toString());
        }
        return false;
    }
}
