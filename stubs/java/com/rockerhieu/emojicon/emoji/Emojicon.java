/*
 * Stand-in for com.rockerhieu.emojicon.emoji.Emojicon of the Emojicon library (fork), which is not
 * served: one emoji, held as its characters.
 */
package com.rockerhieu.emojicon.emoji;

/**
 * One emoji. The emoji is kept as the characters that make it up (one or more code points); it is
 * shown as text, there is no picture for it.
 */
public class Emojicon {

    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    /**
     * The emoji made of the given characters, e.g. a reaction's raw text.
     */
    public static Emojicon fromChars(String chars) {
        return new Emojicon(chars);
    }

    /**
     * The emoji's characters.
     */
    public String getEmoji() {
        return emoji;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Emojicon && emoji.equals(((Emojicon) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }
}
