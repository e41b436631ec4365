/*
 * Intercepts touches that land inside the child and passes them to a ViewDragHelper, whose
 * callback bounds the drag to the allowed directions and, on release, either starts the dismissal
 * or slides the view back. The helper is created on the first intercept call, and onTouchEvent,
 * onViewReleased and SettleRunnable all use that one instance. Offsets are measured from the top
 * the view had when it was captured.
 */
package com.zalleria.ui.widget;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets a child of a CoordinatorLayout be dragged up or down to dismiss it. A release far enough
 * out, or a fling, puts the view back in place and runs the dismiss runnable, which takes over
 * from getVerticalOffsetOnViewReleased; any other release slides the view back.
 */
public class SwipeDismissVerticalBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Only DOWN and UP are compared in the clamp and fling checks, so any value other than 0 or 1
     * behaves like either way.
     */
    private static final int SWIPE_DIRECTION_DOWN = 0;
    private static final int SWIPE_DIRECTION_UP = 1;
    private static final int SWIPE_DIRECTION_ANY = 2;

    /**
     * Share of the view's height it must be dragged before a release dismisses it.
     */
    private static final float DISMISS_DISTANCE_FRACTION = 0.3f;
    /**
     * In pixels per second, the unit ViewDragHelper reports velocities in, with negative values
     * meaning upwards.
     */
    private static final float MIN_FLING_VELOCITY = 1000f;

    private ViewDragHelper viewDragHelper;
    private int swipeDirection = SWIPE_DIRECTION_ANY;
    private boolean isDisabled = false;
    private Runnable draggingReleaseForDismissRunnable;
    private int verticalOffsetOnViewReleased = 0;

    /**
     * 0 down, 1 up, 2 either way.
     */
    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public void setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public void setDraggingReleaseForDismissRunnable(Runnable runnable) {
        draggingReleaseForDismissRunnable = runnable;
    }

    /**
     * How far the view had moved from its place when the dismissing drag ended, in pixels;
     * negative upwards.
     */
    public int getVerticalOffsetOnViewReleased() {
        return verticalOffsetOnViewReleased;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent event) {
        if (isDisabled || !parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())) {
            return false;
        }
        return getDragHelper(parent).shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent event) {
        // The helper only exists after onInterceptTouchEvent has run once, so touch events that
        // arrive before then are not consumed.
        if (isDisabled || viewDragHelper == null) {
            return false;
        }
        viewDragHelper.processTouchEvent(event);
        return true;
    }

    private ViewDragHelper getDragHelper(CoordinatorLayout parent) {
        if (viewDragHelper == null) {
            // Bound to the first parent passed in; later calls reuse it whatever parent they pass.
            viewDragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        return viewDragHelper;
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        private int originalTop;
        private View capturedView;

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // One capture at a time: capturedView stays set until the release clears it.
            return !isDisabled && capturedView == null;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            capturedView = capturedChild;
            // Recorded at capture; the clamp limits and the release offset are all relative to it.
            originalTop = capturedChild.getTop();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // Gives the helper a nonzero vertical range, which it needs to capture a vertical drag
            // and which also scales its settle duration.
            return child.getHeight();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Example with originalTop 100 and height 200: down allows 100 to 300, up allows -100
            // to 100, and either way allows -100 to 300.
            int min = swipeDirection == SWIPE_DIRECTION_DOWN ? originalTop : originalTop - child.getHeight();
            int max = swipeDirection == SWIPE_DIRECTION_UP ? originalTop : originalTop + child.getHeight();
            return Math.max(min, Math.min(max, top));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the view at its current left, so the drag is purely vertical.
            return child.getLeft();
        }

        @Override
        public void onViewReleased(View child, float xVelocity, float yVelocity) {
            int offset = child.getTop() - originalTop;
            // A fling counts only in an allowed direction: 1500 px/s downwards with direction up
            // is not a fling.
            boolean flung = (swipeDirection != SWIPE_DIRECTION_DOWN && yVelocity < -MIN_FLING_VELOCITY)
                    || (swipeDirection != SWIPE_DIRECTION_UP && yVelocity > MIN_FLING_VELOCITY);
            // Example: a view 200 px tall must move at least 60 px.
            boolean farEnough = Math.abs(offset) >= child.getHeight() * DISMISS_DISTANCE_FRACTION;

            // Cleared before either branch, so the next touch can capture a view again.
            capturedView = null;
            // A fling with no movement (offset 0) does not dismiss, and without a runnable every
            // release slides back.
            if ((flung || farEnough) && offset != 0 && draggingReleaseForDismissRunnable != null) {
                verticalOffsetOnViewReleased = offset;
                // Back in place; the dismissal animates from the released offset.
                ViewCompat.offsetTopAndBottom(child, -offset);
                draggingReleaseForDismissRunnable.run();
            } else if (viewDragHelper.settleCapturedViewAt(child.getLeft(), originalTop)) {
                ViewCompat.postOnAnimation(child, new SettleRunnable(child));
            }
        }
    };

    private class SettleRunnable implements Runnable {
        private final View view;

        SettleRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            // Reposts itself until continueSettling reports the view has come to rest, which ends
            // the loop.
            if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this);
            }
        }
    }
}
