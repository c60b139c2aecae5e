/*
 * Builds its dialog in code: a search field above a list of punti erogazione that PreseDAO has not
 * linked to any reading. The list is first filled by the query with null text, and each edit of
 * the field replaces its rows with the query for the typed text. A tap closes the dialog and
 * passes the tapped item to the listener set through setPuntoErogazioneSelectedListener, if there
 * is one.
 */
package it.fenletec.gea5.activities.reading;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;

import java.util.ArrayList;

/**
 * Lets the operator pick the punto erogazione to link to the current reading, among those not yet
 * linked to any reading, filtered by the typed code. Cancelling picks nothing and the listener is
 * not called.
 */
public class ReadingCensimentoPresaDialogFragment extends DialogFragment {

    /**
     * Kept only in this field, not in the arguments, so it may be null; a tap then only closes the
     * dialog.
     */
    private OnPuntoErogazioneSelectedListener listener;

    public void setPuntoErogazioneSelectedListener(OnPuntoErogazioneSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText searchText = new EditText(getActivity());
        searchText.setHint("Cerca punto erogazione");
        searchText.setSingleLine(true);

        // Rows show PuntoErogazione.toString(), i.e. the punto_erogazione_id.
        final ArrayAdapter<PuntoErogazione> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                new ArrayList<>(PreseDAO.searchPuntiErogazioneWithoutCampoCollegato(null)));
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        // The item is read from the adapter by its position; the dialog is dismissed before the
        // listener is called.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            PuntoErogazione puntoErogazione = adapter.getItem(position);
            dismiss();
            if (listener != null) {
                listener.onPuntoErogazioneSelected(puntoErogazione);
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // clear and addAll change the adapter's own backing list, the ArrayList copy made
                // when the adapter was built; ArrayAdapter notifies the ListView after each call
                // by default.
                adapter.clear();
                // Runs one DAO query on the UI thread for every edit. Clearing the field passes
                // "", not the null used for the first load.
                adapter.addAll(PreseDAO.searchPuntiErogazioneWithoutCampoCollegato(s.toString()));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(searchText);
        layout.addView(listView);

        // The cancel button only dismisses, so the listener is not called.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Associa punto erogazione")
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }

    /**
     * Receives the punto erogazione the operator picked.
     */
    public interface OnPuntoErogazioneSelectedListener {
        void onPuntoErogazioneSelected(PuntoErogazione puntoErogazione);
    }
}
