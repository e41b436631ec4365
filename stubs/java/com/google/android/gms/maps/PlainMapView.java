/*
 * Part of the stand-in for Google Play services (maps), which can't be had here: the plain view of a
 * GoogleMap (no tiles). It shows the map's markers, the open info window and the my-location dot
 * where the map projects them; a drag moves the camera, a tap is a map click.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

/**
 * Lays out one image per added marker with its bottom centre on the map's screen point, and puts
 * the one info window above its marker. It draws the my-location dot on a flat background, with no
 * map tiles as in Google Maps. A drag past the touch slop moves the camera on each move and sets
 * it again on release. A shorter touch is passed to the map as a click.
 */
class PlainMapView extends FrameLayout {

    private final GoogleMap mMap;
    private final Map<View, Marker> mMarkerViews = new HashMap<>();
    private final Paint mMyLocationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private View mInfoWindow;
    private Marker mInfoWindowMarker;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMyLocationPaint.setColor(Color.rgb(0x42, 0x85, 0xF4));
        setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xE1));
        setWillNotDraw(false);
        setClickable(true);
    }

    void addMarker(Marker marker) {
        ImageView icon = new ImageView(getContext());
        if (marker.getIcon() != null) {
            icon.setImageResource(marker.getIcon().getResourceId());
        } else {
            // A marker without an icon is a plain red dot here, where Google Maps draws its red
            // pin.
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(Color.rgb(0xEA, 0x43, 0x35));
            dot.setIntrinsicWidth(dp(24));
            dot.setIntrinsicHeight(dp(24));
            icon.setImageDrawable(dot);
        }
        mMarkerViews.put(icon, marker);
        addView(icon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the info window above its marker: {@code window} as it is, or else {@code contents} (or
     * the marker's title) in a white frame.
     */
    void showInfoWindow(Marker marker, View window, View contents, OnClickListener clickListener) {
        if (mInfoWindow != null) {
            removeView(mInfoWindow);
        }
        if (window == null) {
            if (contents == null) {
                TextView title = new TextView(getContext());
                title.setText(marker.getTitle());
                title.setTextColor(Color.BLACK);
                contents = title;
            }
            FrameLayout frame = new FrameLayout(getContext());
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(dp(2));
            frame.setBackgroundDrawable(background);
            frame.setPadding(dp(12), dp(8), dp(12), dp(8));
            frame.addView(contents);
            window = frame;
        }
        // The window is added as a live view here, unlike Google Maps, which shows an info window
        // as a still image of the view, so later changes to the view show here.
        window.setOnClickListener(clickListener);
        mInfoWindow = window;
        mInfoWindowMarker = marker;
        addView(window, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int markerHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Marker marker = mMarkerViews.get(child);
            if (marker == null) {
                continue;
            }
            // A marker's picture stands on its point (anchor at the bottom centre).
            PointF point = mMap.toScreenLocation(marker.getPosition());
            int x = Math.round(point.x - child.getMeasuredWidth() / 2f);
            int y = Math.round(point.y - child.getMeasuredHeight());
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            if (marker == mInfoWindowMarker) {
                markerHeight = child.getMeasuredHeight();
            }
        }
        if (mInfoWindow != null) {
            PointF point = mMap.toScreenLocation(mInfoWindowMarker.getPosition());
            int x = Math.round(point.x - mInfoWindow.getMeasuredWidth() / 2f);
            int y = Math.round(point.y - markerHeight - mInfoWindow.getMeasuredHeight());
            mInfoWindow.layout(x, y, x + mInfoWindow.getMeasuredWidth(), y + mInfoWindow.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Location myLocation = mMap.getMyLocation();
        if (myLocation != null) {
            PointF point = mMap.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            canvas.drawCircle(point.x, point.y, dp(7), mMyLocationPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger drags and taps are handled, while Google Maps also zooms on a pinch or a
        // double tap.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop)) {
                    mDragging = true;
                }
                if (mDragging) {
                    // The point under the finger stays under it: the camera moves the other way.
                    LatLng target = mMap.fromScreenLocation(getWidth() / 2f - (event.getX() - mLastX), getHeight() / 2f - (event.getY() - mLastY));
                    CameraPosition position = mMap.getCameraPosition();
                    mMap.setCameraPosition(new CameraPosition(target, position.zoom, position.tilt, position.bearing), false);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mMap.setCameraPosition(mMap.getCameraPosition(), true);
                } else {
                    mMap.onMapClick(event.getX(), event.getY());
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int dp(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
