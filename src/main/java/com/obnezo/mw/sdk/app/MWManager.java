package com.obnezo.mw.sdk.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.data.MagicWord;
import com.obnezo.mw.sdk.storage.MWStorageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the magic words. {@link #processMessage} finds the magic words in a message's
 * body: from {@link MWStorageHandler} when the message has been processed before, else from the
 * magic-word server, whose answer is then stored. The work runs on background threads; the results
 * reach the {@link MWManagerListener}s on the main thread.
 * <p>
 * The server's base url is the manifest meta-data {@link #META_SERVER_URL} of the application. The
 * request is {@code POST <base>/matches} with the JSON body
 * {@code {"message_id", "conversation_id", "user_id", "body", "created_on", "latitude", "longitude"}}
 * (latitude and longitude only when the location is known); the answer is
 * {@code {"message_id", "matches": [{"start", "end", "match", "magicword": {"id", "url"}}]}} with
 * start and end as character offsets [start, end) into the body.
 */
public final class MWManager {

    private static final String TAG = "idtm_MWManager";

    /**
     * The manifest meta-data key of the magic-word server's base url.
     */
    public static final String META_SERVER_URL = "mw_server_url";

    private static final String PATH_MATCHES = "matches";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final int THREADS = 2;

    private static final String MESSAGE_ID = "message_id";
    private static final String CONVERSATION_ID = "conversation_id";
    private static final String USER_ID = "user_id";
    private static final String BODY = "body";
    private static final String CREATED_ON = "created_on";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String MATCHES = "matches";
    private static final String START = "start";
    private static final String END = "end";
    private static final String MATCH = "match";
    private static final String MAGICWORD = "magicword";
    private static final String MAGICWORD_ID = "id";
    private static final String MAGICWORD_URL = "url";
    private static final String ERROR_DESCRIPTION = "error_description";

    private static MWManager instance;

    private Context context;
    private final Handler handler;
    private final ArrayList<MWManagerListener> listeners;
    /**
     * Ids of the messages being processed, so a message asked for again meanwhile is not sent
     * twice; its one result reaches every listener.
     */
    private final HashSet<String> pendingMessageIds;
    private final ThreadPoolExecutor executor;

    private MWManager() {
        this.handler = new Handler(Looper.getMainLooper());
        this.listeners = new ArrayList<MWManagerListener>();
        this.pendingMessageIds = new HashSet<String>();
        this.executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "MWManager");
                        t.setPriority(Thread.MIN_PRIORITY);
                        return t;
                    }
                });
        // Idle threads end, so a manager with nothing to do holds no thread.
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * @return the singleton, never null; call init before processing messages
     */
    public static synchronized MWManager getInstance() {
        if (instance == null) {
            instance = new MWManager();
        }
        return instance;
    }

    /**
     * Keeps the application context. Later calls do nothing.
     *
     * @param context any context of the app
     */
    public synchronized void init(Context context) {
        if (this.context != null) {
            return;
        }
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addListener(MWManagerListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(MWManagerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Finds the magic words of a message near a location and reports them with
     * {@link MWManagerListener#onMessageProcessed}. A message already in storage is answered from
     * there without a request, unless forceRequest is set; otherwise the magic-word server is asked
     * and its answer stored, and the request ends with onRequestFinished or onRequestFailed. All
     * reports are posted to the main thread, never made during this call. A message that is being
     * processed already is not sent again.
     *
     * @param message      the message; its id must not be null
     * @param latitude     the latitude of the user, -1 (with longitude -1) when unknown
     * @param longitude    the longitude of the user, -1 (with latitude -1) when unknown
     * @param forceRequest true to ask the server even when the message is stored (the chat screen
     *                     passes false); the new matches are stored over the old ones at the same
     *                     offsets
     */
    public void processMessage(final MWMessage message, final double latitude, final double longitude,
            final boolean forceRequest) {
        if (message == null || message.id == null) {
            throw new IllegalArgumentException("message and its id cannot be null.");
        }
        synchronized (pendingMessageIds) {
            if (!pendingMessageIds.add(message.id)) {
                Log.d(TAG, "Message " + message.id + " is being processed already");
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    process(message, latitude, longitude, forceRequest);
                } finally {
                    synchronized (pendingMessageIds) {
                        pendingMessageIds.remove(message.id);
                    }
                }
            }
        });
    }

    /**
     * Runs on a background thread.
     */
    private void process(MWMessage message, double latitude, double longitude, boolean forceRequest) {
        Context ctx;
        synchronized (this) {
            ctx = this.context;
        }
        MWRequest request = new MWRequest(message, latitude, longitude);
        if (ctx == null) {
            postRequestFailed(request, new MWRequestError(MWRequestError.ERROR_NOT_CONFIGURED,
                    "MWManager is not initialized", null));
            return;
        }

        MWStorageHandler storage = MWStorageHandler.getInstance(ctx);
        if (!forceRequest) {
            try {
                if (storage.isMWMessageProcessed(message)) {
                    postMessageProcessed(message, storage.getMWMatches(message));
                    return;
                }
            } catch (SQLException e) {
                // Unreadable storage: the server is asked instead.
                Log.e(TAG, "Cannot read the stored matches of " + message.id, e);
            }
        }

        String serverUrl = getServerUrl(ctx);
        if (TextUtils.isEmpty(serverUrl)) {
            postRequestFailed(request, new MWRequestError(MWRequestError.ERROR_NOT_CONFIGURED,
                    "No meta-data " + META_SERVER_URL + " in the manifest", null));
            return;
        }

        ArrayList<MWMatch> matches;
        try {
            matches = requestMatches(serverUrl, request);
        } catch (RequestFailure f) {
            Log.w(TAG, "Request " + request + " failed: " + f.error);
            postRequestFailed(request, f.error);
            return;
        }

        store(storage, message, matches);
        postMessageProcessed(message, matches);
        postRequestFinished(request);
    }

    /**
     * Asks the server for the matches of the request's message.
     */
    private ArrayList<MWMatch> requestMatches(String serverUrl, MWRequest request) throws RequestFailure {
        MWMessage message = request.message;
        String body = message.body != null ? message.body : "";
        HttpURLConnection conn = null;
        try {
            JSONObject o = new JSONObject();
            o.put(MESSAGE_ID, message.id);
            o.put(CONVERSATION_ID, message.conversationId);
            o.put(USER_ID, message.userId);
            o.put(BODY, body);
            o.put(CREATED_ON, message.createdOn);
            if (request.hasLocation()) {
                o.put(LATITUDE, request.latitude);
                o.put(LONGITUDE, request.longitude);
            }
            byte[] out = o.toString().getBytes("UTF-8");

            conn = (HttpURLConnection)new URL(serverUrl + "/" + PATH_MATCHES).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setFixedLengthStreamingMode(out.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(out);
            } finally {
                os.close();
            }

            int rc = conn.getResponseCode();
            if (rc != HttpURLConnection.HTTP_OK) {
                throw new RequestFailure(new MWRequestError(rc, readErrorDescription(conn), null));
            }
            return parseMatches(new JSONObject(read(conn.getInputStream())), message.id, body);
        } catch (IOException e) {
            throw new RequestFailure(new MWRequestError(MWRequestError.ERROR_NETWORK, String.valueOf(e), e));
        } catch (JSONException e) {
            throw new RequestFailure(new MWRequestError(MWRequestError.ERROR_BAD_RESPONSE, String.valueOf(e), e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Matches whose offsets do not fit the body are left out, since they cannot be shown.
     */
    private static ArrayList<MWMatch> parseMatches(JSONObject o, String messageId, String body) throws JSONException {
        JSONArray array = o.getJSONArray(MATCHES);
        ArrayList<MWMatch> matches = new ArrayList<MWMatch>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            int start = m.getInt(START);
            int end = m.getInt(END);
            JSONObject mw = m.getJSONObject(MAGICWORD);
            MagicWord magicWord = new MagicWord(mw.getString(MAGICWORD_ID), mw.getString(MAGICWORD_URL));
            if (start < 0 || end <= start || end > body.length()) {
                Log.w(TAG, "Match [" + start + ", " + end + ") outside the body of " + messageId);
                continue;
            }
            String match = m.optString(MATCH, body.substring(start, end));
            matches.add(new MWMatch(messageId, start, end, match, magicWord));
        }
        return matches;
    }

    /**
     * Stores the matches and then the message, in one transaction, so a message counts as
     * processed only together with its matches. A storage error is logged; the matches are
     * reported all the same.
     */
    private static void store(MWStorageHandler storage, MWMessage message, ArrayList<MWMatch> matches) {
        try {
            SQLiteDatabase db = storage.getWritableDatabase();
            db.beginTransaction();
            try {
                if (!storage.storeMWMatches(matches)) {
                    Log.w(TAG, "Not all matches of " + message.id + " were stored");
                }
                if (!storage.storeMWMessage(message)) {
                    Log.w(TAG, "Message " + message.id + " was not stored");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot store the matches of " + message.id, e);
        }
    }

    /**
     * @return the base url without a trailing slash, or null when the meta-data is missing
     */
    private static String getServerUrl(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null && ai.metaData.get(META_SERVER_URL) != null) {
                String url = String.valueOf(ai.metaData.get(META_SERVER_URL)).trim();
                while (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                return url;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found", e);
        }
        return null;
    }

    private static String readErrorDescription(HttpURLConnection conn) {
        try {
            InputStream es = conn.getErrorStream();
            if (es != null) {
                String text = read(es);
                try {
                    return new JSONObject(text).optString(ERROR_DESCRIPTION, text);
                } catch (JSONException e) {
                    return text;
                }
            }
            return conn.getResponseMessage();
        } catch (IOException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private MWManagerListener[] getListeners() {
        synchronized (listeners) {
            return listeners.toArray(new MWManagerListener[listeners.size()]);
        }
    }

    private void postMessageProcessed(final MWMessage message, final ArrayList<MWMatch> matches) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MWManagerListener listener : getListeners()) {
                    listener.onMessageProcessed(message.id, message.conversationId, matches);
                }
            }
        });
    }

    private void postRequestFinished(final MWRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MWManagerListener listener : getListeners()) {
                    listener.onRequestFinished(request);
                }
            }
        });
    }

    private void postRequestFailed(final MWRequest request, final MWRequestError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MWManagerListener listener : getListeners()) {
                    listener.onRequestFailed(request, request.message.id, error);
                }
            }
        });
    }

    /**
     * A failed request and the error to report.
     */
    private static final class RequestFailure extends Exception {
        final MWRequestError error;

        RequestFailure(MWRequestError error) {
            super(error.message);
            this.error = error;
        }
    }
}
