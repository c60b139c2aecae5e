/*
 * Lists street numbers from ReadingsDAO.getCivici, queried with AppContext.OldFilters, with
 * counts, three proportional bars and three further per-item values in each row. Paging is driven
 * by an EndlessScrollListener that calls customLoadMoreDataFromApi. That method widens
 * AppContext.Filters.limitCount by ROWS_PER_PAGE per page and replaces the adapter's list with a
 * fresh query result. A tap stores the row's descrizione as OldFilters.civico, resets
 * ReadingContext.currentPosition and moves to page 5, unless Filters.civico already held text, in
 * which case the tap only clears it. Queries run on worker threads between blockUI and unblockUI.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class Fragment2Civici extends FragmentPageViewBase {
    /**
     * Page size for scroll loading; each further page raises limitCount by this many rows.
     */
    private final static int ROWS_PER_PAGE = 100;
    private UserAdapter userAdapter;
    private List<ItemListRaggruppamenti> mListStreetNumbers;

    public static Fragment2Civici newInstance() {
        Fragment2Civici mFrag = new Fragment2Civici();
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment INSTANCE");
        return mFrag;
    }

    @Override
    public void initListView(View view) {
        final ListView mListView = (ListView)view.findViewById(R.id.genericListView);
        // The listener's page number is passed on unchanged as the multiplier for limitCount.
        mListView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                customLoadMoreDataFromApi(page);
                return true;
            }
        });


        // The first fill asks for one page from offset zero. These values are set on Filters,
        // while the query below is given OldFilters.
        AppContext.Filters.limitCount = ROWS_PER_PAGE;
        AppContext.Filters.limitOffset = 0;

        mListStreetNumbers = ReadingsDAO.getCivici(AppContext.OldFilters);
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment creating " + mListStreetNumbers.size());

        userAdapter = new UserAdapter(this.getActivity(), mListStreetNumbers);
        mListView.setAdapter(userAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adattatore, View view, int pos, long id)
            {

                Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN");
                // Filters.civico acts as a one-shot switch. When it is null or empty, the tapped
                // row's tag goes to OldFilters.civico, Filters.civico is emptied again and the
                // pager moves to page 5. When it already holds text, the tap only empties it and
                // stays on this page.
                if(AppContext.Filters.civico == null || AppContext.Filters.civico.length() <= 0) {
                    AppContext.Filters.civico = view.getTag().toString();
                    AppContext.OldFilters.civico = AppContext.Filters.civico;
                    AppContext.Filters.civico = "";
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  civico:" + AppContext.OldFilters.civico);
                    // The readings page then starts from its first item.
                    ReadingContext.currentPosition = 0;
                    ((ViewPagerActivity) getActivity()).setCurrentItem(5, true);
                } else {
                    AppContext.Filters.civico = "";
                }

                if(AppContext.OldFilters.civico != null)
                    Log.d("LOG_PAGER_READINGS", "STREETNUMBER CHOSEN = " + AppContext.OldFilters.civico);
                else
                    Log.d("LOG_PAGER_READINGS", "STREETNUMBER CHOSEN = null, " + view.getTag().toString());
                // Redraws the rows so the selection marker follows the new OldFilters.civico.
                userAdapter.notifyDataSetChanged();
            }
        });
    }

    // Append more data into the adapter
    public void customLoadMoreDataFromApi(int offset) {
        blockUI();
        // The count grows while the offset stays 0: page 3 gives limitCount 300 and limitOffset 0.
        // Each load therefore asks for rows from the start, and the result replaces the adapter
        // list instead of being added to it.
        AppContext.Filters.limitCount = offset * ROWS_PER_PAGE;
        AppContext.Filters.limitOffset = 0;
        // The activity is captured before the thread starts and is used for runOnUiThread once the
        // query returns.
        final Activity hostActivity = getActivity();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mListStreetNumbers = ReadingsDAO.getCivici(AppContext.OldFilters);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        userAdapter.setCivici(mListStreetNumbers);
                        userAdapter.notifyDataSetChanged();

                        unblockUI();
                    }
                });
            }
        });
        t.start();
    }

    @Override
    public void reloadFragment()
    {
        blockUI();
        // This follows the same worker-thread pattern as customLoadMoreDataFromApi. It also clears
        // search focus and hides the keyboard while the fragment is still attached.
        final Activity hostActivity = getActivity();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("LOG_PAGER_READINGS", "load streets for city  " + AppContext.OldFilters.localita);
                mListStreetNumbers = ReadingsDAO.getCivici(AppContext.OldFilters);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userAdapter.setCivici(mListStreetNumbers);
                        userAdapter.notifyDataSetChanged();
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


    /**
     * Adapter over the street-number list. setCivici only swaps the list, so callers notify
     * afterwards on the UI thread.
     */
    class UserAdapter extends BaseAdapter {
        Context context;
        List<ItemListRaggruppamenti> listStreetNumbers;

        UserAdapter(Context context, List<ItemListRaggruppamenti> civici) {
            this.context = context;
            listStreetNumbers = civici;
        }

        public void setCivici(List<ItemListRaggruppamenti> listStreetNumbers)
        {
            this.listStreetNumbers = listStreetNumbers;
        }

        @Override
        public int getCount() {
            return listStreetNumbers.size();
        }

        @Override
        public Object getItem(int position) {
            return listStreetNumbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return listStreetNumbers.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            // A new row is inflated only when none is recycled, and every field is rewritten
            // below.
            if(rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_address, parent, false);
            }
            ItemListRaggruppamenti civico = listStreetNumbers.get(position);
            // Unlike the entity rows, zero counts show as 0 here. For example, counts of 4, 1 and
            // 0 give the label ( Tot 5 ).
            int letture_totali_via = civico.letture + civico.impossibili + civico.non_trattate;

            ((TextView)rowView.findViewById(R.id.figlio_count)).setText(String.valueOf("( Tot ".concat(String.valueOf(letture_totali_via)).concat(" )")));
            // The header joins nonno and padre with a dash. A null field appears as the text null
            // through string concatenation.
            String rowNonnoPadre = civico.nonno + " - " + civico.padre;
            ((TextView)rowView.findViewById(R.id.padre)).setText(rowNonnoPadre);
            ((TextView)rowView.findViewById(R.id.figlio)).setText(String.valueOf(civico.descrizione));
            ((TextView)rowView.findViewById(R.id.stat_num_lette)).setText(String.valueOf(civico.letture));
            ((TextView)rowView.findViewById(R.id.stat_num_non_lette)).setText(String.valueOf(civico.impossibili));
            ((TextView)rowView.findViewById(R.id.stat_num_non_trattate)).setText(String.valueOf(civico.non_trattate));
            ((TextView)rowView.findViewById(R.id.stat_acc_a_value)).setText(String.valueOf(civico.acc_a));
            ((TextView)rowView.findViewById(R.id.stat_acc_n_value)).setText(String.valueOf(civico.acc_n));
            ((TextView)rowView.findViewById(R.id.stat_acc_p_value)).setText(String.valueOf(civico.acc_p));

            // Bar segments take their LinearLayout weights from the three percentuale fields.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowView.findViewById(R.id.stat_num_lette).getLayoutParams();
            params.weight = civico.percentualeLette;
            rowView.findViewById(R.id.stat_num_lette).setLayoutParams(params);

            params = (LinearLayout.LayoutParams) rowView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
            params.weight = civico.percentualeNonLette;
            rowView.findViewById(R.id.stat_num_non_lette).setLayoutParams(params);

            params = (LinearLayout.LayoutParams) rowView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
            params.weight = civico.percentualeNonTrattate;
            rowView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(params);

            // The tag holds descrizione, which the click handler stores as OldFilters.civico.
            rowView.setTag(civico.descrizione);
            // The marker is shown when descrizione matches OldFilters.civico, ignoring case.
            // equalsIgnoreCase returns false for a null civico, so then no row is marked.
            rowView.findViewById(R.id.rowSelected).setVisibility(!civico.descrizione.equalsIgnoreCase(AppContext.OldFilters.civico) ? View.GONE : View.VISIBLE);

            return rowView;
        }
    }
}
