/*
 * Stand-in for com.android.grafika.gles.EglCore (Grafika, Android camera and GL sample code, not
 * published as a library): the EGL display and context. There is no GL here; the plain core only
 * tells whether it has been released.
 */
package com.android.grafika.gles;

import android.opengl.EGLContext;

public final class EglCore {

    /** The surfaces must be recordable (usable as a video encoder's input). */
    public static final int FLAG_RECORDABLE = 0x01;

    private boolean mReleased;

    public EglCore(EGLContext sharedContext, int flags) {
    }

    public void release() {
        mReleased = true;
    }

    void checkNotReleased() {
        if (mReleased) {
            throw new IllegalStateException("EglCore has been released");
        }
    }
}
