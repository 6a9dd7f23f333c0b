package com.obnezo.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obnezo.app.util.DateTimeUtil;

/**
 * The date label that floats over the top of the chat while the user scrolls: it shows the day of
 * the topmost message and goes away a moment after the scrolling stops.
 */
public class ChatDateView extends TextView {
    private static final String TAG = "app_ChatDateView";

    /**
     * How long the label stays after the last scroll, in milliseconds.
     */
    static final long HIDE_DELAY_MS = 1500;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public ChatDateView(Context context) {
        super(context);
    }

    public ChatDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The list scrolled.
     *
     * @param createdOn        the time of the topmost message shown
     * @param firstVisibleItem the list position on top; 1 is the first message, whose own date
     *                         header is in sight, so the label is not needed there
     * @param res              the resources for the date's words
     */
    public void notifyScroll(long createdOn, int firstVisibleItem, Resources res) {
        removeCallbacks(hide);
        if (firstVisibleItem <= 1) {
            setVisibility(View.GONE);
            return;
        }
        setText(DateTimeUtil.getConversationsDateString(createdOn, res, getContext(), false));
        setVisibility(View.VISIBLE);
        postDelayed(hide, HIDE_DELAY_MS);
    }

    /**
     * Hides the label now.
     */
    public void close() {
        removeCallbacks(hide);
        setVisibility(View.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hide);
        super.onDetachedFromWindow();
    }
}
