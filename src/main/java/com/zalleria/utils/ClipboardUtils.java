package com.zalleria.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {

    private static final String CLIP_LABEL = "Copied message";

    /**
     * Puts the text on the primary clip as plain text. A null text still replaces the clip, so the
     * previous clipboard content is gone either way.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, text));
        }
    }
}
