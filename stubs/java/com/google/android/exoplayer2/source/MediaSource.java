/*
 * Stand-in for com.google.android.exoplayer2.source.MediaSource of ExoPlayer 2, which is not served:
 * the media a player plays. A source works out its timeline (and manifest) and the Uri that
 * android.media.MediaPlayer plays; the stand-in SimpleExoPlayer prepares it.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public interface MediaSource {

    /**
     * Told on the main thread when the source knows (or knows again) its timeline, or fails to.
     */
    interface Listener {
        void onSourceInfoRefreshed(Timeline timeline, Object manifest);

        void onSourceError(IOException error);
    }

    /** Starts working out the timeline; the listener hears of it. */
    void prepareSource(Listener listener);

    /** The media for android.media.MediaPlayer, known once the listener has had a timeline. */
    Uri getPlaybackUri();

    /** Stops the source's loading; it may be prepared again. */
    void releaseSource();
}
