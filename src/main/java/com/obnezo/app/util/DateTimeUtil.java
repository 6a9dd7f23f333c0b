package com.obnezo.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.obnezo.app.R;
import com.obnezo.sdk.util.ValueUtils;

import java.util.Calendar;

/**
 * Dates as the conversation screens show them.
 */
public final class DateTimeUtil {
    private static final String TAG = "app_DateTimeUtil";

    private DateTimeUtil() {
    }

    /**
     * @param time         the time, in milliseconds since the epoch
     * @param res          the resources for "Today" and "Yesterday"
     * @param context      the context for the device's date and time formats
     * @param timeForToday true to give a time of today as its time of day (the conversation
     *                     list), false to give it as "Today" (the chat's date headers)
     * @return "Today" (or the time of day), "Yesterday", or the date; the year only when it is
     * not the current one
     */
    public static String getConversationsDateString(long time, Resources res, Context context,
            boolean timeForToday) {
        long now = System.currentTimeMillis();
        if (ValueUtils.isSameDay(time, now)) {
            return timeForToday
                    ? DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME)
                    : res.getString(R.string.app_date_today);
        }

        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(now);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (ValueUtils.isSameDay(time, yesterday.getTimeInMillis())) {
            return res.getString(R.string.app_date_yesterday);
        }

        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            flags |= DateUtils.FORMAT_NO_YEAR;
        } else {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }
}
