/*
 * Stand-in for com.rockerhieu.emojicon.EmojiconTextView of the Emojicon library (fork), which is not
 * served: a TextView that draws the emoji of its text at the emoji size (as text, no art).
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    /** Emoji size in px; 0 draws emoji at the text size. */
    private int mEmojiconSize;
    /** Set when the caller knows the text holds no emoji, so the text is not searched. */
    private boolean mNoEmoji;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null && text.length() > 0 && !mNoEmoji) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int size = mEmojiconSize > 0 ? mEmojiconSize : Math.round(getTextSize());
            EmojiconHandler.addEmojis(getContext(), builder, size, 0, builder.length());
            text = builder;
        }
        super.setText(text, type);
    }

    /**
     * Sets the size emoji are drawn at, in px; applies to the text set from now on.
     */
    public void setEmojiconSize(int pixels) {
        mEmojiconSize = pixels;
    }

    /**
     * Tells whether the text to come holds emoji; when it does not, the text is shown without being
     * searched for them.
     */
    public void setContainsEmoji(boolean containsEmoji) {
        mNoEmoji = !containsEmoji;
    }
}
