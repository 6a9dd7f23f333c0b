package com.obnezo.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the attachments the user makes with the camera: new files for a picture or a video
 * (file:// Uris, which the camera app writes to or the app copies into), their mime types, the
 * gallery and the removal of a file that was not sent.
 * <p>
 * New files go into the app's external files folder (Pictures or Movies), else its external cache
 * folder, else its cache folder. Only files in these folders are ever deleted.
 */
public class MediaHandler {
    private static final String TAG = "app_MediaHandler";

    private static MediaHandler instance;

    private final Context context;

    private MediaHandler(Context context) {
        this.context = context;
    }

    public static synchronized MediaHandler getInstance(Context context) {
        if (instance == null) {
            instance = new MediaHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return a file:// Uri of a new, empty .jpg file, or null if none could be made
     */
    public Uri getNewImageUri() {
        return newFileUri(Environment.DIRECTORY_PICTURES, "IMG_", ".jpg");
    }

    /**
     * @return a file:// Uri of a new, empty .mp4 file, or null if none could be made
     */
    public Uri getNewVideoUri() {
        return newFileUri(Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
    }

    /**
     * Deletes the file of a Uri got from {@link #getNewImageUri()} or {@link #getNewVideoUri()}.
     * Any other Uri is left alone.
     */
    public void deleteAttachmentUri(Uri uri) {
        File file = getOwnFile(uri);
        if (file == null) {
            Log.w(TAG, "Not an attachment file of the app, not deleted: " + uri);
            return;
        }
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Cannot delete " + file);
        }
    }

    /**
     * The mime type of the content at the Uri: the content provider's type for a content:// Uri;
     * for a file the type of its extension, also while the file is still empty (a destination that
     * a copy fills afterwards), else of its image data.
     *
     * @return the mime type, or null if there is no content or its type is unknown
     */
    public static String getMimeType(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String type = context.getContentResolver().getType(uri);
            return TextUtils.isEmpty(type) ? getExtensionMimeType(uri.toString()) : type;
        }
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            if (uri.getPath() == null) {
                return null;
            }
            File file = new File(uri.getPath());
            String type = getExtensionMimeType(file.getName());
            if (type == null && file.isFile() && file.length() > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                type = options.outMimeType;
            }
            return type;
        }
        return getExtensionMimeType(uri.toString());
    }

    /**
     * Makes a file of the app's own folders known to the media store, so that the gallery shows
     * it. Any other Uri is left alone.
     */
    public static void addUriToGallery(Context context, Uri uri) {
        File file = getInstance(context).getOwnFile(uri);
        if (file == null || !file.isFile()) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getPath()},
                new String[]{getMimeType(uri, context)}, null);
    }

    /**
     * @return true if documents can be opened through the system's document provider
     * (ACTION_OPEN_DOCUMENT) with persistable grants, i.e. from API 19 on
     */
    public static boolean isMediaProviderSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    private static String getExtensionMimeType(String name) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        if (TextUtils.isEmpty(ext)) {
            int dot = name.lastIndexOf('.');
            ext = dot >= 0 ? name.substring(dot + 1) : null;
        }
        if (TextUtils.isEmpty(ext)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
    }

    private Uri newFileUri(String type, String prefix, String suffix) {
        File dir = getDir(type);
        if (dir == null) {
            Log.w(TAG, "No folder for a new " + suffix + " file");
            return null;
        }
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()) + "_";
        try {
            return Uri.fromFile(File.createTempFile(name, suffix, dir));
        } catch (IOException e) {
            Log.w(TAG, "newFileUri: " + e.toString());
            return null;
        }
    }

    private File getDir(String type) {
        File[] candidates = {
                context.getExternalFilesDir(type), context.getExternalCacheDir(), context.getCacheDir()
        };
        for (File dir : candidates) {
            if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
                return dir;
            }
        }
        return null;
    }

    /**
     * @return the file of a file:// Uri inside one of the app's folders for new files, else null
     */
    private File getOwnFile(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        File file = new File(uri.getPath());
        File[] dirs = {
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                context.getExternalCacheDir(), context.getCacheDir()
        };
        try {
            String parent = file.getCanonicalFile().getParent();
            for (File dir : dirs) {
                if (dir != null && dir.getCanonicalPath().equals(parent)) {
                    return file;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "getOwnFile: " + e.toString());
        }
        return null;
    }
}
