package com.obnezo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.service.AppService;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.stubs.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part for the SDK under Robolectric: starts the replacement server,
 * points the manifest's meta-data at it, runs the service intents the app starts on one
 * AppService, and resets the process-wide singletons that outlive a Robolectric test.
 */
public final class SdkTestHelper {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ReplacementServer server;
    private ServiceController<AppService> service;
    private int startId;

    public SdkTestHelper() throws Exception {
        reset(AppManager.class, "instance");
        StorageHandler old = (StorageHandler) reset(StorageHandler.class, "handler");
        if (old != null) {
            old.close();
        }
        server = new ReplacementServer(0);
        server.start();
        setMetaData("idtm_server_url", server.getUrl(server.getMessagingServer()));
    }

    public void setMetaData(String key, String value) throws Exception {
        ApplicationInfo ai = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (ai.metaData == null) {
            ai.metaData = new Bundle();
        }
        ai.metaData.putString(key, value);
    }

    private static Object reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, null);
        return old;
    }

    public AppService getService() {
        if (service == null) {
            service = Robolectric.buildService(AppService.class).create();
        }
        return service.get();
    }

    /**
     * The app starts again in the same process: a new AppManager and, with its first request, a
     * new service.
     */
    public void restartService() throws Exception {
        service.destroy();
        service = null;
        reset(AppManager.class, "instance");
        AppManager.getInstance().init(app);
    }

    /**
     * Hands every intent started for AppService to the service, as the system would.
     */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            getService().onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Runs the started services and the main looper until the condition holds.
     */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    public void close() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }
}
