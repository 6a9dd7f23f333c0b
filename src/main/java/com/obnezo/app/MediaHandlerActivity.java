/*
 * Starts the camera or gallery app for a result and turns the answer into a reply intent for its
 * own caller. The type constant also serves as the request code, so onActivityResult can tell
 * which of the two answered. started and outputUri are saved in onSaveInstanceState, so a
 * recreated instance neither opens the app again nor loses track of the camera's file. The
 * camera's file is removed on cancel or when it is empty.
 */
package com.obnezo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.obnezo.app.util.MediaHandler;

import java.io.File;

/**
 * Gets one image for its caller, without a screen of its own. Extra "type": {@link #TYPE_CAMERA}
 * (32) takes a picture with the camera app, {@link #TYPE_GALLERY} (33) picks one from the gallery.
 * Answers RESULT_OK with the extras "mimetype" (String) and "uri" (Uri), else RESULT_CANCELED.
 */
public class MediaHandlerActivity extends AppCompatActivity {
    private static final String TAG = "app_MediaHandlerActivity";

    /**
     * These values also serve as request codes for startActivityForResult.
     */
    public static final int TYPE_CAMERA = 32;
    public static final int TYPE_GALLERY = 33;

    private static final String IMAGE_MIMETYPE = "image/jpeg";
    private static final String STATE_STARTED = "started";
    private static final String STATE_OUTPUT = "output";

    /** True once the camera or gallery was opened (kept across recreation). */
    private boolean started;
    /** The camera's output file, a file:// Uri. */
    private Uri outputUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean(STATE_STARTED);
            outputUri = savedInstanceState.getParcelable(STATE_OUTPUT);
        }
        // After recreation the camera or gallery is already open, and its answer arrives in
        // onActivityResult.
        if (started) {
            return;
        }

        // A missing extra reads as -1, which falls through to the default case and ends in
        // RESULT_CANCELED.
        int type = getIntent().getIntExtra("type", -1);
        switch (type) {
            case TYPE_CAMERA:
                started = launchCamera();
                break;
            case TYPE_GALLERY:
                started = launchGallery();
                break;
            default:
                Log.w(TAG, "Unknown type: " + type);
                break;
        }
        if (!started) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_STARTED, started);
        outState.putParcelable(STATE_OUTPUT, outputUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stays null for an unknown request code or a rejected answer, which the caller receives
        // as RESULT_CANCELED.
        Intent result = null;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TYPE_CAMERA:
                    result = getCameraResult();
                    break;
                case TYPE_GALLERY:
                    result = getGalleryResult(data);
                    break;
            }
        } else if (requestCode == TYPE_CAMERA) {
            deleteOutput();
        }

        if (result != null) {
            setResult(Activity.RESULT_OK, result);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The camera app writes into a new file of the app's external files folder (the cache
     * folder when there is no external storage), handed over as a file:// Uri (targetSdk 23).
     */
    private boolean launchCamera() {
        outputUri = MediaHandler.getInstance(this).getNewImageUri();
        // Null when MediaHandler could not provide a new file.
        if (outputUri == null) {
            Toast.makeText(this, getString(R.string.app_camera_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes into this file, so the camera result ignores the returned data intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        try {
            startActivityForResult(intent, TYPE_CAMERA);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "launchCamera: " + e.toString());
            // The file exists, but no camera app was found to fill it.
            deleteOutput();
            Toast.makeText(this, getString(R.string.app_camera_error), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private boolean launchGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // CATEGORY_OPENABLE asks only for content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, TYPE_GALLERY);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "launchGallery: " + e.toString());
            Toast.makeText(this, getString(R.string.app_gallery_error), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private Intent getCameraResult() {
        // File.length returns 0 for a missing file too, so one check covers both no file and an
        // empty one.
        if (outputUri == null || outputUri.getPath() == null || new File(outputUri.getPath()).length() == 0) {
            Log.w(TAG, "The camera wrote no picture to " + outputUri);
            deleteOutput();
            return null;
        }
        return newResult(IMAGE_MIMETYPE, outputUri);
    }

    private Intent getGalleryResult(Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            return null;
        }
        String mimeType = MediaHandler.getMimeType(uri, this);
        // A picked "video/mp4", or a type that cannot be read, is rejected, so the caller only
        // ever receives image types.
        if (mimeType == null || !mimeType.startsWith("image/")) {
            Log.w(TAG, "Not an image: " + uri + " (" + mimeType + ")");
            return null;
        }
        return newResult(mimeType, uri);
    }

    private static Intent newResult(String mimeType, Uri uri) {
        Intent intent = new Intent();
        // Passes on the read grant a gallery's content Uri came with.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("mimetype", mimeType);
        intent.putExtra("uri", uri);
        return intent;
    }

    private void deleteOutput() {
        if (outputUri != null) {
            MediaHandler.getInstance(this).deleteAttachmentUri(outputUri);
            // Cleared so a second call deletes nothing.
            outputUri = null;
        }
    }
}
