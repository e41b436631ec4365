/*
 * Stand-in for com.google.android.exoplayer2.extractor.DefaultExtractorsFactory of ExoPlayer 2, which
 * is not served. Extraction is left to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

    public DefaultExtractorsFactory() {
    }
}
