/*
 * Binds a list of ItemListRaggruppamenti to the same row layout as the commune list, one row per
 * grouping, showing its descrizione, the reading counters with their sum, and a three-cell
 * proportion bar. Views are looked up on every bind rather than cached, and the padre text is
 * blanked. Each row is tagged with its padre and descrizione, and its marker shows when padre
 * equals the zona in AppContext.OldFilters.
 */
package it.fenletec.gea5.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class GeneralAdapter extends BaseAdapter {
    private Context mContext;
    private List<ItemListRaggruppamenti> mList;
    public GeneralAdapter(Context context, List<ItemListRaggruppamenti> _list) {
        mContext = context;
        mList = _list;
    }

    /**
     * Only the reference is replaced; the list shows the new entries after notifyDataSetChanged.
     */
    public void setList(List<ItemListRaggruppamenti> _list){
        mList = _list;
    }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row is reused as it is; a new row is inflated only when none is passed in.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.activity_nav_singola_riga, parent, false);
        }

        ItemListRaggruppamenti item = mList.get(position);
        // For example, letture 4, impossibili 1 and non_trattate 5 show ( 10 ).
        int letture_totali_via = item.letture + item.impossibili + item.non_trattate;

        TextView titleTextView =
                (TextView) rowView.findViewById(R.id.figlio_count);
        titleTextView.setText(String.valueOf("( " + letture_totali_via + " )"));
        titleTextView = (TextView) rowView.findViewById(R.id.padre);
        titleTextView.setText("");
        titleTextView = (TextView) rowView.findViewById(R.id.figlio);
        // String.valueOf prints a null descrizione as the text null, whereas the commune list
        // falls back to another name.
        titleTextView.setText(String.valueOf(item.descrizione));


        titleTextView = (TextView) rowView.findViewById(R.id.stat_num_lette);
        titleTextView.setText(String.valueOf(item.letture));
        titleTextView = (TextView) rowView.findViewById(R.id.stat_num_non_lette);
        titleTextView.setText(String.valueOf(item.impossibili));
        titleTextView = (TextView) rowView.findViewById(R.id.stat_num_non_trattate);
        titleTextView.setText(String.valueOf(item.non_trattate));

        LinearLayout.LayoutParams params;

        // Percentages act as layout weights, so the three cells share the spare width in
        // proportion; e.g. 25, 25 and 50 give the last cell half.
        params = (LinearLayout.LayoutParams) rowView.findViewById(R.id.stat_num_lette).getLayoutParams();
        params.weight = item.percentualeLette;
        rowView.findViewById(R.id.stat_num_lette).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) rowView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
        params.weight = item.percentualeNonLette;
        rowView.findViewById(R.id.stat_num_non_lette).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) rowView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
        params.weight = item.percentualeNonTrattate;
        rowView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(params);
        // The tag joins padre and descrizione with a comma, e.g. Z1 and Via Roma give Z1,Via Roma,
        // and it replaces any earlier tag on a recycled row. padre is then compared with equals,
        // so it must be non-null.
        rowView.setTag(item.padre + "," + item.descrizione);

        // padre is the route's zona; the marker shows only for the selected zona.
        rowView.findViewById(R.id.rowSelected).setVisibility(item.padre.equals(AppContext.OldFilters.zona) ? View.VISIBLE : View.GONE);
        return rowView;
    }
}
