package it.fenletec.gea5.activities.reading.navigation.geo;

import android.content.Context;
import android.widget.AbsListView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.reading.ReadingLoader;

/**
 * Asks for more rows whenever the list is scrolled near either end. The margin is 8 rows on
 * tablets and 5 otherwise.
 */
public abstract class DirectionScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold;


    public DirectionScrollListener(Context context) {
        // Check if context belongs to a tablet
        boolean loadMoreOnTablet = context.getResources().getBoolean(R.bool.isTablet);
        // If tablet (TRUE) set higher threshold
        visibleThreshold = loadMoreOnTablet ? 8 : 5;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // TOP is checked first. For example, on a phone with 40 rows, a first visible row of 0–4
        // loads TOP, and a first visible row plus visible row count of 35 or more loads BOTTOM.
        // In a list short enough to match both, only TOP
        // fires.
        if (firstVisibleItem < visibleThreshold)
            onLoadMore(ReadingLoader.Direction.TOP);
        else

          if (firstVisibleItem + visibleItemCount >= (totalItemCount - visibleThreshold))
              onLoadMore(ReadingLoader.Direction.BOTTOM);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing...
    }

    public abstract void onLoadMore(ReadingLoader.Direction direction);

}
