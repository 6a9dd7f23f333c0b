package com.obnezo.sdk.util;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Static helpers for values: initials, time strings, dialable characters and random values
 */
public final class ValueUtils {

    /**
     * Characters of {@link #getRandomString(int)}
     */
    private static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Used for random strings, which serve as generated passwords
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private ValueUtils() {
    }


    /**
     * Get the initials of a text: the first letter or digit of the first word, followed by the
     * first letter or digit of the last word when the text has more than one word. Words are
     * separated by white space; words without a letter or digit are skipped. The result is upper
     * case. For example "weekend trip to Rome" gives "WR" and "Team" gives "T".
     *
     * @param text - the text, may be null
     * @return the initials, an empty string when there are none, never null
     */
    public static String getInitials(String text) {
        if (text == null) {
            return "";
        }

        String first = null;
        String last = null;
        for (String word : text.trim().split("\\s+")) {
            String initial = getInitial(word);
            if (initial != null) {
                if (first == null) {
                    first = initial;
                } else {
                    last = initial;
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        if (first != null) {
            sb.append(first);
        }
        if (last != null) {
            sb.append(last);
        }
        return sb.toString().toUpperCase(Locale.getDefault());
    }


    /**
     * Format a time as an ISO 8601 string in UTC, e.g. "2015-03-01T13:45:10.250Z"
     *
     * @param millis - the time in milliseconds since the epoch
     * @return the UTC time string
     */
    public static String getUTCTimeString(long millis) {
        // SimpleDateFormat is not thread safe, so a new instance is used for every call
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }


    /**
     * Same as android.telephony.PhoneNumberUtils.isDialable(char)
     *
     * @param c - the character
     * @return true for the digits and '*', '#', '+' and the wild character 'N'
     */
    public static boolean isDialable(char c) {
        return (c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+' || c == 'N';
    }


    /**
     * @param t1 - the first time in milliseconds since the epoch
     * @param t2 - the second time in milliseconds since the epoch
     * @return true if both times fall on the same day of the local calendar (default time zone)
     */
    public static boolean isSameDay(long t1, long t2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(t1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(t2);
        return c1.get(Calendar.ERA) == c2.get(Calendar.ERA)
                && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }


    /**
     * Get a random int between 0 and max, both INCLUSIVE: randomInt(1) gives 0 or 1.
     *
     * @param max - the largest value that may be returned; 0 or less always gives 0
     * @return a random int from 0 to max
     */
    public static int randomInt(int max) {
        if (max <= 0) {
            return 0;
        }
        if (max == Integer.MAX_VALUE) {
            return ThreadLocalRandom.current().nextInt() & Integer.MAX_VALUE;
        }
        return ThreadLocalRandom.current().nextInt(max + 1);
    }


    /**
     * Get a random string of letters (a-z, A-Z) and digits, from a secure random source, e.g. for
     * a generated password
     *
     * @param length - the length of the string; 0 or less gives an empty string
     * @return the random string
     */
    public static String getRandomString(int length) {
        if (length <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(SECURE_RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }


    /**
     * @return the first letter or digit of the word (a full code point), or null if there is none
     */
    private static String getInitial(String word) {
        for (int i = 0; i < word.length(); ) {
            int cp = word.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) {
                return new String(Character.toChars(cp));
            }
            i += Character.charCount(cp);
        }
        return null;
    }
}
