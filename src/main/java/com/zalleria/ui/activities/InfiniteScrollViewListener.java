package com.zalleria.ui.activities;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * This class loads more chat history when the user scrolls close to the
 * top of the currently loaded list items.
 */
public class InfiniteScrollViewListener implements AbsListView.OnScrollListener {

    /**
     * Defines the number of items added to the history limit on each load.
     */
    private final static int LOADING_CHUNK_SIZE = 30;

    /**
     * Number of items from the top of the currently displayed list before
     * triggering the loading of more history.
     */
    public static final int BUFFER_ITEM_COUNT = 5;

    private final ChatViewActivity chatViewActivity;

    private OnScrollListener additionalOnScrollListener;

    /**
     * Set while a load is in flight. Only loadFinished or onResume clear it, so no second load
     * starts meanwhile.
     */
    private boolean isLoading = false;

    private boolean isScrolling = false;

    InfiniteScrollViewListener(ChatViewActivity chatViewActivity) {
        this.chatViewActivity = chatViewActivity;
    }

    public void onResume() {
        isLoading = false;
    }

    public void loadFinished() {
        isLoading = false;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        boolean currentlyLoading = isLoading;
        // Loads only when idle, not scrolling to the bottom, and within the first five rows.
        if (!currentlyLoading && !chatViewActivity.scrollToBottom && firstVisibleItem < BUFFER_ITEM_COUNT) {

            if (!chatViewActivity.isFinishedLoading()) {
                isLoading = true;

                // Each load raises the shared limit by 30, e.g. 30 to 60.
                ChatViewActivity.setHistoryLimit(ChatViewActivity.getHistoryLimit() + LOADING_CHUNK_SIZE);

                // Position is saved before triggerUpdate so the list can be restored after older
                // rows are added above.
                saveScrollIndexAndTop(view);

                chatViewActivity.triggerUpdate();
            }
        }

        if (additionalOnScrollListener != null) {
            additionalOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        isScrolling = scrollState != SCROLL_STATE_IDLE;

        if (additionalOnScrollListener != null) {
            additionalOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void setAdditionalOnScrollListener(OnScrollListener onScrollListener) {
        this.additionalOnScrollListener = onScrollListener;
    }

    public static void saveScrollIndexAndTop(AbsListView view) {
        // Saves one above the last visible position, never below 0, e.g. 12 gives 11. The top
        // offset is 0 when there are no children.
        ChatViewActivity.setScrollSaveIndex(view.getLastVisiblePosition() > 0 ? view.getLastVisiblePosition() - 1 : 0);
        View v = view.getChildAt(view.getChildCount() - 1);
        ChatViewActivity.setScrollSaveTop(v != null ? v.getTop() : 0);
    }

}
