/*
 * Builds a horizontal row from the audio_clip_view layout and shows an AudioClipItem's state in
 * it. setAudioClipItem picks the mark, its opacity and the spoken description from the state and
 * fills the progress bar and time text from position and duration, while setAvatar loads the
 * sender's picture as a circle. The view keeps no playback state of its own; a change shows only
 * when setAudioClipItem is called again with the item. All three constructors go through init,
 * which starts the view in the stopped look.
 */
package com.obnezo.app.audio;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnezo.app.R;
import com.obnezo.app.util.CircleTransform;
import com.squareup.picasso.Picasso;

/**
 * An audio clip in a chat row: the sender's avatar, a play or pause mark, how far it played and
 * its length. The whole view is the button (its click listener is the row's).
 */
public class AudioClipView extends LinearLayout {
    private static final String TAG = "app_AudioClipView";

    /**
     * Children of the inflated layout, found once in init.
     */
    private ImageView avatar;
    private ImageView state;
    private ProgressBar progress;
    private TextView time;

    public AudioClipView(Context context) {
        super(context);
        init(context);
    }

    public AudioClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Set before inflating so the layout's children line up left to right, centered
        // vertically.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflated with this view as parent and attached, so the layout's children become this
        // view's own.
        LayoutInflater.from(context).inflate(R.layout.audio_clip_view, this, true);
        avatar = (ImageView) findViewById(R.id.audio_avatar);
        state = (ImageView) findViewById(R.id.audio_state);
        progress = (ProgressBar) findViewById(R.id.audio_progress);
        time = (TextView) findViewById(R.id.audio_time);
        setClickable(true);
        // Starts as a clip not played yet: the play mark, an empty bar and no time text.
        setAudioClipItem(null);
    }

    /**
     * @param url the sender's avatar, or null for the placeholder
     */
    public void setAvatar(String url) {
        Picasso picasso = Picasso.with(getContext());
        // A pending load into this view is cancelled first so an earlier url cannot finish later
        // and replace the new picture when the view is reused.
        picasso.cancelRequest(avatar);
        // An empty url is treated like null and shows the placeholder without a request.
        if (TextUtils.isEmpty(url)) {
            avatar.setImageResource(R.drawable.avatar_placeholder);
            return;
        }
        picasso.load(url)
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .resizeDimen(R.dimen.audio_avatar_size, R.dimen.audio_avatar_size)
                .centerCrop()
                .transform(new CircleTransform())
                .into(avatar);
    }

    /**
     * Shows the clip's state.
     *
     * @param item the state, or null for a clip not played yet
     */
    public void setAudioClipItem(AudioClipItem item) {
        // A null item counts as a stopped clip with no position or duration.
        int clipState = item != null ? item.state : AudioClipItem.STATE_STOPPED;
        int description;
        switch (clipState) {
            case AudioClipItem.STATE_PLAYING:
                state.setImageResource(R.drawable.audio_pause);
                state.setAlpha(1f);
                description = R.string.app_audio_pause;
                break;
            // Preparing keeps the play mark but fades it; PAUSED and STOPPED fall to the default
            // and look the same.
            case AudioClipItem.STATE_PREPARING:
                state.setImageResource(R.drawable.audio_play);
                state.setAlpha(0.4f);
                description = R.string.app_audio_loading;
                break;
            default:
                state.setImageResource(R.drawable.audio_play);
                state.setAlpha(1f);
                description = R.string.app_audio_play;
                break;
        }
        // The description follows the state so accessibility services read what a tap will do.
        setContentDescription(getResources().getString(description));

        int duration = item != null ? item.duration : 0;
        int position = item != null ? item.position : 0;
        // The max is at least 1 so an unknown duration of 0 still gives a valid bar, and progress
        // is capped at it; duration 0 with position 300 gives max 1, progress 1.
        progress.setMax(Math.max(duration, 1));
        progress.setProgress(Math.min(position, Math.max(duration, 1)));
        // formatElapsedTime takes seconds, so milliseconds are divided by 1000: 95000 gives 01:35.
        // An unknown duration gives an empty length.
        String length = duration > 0 ? DateUtils.formatElapsedTime(duration / 1000) : "";
        // A stopped clip shows only its length; any other state shows position, then a slash and
        // the length, e.g. 12000 of 95000 as 00:12 / 01:35, or just 00:12 when the length is
        // unknown.
        time.setText(clipState == AudioClipItem.STATE_STOPPED
                ? length
                : DateUtils.formatElapsedTime(position / 1000) + (length.length() > 0 ? " / " + length : ""));
    }
}
