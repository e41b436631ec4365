/*
 * Stand-in for com.android.grafika.gles.WindowSurface (Grafika, Android camera and GL sample code,
 * not published as a library): an EGL surface on a window (a SurfaceView's surface or an encoder's
 * input). There is no GL here and a camera's frames have no pixels to read, so the frame shown is a
 * black one the size of the screen.
 */
package com.android.grafika.gles;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Surface;

public class WindowSurface {

    private final EglCore mEglCore;
    private final boolean mReleaseSurface;
    private Surface mSurface;
    private long mPresentationTimeNs;

    /**
     * @param releaseSurface whether release() also releases the Surface
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        mEglCore.checkNotReleased();
    }

    /**
     * Shows the frame drawn since the last swap.
     */
    public boolean swapBuffers() {
        return mSurface != null;
    }

    /**
     * The time of the next frame, for an encoder's input.
     */
    public void setPresentationTime(long nsecs) {
        mPresentationTimeNs = nsecs;
    }

    /**
     * A copy of the frame last shown.
     */
    public Bitmap getFrame() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels),
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        return frame;
    }

    public void release() {
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }
}
