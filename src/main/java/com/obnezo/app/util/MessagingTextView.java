package com.obnezo.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * The text of a chat message. Its links and magic words open on a tap (through its movement
 * method); a long press on them shows the message's menu only, the finger lifted after it does not
 * open the link as well.
 */
public class MessagingTextView extends TextView {
    private static final String TAG = "app_MessagingTextView";

    private boolean longPressed;

    public MessagingTextView(Context context) {
        super(context);
    }

    public MessagingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessagingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performLongClick() {
        longPressed = true;
        return super.performLongClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        } else if (action == MotionEvent.ACTION_UP && longPressed) {
            // The long press was handled: the gesture ends as cancelled, which opens nothing.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            longPressed = false;
            return true;
        }
        return super.onTouchEvent(event);
    }
}
