/*
 * Lists the entities from ReadingsDAO.getEnti with per-entity reading counts and proportional
 * bars, and turns a tap into the enteId and ente filters. Each row's tag carries the entity's
 * padre and descrizione, and the click handler splits it back apart, so getView and onItemClick
 * must agree on that format. A tap writes both AppContext.Filters and AppContext.OldFilters, moves
 * the ViewPagerActivity to page 2 and reloads the list on a worker thread. Each row's selection
 * marker is driven by OldFilters.enteId, so any code that sets that field decides which row is
 * highlighted.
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
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class Fragment0Enti extends FragmentPageViewBase {
    private UserAdapter userAdapter;
    private List<ItemListRaggruppamenti> listEnti;

    @Override
    public void initListView(View view) {
        final ListView listView = (ListView)view.findViewById(R.id.genericListView);
        // The first fill is queried on the calling thread with the current Filters.
        listEnti = ReadingsDAO.getEnti(AppContext.Filters);
        // With exactly one entity, its padre is parsed as an int and preset as OldFilters.enteId,
        // so that row shows as selected. A padre that is not a number makes parseInt throw
        // NumberFormatException.
        if(listEnti.size() == 1 )
            AppContext.OldFilters.enteId = Integer.parseInt(listEnti.get(0).padre);

        userAdapter = new UserAdapter(this.getActivity(), listEnti);
        listView.setAdapter(userAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adattatore, View view, int pos, long id)
            {
                // The tag has the form "padre,descrizione", written by getView. Everything after
                // the first comma, including any comma in descrizione, reaches buff[1].
                String[]buff = view.getTag().toString().split(",", 2);
                Log.d("LOG_PAGER_READINGS", "ENTE CHOSEN = " + view.getTag().toString());
                // Both filter sets get the same id and description, so pages that query with
                // OldFilters, such as the locality page, see this choice.
                AppContext.Filters.enteId = buff[0] != null ? Integer.parseInt(buff[0]) : -1;
                AppContext.Filters.ente = buff[1];
                AppContext.OldFilters.enteId = buff[0] != null ? Integer.parseInt(buff[0]) : -1;
                AppContext.OldFilters.ente = buff[1];
                UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  ente:" + AppContext.Filters.ente);
                ((ViewPagerActivity) getActivity()).setCurrentItem(2, true);

                // The list is queried again with the updated Filters, so counts and markers
                // reflect the chosen entity.
                reloadFragment();
            }
        });
    }

    @Override
    public void reloadFragment()
    {
        blockUI();
        // The worker thread does the DAO query. The UI-thread block replaces the adapter list,
        // notifies, clears search focus and hides the keyboard before unblockUI.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                listEnti = ReadingsDAO.getEnti(AppContext.Filters);
                final Activity activity = getActivity();
                if(activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userAdapter.setEnti(listEnti);
                            userAdapter.notifyDataSetChanged();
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

    /**
     * Adapter over the entity list. setEnti only swaps the backing list, so callers must follow it
     * with notifyDataSetChanged on the UI thread.
     */
    class UserAdapter extends BaseAdapter {
        Context context;
        List<ItemListRaggruppamenti> listEnti;

        UserAdapter(Context context, List<ItemListRaggruppamenti> listEnti) {
            this.context = context;
            this.listEnti = listEnti;
        }

        public void setEnti(List<ItemListRaggruppamenti> enti)
        {
            listEnti = enti;
        }

        @Override
        public int getCount() {
            return listEnti.size();
        }

        @Override
        public Object getItem(int position) {
            return listEnti.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each item's id field.
            return listEnti.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and every field is rewritten below, so no
            // values from a previous item remain.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.activity_nav_singola_riga, parent, false);
            }

            ItemListRaggruppamenti ente = listEnti.get(position);
            // The bracketed total is the sum of the three counts: letture 10, impossibili 2 and
            // non_trattate 3 give the label ( 15 ). Zero counts are then left blank rather than
            // shown as 0.
            int letture_totali_via = ente.letture + ente.impossibili + ente.non_trattate;

            ((TextView)convertView.findViewById(R.id.figlio_count)).setText(String.valueOf("( ".concat(String.valueOf(letture_totali_via)).concat(" )")));
            ((TextView)convertView.findViewById(R.id.padre)).setText("");
            ((TextView)convertView.findViewById(R.id.figlio)).setText(String.valueOf(ente.descrizione));
            ((TextView)convertView.findViewById(R.id.stat_num_lette)).setText(ente.letture > 0 ? String.valueOf(ente.letture) : "");
            ((TextView)convertView.findViewById(R.id.stat_num_non_lette)).setText(ente.impossibili > 0 ? String.valueOf(ente.impossibili) : "");
            ((TextView)convertView.findViewById(R.id.stat_num_non_trattate)).setText(ente.non_trattate > 0 ? String.valueOf(ente.non_trattate) : "");

            // Bar widths come from LinearLayout weights, so the three segments split the row's
            // free space in proportion to percentualeLette, percentualeNonLette and
            // percentualeNonTrattate.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_lette).getLayoutParams();
            params.weight = ente.percentualeLette;
            convertView.findViewById(R.id.stat_num_lette).setLayoutParams(params);

            params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
            params.weight = ente.percentualeNonLette;
            convertView.findViewById(R.id.stat_num_non_lette).setLayoutParams(params);

            params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
            params.weight = ente.percentualeNonTrattate;
            convertView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(params);

            // The tag format padre,descrizione is what onItemClick splits on the first comma.
            convertView.setTag(ente.padre + "," + ente.descrizione);
            // padre must parse as an int. The marker is visible only on the row whose padre equals
            // OldFilters.enteId.
            convertView.findViewById(R.id.rowSelected).setVisibility((Integer.parseInt(ente.padre) != AppContext.OldFilters.enteId) ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
