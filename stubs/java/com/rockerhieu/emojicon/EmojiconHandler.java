/*
 * Stand-in for com.rockerhieu.emojicon.EmojiconHandler of the Emojicon library (fork), which is not
 * served: finds emoji in text (getEmojiIconAndLength, containsEmoji) and marks them with a size span.
 * There is no emoji art: an emoji is drawn as text, at the emoji size.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

import java.util.HashMap;
import java.util.Map;

public final class EmojiconHandler {

    private static final int ZERO_WIDTH_JOINER = 0x200D;
    private static final int VARIATION_SELECTOR_TEXT = 0xFE0E;
    private static final int VARIATION_SELECTOR_EMOJI = 0xFE0F;
    private static final int COMBINING_KEYCAP = 0x20E3;

    /**
     * Code point ranges (first, last) taken as the start of an emoji.
     */
    private static final int[][] EMOJI_RANGES = {
            {0x00A9, 0x00A9}, {0x00AE, 0x00AE}, {0x203C, 0x203C}, {0x2049, 0x2049},
            {0x2122, 0x2122}, {0x2139, 0x2139}, {0x2194, 0x2199}, {0x21A9, 0x21AA},
            {0x231A, 0x231B}, {0x2328, 0x2328}, {0x23CF, 0x23CF}, {0x23E9, 0x23F3},
            {0x23F8, 0x23FA}, {0x24C2, 0x24C2}, {0x25AA, 0x25AB}, {0x25B6, 0x25B6},
            {0x25C0, 0x25C0}, {0x25FB, 0x25FE}, {0x2600, 0x27BF}, {0x2934, 0x2935},
            {0x2B05, 0x2B07}, {0x2B1B, 0x2B1C}, {0x2B50, 0x2B50}, {0x2B55, 0x2B55},
            {0x3030, 0x3030}, {0x303D, 0x303D}, {0x3297, 0x3297}, {0x3299, 0x3299},
            {0x1F004, 0x1F004}, {0x1F0CF, 0x1F0CF}, {0x1F170, 0x1F251}, {0x1F300, 0x1F64F},
            {0x1F680, 0x1F6FF}, {0x1F7E0, 0x1F7EB}, {0x1F90C, 0x1F9FF}, {0x1FA70, 0x1FAFF},
    };

    /**
     * Drawable ids looked up by emoji name, 0 where the app has no such drawable.
     */
    private static final Map<String, Integer> sIconCache = new HashMap<>();

    private EmojiconHandler() {
    }

    /**
     * An emoji found in text: the drawable that stands for it (0 when the text holds no emoji
     * there) and the number of chars it takes up.
     */
    public static class EmojiIconAndLength {
        public int icon;
        public int length;

        public EmojiIconAndLength(int icon, int length) {
            this.icon = icon;
            this.length = length;
        }
    }

    /**
     * Looks for an emoji starting at {@code index} of {@code text}, within the next {@code length}
     * chars. Without an emoji there, icon is 0 and length is the size of the character at index.
     * With one, icon is the app's drawable "emoji_&lt;code points in hex&gt;" if it ships one,
     * otherwise a blank drawable (the emoji has no art and is shown as text), and length covers the
     * whole emoji (with its modifiers, keycap, flag pair or joined sequence).
     */
    public static EmojiIconAndLength getEmojiIconAndLength(Context context, CharSequence text, int length, int index) {
        int end = Math.min(text.length(), index + length);
        int emojiLength = emojiLength(text, index, end);
        if (emojiLength == 0) {
            int skip = index < end ? Character.charCount(Character.codePointAt(text, index)) : 0;
            return new EmojiIconAndLength(0, skip);
        }
        return new EmojiIconAndLength(getIcon(context, text, index, emojiLength), emojiLength);
    }

    /**
     * Whether the text holds at least one emoji.
     */
    public static boolean containsEmoji(CharSequence text) {
        if (text == null) {
            return false;
        }
        int end = text.length();
        for (int i = 0; i < end; ) {
            if (emojiLength(text, i, end) > 0) {
                return true;
            }
            i += Character.charCount(Character.codePointAt(text, i));
        }
        return false;
    }

    /**
     * Marks each emoji in text[start, start + length) with a size span of {@code emojiSize} px, after
     * dropping the marks made earlier in that range.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int start, int length) {
        int end = Math.min(text.length(), start + length);
        for (EmojiconSizeSpan old : text.getSpans(start, end, EmojiconSizeSpan.class)) {
            text.removeSpan(old);
        }
        for (int i = start; i < end; ) {
            int emojiLength = emojiLength(text, i, end);
            if (emojiLength > 0) {
                text.setSpan(new EmojiconSizeSpan(emojiSize), i, i + emojiLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += emojiLength;
            } else {
                i += Character.charCount(Character.codePointAt(text, i));
            }
        }
    }

    /**
     * The size an emoji is drawn at; a type of its own so that the marks can be told from the
     * text's other spans.
     */
    static class EmojiconSizeSpan extends AbsoluteSizeSpan {
        EmojiconSizeSpan(int size) {
            super(size);
        }
    }

    private static int getIcon(Context context, CharSequence text, int index, int emojiLength) {
        StringBuilder name = new StringBuilder("emoji");
        for (int i = index; i < index + emojiLength; ) {
            int codePoint = Character.codePointAt(text, i);
            if (codePoint != VARIATION_SELECTOR_EMOJI && codePoint != ZERO_WIDTH_JOINER) {
                name.append('_').append(String.format("%04x", codePoint));
            }
            i += Character.charCount(codePoint);
        }
        String key = name.toString();
        Integer icon;
        synchronized (sIconCache) {
            icon = sIconCache.get(key);
            if (icon == null) {
                icon = context == null ? 0
                        : context.getResources().getIdentifier(key, "drawable", context.getPackageName());
                sIconCache.put(key, icon);
            }
        }
        return icon != 0 ? icon : android.R.color.transparent;
    }

    /**
     * The number of chars of the emoji that starts at {@code index}, 0 if none starts there.
     */
    static int emojiLength(CharSequence text, int index, int end) {
        if (index >= end) {
            return 0;
        }
        int codePoint = Character.codePointAt(text, index);
        int i = index + Character.charCount(codePoint);

        // Keycaps: a digit, '#' or '*', an optional emoji selector, then the combining keycap.
        if ((codePoint >= '0' && codePoint <= '9') || codePoint == '#' || codePoint == '*') {
            int j = i;
            if (j < end && text.charAt(j) == VARIATION_SELECTOR_EMOJI) {
                j++;
            }
            return j < end && text.charAt(j) == COMBINING_KEYCAP ? j + 1 - index : 0;
        }

        // Flags: a pair of regional indicators.
        if (isRegionalIndicator(codePoint)) {
            if (i < end && isRegionalIndicator(Character.codePointAt(text, i))) {
                i += 2;
            }
            return i - index;
        }

        if (!isEmoji(codePoint)) {
            return 0;
        }
        while (i < end) {
            int next = Character.codePointAt(text, i);
            if (next == VARIATION_SELECTOR_EMOJI || next == VARIATION_SELECTOR_TEXT || next == COMBINING_KEYCAP
                    || (next >= 0x1F3FB && next <= 0x1F3FF) || (next >= 0xE0020 && next <= 0xE007F)) {
                // selectors, skin tones, keycap, tag sequences (subdivision flags)
                i += Character.charCount(next);
            } else if (next == ZERO_WIDTH_JOINER && i + 1 < end && isEmoji(Character.codePointAt(text, i + 1))) {
                // joined sequence: the joiner and the next emoji belong to this one
                i += 1 + Character.charCount(Character.codePointAt(text, i + 1));
            } else {
                break;
            }
        }
        return i - index;
    }

    private static boolean isRegionalIndicator(int codePoint) {
        return codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF;
    }

    private static boolean isEmoji(int codePoint) {
        if (codePoint < 0xA9) {
            return false;
        }
        for (int[] range : EMOJI_RANGES) {
            if (codePoint < range[0]) {
                return false;
            }
            if (codePoint <= range[1]) {
                return true;
            }
        }
        return false;
    }
}
