/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services (maps),
 * which can't be had here: the picture of a marker, as a drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
