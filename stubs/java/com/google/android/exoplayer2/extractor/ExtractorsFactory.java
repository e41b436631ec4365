/*
 * Stand-in for com.google.android.exoplayer2.extractor.ExtractorsFactory of ExoPlayer 2, which is not
 * served. Extraction is left to android.media.MediaPlayer, so a factory makes nothing.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
