/*
 * Stand-in for com.google.android.exoplayer2.source.hls.HlsManifest of ExoPlayer 2, which is not
 * served: the manifest an HlsMediaSource hands to onTimelineChanged, its current media playlist.
 */
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

public final class HlsManifest {

    public final HlsMediaPlaylist mediaPlaylist;

    public HlsManifest(HlsMediaPlaylist mediaPlaylist) {
        this.mediaPlaylist = mediaPlaylist;
    }
}
