package com.obroria.jelly.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener for paged lists. The caller loads page 0 itself; when the user scrolls to within
 * a few items of the end, onLoadMore asks for the next page. No further page is asked for until
 * the item count has grown, so a page that adds nothing stops the paging.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // Items left below the last visible one when the next page is asked for
    private int visibleThreshold = 5;
    // Page last asked for; page 0 is loaded by the caller
    private int currentPage = 0;
    // Item count when the last page was asked for
    private int previousTotalItemCount = 0;
    // True while waiting for the item count to grow after a request
    private boolean loading = false;

    private LinearLayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        // A grid shows a whole row per line, so the threshold counts rows
        if (layoutManager instanceof GridLayoutManager) {
            visibleThreshold = visibleThreshold * ((GridLayoutManager) layoutManager).getSpanCount();
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

        // The item count grew, so the page asked for has arrived
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Near the end and not waiting: ask for the next page. A page that adds no items leaves
        // loading set, which ends the paging.
        if (!loading && totalItemCount > 0 && lastVisibleItemPosition + visibleThreshold >= totalItemCount) {
            currentPage++;
            previousTotalItemCount = totalItemCount;
            loading = true;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    /**
     * Loads the given page. totalItemsCount is the number of items the list held when it was
     * asked for.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
