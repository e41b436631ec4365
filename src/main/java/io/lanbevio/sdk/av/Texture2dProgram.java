package io.lanbevio.sdk.av;

/**
 * The GL programs that draw the camera frames. The drawing made over a broadcast is a texture
 * drawn over every frame; its id belongs to the GL context, so it is dropped (set to null) when
 * the context goes.
 * <p/>
 * GL rendering is a device here: the stand-in surface (EglSurfaceBase) draws no textures, so the
 * id is only kept.
 */
public class Texture2dProgram {

    private static Integer sDrawingTextureId;

    public static void setDrawingTextureId(Integer textureId) {
        sDrawingTextureId = textureId;
    }
}
