/*
 * Stand-in for com.google.android.exoplayer2.ExoPlaybackException of ExoPlayer 2, which is not
 * served: an error that stopped playback.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    /** The error came from loading the media (the source). */
    public static final int TYPE_SOURCE = 0;
    /** The error came from playing the media (android.media.MediaPlayer). */
    public static final int TYPE_RENDERER = 1;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public static ExoPlaybackException createForRenderer(Exception cause) {
        return new ExoPlaybackException(TYPE_RENDERER, cause);
    }
}
