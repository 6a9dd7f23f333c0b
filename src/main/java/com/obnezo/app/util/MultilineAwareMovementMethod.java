package com.obnezo.app.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Opens the link under the finger, like LinkMovementMethod, but only when the finger is on the
 * text of a line: a tap in the empty part of a short line, or below the last line, does not open a
 * link that happens to end that line (LinkMovementMethod takes the nearest character there).
 * Touches that hit no link are left to the view, so a long press on the text still works.
 */
public class MultilineAwareMovementMethod extends LinkMovementMethod {
    private static final String TAG = "app_MultilineAwareMovementMethod";

    private static MultilineAwareMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new MultilineAwareMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return false;
        }

        ClickableSpan span = findSpan(widget, buffer, event);
        if (span == null) {
            Selection.removeSelection(buffer);
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            Selection.removeSelection(buffer);
            span.onClick(widget);
        } else {
            Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
        }
        return true;
    }

    /**
     * @return the link under the touch, or null when the touch is beside the text of its line
     */
    private static ClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        if (y < 0 || y > layout.getHeight()) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
