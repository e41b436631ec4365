/*
 * Stand-in for com.google.android.exoplayer2.ui.AspectRatioFrameLayout of ExoPlayer 2's ui part,
 * which is not served: a FrameLayout that takes the video's aspect ratio as the resize mode says.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class AspectRatioFrameLayout extends FrameLayout {

    /** Fits inside the space, keeping the aspect ratio. */
    public static final int RESIZE_MODE_FIT = 0;
    /** Keeps the width and sets the height from the aspect ratio. */
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    /** Keeps the height and sets the width from the aspect ratio. */
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    /** Fills the space, ignoring the aspect ratio. */
    public static final int RESIZE_MODE_FILL = 3;

    private float mVideoAspectRatio;
    private int mResizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Width over height of the video, 0 while not known. */
    public void setAspectRatio(float widthHeightRatio) {
        if (mVideoAspectRatio != widthHeightRatio) {
            mVideoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public void setResizeMode(int resizeMode) {
        if (mResizeMode != resizeMode) {
            mResizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mResizeMode == RESIZE_MODE_FILL || mVideoAspectRatio <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float viewAspectRatio = (float) width / height;
        switch (mResizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                height = (int) (width / mVideoAspectRatio);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                width = (int) (height * mVideoAspectRatio);
                break;
            default:
                if (mVideoAspectRatio > viewAspectRatio) {
                    height = (int) (width / mVideoAspectRatio);
                } else {
                    width = (int) (height * mVideoAspectRatio);
                }
                break;
        }
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
