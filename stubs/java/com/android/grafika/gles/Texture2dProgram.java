/*
 * Stand-in for com.android.grafika.gles.Texture2dProgram (Grafika, Android camera and GL sample
 * code, not published as a library): the shader program a FullFrameRect draws with. There is no GL
 * here; a program is its type.
 */
package com.android.grafika.gles;

public class Texture2dProgram {

    /**
     * The programs for a camera's (external) texture: plain, black and white, sepia, negative.
     */
    public enum ProgramType {
        TEXTURE_EXT, TEXTURE_EXT_BW, TEXTURE_EXT_SEPIA, TEXTURE_EXT_NEGATIVE
    }

    private final ProgramType mProgramType;

    public Texture2dProgram(ProgramType programType) {
        mProgramType = programType;
    }

    public ProgramType getProgramType() {
        return mProgramType;
    }
}
