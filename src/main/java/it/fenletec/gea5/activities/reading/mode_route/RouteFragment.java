/*
 * Shows the routes that ReadingsDAO.getRoutes returns for the current AppContext.Filters, and
 * turns a tap into a zone filter. A tap writes the route's descrizione into both Filters.zona and
 * OldFilters.zona, resets ReadingContext.currentPosition, moves the ViewPagerActivity to page 3
 * and then reloads this list. Reloads run the DAO query on a new thread between blockUI and
 * unblockUI. The adapter's list is swapped only on the UI thread.
 */
package it.fenletec.gea5.activities.reading.mode_route;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewBase;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.adapter.GeneralAdapter;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class RouteFragment extends FragmentPageViewBase {

    private GeneralAdapter mAdapter;
    private List<ItemListRaggruppamenti> mListRoute;

    @Override
    public void initListView(View view) {
        final ListView mListView = (ListView)view.findViewById(R.id.genericListView);
        // The first fill queries directly here, not on a worker thread as reloadFragment does.
        mListRoute = ReadingsDAO.getRoutes(AppContext.Filters);
        Log.d("TEST", "zona " + mListRoute.size());
        // With exactly one route, its padre is preset as OldFilters.zona before any tap. With zero
        // or several routes, OldFilters.zona keeps its earlier value.
        if(mListRoute.size() == 1 )
            AppContext.OldFilters.zona = mListRoute.get(0).padre;
        mAdapter = new GeneralAdapter(getActivity(), mListRoute);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adattatore, View view, int pos, long id)
            {
                Log.d("LOG_PAGER_READINGS", "ROUTE CHOSEN = " + view.getTag().toString());
                // The route is looked up by position in mListRoute, so the adapter must show this
                // same list in the same order.
                ItemListRaggruppamenti route = mListRoute.get(pos);
                AppContext.Filters.zona = route.descrizione;
                AppContext.OldFilters.zona = route.descrizione;
                UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  ROTTA:" + AppContext.Filters.zona);
                // Makes the next page start from the first reading for this zone.
                ReadingContext.currentPosition = 0;
                ((ViewPagerActivity) getActivity()).setCurrentItem(3, true);

                // The requery reads the Filters just updated, so the list reflects the chosen
                // zona.
                reloadFragment();
            }
        });
    }

    @Override
    public void reloadFragment()
    {
        blockUI();
        // The DAO query runs off the UI thread. The adapter swap, focus clearing and keyboard
        // hiding are posted back to the UI thread, and unblockUI there closes the blockUI above.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mListRoute = ReadingsDAO.getRoutes(AppContext.Filters);
                final Activity activity = getActivity();
                // A null activity means the fragment is no longer attached, so nothing is posted.
                if(activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setList(mListRoute);
                            mAdapter.notifyDataSetChanged();
                            activity.findViewById(R.id.pagerTxtSearchText).clearFocus();
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
                            unblockUI();
                        }
                    });
                }
            }
        });
        t.start();
    }
}
