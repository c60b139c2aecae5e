/*
 * Shows a checkable list of values for one filter category picked by the caller, and returns the
 * ids the user checked. onCreate reads the category and any ids already selected. prepareData then
 * loads the values through FiltersDAO and pre-checks the matching entries, before the adapter is
 * built on the same list. Each entry's checked state lives on its ListboxItemWrapper, which both a
 * row tap and a checkbox tap update. Apply returns the checked ids with the filter type as
 * RESULT_OK; clear unchecks everything without closing.
 */
package it.fenletec.gea5.activities.reading.filter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.FiltersDAO;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;

import java.util.ArrayList;
import java.util.List;

public class ReadingFilterActivity extends BaseActivity {

    public static final String PARAM_SELECTED_ITEMS = "selectedItems";
    public static final String PARAM_FILTER_TYPE = "filterType";

    public static final String RESULT_SELECTED_IDS = "selectedIds";
    /**
     * Uses the same key string as PARAM_FILTER_TYPE, so one name reads the type on the way in and
     * out.
     */
    public static final String RESULT_FILTER_TYPE = "filterType";

    /**
     * Each value picks one FiltersDAO query in loadData; any other value leaves entities null.
     */
    public static final int FILTER_TYPE_ENTE = 1;
    public static final int FILTER_TYPE_FORNITURA = 2;
    public static final int FILTER_TYPE_PERIODICITA = 3;
    public static final int FILTER_TYPE_LOCALITA = 4;
    public static final int FILTER_TYPE_INDIRIZZO = 5;

    private int filterType;

    private List<ListboxItemWrapper> entities;
    private List<String> selectedItems;
    private ArrayAdapter<ListboxItemWrapper> listAdapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_filter);

        // The caller must supply extras; the selected ids below may be absent.
        filterType = getIntent().getExtras().getInt(PARAM_FILTER_TYPE);
        selectedItems = getIntent().getExtras().getStringArrayList(PARAM_SELECTED_ITEMS);

        prepareData();

        listView = (ListView) findViewById(R.id.filterList);
        // Toggles the item and mirrors its new state on the row's checkbox, found through the
        // holder stored as the row's tag.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ListboxItemWrapper item = listAdapter.getItem(i);
                item.toggleChecked();

                FilterViewHolder viewHolder = (FilterViewHolder) view.getTag();
                viewHolder.getCheckBox().setChecked(item.isChecked());
            }
        });

        // Built after prepareData, so the adapter sees the loaded and pre-checked entries.
        listAdapter = new FilterArrayAdapter(this, entities);
        listView.setAdapter(listAdapter);

        LogHelper.logActivityNavigation(ReadingFilterActivity.class);
    }

    /**
     * Ids that match no entry are ignored, and each id checks only the first entry that has it; an
     * error is logged and shown as a toast.
     */
    private void prepareData() {
        try {
            loadData();

            if (selectedItems != null) {
                for (String id : selectedItems) {
                    for (ListboxItemWrapper item : entities) {
                        if (item.getId().equals(id)) {
                            item.setChecked(true);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    private void loadData() {
        try {
            if (filterType == ReadingFilterActivity.FILTER_TYPE_ENTE) {
                entities = FiltersDAO.getEnte();
            } else if (filterType == ReadingFilterActivity.FILTER_TYPE_FORNITURA) {
                entities = FiltersDAO.getFornitura();
            } else if (filterType == ReadingFilterActivity.FILTER_TYPE_PERIODICITA) {
                entities = FiltersDAO.getPeriodicita();
            } else if (filterType == ReadingFilterActivity.FILTER_TYPE_LOCALITA) {
                entities = FiltersDAO.getLocalita();
            } else if (filterType == ReadingFilterActivity.FILTER_TYPE_INDIRIZZO) {
                entities = FiltersDAO.getIndirizzo();
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Collects ids in list order: with A and C checked out of A, B, C the result holds "A" and
     * "C".
     */
    public void filterBtnApplyClick(View view) {
        try {
            ArrayList<String> itemIds = new ArrayList<String>();

            for (ListboxItemWrapper entity : entities) {
                if (entity.isChecked()) {
                    itemIds.add(entity.getId());
                }
            }

            Intent intent = new Intent();
            intent.putExtra(RESULT_FILTER_TYPE, filterType);
            intent.putStringArrayListExtra(RESULT_SELECTED_IDS, itemIds);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Recreating the adapter redraws every row unchecked; nothing is returned until apply is
     * pressed.
     */
    public void filterBtnClearClick(View view) {
        try {
            for (ListboxItemWrapper wrapper : entities) {
                wrapper.setChecked(false);
            }

            listAdapter = new FilterArrayAdapter(this, entities);
            listView.setAdapter(listAdapter);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private static class FilterArrayAdapter extends ArrayAdapter<ListboxItemWrapper> {
        private LayoutInflater inflater;

        public FilterArrayAdapter(Context context, List<ListboxItemWrapper> items) {
            // Gives the base adapter the row layout and its text view, while getView below builds
            // and fills the rows itself.
            super(context, R.layout.listbox_check_row, R.id.listboxCheckTxtValue, items);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ListboxItemWrapper item = getItem(position);

                TextView rowTextView;
                CheckBox chkBox;
                TextView textCountRowView;

                if (convertView == null) {

                    // Only new rows are inflated and given a holder; recycled rows reuse the
                    // holder from their tag.
                    convertView = inflater.inflate(R.layout.listbox_check_row, null);

                    rowTextView = (TextView) convertView.findViewById(R.id.listboxCheckTxtValue);
                    textCountRowView = (TextView) convertView.findViewById(R.id.listboxCheckTxtCounter);
                    chkBox = (CheckBox) convertView.findViewById(R.id.listboxCheckChkValue);

                    FilterViewHolder viewHolder = new FilterViewHolder(rowTextView, chkBox, textCountRowView);
                    convertView.setTag(viewHolder);

                    // Set once per row view; it writes to whichever item is in the checkbox's tag
                    // at click time, so recycled rows update the right item.
                    chkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox) v;
                            ListboxItemWrapper item = (ListboxItemWrapper) cb.getTag();
                            item.setChecked(cb.isChecked());
                        }
                    });
                } else {
                    FilterViewHolder viewHolder = (FilterViewHolder) convertView.getTag();

                    chkBox = viewHolder.getCheckBox();
                    rowTextView = viewHolder.getTextView();
                    textCountRowView = viewHolder.getTextCountRowView();
                }

                // Rebinding the tag on every call ties the recycled checkbox to the current item;
                // setChecked does not fire the click listener, so binding changes no item.
                chkBox.setTag(item);
                chkBox.setChecked(item.isChecked());
                rowTextView.setText(item.getDescription());
                // Shows the row count in brackets, for example 12 becomes "(12)".
                textCountRowView.setText("(" + Integer.toString(item.getCountRows()) + ")");

            } catch (Exception ex) {
                // On error the row view is returned as it stands, which is null if inflation
                // failed.
                Log.e("ReadingFilterActivity", "Error creating view." + ex);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's three views so recycled rows skip findViewById.
     */
    private static class FilterViewHolder {
        private CheckBox checkBox;
        private TextView textView;
        private TextView textCountRowView;

        public FilterViewHolder() {
        }

        public FilterViewHolder(TextView textView, CheckBox checkBox, TextView textCountRowView) {
            this.checkBox = checkBox;
            this.textView = textView;
            this.textCountRowView = textCountRowView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        public TextView getTextCountRowView() {
            return textCountRowView;
        }

        public void setTextCountRowView(TextView textCountRowView) {
            this.textCountRowView = textCountRowView;
        }
    }

}
