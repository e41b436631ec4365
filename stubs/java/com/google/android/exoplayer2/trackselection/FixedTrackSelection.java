/*
 * Stand-in for com.google.android.exoplayer2.trackselection.FixedTrackSelection of ExoPlayer 2, which
 * is not served: one fixed track (what android.media.MediaPlayer plays anyway).
 */
package com.google.android.exoplayer2.trackselection;

public final class FixedTrackSelection implements TrackSelection {

    private FixedTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        public Factory() {
        }
    }
}
