/*
 * Stand-in for com.google.android.exoplayer2.trackselection.TrackSelectionArray of ExoPlayer 2, which
 * is not served. The stand-in player reports no selections (android.media.MediaPlayer picks the
 * tracks itself).
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {

    /** The number of selections. */
    public final int length;

    public TrackSelectionArray(TrackSelection... selections) {
        length = selections.length;
    }
}
