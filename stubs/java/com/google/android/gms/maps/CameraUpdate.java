/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services (maps), which can't
 * be had here: a move of the map's camera, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    /** The camera position this update moves the camera from {@code current} to. */
    CameraPosition apply(CameraPosition current) {
        return new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
    }
}
