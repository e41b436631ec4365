/*
 * Wraps the map's view in a FrameLayout whose dispatchTouchEvent asks an optional callback about
 * each touch event before passing it to the map.
 */
package com.zalleria.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that shows every touch on the map to a callback first. A touch the callback takes
 * does not reach the map.
 */
public class TouchInterceptSupportMapFragment extends SupportMapFragment {

    public interface TouchInterceptMapCallback {
        /**
         * @return true to keep the event from the map
         */
        boolean onTouchIntercept(MotionEvent event);
    }

    private TouchInterceptMapCallback touchInterceptMapCallback;

    /**
     * Read on every event, so it can change at any time; null lets every event through to the map.
     */
    public void setTouchInterceptMapCallback(TouchInterceptMapCallback callback) {
        touchInterceptMapCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        TouchInterceptLayout layout = new TouchInterceptLayout(getContext());
        // The map fills the wrapper, so every touch inside the map's bounds goes through the
        // wrapper first.
        layout.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    private class TouchInterceptLayout extends FrameLayout {
        TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Returning true reports the event handled without dispatching it to the map child.
            // The decision is made per event, so a callback that takes only some events of a
            // gesture passes the others to the map.
            if (touchInterceptMapCallback != null && touchInterceptMapCallback.onTouchIntercept(event)) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
