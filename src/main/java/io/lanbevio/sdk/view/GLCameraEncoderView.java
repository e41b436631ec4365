package io.lanbevio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The view the camera preview of a broadcast is shown in; the recorder is given it with
 * setPreviewDisplay. The camera and GL rendering are a device here (the stand-in is
 * io.lanbevio.sdk.av.CameraEncoder), so it is a plain SurfaceView and shows nothing.
 */
public class GLCameraEncoderView extends SurfaceView {

    public GLCameraEncoderView(Context context) {
        super(context);
    }

    public GLCameraEncoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
