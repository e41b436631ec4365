/*
 * A LinearLayoutManager, vertical by default, whose smooth scrolls take time in proportion to an
 * estimated distance, scaled from a fixed duration. smoothScrollToPosition estimates the pixels
 * between the first visible item and the target. It then passes that estimate and the duration to
 * a TimedSmoothScroller, which answers LinearSmoothScroller's requests for how long each scroll
 * should take.
 */
package com.zalleria.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalleria.R;
import com.zalleria.ui.adapters.VenuesAdapter;

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

    /**
     * Base time in milliseconds for a scroll that covers exactly the estimated distance.
     */
    private int duration;

    public SmoothScrollLinearLayoutManager(Context context, int duration) {
        this(context, LinearLayoutManager.VERTICAL, false, duration);
    }

    public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        View firstVisibleChild = recyclerView.getChildAt(0);
        float itemHeight;
        // Venue rows use a fixed height from resources; other adapters use the first visible
        // child's height for every row.
        if (recyclerView.getAdapter() instanceof VenuesAdapter) {
            itemHeight = recyclerView.getResources().getDimension(R.dimen.location_row_height);
        } else {
            itemHeight = firstVisibleChild.getHeight();
        }
        int currentPosition = recyclerView.getChildLayoutPosition(firstVisibleChild);
        int indexDifference = Math.abs(currentPosition - position);
        // Counts the rows strictly between the two positions: first visible 10, target 4 and
        // height 100 give 6 - 1 = 5 rows, or 500 px. A target equal to the current position gives
        // -1, which is reset to 0.
        indexDifference--;
        if (indexDifference == -1) {
            indexDifference = 0;
        }
        float distanceInPixels = (indexDifference) * itemHeight;
        // For an adjacent or identical target, the estimate falls back to how far the first child
        // is shifted past the top edge, e.g. y = -40 gives 40 px.
        if (distanceInPixels == 0 && firstVisibleChild != null) {
            distanceInPixels = Math.abs(firstVisibleChild.getY());
        }
        TimedSmoothScroller scroller = new TimedSmoothScroller(recyclerView.getContext(), distanceInPixels,
                duration);
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /**
     * Scroller whose timing comes from a distance estimate fixed at construction rather than from
     * a constant speed.
     */
    private class TimedSmoothScroller extends LinearSmoothScroller {

        private float distanceInPixels;
        private int duration;


        public TimedSmoothScroller(Context context, float distanceInPixels, int duration) {
            super(context);
            this.duration = duration;
            this.distanceInPixels = distanceInPixels;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates so that the scroll direction follows this layout manager's orientation and
            // layout direction.
            return SmoothScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        /**
         * Calculates the time it should take to scroll the given distance (in
         * pixels)
         *
         * @param dx Distance in pixels that we want to scroll
         * @return Time in milliseconds
         */
        @Override
        protected int calculateTimeForScrolling(int dx) {
            // Time scales linearly: duration * dx / estimate. With duration 300 and an estimate of
            // 600 px, a dx of 1200 takes 600 ms. An estimate of 0 takes the given duration.
            return dx > distanceInPixels && distanceInPixels > 0 ? Math.round(duration
                    * (dx / distanceInPixels)) : distanceInPixels > dx ? Math.round(duration
                    * (dx / distanceInPixels)) : duration;
        }
    }


}
