package it.fenletec.gea5.activities.reading.navigation.geo;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled within a few rows of its end. Pages are counted
 * from 1, the page already shown when the list is first filled.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    /**
     * Rows left below the last visible one when the next page is requested.
     */
    private int visibleThreshold = 5;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessScrollListener() {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shrunken list (e.g. reloaded with other filters) starts the count again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 1;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // The request in progress is over once the list has grown.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
            if (loading) {
                currentPage++;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing...
    }

    /**
     * Loads the given page. Returns true while more data is being loaded, false when there is no
     * more to load.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
