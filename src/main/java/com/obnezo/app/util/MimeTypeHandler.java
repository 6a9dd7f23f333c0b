package com.obnezo.app.util;

import android.content.Context;

import java.util.Locale;

/**
 * Tells which kind of media an attachment's mime type names: by its top-level type ("audio/mp4" is
 * audio), ignoring case and parameters ("audio/ogg; codecs=opus"), plus the few container types
 * that are filed under "application/". A null or unknown type is none of them.
 */
public class MimeTypeHandler {
    private static final String TAG = "app_MimeTypeHandler";

    private static final String[] AUDIO_APPLICATION_TYPES = {"application/ogg"};
    private static final String[] VIDEO_APPLICATION_TYPES = {
            "application/x-mpegurl", "application/vnd.apple.mpegurl", "application/dash+xml"};

    /**
     * @param context the chat's context; the checks need nothing from it
     */
    public MimeTypeHandler(Context context) {
    }

    public boolean isAudioMimeType(String mimeType) {
        return is(mimeType, "audio/", AUDIO_APPLICATION_TYPES);
    }

    public boolean isVideoMimeType(String mimeType) {
        return is(mimeType, "video/", VIDEO_APPLICATION_TYPES);
    }

    public boolean isImageMimeType(String mimeType) {
        return is(mimeType, "image/", new String[0]);
    }

    private static boolean is(String mimeType, String prefix, String[] others) {
        String type = normalize(mimeType);
        if (type == null) {
            return false;
        }
        if (type.startsWith(prefix) && type.length() > prefix.length()) {
            return true;
        }
        for (String other : others) {
            if (other.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the type in lower case without parameters, or null
     */
    private static String normalize(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int semicolon = mimeType.indexOf(';');
        String type = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim();
        return type.length() == 0 ? null : type.toLowerCase(Locale.US);
    }
}
