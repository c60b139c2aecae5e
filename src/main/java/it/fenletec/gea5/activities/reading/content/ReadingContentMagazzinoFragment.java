/*
 * Captures one warehouse serial number, typed or scanned by QR code, as an activity entry of the
 * current reading. onCreate finds or creates the ActivityEntity for the configured field order,
 * and the view shows its stored value. validateData checks the typed serial against stored
 * Magazzino records, and saveCurrentFragment writes the text back to the entity. Locking the
 * reading marks the matching Magazzino record installed, and unlocking reverts it. An EventBus
 * subscription, live between onAttach and onDetach, lets a "flag_chiusura" event turn off the fill
 * requirement.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzino;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Magazzino;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReadingContentMagazzinoFragment extends ReadingBaseFragment {

    private static final String ARG_CONFIG = "p_config";
    private EditText mEditText;
    private ActivityEntity mActReading;

    /**
     * Set just before the QR scanner is launched, so onActivityResult handles only results this
     * fragment asked for.
     */
    private boolean requestingActivityResult;

    /**
     * When false, validateData accepts any value; only onEvent changes it.
     */
    private boolean mHasToBeFilled = true;

    private ReadingConfigViewMagazzino config;

    /**
     * The config is serialized into the arguments and read back in onCreate under ARG_CONFIG.
     */
    public static ReadingContentMagazzinoFragment newInstance(int letturaIdx, ReadingConfigViewMagazzino config) {
        ReadingContentMagazzinoFragment fragment = new ReadingContentMagazzinoFragment();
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
            config = (ReadingConfigViewMagazzino) getArguments().getSerializable(ARG_CONFIG);

            // Only the first activity whose activity_number equals config.FieldOrder is used.
            List<ActivityEntity> fltr = new ArrayList<>();
            for (ActivityEntity act : lettura.mActivities)
                if (act.activity_number == config.FieldOrder)
                    fltr.add(act);

            if (fltr.size() > 0)
                mActReading = fltr.get(0);
            else {
                // With no match, a type "M" activity is built from the reading's identifiers,
                // saved, and added to lettura.mActivities so later lookups find it.
                mActReading = new ActivityEntity();
                mActReading.reading_id = lettura.lettura_id;
                mActReading.activity_number = config.FieldOrder;
                mActReading.entity_id = lettura.ente_id;
                mActReading.progressive = lettura.progressivo;
                mActReading.sequence = lettura.sequenza;
                mActReading.office_id = lettura.appalto_id;
                mActReading.act_name = config.FieldName;
                mActReading.act_name = config.FieldName;
                mActReading.act_type = "M";

                mActReading.save();

                lettura.mActivities.add(mActReading);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reading_content_magazzino, container, false);
        ((TextView) view.findViewById(R.id.contentReadingMagazzinoLabel)).setText(config.Label);
        view.findViewById(R.id.contentReadingMagazzinoQrCode).setOnClickListener(v -> {
            requestingActivityResult = true;
            // The scanner is started from the host activity with BaseActivity.REQUEST_CODE, and
            // the flag marks that request as this fragment's.
            getActivity().startActivityForResult(new Intent(getActivity(), QrCodeActivity.class), BaseActivity.REQUEST_CODE);
        });
        mEditText = (EditText) view.findViewById(R.id.contentReadingMagazzinoEditText);
        // Shows the value saved earlier, or nothing for a newly created activity.
        mEditText.setText(mActReading.act_value);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here and unregistering in onDetach keeps the bus from delivering events to a
        // detached fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results this fragment did not request go to the superclass unchanged.
        if (requestingActivityResult != true) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case BaseActivity.REQUEST_CODE:  // QrCode activity
                this.requestingActivityResult = false;
                if (resultCode == Activity.RESULT_OK) {
                    // The scanned text only fills the field; it is persisted when
                    // saveCurrentFragment runs.
                    mEditText.setText(data.getStringExtra("result"));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void letturaLocked() {
        super.letturaLocked();

        // An empty value means there is no serial to mark.
        if (JavaHelper.isNullOrEmpty(mActReading.act_value))
            return;

        // The record is looked up by the configured article plus the serial; if none is found,
        // nothing changes.
        Magazzino m = CommonsDAO.getMagazzinoByArticoloAndMatricola(config.articolo, mActReading.act_value);
        if (m != null) {
            m.data_out = new Date();
            m.stato = "installato";
            m.save();
            LogHelper.logMagazzino(m);
        }
    }

    @Override
    public void letturaUnlocked() {
        super.letturaUnlocked();

        if (JavaHelper.isNullOrEmpty(mActReading.act_value))
            return;

        Magazzino m = CommonsDAO.getMagazzinoByArticoloAndMatricola(config.articolo, mActReading.act_value);
        if (m != null) {
            // Clearing the out date and stato makes validateData treat the serial as unused again.
            m.data_out = null;
            m.stato = "";
            m.save();
            LogHelper.logMagazzino(m);
        }
    }

    @Override
    public boolean validateData() {
        // Validation is skipped once a closing event has cleared mHasToBeFilled.
        if (mHasToBeFilled == false) return true;

        String value = mEditText.getText().toString();

        // A required field that is left empty is rejected, while an empty optional field passes at
        // the next check.
        if (config.IsRequired && JavaHelper.isNullOrEmpty(value)) {
            String msg = String.format(getString(R.string.reading_warning_field_required), config.Label);
            UIHelper.showWarningAlert(getActivity(), msg);
            return false;
        }

        if (JavaHelper.isNullOrEmpty(value))
            return true;


        // The serial must exist for config.articolo and have an empty stato; a serial already
        // locked into a reading carries stato "installato" and is rejected.
        Magazzino m = CommonsDAO.getMagazzinoByArticoloAndMatricola(config.articolo, value);
        if (m == null) {
            UIHelper.showWarningAlert(getActivity(), String.format("Il valore inserito per il campo %s non è valido in quanto la matricola non risulta caricata su questo terminale.", config.Label));
            return false;
        }

        if (JavaHelper.isNullOrEmpty(m.stato) == false) {
            UIHelper.showWarningAlert(getActivity(), String.format("Il valore inserito per il campo %s non è valido in quanto la matricola è già stata utilizzata.", config.Label));
            return false;
        }

        return true;
    }

    @Override
    public void saveCurrentFragment() {
        // The same text is stored as both value and description.
        mActReading.act_value = mEditText.getText().toString();
        mActReading.act_description = mEditText.getText().toString();
        mActReading.save();
    }

    public void onEvent(ReadingContentMessageEvent event) {

        // A Lettura_id of 0 reaches every reading; any other id reaches only the matching one.
        if (event.Lettura_id != 0 && event.Lettura_id != lettura.lettura_id) return;

        try {
            // ValueString "1" gives 1 > 0, so filling is no longer required, while "0" keeps it
            // required. A null or non-numeric string raises a NullPointerException, which is
            // caught and leaves the flag unchanged.
            if (event.FieldName != null && event.FieldName.equalsIgnoreCase("flag_chiusura"))
                mHasToBeFilled = Ints.tryParse(event.ValueString) <= 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
