/*
 * A sticky-header list that spots horizontal swipes while intercepting touches and reports them to
 * a listener. It also shifts positions by the number of header views, so callers use positions of
 * adapter items rather than raw list rows.
 */
package com.zalleria.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalleria.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StickyListHeadersListViewExtended extends StickyListHeadersListView {

    /**
     * Swipe thresholds in pixels, read once from dimension resources.
     */
    private final int MIN_X_DISTANCE;
    private final int MAX_Y_DISTANCE;
    private float initialX;
    private float initialY;
    private OnSwipeEventListener swipeDetectedListener;

    public StickyListHeadersListViewExtended(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources res = getResources();
        MIN_X_DISTANCE = (int) res.getDimension(R.dimen.message_swipe_min_dx);
        MAX_Y_DISTANCE = (int) res.getDimension(R.dimen.message_swipe_max_dy);
    }

    public StickyListHeadersListViewExtended(Context context) {
        this(context, null);
    }

    public StickyListHeadersListViewExtended(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.stickyListHeadersListViewStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handledTouchEvent = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the reference that later move events are measured against.
                initialX = ev.getX();
                initialY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dX = ev.getX() - initialX;
                float dY = ev.getY() - initialY;
                // A swipe needs enough horizontal travel and little vertical travel, e.g. with 50
                // and 30: dX -60 and dY 10 give a left swipe. Returning true then lets this list
                // take over the rest of the gesture from its children.
                if (Math.abs(dX) > MIN_X_DISTANCE && Math.abs(dY) < MAX_Y_DISTANCE) {
                    if (dX < 0) {
                        handledTouchEvent = true;
                        if (swipeDetectedListener != null) {
                            swipeDetectedListener.swipeLeftDetected();
                        }
                    } else if (dX > 0) {
                        handledTouchEvent = true;
                        if (swipeDetectedListener != null) {
                            swipeDetectedListener.swipeRightDetected();
                        }
                    }
                    // Only X is reset, so a further swipe in the same gesture needs another full
                    // MIN_X_DISTANCE of travel, while dY still counts from the down point.
                    initialX = ev.getX();
                }

                break;
        }
        return handledTouchEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public void setSwipeDetectedListener(OnSwipeEventListener detectedListener) {
        swipeDetectedListener = detectedListener;
    }

    public interface OnSwipeEventListener {
        void swipeLeftDetected();
        void swipeRightDetected();
    }

    @Override
    public void addHeaderView(View v) {
        // Headers added this way carry no data and cannot be selected.
        addHeaderView(v, null, false);
    }

    @Override
    public int getFirstVisiblePosition() {
        // With 2 headers, a raw first position of 1 gives -1, which becomes 0 if the list has any
        // rows and -1 if it is empty.
        int pos = super.getFirstVisiblePosition() - getHeaderViewsCount();
        if (pos < 0) {
            pos = getCount() > 0 ? 0 : -1;
        }
        return pos;
    }

    @Override
    public int getLastVisiblePosition() {
        int pos = super.getLastVisiblePosition() - getHeaderViewsCount();
        if (pos < 0) {
            pos = -1;
        }
        return pos;
    }

    @Override
    public void smoothScrollToPositionFromTop(int position, int offset, int duration) {
        // Adds the header count to turn an item position back into a list row, the inverse of the
        // getters above.
        super.smoothScrollToPositionFromTop(getHeaderViewsCount() + position, offset, duration);
    }

    @Override
    public void setSelectionFromTop(int position, int y) {
        super.setSelectionFromTop(position + getHeaderViewsCount(), y);
    }
 }
