package io.lanbevio.sdk;

import android.os.Build;

import io.lanbevio.sdk.av.BroadcastListener;

/**
 * SDK-wide state and checks.
 */
public class Lanbevio {

    /**
     * The listener of the SDK's own broadcast screen, told when a broadcast stops. The project's
     * copy of the SDK carries no such screen, so none is registered and this stays null.
     */
    private static BroadcastListener sBroadcastListener;

    public static BroadcastListener getBroadcastListener() {
        return sBroadcastListener;
    }

    /**
     * Adaptive bitrate needs MediaCodec's bitrate change, which came with KitKat (API 19).
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
