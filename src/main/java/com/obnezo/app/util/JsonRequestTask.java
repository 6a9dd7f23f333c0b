package com.obnezo.app.util;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets one JSON object with an HTTP GET, off the main thread, and hands it to its listener on the
 * main thread (unless cancelled). For the outside services the screens ask directly (YouTube
 * search, places); the messaging server is the SDK's.
 */
public class JsonRequestTask extends AsyncTask<Void, Void, JSONObject> {
    private static final String TAG = "app_JsonRequestTask";

    private static final int TIMEOUT_MS = 15000;

    /**
     * Gets the outcome of a request, on the main thread.
     */
    public interface Listener {
        /**
         * @param status the HTTP status, 0 if there was no answer
         * @param json   the answer's JSON object (also of an error answer), or null if it had none
         */
        void onJsonResult(int status, JSONObject json);
    }

    private final String url;
    private final Listener listener;
    private int status;

    public JsonRequestTask(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Starts the request on the thread pool, so that it does not wait behind other tasks.
     *
     * @return this task, to cancel it
     */
    public JsonRequestTask start() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return null;
            }
            String text = read(in);
            if (status >= 400) {
                Log.w(TAG, "GET " + url + ": " + status + " " + text);
            }
            return new JSONObject(text);
        } catch (IOException e) {
            Log.w(TAG, "GET " + url + ": " + e.toString());
            status = 0;
            return null;
        } catch (JSONException e) {
            Log.w(TAG, "GET " + url + ": not a JSON object: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        if (listener != null) {
            listener.onJsonResult(status, json);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
