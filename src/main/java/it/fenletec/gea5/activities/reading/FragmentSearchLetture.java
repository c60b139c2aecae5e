/*
 * Lists the readings returned by the search query and, on tap, opens ReadingActivity positioned on
 * the chosen reading. initListView fills the list and wires the click handler, which records the
 * reading id in AppContext.Filters and starts ReadingsLoader. Off the UI thread, the loader
 * computes a page window in the shared filters. It then stores the resulting list in
 * ReadingContext.letture and passes the in-page position as an intent extra. reloadFragment reruns
 * the query on a worker thread and hands the new list to the adapter on the UI thread, with the UI
 * blocked meanwhile.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.BaseLettureFragment;
import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearchLetture extends BaseLettureFragment {

    /**
     * Forwarded unchanged as the READING_SEARCH extra whenever a reading is opened from this list.
     */
    public boolean isSearchActivity = false;

    public static FragmentSearchLetture newInstance() {
        return new FragmentSearchLetture();
    }

    @Override
    public void initListView(View view) {

        final ListView lettureListView = (ListView) view.findViewById(R.id.genericListView);

        // Fetch the list of reading and setting the adapter
        letture = ReadingsDAO.getSearchListReading();

        // Check list size
        if (letture.size() == 0) {
            // An empty result still gets an adapter below, so the list is shown empty after the
            // warning.
            UIHelper.showWarningAlert(getActivity(), getResources().getString(R.string.reading_warning_search_no_data));
        }

        userAdapter = new LettureListAdapter(getActivityFrag(), letture);
        lettureListView.setAdapter(userAdapter);

        // Click on the reading
        lettureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View viewLettura, int position, long id) {
                // position indexes the letture field, which reloadFragment replaces together with
                // the adapter's list, so the two stay aligned.
                final Lettura lettura = letture.get(position);
                // gestione click
                AppContext.Filters.lettura_id = lettura.lettura_id;
                new ReadingsLoader(lettura).execute();
            }
        });
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("GEA_LOG_DEBUG", "the fragment is hidden? " + hidden);
        // Redraws the rows each time the fragment is shown again; nothing is redrawn when it is
        // hidden.
        if (!hidden)
            userAdapter.notifyDataSetChanged();
    }

    @Override
    public void reloadFragment() {
        blockUI();
        // The query runs off the UI thread; the adapter is touched only back on the UI thread, and
        // only while the fragment still has an activity.
        Thread t = new Thread(() -> {
            letture = ReadingsDAO.getSearchListReading();
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    userAdapter.setLetture(letture);
                    userAdapter.notifyDataSetChanged();
                    unblockUI();
                });
        });
        t.start();
    }

    private class ReadingsLoader extends AsyncTask<Void, Void, List<Lettura>> {

        private boolean shouldLoadMultipleLetture;
        private Lettura selectedLettura;
        private int index;

        private ReadingsLoader(Lettura selectedLettura) {
            this.selectedLettura = selectedLettura;
            // Decided once, when the loader is built: with a positive progressivo filter a whole
            // page around the reading is loaded, otherwise only the tapped reading.
            this.shouldLoadMultipleLetture = AppContext.Filters.progressivo > 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UIHelper.showLoading(getActivity(), "", "Caricamento...");
        }

        @Override
        protected List<Lettura> doInBackground(Void... voids) {
            // matricola is cleared for the query here and set to "" again in onPostExecute.
            AppContext.Filters.searchParams.matricola = null;
            index = shouldLoadMultipleLetture ? ReadingsDAO.indexForReading(ReadingContext.readingModeType, selectedLettura) : 0;
            AppContext.Filters.limitCount = AppConsts.ROWS_PER_PAGE;
            AppContext.Filters.limitOffset = 0;
            // A negative index from indexForReading falls to the single-reading branch, which
            // resets index to 0.
            if (shouldLoadMultipleLetture && index >= 0) {
                // Advances the offset in page-size steps to the start of the page holding index:
                // with a page size of 50 and index 120 the offset goes 0, 50, 100 and stops there,
                // since 150 > 120.
                while (AppContext.Filters.limitOffset + AppConsts.ROWS_PER_PAGE <= index)
                    AppContext.Filters.limitOffset += AppConsts.ROWS_PER_PAGE;
                return ReadingsDAO.getSingolaLettura(ReadingContext.readingModeLinear);
            } else {
                index = 0;
                List<Lettura> singleLetturaList = new ArrayList<>();
                singleLetturaList.add(selectedLettura);
                return singleLetturaList;
            }
        }

        @Override
        protected void onPostExecute(List<Lettura> letture) {
            super.onPostExecute(letture);
            ReadingContext.letture = letture;
            Intent i = new Intent(getActivityFrag(), ReadingActivity.class);

            AppContext.Filters.searchParams.matricola = "";
            i.putExtra("MODE_NAVIGATION", ReadingContext.readingModeLinear);
            // Position inside the loaded page: in the example above 120 % 100 = 20; with offset 0
            // the index itself is used, which also avoids a modulo by zero.
            i.putExtra("POSITION_LIST", AppContext.Filters.limitOffset > 0 ? (index % AppContext.Filters.limitOffset) : index);
            i.putExtra("READING_SEARCH", isSearchActivity);
            UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: GEOGRAFICA " + AppContext.Filters.lettura_id);
            UIHelper.hideLoading();
            // The activity is started only if the fragment is still attached; the loading dialog
            // is hidden either way.
            if (getActivity() != null)
                getActivity().startActivityForResult(i, AppConsts.ActivityRequestTypes.REQ_SEARCH_FRAGMENT);
        }
    }
}
