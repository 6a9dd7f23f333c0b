package com.obnezo.app.audio;

import com.obnezo.app.ChatItem;

/**
 * Hears AudioClipManager's playback of a chat item's audio clip, on the main thread.
 */
public interface AudioClipListener {

    /**
     * The clip's state or position changed; its row should be redrawn.
     */
    void onAudioClipModified(ChatItem item);

    /**
     * The clip can't be played.
     *
     * @param what  MediaPlayer's error code, or 0 when the clip could not be opened
     * @param extra MediaPlayer's extra code, or 0
     * @param e     the exception when the clip could not be opened, else null
     */
    void onAudioClipError(ChatItem item, int what, int extra, Exception e);
}
