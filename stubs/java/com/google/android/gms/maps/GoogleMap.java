/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services (maps), which can't be
 * had here. A plain map: no tiles, but it keeps its camera, markers, settings and listeners, projects
 * points with the Web Mercator projection onto its plain view (SupportMapFragment's), follows the
 * device location through android.location.LocationManager when my-location is on, and snapshots its
 * view. Listeners are called on the main thread after the change, as the real map does.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap implements Marker.Host {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** How often the my-location layer asks the device for a fix, in ms. */
    private static final long MY_LOCATION_INTERVAL = 1000;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Context mContext;
    private final PlainMapView mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();

    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private Location mMyLocation;

    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;
    private OnMapClickListener mOnMapClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap(Context context) {
        mContext = context;
        mView = new PlainMapView(context, this);
    }

    PlainMapView getView() {
        return mView;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /*
    Camera
     */

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCameraPosition(update.apply(mCameraPosition), true);
    }

    /**
     * The plain map has no animation: the camera is where it ends up at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /**
     * Moves the camera; with {@code notify}, the camera change listener is told (a drag tells it
     * once, at its end).
     */
    void setCameraPosition(CameraPosition position, boolean notify) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCameraPosition = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        mView.requestLayout();
        mView.invalidate();
        if (!notify) {
            return;
        }
        final CameraPosition changed = mCameraPosition;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(changed);
                }
            }
        });
    }

    /*
    Projection (Web Mercator, world of 256 dp at zoom 0, camera target at the view's centre)
     */

    private double worldSize() {
        return 256.0 * mContext.getResources().getDisplayMetrics().density * Math.pow(2.0, mCameraPosition.zoom);
    }

    private static double worldX(LatLng latLng) {
        return (latLng.longitude + 180.0) / 360.0;
    }

    private static double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latLng.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    PointF toScreenLocation(LatLng latLng) {
        double size = worldSize();
        LatLng target = mCameraPosition.target;
        float x = (float) ((worldX(latLng) - worldX(target)) * size + mView.getWidth() / 2.0);
        float y = (float) ((worldY(latLng) - worldY(target)) * size + mView.getHeight() / 2.0);
        return new PointF(x, y);
    }

    LatLng fromScreenLocation(float x, float y) {
        double size = worldSize();
        LatLng target = mCameraPosition.target;
        double wx = worldX(target) + (x - mView.getWidth() / 2.0) / size;
        double wy = worldY(target) + (y - mView.getHeight() / 2.0) / size;
        double longitude = wx * 360.0 - 180.0;
        double latitude = 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((wy - 0.5) * 2 * Math.PI)));
        return new LatLng(latitude, longitude);
    }

    /*
    Markers and info windows
     */

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mView.addMarker(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /**
     * Shows the marker's info window: the adapter's whole window, or its contents in the default
     * frame, or the marker's title.
     */
    @Override
    public void showInfoWindow(final Marker marker) {
        View window = null;
        View contents = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                contents = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && contents == null && marker.getTitle() == null) {
            return;
        }
        mView.showInfoWindow(marker, window, contents, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
    }

    /*
    Clicks
     */

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    void onMapClick(float x, float y) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(fromScreenLocation(x, y));
        }
    }

    /*
    My location
     */

    /**
     * Turns the my-location layer on or off. Turning it on needs a location permission, as on the
     * device (SecurityException otherwise).
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        if (enabled) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
            mMyLocationEnabled = true;
            startMyLocationUpdates();
        } else {
            mMyLocationEnabled = false;
            stopMyLocationUpdates();
        }
        mView.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * The last fix of the my-location layer, null while it is off or has none.
     */
    public Location getMyLocation() {
        return mMyLocationEnabled ? mMyLocation : null;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    private final android.location.LocationListener mDeviceLocationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onMyLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private void startMyLocationUpdates() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, MY_LOCATION_INTERVAL, 0, mDeviceLocationListener, Looper.getMainLooper());
            }
        }
        // The layer starts from the device's last fix, which arrives like any later one.
        if (last != null) {
            mMyLocation = last;
            final Location first = last;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMyLocationEnabled && mMyLocation == first && mOnMyLocationChangeListener != null) {
                        mOnMyLocationChangeListener.onMyLocationChange(first);
                    }
                }
            });
        }
    }

    void stopMyLocationUpdates() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(mDeviceLocationListener);
    }

    private void onMyLocationChanged(Location location) {
        if (!mMyLocationEnabled) {
            return;
        }
        mMyLocation = location;
        mView.invalidate();
        if (mOnMyLocationChangeListener != null) {
            mOnMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    /*
    Loading and snapshots
     */

    /**
     * Called once the map's view has been laid out (the plain map has no tiles to wait for).
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        mView.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /**
     * Draws the map's view into a bitmap of its size (the screen's while it has none).
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                int width = mView.getWidth();
                int height = mView.getHeight();
                if (width <= 0 || height <= 0) {
                    width = mContext.getResources().getDisplayMetrics().widthPixels;
                    height = mContext.getResources().getDisplayMetrics().heightPixels;
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mView.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
