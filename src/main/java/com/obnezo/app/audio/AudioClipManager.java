package com.obnezo.app.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnezo.app.ChatItem;

import java.io.IOException;

/**
 * Plays the audio clips of the chat, one at a time, with a MediaPlayer that streams the
 * attachment's url. A tap on a clip starts it, pauses it, or goes on playing it; a tap on another
 * clip stops the first one. The state is kept in the item's AudioClipItem, and every change is
 * reported to the listener, on the main thread. Call from the main thread.
 */
public final class AudioClipManager
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "app_AudioClipManager";

    /**
     * How often the position is reported while a clip plays, in milliseconds.
     */
    static final long PROGRESS_INTERVAL_MS = 250;

    private static AudioClipManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioClipListener listener;
    private MediaPlayer player;
    private ChatItem current;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && current != null
                    && current.audioClipItem.state == AudioClipItem.STATE_PLAYING) {
                current.audioClipItem.position = player.getCurrentPosition();
                notifyModified(current);
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private AudioClipManager() {
    }

    public static synchronized AudioClipManager getInstance() {
        if (instance == null) {
            instance = new AudioClipManager();
        }
        return instance;
    }

    /**
     * @param listener the listener, or null for none
     */
    public void setAudioClipListener(AudioClipListener listener) {
        this.listener = listener;
    }

    /**
     * The user tapped the clip of the item.
     */
    public void onAudioClipClicked(ChatItem item) {
        if (item.audioClipItem == null) {
            item.audioClipItem = new AudioClipItem();
        }
        if (!isCurrent(item)) {
            stop();
            start(item);
            return;
        }

        AudioClipItem clip = item.audioClipItem;
        switch (clip.state) {
            case AudioClipItem.STATE_PLAYING:
                player.pause();
                clip.position = player.getCurrentPosition();
                clip.state = AudioClipItem.STATE_PAUSED;
                handler.removeCallbacks(progress);
                notifyModified(item);
                break;
            case AudioClipItem.STATE_PAUSED:
                player.start();
                clip.state = AudioClipItem.STATE_PLAYING;
                notifyModified(item);
                handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
                break;
            default:
                // Still loading: a second tap gives up.
                stop();
                break;
        }
    }

    /**
     * Stops playing and frees the player; the clips' states are reset without reports (the chat
     * is going away).
     */
    public void release() {
        handler.removeCallbacks(progress);
        releasePlayer();
        if (current != null) {
            current.audioClipItem.reset();
            current = null;
        }
    }

    /**
     * The same clip, also when the chat made a new item for its message.
     */
    private boolean isCurrent(ChatItem item) {
        if (current == null || player == null) {
            return false;
        }
        if (current != item && current.message.id.equals(item.message.id)) {
            item.audioClipItem = current.audioClipItem;
            current = item;
        }
        return current == item;
    }

    private void start(ChatItem item) {
        AudioClipItem clip = item.audioClipItem;
        current = item;
        clip.state = AudioClipItem.STATE_PREPARING;
        clip.position = 0;
        notifyModified(item);

        String url = item.message.attachment != null ? item.message.attachment.url : null;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + url, e);
            fail(0, 0, e);
        }
    }

    private void stop() {
        handler.removeCallbacks(progress);
        releasePlayer();
        if (current != null) {
            ChatItem item = current;
            current = null;
            item.audioClipItem.reset();
            notifyModified(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player || current == null) {
            return;
        }
        AudioClipItem clip = current.audioClipItem;
        clip.duration = Math.max(0, mp.getDuration());
        mp.start();
        clip.state = AudioClipItem.STATE_PLAYING;
        notifyModified(current);
        handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
        if (mp == player) {
            fail(what, extra, null);
        }
        return true;
    }

    private void fail(int what, int extra, Exception e) {
        ChatItem item = current;
        stop();
        if (item != null && listener != null) {
            listener.onAudioClipError(item, what, extra, e);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void notifyModified(ChatItem item) {
        if (listener != null) {
            listener.onAudioClipModified(item);
        }
    }
}
