/*
 * Stand-in for com.android.grafika.CameraUtils (Grafika, Android camera and GL sample code, not
 * published as a library): camera helpers.
 */
package com.android.grafika;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

    /**
     * Picks a fixed preview frame rate: the desired one when the camera offers it as a fixed range
     * (and sets it in parms), otherwise a guess from the camera's current range. Rates are in
     * thousandths of frames per second.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps) {
        List<int[]> supported = parms.getSupportedPreviewFpsRange();
        if (supported != null) {
            for (int[] range : supported) {
                if (range[0] == range[1] && range[0] == desiredThousandFps) {
                    parms.setPreviewFpsRange(range[0], range[1]);
                    return desiredThousandFps;
                }
            }
        }
        int[] current = new int[2];
        parms.getPreviewFpsRange(current);
        // A fixed range is that rate; a variable one is taken as half its top.
        return current[0] == current[1] ? current[0] : current[1] / 2;
    }
}
