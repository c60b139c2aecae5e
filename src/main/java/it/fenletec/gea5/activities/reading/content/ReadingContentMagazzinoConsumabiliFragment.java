/*
 * Lists the consumables drawn from stock for the current lettura, kept as ActivityEntity rows of
 * type "MC" whose activity_number equals the config's FieldOrder. The add dialog and the delete
 * buttons change these rows and save or delete them at once. A new row is added to both the
 * fragment's list and lettura.mActivities, and a deleted one is removed from both, before
 * refreshView rebuilds the rows. Locking the lettura subtracts each quantity from the matching
 * stock item's quantita_residua, and unlocking adds it back. validateData checks the required
 * flag, which a flag_chiusura event can turn off, and that stock covers each quantity.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzinoConsumabili;
import it.fenletec.gea5.custom_view.MagazzinoConsumabiliDialog;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;

import java.util.ArrayList;
import java.util.List;

public class ReadingContentMagazzinoConsumabiliFragment extends ReadingBaseFragment {
    private static final String ARG_CONFIG = "p_config";

    private List<ActivityEntity> attivita;
    /**
     * Whether the required check applies; onEvent clears it when flag_chiusura is above 0.
     */
    private boolean mHasToBeFilled = true;

    private TextView noElementText;
    private LinearLayout attivitaContainer;

    private ReadingConfigViewMagazzinoConsumabili config;

    public static ReadingContentMagazzinoConsumabiliFragment newInstance(int letturaIdx, ReadingConfigViewMagazzinoConsumabili config) {
        ReadingContentMagazzinoConsumabiliFragment fragment = new ReadingContentMagazzinoConsumabiliFragment();

        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            config = (ReadingConfigViewMagazzinoConsumabili) getArguments().getSerializable(ARG_CONFIG);

            // select all activities whose activity_number matches the FieldOrder of this config
            attivita = new ArrayList<>();
            // The loop variable shadows the field, so the list is reached as this.attivita.
            for (ActivityEntity attivita: lettura.mActivities)
                if (attivita.activity_number == config.FieldOrder)
                    this.attivita.add(attivita);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reading_content_magazzino_consumabili, container, false);

        ((TextView) view.findViewById(R.id.contentReadingMagazzinoConsumabiliLabel)).setText(config.Label);

        noElementText = (TextView) view.findViewById(R.id.noElementText);
        attivitaContainer = (LinearLayout) view.findViewById(R.id.contentReadingMagazzinoConsumabiliAttivitaContainer);
        (view.findViewById(R.id.contentReadingMagazzinoConsumabiliAddButton)).setOnClickListener(v -> onAddButtonClicked());

        refreshView();

        return view;
    }

    private void refreshView() {
        noElementText.setVisibility(attivita.isEmpty() ? View.VISIBLE : View.GONE);

        // Rows are rebuilt from scratch on every change. inflate with a parent attaches the row
        // and returns the container, so after removeAllViews the i-th inflated row is fetched with
        // getChildAt(i).
        attivitaContainer.removeAllViews();
        for (int i=0; i<attivita.size(); i++) {
            final ActivityEntity a = attivita.get(i);
            getLayoutInflater().inflate(R.layout.fragment_reading_content_magazzino_consumabili_row, attivitaContainer);
            View row = attivitaContainer.getChildAt(i);

            ((TextView) row.findViewById(R.id.quantitaText)).setText(a.act_value);
            ((TextView) row.findViewById(R.id.articoloText)).setText(a.act_description);
            row.findViewById(R.id.deleteButton).setOnClickListener(v -> onDeleteButtonClicked(a));
        }
    }

    private void onAddButtonClicked() {
        Bundle bundle = new Bundle();
        bundle.putInt("ente_id", lettura.ente_id);
        MagazzinoConsumabiliDialog dialog = new MagazzinoConsumabiliDialog();
        dialog.setArguments(bundle);
        dialog.setListener(response -> {
            ActivityEntity attivita = null;
            // Items are matched by article description, so choosing an article already listed
            // replaces its quantity instead of adding a second row; for example 2 of an article
            // followed by 5 of the same leaves 5.
            for (ActivityEntity a : this.attivita) {
                if (a.act_description.equals(response.consumabile.articolo)) {
                    attivita = a;
                    break;
                }
            }
            if (attivita == null) {
                //crea una nuova activity
                attivita = new ActivityEntity();
                // A new row copies the lettura's identifiers and is added to both lists, so code
                // going through lettura.mActivities sees it as well.
                attivita.reading_id = lettura.lettura_id;
                attivita.activity_number = config.FieldOrder;
                attivita.entity_id = lettura.ente_id;
                attivita.progressive = lettura.progressivo;
                attivita.sequence = lettura.sequenza;
                attivita.office_id = lettura.appalto_id;
                attivita.act_name = "magazzino_consumabili";
                attivita.act_type = "MC";
                attivita.act_description = response.consumabile.articolo;

                this.attivita.add(attivita);
                lettura.mActivities.add(attivita);
            }
            attivita.act_value = response.quantita + "";
            // Saved at once, whether new or updated, before the rows are rebuilt.
            attivita.save();
            refreshView();
        });
        dialog.show(getChildFragmentManager(), "consumabili_dialog");
    }

    private void onDeleteButtonClicked(ActivityEntity attivita) {
        // Removed from storage and from both lists, so the lock handlers no longer count it.
        attivita.delete();
        lettura.mActivities.remove(attivita);
        this.attivita.remove(attivita);
        refreshView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void letturaLocked() {
        super.letturaLocked();

        // Example: stock 10 and act_value "3" give 7 after locking and 10 again after unlocking;
        // each item needs a stock record for its description and ente, and a numeric act_value.
        for (ActivityEntity a : attivita) {
            MagazzinoConsumabili consumabile = CommonsDAO.getConsumabileByArticoloAndEnte(a.act_description, lettura.ente_id);
            int value = Ints.tryParse(a.act_value);
            consumabile.quantita_residua -= value;
            consumabile.save();
        }
    }

    @Override
    public void letturaUnlocked() {
        super.letturaUnlocked();

        for (ActivityEntity a : attivita) {
            MagazzinoConsumabili consumabile = CommonsDAO.getConsumabileByArticoloAndEnte(a.act_description, lettura.ente_id);
            consumabile.quantita_residua += Ints.tryParse(a.act_value);
            consumabile.save();
        }
    }

    @Override
    public boolean validateData() {
        // A required field with no consumables is rejected before stock is checked, unless a
        // flag_chiusura above 0 has cleared mHasToBeFilled.
        if (mHasToBeFilled && config.IsRequired && attivita.isEmpty() ) {
            UIHelper.showWarningAlert(getActivity(), String.format("Il campo %s è obbligatorio", config.Label));
            return false;
        }

        for (ActivityEntity a : attivita) {
            MagazzinoConsumabili consumabile = CommonsDAO.getConsumabileByArticoloAndEnte(a.act_description, lettura.ente_id);
            int value = Ints.tryParse(a.act_value);

            // A missing stock record also fails, and the alert names the activity's description;
            // otherwise stock 4 against a quantity of 5 fails with the article name.
            if (consumabile == null || consumabile.quantita_residua < value) {
                UIHelper.showWarningAlert(getActivity(), String.format("Hai scaricato una quantità troppo elevata dell’articolo %s", consumabile != null ? consumabile.articolo : a.act_description));
                return false;
            }
        }

        return !mHasToBeFilled || !config.IsRequired || attivita.size() > 0;
    }

    public void onEvent(ReadingContentMessageEvent event) {
        // Lettura_id 0 addresses every fragment.
        if (!(event.Lettura_id == 0 || event.Lettura_id == lettura.lettura_id))
            return;   // non e' l'evento per me

        try {
            if (event.FieldName != null && event.FieldName.equalsIgnoreCase("flag_chiusura")) {
                // A value of 0 or less keeps the field required, and a value above 0 skips the
                // required check. A null or non-numeric value raises NullPointerException, since
                // Guava's tryParse rejects null and returns null for non-numbers, which then fails
                // to unbox. The catch below handles it and leaves mHasToBeFilled unchanged.
                mHasToBeFilled = Ints.tryParse(event.ValueString) <= 0;
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }
}
