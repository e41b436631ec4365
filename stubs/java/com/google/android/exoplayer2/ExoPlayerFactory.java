/*
 * Stand-in for com.google.android.exoplayer2.ExoPlayerFactory of ExoPlayer 2, which is not served.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * A player that plays through android.media.MediaPlayer; call it on a thread with a Looper
     * (events come on that thread).
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer(context);
    }
}
