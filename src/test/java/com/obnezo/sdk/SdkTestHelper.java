package com.obnezo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.UserConnection;
import com.obnezo.sdk.service.AppService;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.stubs.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
        // SmsManager's default instance, and with it the SMS its shadow recorded, outlives a test
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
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

    /**
     * Advances the clock of the main and the service's handler threads, so that their delayed
     * messages (retries, polls) fall due, and runs what is due.
     */
    public void advanceClock(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        runStartedServices();
    }

    /**
     * Runs what is due on the main looper and on the service's handler threads until each is idle,
     * a few rounds over, so that work one thread hands to another is done as well.
     */
    public void idleAll() {
        for (int round = 0; round < 3; round++) {
            runStartedServices();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /**
     * @return the SharedPreferences the SDK and its service share
     */
    public SharedPreferences getSdkPreferences() {
        return app.getSharedPreferences("idtm_" + app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Waits until the service initialized the logged in user's conversations and message
     * deliveries, after which it runs its regular refreshes.
     */
    public void waitForDataInitialized() throws InterruptedException {
        SharedPreferences prefs = getSdkPreferences();
        waitFor(() -> prefs.getInt("conversationsinit", 0) == 1 && prefs.getInt("msgdeliveriesinit", 0) == 1);
    }

    /**
     * Signs a number up on the replacement as another device would, through the connection
     * classes, and names the user.
     *
     * @return the user's login
     */
    public OAuthData signUpOther(String msisdn, String firstName) {
        UserConnection uc = new UserConnection(server.getUrl(server.getMessagingServer()));
        OAuthData data = new OAuthData("other-device", null);
        check(uc.signupRequestCode(data, msisdn, "secret", null));
        ResponseData resp = check(uc.confirmCode(data, msisdn, null,
                server.getMessagingServer().getVerificationCode(msisdn)));
        data.setToken(resp.getString("access_token"));
        check(uc.updateUser(data, firstName, null));
        return data;
    }

    /**
     * @return the id of the user of the login
     */
    public String userId(OAuthData data) {
        UserConnection uc = new UserConnection(server.getUrl(server.getMessagingServer()));
        return ((User) check(uc.getUser(data)).getObject("user")).id;
    }

    /**
     * @return the response, which must be a 200
     */
    public static ResponseData check(ResponseData resp) {
        if (resp.type != 200) {
            throw new AssertionError("not 200: " + resp);
        }
        return resp;
    }

    /**
     * Registers the device's address book: the contacts provider of authority
     * "com.android.contacts", empty.
     */
    public RowsProvider registerAddressBook() {
        return Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Registers the device's SMS store: the provider of authority "sms", empty.
     */
    public RowsProvider registerSmsStore() {
        return Robolectric.setupContentProvider(RowsProvider.class, "sms");
    }

    /**
     * A stand-in for a system content provider: rows of named values in tables named by the
     * first path segment of the uri ("" for none). A query answers every row of its table with
     * the columns asked for (null for a value the row lacks); selection and order are left to
     * the caller, as the SDK's readers filter the rows themselves.
     */
    public static class RowsProvider extends ContentProvider {
        private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Adds a row of key, value pairs to the table.
         */
        public synchronized void addRow(String table, Object... kv) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) {
                row.put((String) kv[i], kv[i + 1]);
            }
            rows(table).add(row);
        }

        /**
         * Adds an address book contact with a structured name and one mobile number, given as
         * entered and in E.164 form.
         */
        public void addContact(long id, String givenName, String number, String normalizedNumber) {
            String key = "key" + id;
            addRow("contacts", ContactsContract.Contacts._ID, id, ContactsContract.Contacts.LOOKUP_KEY, key,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, givenName);
            addRow("data", ContactsContract.Data.CONTACT_ID, id, ContactsContract.Data.LOOKUP_KEY, key,
                    ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.Data.DISPLAY_NAME_PRIMARY, givenName,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
            addRow("data", ContactsContract.Data.CONTACT_ID, id, ContactsContract.Data.LOOKUP_KEY, key,
                    ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.Data.DISPLAY_NAME_PRIMARY, givenName,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, number,
                    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, normalizedNumber);
        }

        private List<Map<String, Object>> rows(String table) {
            List<Map<String, Object>> l = tables.get(table);
            if (l == null) {
                l = new ArrayList<>();
                tables.put(table, l);
            }
            return l;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                         String sortOrder) {
            List<String> segments = uri.getPathSegments();
            List<Map<String, Object>> l = rows(segments.isEmpty() ? "" : segments.get(0));
            String[] columns = projection;
            if (columns == null) {
                LinkedHashSet<String> names = new LinkedHashSet<>();
                for (Map<String, Object> row : l) {
                    names.addAll(row.keySet());
                }
                columns = names.toArray(new String[0]);
            }
            MatrixCursor c = new MatrixCursor(columns);
            for (Map<String, Object> row : l) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    public void close() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }
}
