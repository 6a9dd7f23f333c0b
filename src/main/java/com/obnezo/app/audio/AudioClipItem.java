package com.obnezo.app.audio;

/**
 * The playback state of one audio clip, as AudioClipManager keeps it and AudioClipView shows it.
 */
public class AudioClipItem {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;

    public int state = STATE_STOPPED;

    /**
     * Where playback is, in milliseconds.
     */
    public int position;

    /**
     * The length of the clip in milliseconds, 0 until it is known.
     */
    public int duration;

    public AudioClipItem() {
    }

    void reset() {
        state = STATE_STOPPED;
        position = 0;
    }
}
