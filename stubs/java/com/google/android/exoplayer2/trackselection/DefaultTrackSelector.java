/*
 * Stand-in for com.google.android.exoplayer2.trackselection.DefaultTrackSelector of ExoPlayer 2,
 * which is not served. android.media.MediaPlayer picks the tracks itself.
 */
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
