/*
 * Binds a list of ItemListRaggruppamenti grouping rows to the nav row layout for an AdapterView,
 * one row per entry. Each row shows the entry's padre, comune and place name, the three reading
 * counters with their sum, and a bar of three cells whose widths follow the entry's percentages. A
 * row's selection marker shows when its descrizione matches the locality held in
 * AppContext.OldFilters. The list is held by reference and swapped through setComuni.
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

public class CityAdapter extends BaseAdapter {
    Context mContext;
    List<ItemListRaggruppamenti> listComuni;

    public CityAdapter(Context context, List<ItemListRaggruppamenti> _listComuni) {
        mContext = context;
        listComuni = _listComuni;
    }

    /**
     * Only the reference is replaced; the host view shows the new entries after
     * notifyDataSetChanged is called on this adapter.
     */
    public void setComuni(List<ItemListRaggruppamenti> _listComuni) {
        listComuni = _listComuni;
    }

    @Override
    public int getCount() {
        return listComuni.size();
    }

    @Override
    public Object getItem(int position) {
        return listComuni.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the entity rather than from the position, so it stays with the same
        // entry when the list is reordered.
        return listComuni.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        // A new row is inflated and its views are looked up once, then the holder is kept in the
        // row's tag so recycled rows skip the lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_nav_singola_riga, parent, false);

            mViewHolder = new CityAdapter.ViewHolder();
            mViewHolder.mView = convertView.findViewById(R.id.rowSelected);

            mViewHolder.mTextEntity = convertView.findViewById(R.id.padre);
            mViewHolder.mTextCity = convertView.findViewById(R.id.padre_comune);
            mViewHolder.mTextPlace = convertView.findViewById(R.id.figlio);
            mViewHolder.mTextReadingTotal = convertView.findViewById(R.id.figlio_count);
            mViewHolder.mTextReadingDone = convertView.findViewById(R.id.stat_num_lette);
            mViewHolder.mTextReadingDoneNotRead = convertView.findViewById(R.id.stat_num_non_lette);
            mViewHolder.mTextReadingToDo = convertView.findViewById(R.id.stat_num_non_trattate);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        ItemListRaggruppamenti comune = listComuni.get(position);
        // The total is the sum of the three counters, e.g. letture 10, impossibili 2 and
        // non_trattate 3 give the label ( 15 ).
        int letture_totali_via = comune.letture + comune.impossibili + comune.non_trattate;

        mViewHolder.mTextReadingTotal.setText(String.valueOf("( " + letture_totali_via + " )"));
        mViewHolder.mTextEntity.setText(String.valueOf(comune.padre));
        mViewHolder.mTextCity.setText(String.valueOf(comune.comune));

        // With no descrizione the place line falls back to the comune name.
        mViewHolder.mTextPlace.setText(String.valueOf(
                comune.descrizione != null ? comune.descrizione : comune.comune));
        mViewHolder.mTextReadingDone.setText(String.valueOf(comune.letture));
        mViewHolder.mTextReadingDoneNotRead.setText(String.valueOf(comune.impossibili));
        mViewHolder.mTextReadingToDo.setText(String.valueOf(comune.non_trattate));

        LinearLayout.LayoutParams params;

        // Percentages become layout weights so the three cells share the row's spare width in
        // proportion, e.g. 50, 30 and 20 give half, three tenths and a fifth. Each LayoutParams is
        // set back on its view so the new weight is laid out.
        params = (LinearLayout.LayoutParams) mViewHolder.mTextReadingDone.getLayoutParams();
        params.weight = comune.percentualeLette;
        mViewHolder.mTextReadingDone.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) mViewHolder.mTextReadingDoneNotRead.getLayoutParams();
        params.weight = comune.percentualeNonLette;
        mViewHolder.mTextReadingDoneNotRead.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) mViewHolder.mTextReadingToDo.getLayoutParams();
        params.weight = comune.percentualeNonTrattate;
        mViewHolder.mTextReadingToDo.setLayoutParams(params);

        // Match against the selected locality ignores case; a null descrizione hides the row's
        // selection marker.
        if (comune.descrizione != null) {
            mViewHolder.mView.setVisibility(comune.descrizione.equalsIgnoreCase(AppContext.OldFilters.localita) ? View.VISIBLE : View.GONE);
        } else {
            mViewHolder.mView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the row's looked-up views; mView is the selection marker toggled at the end of
     * getView.
     */
    static class ViewHolder {
        View mView;
        TextView mTextEntity, mTextCity, mTextPlace, mTextReadingTotal, mTextReadingDone, mTextReadingDoneNotRead, mTextReadingToDo;
    }
}
