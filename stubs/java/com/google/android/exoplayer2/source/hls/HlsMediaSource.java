/*
 * Stand-in for com.google.android.exoplayer2.source.hls.HlsMediaSource of ExoPlayer 2, which is not
 * served: an HLS stream. The source loads the playlist through the data source (following a master
 * playlist to its first variant), reports its timeline with an HlsManifest, and while the playlist
 * is live (no #EXT-X-ENDLIST) loads it again every target duration. android.media.MediaPlayer plays
 * the media playlist.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

public final class HlsMediaSource implements MediaSource {

    private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF";
    /** How soon a live playlist is loaded again when it gives no target duration, in ms. */
    private static final long DEFAULT_RELOAD_MS = 1000;

    private final Uri mManifestUri;
    private final DataSource.Factory mDataSourceFactory;
    private final Handler mEventHandler;
    private final AdaptiveMediaSourceEventListener mEventListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile Uri mMediaPlaylistUri;
    private Listener mListener;
    /** Counts prepares and releases, so that loads of an earlier preparation are dropped. */
    private int mGeneration;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        mManifestUri = manifestUri;
        mDataSourceFactory = dataSourceFactory;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    public void prepareSource(Listener listener) {
        mListener = listener;
        mGeneration++;
        load(mGeneration);
    }

    @Override
    public Uri getPlaybackUri() {
        return mMediaPlaylistUri != null ? mMediaPlaylistUri : mManifestUri;
    }

    @Override
    public void releaseSource() {
        mGeneration++;
        mListener = null;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private void load(final int generation) {
        // A new thread is started for every load and results are posted to the main looper,
        // whereas ExoPlayer delivers source info on the player's playback thread.
        new Thread("HlsMediaSource") {
            @Override
            public void run() {
                try {
                    final HlsMediaPlaylist playlist = loadMediaPlaylist();
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded(generation, playlist);
                        }
                    });
                } catch (final IOException e) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoadError(generation, e);
                        }
                    });
                }
            }
        }.start();
    }

    private void onLoaded(final int generation, HlsMediaPlaylist playlist) {
        if (generation != mGeneration || mListener == null) {
            return;
        }
        long durationMs = playlist.hasEndTag ? playlist.durationUs / 1000 : C.TIME_UNSET;
        // A live playlist is reported here as not seekable and of unknown duration. ExoPlayer's
        // HLS source marks live windows seekable and gives them the playlist's span as their
        // duration.
        mListener.onSourceInfoRefreshed(new Timeline(!playlist.hasEndTag, playlist.hasEndTag, durationMs), new HlsManifest(playlist));
        if (!playlist.hasEndTag) {
            long reloadMs = playlist.targetDurationUs > 0 ? playlist.targetDurationUs / 1000 : DEFAULT_RELOAD_MS;
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (generation == mGeneration) {
                        load(generation);
                    }
                }
            }, reloadMs);
        }
    }

    private void onLoadError(int generation, final IOException error) {
        if (generation != mGeneration || mListener == null) {
            return;
        }
        if (mEventHandler != null && mEventListener != null) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onLoadError(error);
                }
            });
        }
        mListener.onSourceError(error);
    }

    /**
     * Loads the manifest; a master playlist is followed to its first variant.
     */
    private HlsMediaPlaylist loadMediaPlaylist() throws IOException {
        // After the first load, mMediaPlaylistUri is set, so reloads read that one variant and
        // skip the master playlist. ExoPlayer's HLS source instead keeps every variant and
        // switches between them by bandwidth.
        Uri uri = mMediaPlaylistUri != null ? mMediaPlaylistUri : mManifestUri;
        byte[] data = read(uri);
        if (mMediaPlaylistUri == null) {
            String variant = firstVariant(data);
            if (variant != null) {
                uri = resolve(mManifestUri, variant);
                data = read(uri);
            }
            mMediaPlaylistUri = uri;
        }
        return HlsMediaPlaylist.parse(new ByteArrayInputStream(data));
    }

    private byte[] read(Uri uri) throws IOException {
        DataSource dataSource = mDataSourceFactory.createDataSource();
        try {
            InputStream input = dataSource.open(uri);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            dataSource.close();
        }
    }

    /** The Uri line after the first #EXT-X-STREAM-INF tag, null for a media playlist. */
    private static String firstVariant(byte[] data) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
        boolean afterStreamInf = false;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(TAG_STREAM_INF)) {
                afterStreamInf = true;
            } else if (afterStreamInf && !line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    /** The variant's Uri, relative to the master playlist's. */
    private static Uri resolve(Uri base, String reference) {
        if (Uri.parse(reference).getScheme() != null) {
            return Uri.parse(reference);
        }
        if (base.getScheme() != null) {
            return Uri.parse(URI.create(base.toString()).resolve(reference).toString());
        }
        if (reference.startsWith("/")) {
            return Uri.parse(reference);
        }
        String path = base.toString();
        return Uri.parse(path.substring(0, path.lastIndexOf('/') + 1) + reference);
    }
}
