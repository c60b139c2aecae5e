/*
 * Lists the localities from ReadingsDAO.getComuni, queried with AppContext.OldFilters in both
 * places it is called, so the entity chosen on the earlier page narrows the list. A tap copies the
 * item's descrizione to localita and its comune to comune in both filter sets, then moves the
 * ViewPagerActivity to page 3. reloadFragment refreshes the list on a worker thread and posts the
 * adapter update and keyboard hiding back to the UI thread.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.adapter.CityAdapter;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class Fragment1Comuni extends FragmentPageViewBase {
    private CityAdapter mAdapter;
    private List<ItemListRaggruppamenti> listComuni;

    @Override
    public void initListView(View view) {
        final ListView mListView = (ListView)view.findViewById(R.id.genericListView);
        listComuni = ReadingsDAO.getComuni(AppContext.OldFilters);
        mAdapter = new CityAdapter(getActivity(), listComuni);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adattatore, View view, int pos, long id)
            {
                Log.d("LOG_PAGER_READINGS", "CITY CHOSEN, comune  = " + listComuni.get(pos).comune + ", località = " + listComuni.get(pos).descrizione);

                AppContext.Filters.localita = listComuni.get(pos).descrizione;
                AppContext.OldFilters.localita = AppContext.Filters.localita;
                AppContext.Filters.comune = listComuni.get(pos).comune;
                AppContext.OldFilters.comune = AppContext.Filters.comune;
                UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  localita:" + AppContext.Filters.localita);
                ((ViewPagerActivity) getActivity()).setCurrentItem(3, true);
                // This only redraws the rows; a click makes no new query.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void reloadFragment()
    {
        blockUI();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a positive OldFilters.enteId the query is skipped, and the previous
                // listComuni is shown again.
                if(AppContext.OldFilters.enteId > 0) {
                    listComuni = ReadingsDAO.getComuni(AppContext.OldFilters);
                }
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setComuni(listComuni);
                        mAdapter.notifyDataSetChanged();
                        // getActivity is checked again because the fragment may have been detached
                        // between the post and its run. unblockUI is still called in either case.
                        if(getActivity() != null) {
                            getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
                        }
                        unblockUI();
                    }
                });
            }
        });
        t.start();
    }
}
