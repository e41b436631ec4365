/*
 * Stand-in for com.android.grafika.gles.FullFrameRect (Grafika, Android camera and GL sample code,
 * not published as a library): draws a texture over the whole current surface with a
 * Texture2dProgram. There is no GL here: textures are names only and drawing leaves the (black)
 * frame as it is.
 */
package com.android.grafika.gles;

import java.util.concurrent.atomic.AtomicInteger;

public class FullFrameRect {

    private static final AtomicInteger sNextTextureId = new AtomicInteger(1);

    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * A new texture name for an external (camera) texture.
     */
    public int createTextureObject() {
        return sNextTextureId.getAndIncrement();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }

    /**
     * @param doEglCleanup whether the program is to be deleted too
     */
    public void release(boolean doEglCleanup) {
        mProgram = null;
    }
}
