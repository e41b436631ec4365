/*
 * Stand-in for com.google.android.exoplayer2.DefaultLoadControl of ExoPlayer 2, which is not served.
 * The stand-in player leaves buffering to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl() {
    }
}
