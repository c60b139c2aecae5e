/*
 * Extends a list of readings one page at a time, above its first item or below its last, for
 * linear and geo navigation only. load() starts a LoadingTask that finds the index of the edge
 * reading and writes the page window into the shared AppContext.Filters. The task fetches the page
 * in the background, inserts it into the caller's list on the UI thread, and reports the count to
 * the listener. firstItemLoaded and lastItemLoaded stop further loads in their direction until
 * reset(), and isLoading blocks a second load while one runs.
 */
package it.fenletec.gea5.common.reading;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.util.ArrayUtils;

import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;

/**
 * Paginazione lista letture
 */
public class ReadingLoader {

    public interface OnLoadingCompletedListener {
        void loadingCompleted(Direction direction, int count);
    }

    public enum Direction {
        TOP,
        BOTTOM
    }

    private static final int[] SUPPORTED_MODES = {
            AppConsts.NavigationType.NAVIGATION_LINEAR,
            AppConsts.NavigationType.NAVIGATION_GEO
    };

    private Context context;
    private OnLoadingCompletedListener listener;

    private int navigationType;
    private boolean fromMap;
    private boolean firstItemLoaded;
    private boolean lastItemLoaded;
    private boolean isLoading;

    /**
     * Refuses while a task runs, for unsupported navigation types, and once the requested edge has
     * been reached.
     */
    private boolean canLoad(Direction direction) {
        return !isLoading
                && ArrayUtils.contains(SUPPORTED_MODES, navigationType)
                && (direction == Direction.TOP ? !firstItemLoaded : !lastItemLoaded)
                ;
    }

    public ReadingLoader(Context context, OnLoadingCompletedListener listener, int navigationType) {
        this.context = context;
        this.listener = listener;
        this.navigationType = navigationType;
        this.fromMap = false;
    }

    public ReadingLoader(Context context, OnLoadingCompletedListener listener, int navigationType, boolean fromMap) {
        this.context = context;
        this.listener = listener;
        this.navigationType = navigationType;
        this.fromMap = fromMap;
    }


    /**
     * The task keeps the list passed in and changes it in place when the page arrives.
     */
    public void load(Direction direction, List<Lettura> letture) {
        if (!canLoad(direction)) {
            return;
        }
        new LoadingTask(direction, letture, fromMap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Allows both directions again. isLoading is left alone, so a running task still blocks new
     * loads.
     */
    public void reset() {
        firstItemLoaded = false;
        lastItemLoaded = false;
    }

    private class LoadingTask extends AsyncTask<Void, Void, List<Lettura>> {

        private Direction direction;
        private List<Lettura> letture;
        private boolean fromMap;

        private LoadingTask(Direction direction, List<Lettura> letture) {
            this.direction = direction;
            this.letture = letture;
        }

        private LoadingTask(Direction direction, List<Lettura> letture, boolean fromMap) {
            this.direction = direction;
            this.letture = letture;
            this.fromMap = fromMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread before executeOnExecutor returns, so
            // isLoading is already true for any load() made afterwards.
            isLoading = true;
            UIHelper.showLoading(context);
        }

        @Override
        protected List<Lettura> doInBackground(Void... voids) {
            // An empty list gives no edge reading to page from, so nothing is loaded and no flag
            // changes.
            if (letture == null || letture.isEmpty()) {
                return null;
            }
            if (direction == Direction.TOP) {
                if (firstItemLoaded) {
                    return null;
                }
                int index = ReadingsDAO.indexForReading(navigationType, letture.get(0));
                // With a page size of 50 and the first held reading at index 120, the window is
                // offset 70, count 50. At index 30 the offset -20 becomes offset 0, count 30, and
                // the top is marked as reached. At index 0 the count is 0 and nothing is fetched.
                AppContext.Filters.limitOffset = index - AppConsts.ROWS_PER_PAGE;
                AppContext.Filters.limitCount = AppConsts.ROWS_PER_PAGE;
                if (AppContext.Filters.limitOffset <= 0) {
                    firstItemLoaded = true;
                    AppContext.Filters.limitCount = AppConsts.ROWS_PER_PAGE + AppContext.Filters.limitOffset;
                    AppContext.Filters.limitOffset = 0;
                    if (AppContext.Filters.limitCount == 0) {
                        return null;
                    }
                }
            } else {
                // Starts just after the last held reading, with a full page as the count.
                AppContext.Filters.limitOffset = ReadingsDAO.indexForReading(navigationType, letture.get(letture.size() - 1)) + 1;
                AppContext.Filters.limitCount = AppConsts.ROWS_PER_PAGE;
            }
            // limitOffset and limitCount reach this call through AppContext.Filters, not as
            // arguments.
            return ReadingsDAO.getSingolaLettura(navigationType == AppConsts.NavigationType.NAVIGATION_LINEAR);
        }

        @Override
        protected void onPostExecute(List<Lettura> newLetture) {
            super.onPostExecute(newLetture);
            isLoading = false;
            if (newLetture != null) {
                if (direction == Direction.TOP) {
                    // Walking the page backwards while inserting at 0 keeps its order: page [a, b,
                    // c] ends up as a, b, c before the old first item.
                    for (int i=newLetture.size()-1; i>=0; i--) {
                        letture.add(0, newLetture.get(i));
                    }
                } else {
                    // A short page marks the end. A page of exactly ROWS_PER_PAGE leaves it open,
                    // so the next bottom load may return an empty page, which then sets the flag.
                    lastItemLoaded = newLetture.size() < AppConsts.ROWS_PER_PAGE;
                    letture.addAll(newLetture);
                }
            }
            // The listener is called on every completion, with 0 when the task returned null.
            listener.loadingCompleted(direction, newLetture != null ? newLetture.size() : 0);
            UIHelper.hideLoading();
        }
    }
}
