/*
 * Stand-in for com.google.android.exoplayer2.ui.SimpleExoPlayerView of ExoPlayer 2's ui part, which is
 * not served: a plain FrameLayout that shows the player's video on a SurfaceView, sized to the
 * video's aspect ratio. It has no playback controls.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public final class SimpleExoPlayerView extends FrameLayout {

    private final AspectRatioFrameLayout mContentFrame;
    private final SurfaceView mSurfaceView;
    private SimpleExoPlayer mPlayer;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContentFrame = new AspectRatioFrameLayout(context);
        mSurfaceView = new SurfaceView(context);
        mContentFrame.addView(mSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mContentFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Shows this player's video (null shows none).
     */
    public void setPlayer(SimpleExoPlayer player) {
        if (mPlayer == player) {
            return;
        }
        if (mPlayer != null) {
            mPlayer.setVideoListener(null);
            mPlayer.setVideoSurfaceHolder(null);
        }
        mPlayer = player;
        if (player != null) {
            player.setVideoSurfaceHolder(mSurfaceView.getHolder());
            player.setVideoListener(new SimpleExoPlayer.VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    mContentFrame.setAspectRatio(height == 0 ? 0 : (width * pixelWidthHeightRatio) / height);
                }

                @Override
                public void onRenderedFirstFrame() {
                }
            });
        }
    }


    /**
     * There are no playback controls to hide.
     */
    public void hideController() {
    }

    public void setResizeMode(int resizeMode) {
        mContentFrame.setResizeMode(resizeMode);
    }
}
