package com.obnezo.sdk.app;

import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Carries a request's result from the service back to its manager. Results are handled on the
 * main looper, after the storage events that the service posted there before sending the result,
 * so listeners see the stored data.
 */
public class AppResultReceiver extends ResultReceiver {

    public AppResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }
}
