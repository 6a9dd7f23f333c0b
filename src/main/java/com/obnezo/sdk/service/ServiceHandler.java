/*
 * A base for the service's handlers that run on a given Looper. handleMessage wraps each
 * subclass's handleRequestMessage with a processing flag that isProcessing exposes. Shared helpers
 * classify auth errors, report request failures, read asset or content data, downscale images to
 * JPEG and check connectivity. A failure is written into the incoming message's own bundle under
 * "requesterror", together with a "status" int, and that bundle is sent to the request's receiver
 * under the request id.
 */
package com.obnezo.sdk.service;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.server.ResponseData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

abstract class ServiceHandler extends Handler {

    AppService service;
    String tag;
    /**
     * True only while a message is being handled on the looper thread.
     */
    private boolean processing;

    ServiceHandler(AppService service, Looper looper, String tag) {
        super(looper);
        this.service = service;
        this.tag = tag;
    }

    @Override
    public void handleMessage(Message msg) {
        processing = true;
        handleRequestMessage(msg);
        processing = false;
    }

    boolean isProcessing() {
        return processing;
    }

    void destroy() {
    }

    /**
     * Type -14, the code handleNotLoggedIn uses, always counts as an auth error. For HTTP 400 the
     * server error decides. Every other type counts as no auth error.
     */
    final boolean checkAuthError(ResponseData resp) {
        boolean authError;

        switch (resp.type) {
            case -14:
                // access token has problem
                authError = true;
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                authError = resp.serverError.isAuthError();
                break;
            default:
                authError = false;
                break;
        }
        Log.w(tag, "checkAuthError: " + authError);
        return authError;
    }

    final boolean checkBlocked(ResponseData resp) {
        return false;
    }

    final void handleNotLoggedIn(AppRequest req, Message msg) {
        final String error = "User is not logged in, please login first";
        // Reports failure with code -14, which checkAuthError treats as an auth error when the
        // same code appears in a response.
        handleFailed(req, -14, error, msg);
    }

    /**
     * Every failure path puts a RequestError under "requesterror" in the message's own bundle and
     * reports STATUS_FAILED.
     */
    final void handleFailed(AppRequest req, int error, String errorMessage, Message msg) {
        Bundle b = msg.getData();
        b.putParcelable("requesterror", new RequestError(error, errorMessage, null, null));
        notifyListener(AppRequest.STATUS_FAILED, req, msg);
    }

    final void handleFailed(AppRequest req, int error, Throwable throwable, Message msg) {
        Bundle b = msg.getData();
        // The throwable's message becomes the error text, or null when no throwable is given.
        b.putParcelable("requesterror", new RequestError(error, throwable != null ? throwable.getMessage() : null, throwable, null));
        notifyListener(AppRequest.STATUS_FAILED, req, msg);
    }

    final void handleFailed(AppRequest req, int error, ResponseData resp, Message msg) {
        // Delegates with the auth check enabled, so a failed response can also notify the service
        // of an auth error.
        handleFailed(req, error, resp, msg, true);
    }

    final void handleFailed(AppRequest req, int error, ResponseData resp, Message msg, boolean checkAuthError) {
        // The auth check runs before the listener is told, so the service hears of the auth error
        // first.
        if (checkAuthError && checkAuthError(resp)) {
            // we got auth error here, notify service
            service.notifyAuthError();
        }
        Bundle b = msg.getData();
        b.putParcelable("requesterror", new RequestError(error, resp.message, resp.exception, resp.serverError));
        notifyListener(AppRequest.STATUS_FAILED, req, msg);
    }

    final void notifyListener(int status, AppRequest req, Message msg) {
        // With no receiver nothing is sent, though any error already put in the bundle stays
        // there.
        if (req.receiver != null) {
            Bundle b = msg.getData();
            b.putInt("status", status);
            req.receiver.send(req.id, b);
        }
    }

    abstract void handleRequestMessage(Message msg);

    byte[] loadAssetData(String asset) throws IOException, SecurityException, OutOfMemoryError {
        InputStream ims = service.getAssets().open(asset);
        return loadData(ims);
    }

    byte[] loadUriData(String uri) throws IOException, SecurityException, OutOfMemoryError {
        final ContentResolver cr= service.getContentResolver();
        return loadData(cr.openInputStream(Uri.parse(uri)));
    }

    byte[] loadImageData(String uri, final int maxLength) throws IOException,
            SecurityException, OutOfMemoryError {
        final ContentResolver cr = service.getContentResolver();
        return compressImageData(cr.openInputStream(Uri.parse(uri)), maxLength);
    }

    /**
     * Decodes the image, shrinks it so its longer side is at most maxLength while keeping the
     * aspect ratio, and re-encodes it as JPEG at quality 80. The stream is closed even if decoding
     * throws.
     */
    private byte[] compressImageData(InputStream in, final int maxLength) throws IOException,
            SecurityException, OutOfMemoryError {
        if (in == null) {
            throw new IOException("Inputstream is null in compressImageData");
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Could not create bitmap from input stream in compressImageData");
        }
        if (maxLength > 0) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // For example, 4000x3000 with maxLength 1000 takes the width branch: s is 4.0, h is
            // round(3000/4), which is 750, and w is 1000. A square image takes the height branch.
            if (h >= w && h > maxLength) {
                float s = (float)h / (float)maxLength;
                w = Math.round(w / s);
                h = maxLength;
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
            } else if (w > h && w > maxLength) {
                float s = (float)w / (float)maxLength;
                h = Math.round(h / s);
                w = maxLength;
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
            }
        }

        // When maxLength is 0 or less, or the image already fits, no scaling happens, but the
        // bitmap is still re-encoded. The 2048-byte buffer is only a starting size and grows as
        // needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();

    }

    private byte[] loadData(InputStream is) throws IOException, SecurityException, OutOfMemoryError {
        if (is == null) {
            throw new IOException("Inputstream is null");
        }
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len;
            // Reads 1 KB chunks until end of stream, so the whole content is held in memory at
            // once.
            while ((len = is.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        return byteBuffer.toByteArray();
    }



    boolean checkNetworkConnection(AppRequest req, Message msg) {
        // check network
        if (this.isNetworkAvailable()) {
            return true;
        } else {
            // Reports failure with code -11 and returns false, so callers can stop before any
            // network work.
            this.handleFailed(req, -11, "checkNetworkConnection failed.", msg);
            return false;
        }
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself as connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
