/*
 * Stand-in for com.google.android.exoplayer2.trackselection.TrackSelector of ExoPlayer 2, which is
 * not served. android.media.MediaPlayer picks the tracks itself.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
