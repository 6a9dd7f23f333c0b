package com.obnezo.app.emojis;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

/**
 * Makes the emojis of a message stand out: each emoji, with what joins it to one picture
 * (variation selectors, skin tones, zero-width joiners, flag pairs, keycaps), gets the given size.
 */
public final class EmojiHandler {
    private static final String TAG = "app_EmojiHandler";

    private static final int VARIATION_TEXT = 0xFE0E;
    private static final int VARIATION_EMOJI = 0xFE0F;
    private static final int ZERO_WIDTH_JOINER = 0x200D;
    private static final int KEYCAP = 0x20E3;

    private EmojiHandler() {
    }

    /**
     * @param context the context of the text
     * @param text    the text; spans are added to it
     * @param size    the emoji size in pixels
     */
    public static void addEmojis(Context context, SpannableString text, float size) {
        int px = Math.round(size);
        int length = text.length();
        int i = 0;
        while (i < length) {
            int cp = Character.codePointAt(text, i);
            int next = i + Character.charCount(cp);
            boolean emoji = isEmoji(cp) || isKeycapStart(text, cp, next)
                    || (next < length && Character.codePointAt(text, next) == VARIATION_EMOJI);
            if (emoji && !(next < length && Character.codePointAt(text, next) == VARIATION_TEXT)) {
                int end = endOfSequence(text, cp, next);
                text.setSpan(new AbsoluteSizeSpan(px), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end;
            } else {
                i = next;
            }
        }
    }

    /**
     * @return where the picture that starts with first (ending at next) ends
     */
    private static int endOfSequence(CharSequence text, int first, int next) {
        int length = text.length();
        int end = next;
        boolean flag = isRegionalIndicator(first);
        while (end < length) {
            int cp = Character.codePointAt(text, end);
            int after = end + Character.charCount(cp);
            if (cp == VARIATION_EMOJI || cp == KEYCAP || isSkinTone(cp) || isTag(cp)) {
                end = after;
            } else if (flag && isRegionalIndicator(cp)) {
                // A flag is a pair of regional indicators.
                end = after;
                flag = false;
            } else if (cp == ZERO_WIDTH_JOINER && after < length
                    && isEmoji(Character.codePointAt(text, after))) {
                int joined = Character.codePointAt(text, after);
                end = after + Character.charCount(joined);
            } else {
                break;
            }
        }
        return end;
    }

    private static boolean isKeycapStart(CharSequence text, int cp, int next) {
        if (!((cp >= '0' && cp <= '9') || cp == '#' || cp == '*')) {
            return false;
        }
        int i = next;
        if (i < text.length() && text.charAt(i) == VARIATION_EMOJI) {
            i++;
        }
        return i < text.length() && text.charAt(i) == KEYCAP;
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)
                || (cp >= 0x2600 && cp <= 0x27BF)
                || cp == 0x231A || cp == 0x231B || cp == 0x2328 || cp == 0x23CF
                || (cp >= 0x23E9 && cp <= 0x23F3) || (cp >= 0x23F8 && cp <= 0x23FA)
                || (cp >= 0x2B05 && cp <= 0x2B07) || cp == 0x2B1B || cp == 0x2B1C
                || cp == 0x2B50 || cp == 0x2B55
                || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    private static boolean isSkinTone(int cp) {
        return cp >= 0x1F3FB && cp <= 0x1F3FF;
    }

    private static boolean isTag(int cp) {
        return cp >= 0xE0020 && cp <= 0xE007F;
    }
}
