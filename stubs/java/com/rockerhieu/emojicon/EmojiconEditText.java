/*
 * Stand-in for com.rockerhieu.emojicon.EmojiconEditText of the Emojicon library (fork), which is not
 * served: an EditText that draws the emoji typed into it at the emoji size (as text, no art).
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    /** Emoji size in px; 0 draws emoji at the text size. */
    private int mEmojiconSize;

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateText();
    }

    /**
     * Sets the size emoji are drawn at, in px, and redraws the text's emoji at it.
     */
    public void setEmojiconSize(int pixels) {
        mEmojiconSize = pixels;
        updateText();
    }

    /**
     * Marks the emoji of the whole text again: an edit can complete an emoji begun before it (a
     * modifier, joiner or second flag letter) or split one.
     */
    private void updateText() {
        if (getText() == null) {
            return;
        }
        int size = mEmojiconSize > 0 ? mEmojiconSize : Math.round(getTextSize());
        EmojiconHandler.addEmojis(getContext(), getText(), size, 0, length());
    }
}
