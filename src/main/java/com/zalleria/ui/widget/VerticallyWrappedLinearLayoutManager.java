/*
 * Measures the list height by measuring every item against the list's height spec and an
 * unspecified width, then keeping the tallest item plus its vertical margins and the list's
 * padding. An exact height, or an empty list, falls back to the default measurement.
 */
package com.zalleria.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Linear layout manager for a horizontal list whose height wraps its items: without an exact
 * height the list is as tall as its tallest item, so it can sit inside a vertical list.
 */
public class VerticallyWrappedLinearLayoutManager extends LinearLayoutManager {

    public VerticallyWrappedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        // With auto measure off, RecyclerView passes its measurement to this onMeasure instead of
        // measuring through a layout pass.
        setAutoMeasureEnabled(false);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        if (heightMode == View.MeasureSpec.EXACTLY || state.getItemCount() == 0) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int height = 0;
        for (int position = 0; position < state.getItemCount(); position++) {
            // Every item is fetched and measured, so the cost of measuring grows with the item
            // count.
            View child = recycler.getViewForPosition(position);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Unspecified width, so that an item's width in a horizontal list does not depend on
            // the list's own width.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    params.leftMargin + params.rightMargin, params.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    verticalPadding + params.topMargin + params.bottomMargin, params.height);
            child.measure(childWidthSpec, childHeightSpec);
            // Example: items 80 and 120 px tall, each with 8 px top and bottom margins, give 136.
            height = Math.max(height, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
            recycler.recycleView(child);
        }
        height += verticalPadding;
        if (heightMode == View.MeasureSpec.AT_MOST) {
            // An AT_MOST spec caps the result at the size offered.
            height = Math.min(height, View.MeasureSpec.getSize(heightSpec));
        }

        // A width spec that is exact or at most gives its size; an unspecified one gives the
        // minimum width.
        int width = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED
                ? getMinimumWidth() : View.MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(width, height);
    }
}
