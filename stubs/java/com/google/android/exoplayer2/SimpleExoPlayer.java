/*
 * Stand-in for com.google.android.exoplayer2.SimpleExoPlayer of ExoPlayer 2, which is not served. A
 * plain player that hands the media on to android.media.MediaPlayer and reports its states
 * (buffering, ready, ended, idle), timeline, loading, seeks, speed and errors to the listeners, on
 * the thread that made it.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    /**
     * Told about the video's size (the player's view sizes its surface with it).
     */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Context mContext;
    private final CopyOnWriteArraySet<EventListener> mListeners = new CopyOnWriteArraySet<>();

    private VideoListener mVideoListener;
    private SurfaceHolder mSurfaceHolder;

    private MediaSource mMediaSource;
    private MediaPlayer mMediaPlayer;
    /** MediaPlayer has been prepared: it can play, seek and tell its position. */
    private boolean mPrepared;
    private Timeline mTimeline;

    private boolean mPlayWhenReady;
    private int mPlaybackState = STATE_IDLE;
    private boolean mLoading;
    private PlaybackParameters mPlaybackParameters = PlaybackParameters.DEFAULT;
    /** Where to start once prepared, C.TIME_UNSET for the start. */
    private long mPendingSeekMs = C.TIME_UNSET;
    private boolean mReleased;

    SimpleExoPlayer(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    /**
     * The surface the video is drawn on (null for none).
     */
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(surfaceHolder);
        }
    }

    /*
    Preparing
     */

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /**
     * Plays the source from the start (resetPosition) or from the position a seek set before.
     */
    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        // resetState is ignored here. releaseMedia below drops the timeline whatever its value,
        // whereas ExoPlayer keeps the old timeline and manifest when resetState is false.
        if (mReleased) {
            return;
        }
        if (resetPosition) {
            mPendingSeekMs = C.TIME_UNSET;
        } else if (mPrepared && mPendingSeekMs == C.TIME_UNSET) {
            mPendingSeekMs = mMediaPlayer.getCurrentPosition();
        }
        releaseMedia();
        mMediaSource = mediaSource;
        setLoading(true);
        setPlaybackState(STATE_BUFFERING);
        mediaSource.prepareSource(new MediaSource.Listener() {
            @Override
            public void onSourceInfoRefreshed(Timeline timeline, Object manifest) {
                if (mReleased || mMediaSource != mediaSource) {
                    return;
                }
                boolean first = mTimeline == null;
                mTimeline = timeline;
                for (EventListener listener : mListeners) {
                    listener.onTimelineChanged(timeline, manifest);
                }
                if (first) {
                    for (EventListener listener : mListeners) {
                        // This stub always reports an empty track group array and an empty
                        // selection, unlike ExoPlayer, which reports the source's track groups and
                        // the track selector's choice.
                        listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
                    }
                    startMediaPlayer(mediaSource);
                }
            }

            @Override
            public void onSourceError(IOException error) {
                if (mReleased || mMediaSource != mediaSource) {
                    return;
                }
                fail(ExoPlaybackException.createForSource(error));
            }
        });
    }

    private void startMediaPlayer(MediaSource mediaSource) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mMediaPlayer = mediaPlayer;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mMediaPlayer) {
                    return;
                }
                mPrepared = true;
                if (mPendingSeekMs != C.TIME_UNSET) {
                    mp.seekTo((int) mPendingSeekMs);
                    mPendingSeekMs = C.TIME_UNSET;
                }
                setLoading(false);
                setPlaybackState(STATE_READY);
                updatePlaying();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mMediaPlayer && mPrepared) {
                    setPlaybackState(STATE_ENDED);
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp != mMediaPlayer) {
                    return;
                }
                for (EventListener listener : mListeners) {
                    listener.onPositionDiscontinuity();
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mp != mMediaPlayer) {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setLoading(true);
                    setPlaybackState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setLoading(false);
                    setPlaybackState(STATE_READY);
                } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mVideoListener != null) {
                    mVideoListener.onRenderedFirstFrame();
                }
                return true;
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (mp == mMediaPlayer && mVideoListener != null) {
                    // Rotation is fixed at 0 and pixel ratio at 1 in this stub, where ExoPlayer
                    // passes the video format's unapplied rotation and pixel aspect ratio.
                    mVideoListener.onVideoSizeChanged(width, height, 0, 1f);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mMediaPlayer) {
                    fail(ExoPlaybackException.createForRenderer(
                            new IOException("MediaPlayer error " + what + " (" + extra + ")")));
                }
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(mContext, mediaSource.getPlaybackUri());
            if (mSurfaceHolder != null) {
                mediaPlayer.setDisplay(mSurfaceHolder);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail(ExoPlaybackException.createForSource(e));
        } catch (RuntimeException e) {
            fail(ExoPlaybackException.createForRenderer(e));
        }
    }

    /**
     * Playback stops: the player goes idle and tells its listeners of the error.
     */
    private void fail(ExoPlaybackException error) {
        releaseMedia();
        setLoading(false);
        setPlaybackState(STATE_IDLE);
        for (EventListener listener : mListeners) {
            listener.onPlayerError(error);
        }
    }

    /*
    Playing
     */

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        updatePlaying();
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mPlaybackState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return mPlaybackState;
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    /** Plays or pauses MediaPlayer as playWhenReady and the state say. */
    private void updatePlaying() {
        if (!mPrepared || mReleased) {
            return;
        }
        if (mPlayWhenReady && mPlaybackState == STATE_READY) {
            applyPlaybackParameters();
            mMediaPlayer.start();
        } else if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(long positionMs) {
        if (mPrepared) {
            mMediaPlayer.seekTo((int) Math.max(0, positionMs));
            if (mPlaybackState == STATE_ENDED) {
                // MediaPlayer plays on from the new position after a completion.
                setPlaybackState(STATE_READY);
                updatePlaying();
            }
        } else {
            mPendingSeekMs = Math.max(0, positionMs);
            for (EventListener listener : mListeners) {
                listener.onPositionDiscontinuity();
            }
        }
    }

    /**
     * There is one window (index 0) per source.
     */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // This stub ignores windowIndex and starts C.TIME_UNSET at 0. ExoPlayer checks the index
        // against the timeline, throws IllegalSeekPositionException for one outside it, and seeks
        // C.TIME_UNSET to the window's default position, which for a live stream is near its live
        // edge.
        seekTo(positionMs == C.TIME_UNSET ? 0 : positionMs);
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        mPlaybackParameters = playbackParameters != null ? playbackParameters : PlaybackParameters.DEFAULT;
        if (mPrepared && mMediaPlayer.isPlaying()) {
            applyPlaybackParameters();
        }
        for (EventListener listener : mListeners) {
            listener.onPlaybackParametersChanged(mPlaybackParameters);
        }
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return mPlaybackParameters;
    }

    /** Speed and pitch reach MediaPlayer on Android 6 and later (it starts playing when set). */
    private void applyPlaybackParameters() {
        // Below API 23 the speed and pitch are stored and reported to listeners but never reach
        // MediaPlayer, whereas ExoPlayer changes them on every API level.
        if (Build.VERSION.SDK_INT >= 23) {
            mMediaPlayer.setPlaybackParams(new PlaybackParams()
                    .setSpeed(mPlaybackParameters.speed).setPitch(mPlaybackParameters.pitch));
        }
    }

    @Override
    public void stop() {
        releaseMedia();
        setLoading(false);
        setPlaybackState(STATE_IDLE);
    }

    /**
     * Frees the player; it reports nothing more.
     */
    @Override
    public void release() {
        releaseMedia();
        mReleased = true;
        mListeners.clear();
    }

    private void releaseMedia() {
        if (mMediaSource != null) {
            mMediaSource.releaseSource();
            mMediaSource = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mTimeline = null;
    }

    /*
    Position and timeline
     */

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        if (mPrepared) {
            int duration = mMediaPlayer.getDuration();
            if (duration > 0) {
                return duration;
            }
        }
        return mTimeline != null ? mTimeline.getDurationMs() : C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        if (mPrepared) {
            return mMediaPlayer.getCurrentPosition();
        }
        return mPendingSeekMs != C.TIME_UNSET ? mPendingSeekMs : 0;
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return mTimeline != null && mTimeline.isDynamic();
    }

    @Override
    public boolean isCurrentWindowSeekable() {
        return mTimeline != null && mTimeline.isSeekable();
    }

    private void setLoading(boolean loading) {
        if (mLoading == loading) {
            return;
        }
        mLoading = loading;
        for (EventListener listener : mListeners) {
            listener.onLoadingChanged(loading);
        }
    }

    private void setPlaybackState(int playbackState) {
        if (mPlaybackState == playbackState) {
            return;
        }
        mPlaybackState = playbackState;
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, playbackState);
        }
    }
}
