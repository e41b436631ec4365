/*
 * Stand-in for com.google.android.exoplayer2.LoadControl of ExoPlayer 2, which is not served. The
 * stand-in player leaves buffering to android.media.MediaPlayer, so a load control holds nothing.
 */
package com.google.android.exoplayer2;

public interface LoadControl {
}
