package com.obnezo.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.obnezo.sdk.service.AppService;

import java.util.HashMap;

/**
 * Entry point of the SDK. After {@link #init(Context)} it holds the three managers the app uses,
 * and it hands each of their requests to {@link AppService}, keeping the ones that wait for a
 * result until their manager removes them.
 */
public final class AppManager {

    private static final String TAG = "idtm_AppManager";

    private static AppManager instance;

    private Context context;
    private UserManager userManager;
    private ContactManager contactManager;
    private ConversationManager conversationManager;
    private final HashMap<Integer, AppRequest> pendingRequests = new HashMap<>();

    private AppManager() {
    }

    /**
     * @return the singleton, never null; call init before using the managers
     */
    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Builds the managers once, and starts the service so that a logged in user's data is
     * refreshed when the app starts. Later calls do nothing.
     *
     * @param context any context of the app; its application context is kept
     */
    public synchronized void init(Context context) {
        if (this.context != null) {
            return;
        }
        // The managers register with StorageHandler in their constructors, which needs the context.
        this.context = context.getApplicationContext();
        this.userManager = new UserManager(this);
        this.contactManager = new ContactManager(this);
        this.conversationManager = new ConversationManager(this);
        sendRequest(new AppRequest(AppRequest.CONTENT_APP, AppRequest.REQ_INITIALIZE), null);
    }

    /**
     * @return the UserManager, or null before init
     */
    public static UserManager getUserManager() {
        return getInstance().userManager;
    }

    /**
     * @return the ContactManager, or null before init
     */
    public static ContactManager getContactManager() {
        return getInstance().contactManager;
    }

    /**
     * @return the ConversationManager, or null before init
     */
    public static ConversationManager getConversationManager() {
        return getInstance().conversationManager;
    }

    /**
     * Reads a meta-data value of the application's manifest entry.
     *
     * @return the value as a string, numbers included, or null when it is missing
     */
    public static String getApplicationMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null && ai.metaData.containsKey(key)) {
                return String.valueOf(ai.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found", e);
        }
        return null;
    }

    /**
     * @return the application context, or null before init
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return the name of the SharedPreferences file the SDK shares with its service
     */
    public String getSharedPrefName() {
        return "idtm_" + context.getPackageName();
    }

    /**
     * Starts the service with the request. A request with a receiver stays pending until its
     * result is taken with removeRequest.
     *
     * @param request the request
     * @param data    its parameters, or null
     */
    public void sendRequest(AppRequest request, Bundle data) {
        Bundle b = data != null ? data : new Bundle();
        if (request.receiver != null) {
            synchronized (pendingRequests) {
                pendingRequests.put(request.id, request);
            }
        }
        b.putParcelable(AppService.KEY_APPREQUEST, request);
        context.startService(new Intent(context, AppService.class).putExtra(AppService.KEY_APPREQUEST_DATA, b));
    }

    /**
     * @return AppRequest.STATUS_PENDING while the request waits for its result, else
     * AppRequest.STATUS_MISSING
     */
    public int getRequestStatus(int requestId) {
        synchronized (pendingRequests) {
            return pendingRequests.containsKey(requestId) ? AppRequest.STATUS_PENDING : AppRequest.STATUS_MISSING;
        }
    }

    /**
     * @return the pending request, now removed, or null when it is not pending
     */
    public AppRequest removeRequest(int requestId) {
        synchronized (pendingRequests) {
            return pendingRequests.remove(requestId);
        }
    }
}
