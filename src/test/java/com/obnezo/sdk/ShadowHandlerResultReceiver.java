package com.obnezo.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * ResultReceiver.send as on a device: the result runs on the receiver's Handler. Robolectric's
 * own shadow calls onReceiveResult at once on the sending thread, which would hand the SDK's
 * results (AppResultReceiver, main looper) to the screens on the service's handler threads.
 * Registered for every test in robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class ShadowHandlerResultReceiver {

    @RealObject
    private ResultReceiver realResultReceiver;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(realResultReceiver, "mHandler");
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(realResultReceiver, "onReceiveResult",
                        ClassParameter.from(int.class, resultCode),
                        ClassParameter.from(Bundle.class, resultData));
            }
        };
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
