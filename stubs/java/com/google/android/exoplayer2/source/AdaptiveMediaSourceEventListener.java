/*
 * Stand-in for com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener of ExoPlayer 2,
 * which is not served: told (through the source's handler) when an adaptive source such as
 * HlsMediaSource fails to load its playlist.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface AdaptiveMediaSourceEventListener {
    void onLoadError(IOException error);
}
