/*
 * Plays one video from the intent's url in a VideoView, with a progress bar until the player is
 * prepared and an error text if playback fails. onCreate builds the screen and starts playback,
 * seeking first when a saved position exists. onPause records the position and pauses, onResume
 * seeks back to it and restarts, onSaveInstanceState carries the same value across recreation, and
 * onDestroy stops playback. The field position, in milliseconds as VideoView reports it, is the
 * one value these lifecycle methods share.
 */
package com.obnezo.app;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays the video of a video attachment (extra "url") under a title (extra "title", the
 * conversation's), with the platform's playback controls. Playback goes on where it was after the
 * screen is made again.
 */
public class VideoActivity extends AppCompatActivity {
    private static final String TAG = "app_VideoActivity";

    /**
     * Bundle key for the playback position, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_POSITION = "position";

    /**
     * Stays null when onCreate finishes early without a url, and is set back to null in onDestroy,
     * so every later lifecycle method checks it.
     */
    private VideoView videoView;
    /**
     * Last known playback position in milliseconds; 0 means play from the beginning, so neither
     * onCreate nor onResume seeks.
     */
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        // Without a url there is nothing to play; the activity closes before any layout is set,
        // which leaves videoView null.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        setContentView(R.layout.video_activity);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the saved position is restored so the seek below picks up where
        // playback was, e.g. 42000 resumes at 0:42.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION);
        }

        final View progress = findViewById(R.id.progressbar);
        final TextView error = (TextView) findViewById(R.id.video_error);
        videoView = (VideoView) findViewById(R.id.video);
        // The controller is anchored to the video view so its play, pause and seek bar appear over
        // the video.
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progress.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "Cannot play, error " + what + "/" + extra);
                progress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                // Handled here: no system dialog.
                return true;
            }
        });
        // The spinner shows from here until onPrepared or onError hides it.
        progress.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(url));
        // Only a positive position is sought; a fresh start at 0 plays from the beginning.
        if (position > 0) {
            videoView.seekTo(position);
        }
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // The position is read before pausing so onResume and onSaveInstanceState both see
            // where the user stopped.
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isPlaying check avoids seeking and restarting while playback already runs.
        if (videoView != null && position > 0 && !videoView.isPlaying()) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                val = true;
                break;

            default:
                val = super.onOptionsItemSelected(item);
                break;
        }
        return val;
    }

    @Override
    public void onDestroy() {
        if (videoView != null) {
            // Playback stops with the activity, and the cleared field tells any later call that
            // the view is gone.
            videoView.stopPlayback();
            videoView = null;
        }
        super.onDestroy();
    }
}
