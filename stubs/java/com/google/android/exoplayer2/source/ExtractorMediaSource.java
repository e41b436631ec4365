/*
 * Stand-in for com.google.android.exoplayer2.source.ExtractorMediaSource of ExoPlayer 2, which is not
 * served: a media file (e.g. MP4) at a Uri. android.media.MediaPlayer reads and extracts it, so the
 * data source and extractors are not used; the timeline is one seekable, not live window whose
 * duration the player learns from MediaPlayer.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    /**
     * Told when the media could not be loaded. Loading is MediaPlayer's, whose errors reach the
     * player's listeners instead, so this source tells it nothing.
     */
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri mUri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        mUri = uri;
    }

    @Override
    public void prepareSource(Listener listener) {
        listener.onSourceInfoRefreshed(new Timeline(false, true, C.TIME_UNSET), null);
    }

    @Override
    public Uri getPlaybackUri() {
        return mUri;
    }

    @Override
    public void releaseSource() {
    }
}
