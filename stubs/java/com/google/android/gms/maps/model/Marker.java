/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Play services (maps), which can't
 * be had here: a marker on a GoogleMap. Showing its info window goes through the map that made it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * What the map does for a marker; the map that adds the marker gives it one.
     */
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final Host mHost;
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final String mTitle;

    public Marker(Host host, MarkerOptions options) {
        mHost = host;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mTitle = options.getTitle();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public void showInfoWindow() {
        mHost.showInfoWindow(this);
    }
}
