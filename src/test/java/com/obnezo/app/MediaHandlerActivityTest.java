/*
 * Tests MediaHandlerActivity by starting it with a "type" extra and playing the app it launches:
 * each test reads the started intent, writes a file or picks one, and feeds a result back through
 * receiveResult. The camera path needs FakeMediaProvider, registered under the "media" authority
 * in setUp, which records every file passed to its "scan_file" call; the test finds the camera's
 * output file in that list by position, so the second camera start in a test is scanned.get(1).
 * Outcomes are read from the activity's result code and the "mimetype" and "uri" extras of its
 * result intent.
 */
package com.obnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * MediaHandlerActivity with the camera and gallery apps played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaHandlerActivityTest {

    /**
     * setup runs the activity through create, start and resume, so it has already launched the
     * camera or gallery when this returns.
     */
    private static MediaHandlerActivity start(int type) {
        Intent intent = new Intent().putExtra("type", type);
        return Robolectric.buildActivity(MediaHandlerActivity.class, intent).setup().get();
    }

    /**
     * The system's media store, as far as a camera intent needs it: Android 11 and up hands an
     * app of targetSdk 23 the file:// output Uri to the media store to scan first.
     */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Files in the order they were scanned, one per call.
         */
        final List<File> scanned = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            // Only "scan_file" is served; any other method gets an empty bundle.
            if ("scan_file".equals(method)) {
                scanned.add(new File(arg));
                b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
            }
            return b;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations aren't used by these tests and answer null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private FakeMediaProvider mediaStore;

    @Before
    public void setUp() {
        // Registered afresh before each test, so the scanned list starts empty.
        mediaStore = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    }

    @Test
    public void aPictureFromTheCameraComesBackAsAFileUri() throws Exception {
        MediaHandlerActivity media = start(MediaHandlerActivity.TYPE_CAMERA);
        ShadowActivity.IntentForResult camera = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The file the app named, in its own folder.
        assertEquals(1, mediaStore.scanned.size());
        File file = mediaStore.scanned.get(0);
        Uri output = Uri.fromFile(file);
        // The file lies in the app's own external files folder or its cache folder.
        assertTrue(file.getPath(), file.getPath().startsWith(media.getExternalFilesDir(null).getPath())
                || file.getPath().startsWith(media.getCacheDir().getPath()));

        // Writes a few bytes so the file isn't empty; an empty one makes the activity cancel, as
        // the next test shows.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff});
        }
        // The camera answers without data; the activity relies on the file it named.
        shadowOf(media).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertTrue(media.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(media).getResultCode());
        Intent result = shadowOf(media).getResultIntent();
        assertEquals("image/jpeg", result.getStringExtra("mimetype"));
        assertEquals(output, result.getParcelableExtra("uri"));
    }

    @Test
    public void aCancelledCameraOrOneThatWroteNothingLeavesNoFile() {
        MediaHandlerActivity media = start(MediaHandlerActivity.TYPE_CAMERA);
        ShadowActivity.IntentForResult camera = shadowOf(media).getNextStartedActivityForResult();
        File file = mediaStore.scanned.get(0);
        // On cancel the activity deletes the file it had named.
        shadowOf(media).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(media).getResultCode());
        assertFalse(file.exists());

        // RESULT_OK, but the named file stayed empty.
        media = start(MediaHandlerActivity.TYPE_CAMERA);
        camera = shadowOf(media).getNextStartedActivityForResult();
        // The second camera start in this test is the second file scanned.
        file = mediaStore.scanned.get(1);
        shadowOf(media).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // RESULT_OK with an empty file still ends as RESULT_CANCELED, and the file is deleted.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(media).getResultCode());
        assertFalse(file.exists());
    }

    @Test
    public void anImageFromTheGalleryComesBackWithItsType() throws Exception {
        MediaHandlerActivity media = start(MediaHandlerActivity.TYPE_GALLERY);
        ShadowActivity.IntentForResult gallery = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());

        File cat = new File(media.getCacheDir(), "cat.png");
        // One byte, not an image; the test still expects image/png for this .png file.
        java.nio.file.Files.write(cat.toPath(), new byte[]{1});
        Uri picked = Uri.fromFile(cat);
        shadowOf(media).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(Activity.RESULT_OK, shadowOf(media).getResultCode());
        Intent result = shadowOf(media).getResultIntent();
        assertEquals("image/png", result.getStringExtra("mimetype"));
        // The picked uri is passed back unchanged.
        assertEquals(picked, result.getParcelableExtra("uri"));
    }

    @Test
    public void anUnknownTypeIsCancelled() {
        // A type the activity doesn't handle ends it at once with RESULT_CANCELED.
        MediaHandlerActivity media = start(7);
        assertTrue(media.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(media).getResultCode());
    }
}
