/*
 * Shows the street groups for the current reading filter as a list, and lets the user pick one
 * street to open its readings. Each row sums up its read, impossible and untreated readings.
 * initListView must run first: it loads the rows through ReadingsDAO with AppContext.OldFilters
 * and creates the UserAdapter that reloadFragment later refills from a worker thread. A tap stores
 * the row's descrizione in AppContext.OldFilters.indirizzo and moves the pager on. getView then
 * highlights the row whose descrizione matches that value, so the selection lives in the shared
 * AppContext filters rather than in the fragment.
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

public class Fragment2Indirizzi extends FragmentPageViewBase {
    /**
     * Page size written into the shared filter limits before the first query.
     */
    private final static int ROWS_PER_PAGE = 100;
    /**
     * Created in initListView; reloadFragment assumes it already exists.
     */
    private UserAdapter userAdapter;
    /**
     * Latest query result; reloadFragment overwrites it on a worker thread, then hands it to the
     * adapter on the UI thread.
     */
    private List<ItemListRaggruppamenti> indirizzi;


    /**
     * Only builds the fragment and logs; the list is filled later through initListView.
     */
    public static Fragment2Indirizzi newInstance() {
        Fragment2Indirizzi mFrag = new Fragment2Indirizzi();
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment INSTANCE");


        return mFrag;

    }

    public void initListView(View view) {
        ListView mListView = (ListView) view.findViewById(R.id.genericListView);

        // Resets paging on AppContext.Filters to the first window of 100 rows; the query below
        // reads AppContext.OldFilters.
        AppContext.Filters.limitCount = ROWS_PER_PAGE;
        AppContext.Filters.limitOffset = 0;
        indirizzi = ReadingsDAO.getIndirizzi(AppContext.OldFilters);
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment creating " + indirizzi.size());

        userAdapter = new UserAdapter(getActivity(), indirizzi);
        mListView.setAdapter(userAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adattatore, View view, int pos,
                                    long id) {
                Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN");

                // Toggle: a non-empty Filters.indirizzo is just cleared without navigating. The
                // else branch always leaves it empty again, so this branch runs only when the
                // value arrives already set.
                if (AppContext.Filters.indirizzo != null && AppContext.Filters.indirizzo.length() > 0) {
                    AppContext.Filters.indirizzo = "";
                } else {
                    // The tag is the row's descrizione, set in getView. The choice is kept in
                    // OldFilters, which the row highlight reads, and Filters.indirizzo is emptied
                    // right after.
                    AppContext.Filters.indirizzo = view.getTag().toString();
                    AppContext.OldFilters.indirizzo = AppContext.Filters.indirizzo; //copio la scelta dall'indirizzo
                    AppContext.Filters.indirizzo = "";
                    // Records the chosen street as a navigation step before the position is reset
                    // and the pager switches page.
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  indirizzo:" + AppContext.OldFilters.indirizzo);
                    // Makes the next page start from the first reading for this street.
                    ReadingContext.currentPosition = 0;
                    ((ViewPagerActivity) getActivity()).setCurrentItem(4, true);
                }
                if (AppContext.OldFilters.indirizzo != null) {
                    Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN = " + AppContext.OldFilters.indirizzo);
                } else {
                    Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN = null, " + view.getTag().toString());
                }
                // The redraw makes getView re-check the rowSelected marker against the new
                // OldFilters.indirizzo.
                userAdapter.notifyDataSetChanged(); //notifico per far ridisegnare la lista
            }
        });

    }

    public void reloadFragment() {
        // Input stays blocked until the UI-thread callback below calls unblockUI, so the user
        // cannot act on a stale list during the query.
        blockUI();
        // Captured before the thread starts so the result can still be posted back. Inside the
        // callback, getActivity() is checked again before views are touched, since it may return
        // null once the fragment is detached.
        final Activity activity = getActivity();
        Thread t = new Thread(new Runnable() {
            public void run() {
                Log.d("LOG_PAGER_READINGS", "load streets for city  " + AppContext.OldFilters.localita);
                // The query runs off the UI thread and uses the filters as they stand when the
                // thread runs.
                indirizzi = ReadingsDAO.getIndirizzi(AppContext.OldFilters);
                //aggiorno la view dal thread principale
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Swapping the list and notifying happen on the UI thread, where the
                        // ListView reads the adapter.
                        userAdapter.setIndirizzi(indirizzi);
                        userAdapter.notifyDataSetChanged();

                        // Drops focus from the search field and hides the keyboard once results
                        // are shown.
                        if (getActivity() != null) {
                            getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
                        }

                        // Runs whether or not the activity is still attached, so the block set by
                        // blockUI is lifted.
                        unblockUI();
                    }
                });

            }
        });
        t.start();


    }

    /**
     * Binds ItemListRaggruppamenti entries to row_address views and holds its own list reference,
     * which setIndirizzi replaces.
     */
    class UserAdapter extends BaseAdapter {
        Context context;
        List<ItemListRaggruppamenti> indirizzi;

        UserAdapter(Context context, List<ItemListRaggruppamenti> indirizzi) {
            this.context = context;
            this.indirizzi = indirizzi;
        }

        /**
         * Replaces the reference only; callers follow it with notifyDataSetChanged.
         */
        public void setIndirizzi(List<ItemListRaggruppamenti> indirizzi) {
            this.indirizzi = indirizzi;
        }

        @Override
        public int getCount() {
            return indirizzi.size();
        }

        @Override
        public Object getItem(int position) {
            return indirizzi.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the entity's id field, so click listeners receive that id rather than the
            // position.
            return indirizzi.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Inflates only when the ListView has no recycled row; every field below is
            // overwritten either way, so reused rows show no stale data.
            if (rowView == null) {
                // inflate (bind) a new view
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_address, parent, false);

            }
            // The total adds the three counters: 12 read, 3 impossible and 5 untreated display as
            // "( Tot 20 )".
            ItemListRaggruppamenti indirizzo = indirizzi.get(position);

            //calcolo il totale delle letture per arricchire la descrizione del dettaglio
            int letture_totali_via = indirizzo.letture + indirizzo.impossibili + indirizzo.non_trattate;
            ((TextView) rowView.findViewById(R.id.figlio_count)).setText(String.valueOf("( Tot ".concat(String.valueOf(letture_totali_via)).concat(" )")));

            if (AppContext.Filters.sortType == 2) {
                if (indirizzo.ordine_vie > 0) {
                }
            }
            if (AppContext.Filters.sortType == 3)
                if (indirizzo.ordine_utenti > 0) {
                }

            //compongo la descrizione (nonno - padre) per il gruppo intermedio di indirizzi
            String rowNonnoPadre = String.valueOf(indirizzo.nonno + " - " + indirizzo.padre);
            ((TextView) rowView.findViewById(R.id.padre)).setText(rowNonnoPadre);
            ((TextView) rowView.findViewById(R.id.figlio)).setText(String.valueOf(indirizzo.descrizione));

            ((TextView) rowView.findViewById(R.id.stat_num_lette)).setText(String.valueOf(indirizzo.letture));
            ((TextView) rowView.findViewById(R.id.stat_num_non_lette)).setText(String.valueOf(indirizzo.impossibili));
            ((TextView) rowView.findViewById(R.id.stat_num_non_trattate)).setText(String.valueOf(indirizzo.non_trattate));

            ((TextView) rowView.findViewById(R.id.stat_acc_a_value)).setText(String.valueOf(indirizzo.acc_a));
            ((TextView) rowView.findViewById(R.id.stat_acc_n_value)).setText(String.valueOf(indirizzo.acc_n));
            ((TextView) rowView.findViewById(R.id.stat_acc_p_value)).setText(String.valueOf(indirizzo.acc_p));


            // The layout weights split the stats bar by the three percentages: 60, 10 and 30 give
            // the segments the row's spare width in a 6:1:3 ratio.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowView.findViewById(R.id.stat_num_lette).getLayoutParams();
            params.weight = indirizzo.percentualeLette;
            rowView.findViewById(R.id.stat_num_lette).setLayoutParams(params);

            params = (LinearLayout.LayoutParams) rowView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
            params.weight = indirizzo.percentualeNonLette;
            rowView.findViewById(R.id.stat_num_non_lette).setLayoutParams(params);

            params = (LinearLayout.LayoutParams) rowView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
            params.weight = indirizzo.percentualeNonTrattate;
            rowView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(params);

            // The tag carries descrizione to the click listener. The marker below shows only on
            // the row whose descrizione matches OldFilters.indirizzo, ignoring case, and a null
            // filter matches no row.
            rowView.setTag(indirizzo.descrizione);

            //evidenzio la riga dell'indirizzo selezionato
            rowView.findViewById(R.id.rowSelected).setVisibility(indirizzo.descrizione.equalsIgnoreCase(AppContext.OldFilters.indirizzo) ? View.VISIBLE : View.GONE);


            return rowView;
        }
    }


}
