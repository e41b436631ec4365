/*
 * Stand-in for com.google.android.exoplayer2.source.TrackGroupArray of ExoPlayer 2, which is not
 * served. The stand-in player leaves track selection to android.media.MediaPlayer and reports no
 * track groups.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    /** The number of track groups. */
    public final int length = 0;

    private TrackGroupArray() {
    }
}
