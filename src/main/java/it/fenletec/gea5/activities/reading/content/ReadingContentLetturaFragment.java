/*
 * Shows and edits one rilevazione of the current lettura: a value field, a meter thumbnail, an
 * optional previous reading and a label. A TextWatcher copies each edit into the rilevazione and
 * posts a ReadingContentMessageEvent on the EventBus. Every registered fragment receives that
 * event in onEvent, where a parent rilevazione totals its children and disables its own field.
 * initView fills the view, called either from onCreateView or later from loadFragment.
 * saveCurrentFragment writes the field back into rilevazione.lettura or into lettura_map under the
 * config label, and stamps ora_lettura when the value changed.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

public class ReadingContentLetturaFragment extends ReadingBaseFragment {
    /**
     * Bundle keys; the lettura index key "p_lettura_idx" is written as a literal in newInstance.
     */
    private static final String ARG_CONFIG = "p_config";
    private static final String ARG_RILEVAZIONE_IDX = "p_rilev_idx";

    private EditText mEditTextValue;
    private TextView mLastReadingText;
    /**
     * Raw map from config label to typed value, parsed from and written back to
     * rilevazione.lettura_map when the label is not "Lettura Contatore".
     */
    private HashMap mReadingMap;
    private ReadingConfigViewLettura config;
    private LetturaRilevazione rilevazione;
    private View mRootView;
    /**
     * Position of the shown rilevazione inside lettura.Rilevazioni, set directly by newInstance
     * and read in onCreate.
     */
    private int rilevazioneIdx;
    /**
     * Tells onCreateView to call initView; loadFragment clears it once it has filled an existing
     * view itself.
     */
    private boolean mHasToLoad = true;
    /**
     * Set by onEvent while it writes a computed sum, so the watcher updates the model without
     * posting another event.
     */
    private boolean stopEventPropagation;
    /** rilevazione.lettura when the view was last filled or saved; the watcher changes the model in between. */
    private String mSavedValue;

    /**
     * Sets both indexes on the instance as well as in the arguments; onCreate takes the
     * rilevazione index from the field.
     */
    public static ReadingContentLetturaFragment newInstance(int letturaIdx, int rilevazioneIdx, ReadingConfigViewLettura config) {
        ReadingContentLetturaFragment fragment = new ReadingContentLetturaFragment();

        Log.d("LOG_DB_QUERY", "ReadingContentLetturaFragment newInstance id=" + rilevazioneIdx + " letturaID= " + letturaIdx);
        fragment.letturaIdx = letturaIdx;
        fragment.rilevazioneIdx = rilevazioneIdx;

        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        args.putInt(ARG_RILEVAZIONE_IDX, rilevazioneIdx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (lettura != null) {
                // rilevazione is assigned only when the index fits the list; otherwise it stays
                // null and the mismatch is logged.
                if (lettura.Rilevazioni.size() > 0 && rilevazioneIdx < lettura.Rilevazioni.size()) {
                    this.rilevazione = lettura.Rilevazioni.get(rilevazioneIdx);
                    Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " VALORE= " + this.rilevazione.lettura );
                } else {
                    Log.d("GEA_LOG_DEBUG", "onCreate Corrispondenza mancante tra lettura nella content e creazione cella lettura " + this.letturaIdx + " rilevazione id = " + this.rilevazioneIdx + " rilevazioni size " + this.lettura.Rilevazioni.size());
                }
            } else {
                Log.d("GEA_LOG_DEBUG", "LETTURA IS NULLA");
            }

            // config is read from the arguments even when lettura is null.
            config = (ReadingConfigViewLettura) getArguments().getSerializable(ARG_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reading_content_lettura, container, false);
        mEditTextValue = (EditText) mRootView.findViewById(R.id.contentReadValue);
        mEditTextValue.addTextChangedListener(mEditTextWatcher);
        // mHasToLoad starts true, so the first view is always filled here; once loadFragment has
        // filled a live view it is false, and a recreated view is left for loadFragment to fill.
        if (mHasToLoad) {
            initView(mRootView);
        }
        return mRootView;
    }

    private void initView(View view) {

        mLastReadingText = (TextView) view.findViewById(R.id.contentReadingActLastReading);
        if (config.LastReading) {
            // The previous reading comes from this fragment's rilevazione. It is shown only when a
            // previous date is present.
            if (lettura.data_lettura_precedente_ente != null && !lettura.data_lettura_precedente_ente.isEmpty()) {
                String text = "" +
                        "Ultima lettura: " + rilevazione.lettura_precedente_ente + " (" + lettura.data_lettura_precedente_ente + ")";
                mLastReadingText.setText(text);
            } else {
                mLastReadingText.setVisibility(View.GONE);
            }
        } else {
            mLastReadingText.setVisibility(View.GONE);
        }

        // Default thumbnail named after the supply type and looked up by name among drawables; for
        // example fornitura "GAS" gives "thumb_contatore_gas".
        int resId = getResources().getIdentifier("thumb_contatore_".concat(lettura.fornitura.toLowerCase()),
                "drawable", "it.fenletec.gea5.a2a");
        ImageView img = view.findViewById(R.id.singola_lettura_thumb);
        Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " tipo= " + this.rilevazione.tipo_rilevazione );
        TipoRilevazione tipo = ReadingDataCache.getTipoRilevazioneById(this.rilevazione.tipo_rilevazione);
        if (tipo != null) {
            // For the "Cr" and "Ct" types the type is appended, so "GAS" with "Cr" becomes
            // "thumb_contatore_gas_cr"; other types keep the default name.
            if (!JavaHelper.isNullOrEmpty(tipo.tipo_rilevazione) && (tipo.tipo_rilevazione.equalsIgnoreCase("Cr") || tipo.tipo_rilevazione.equalsIgnoreCase("Ct"))){
                String nameThumb = "thumb_contatore_".concat(lettura.fornitura.toLowerCase()).concat("_").concat(tipo.tipo_rilevazione.toLowerCase());
                resId = getResources().getIdentifier(nameThumb, "drawable", "it.fenletec.gea5.a2a");
            }

            if (!JavaHelper.isNullOrEmpty(tipo.etichetta)){
                ((TextView) view.findViewById(R.id.contentReadLabel)).setText(tipo.etichetta);
            }

            // Any positive lunghezza_max enables a length filter, capping input at lunghezza_max
            // characters.
            if (this.rilevazione.lunghezza_max > 0){
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(this.rilevazione.lunghezza_max);
                mEditTextValue.setFilters(FilterArray);
            }
        }
        // When the appalto does not require decimals (flag 0) only the ten digits can be typed, so
        // no separator or sign; a missing appalto leaves the input as the layout defines it.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        if (appalto != null && appalto.flag_richiesti_decimali == 0){
            mEditTextValue.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        }
        img.setImageResource(resId);
        Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " VALORE= " + this.rilevazione.lettura );
        Log.d("LOG_DB_QUERY", "AFTER SET TEXT RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " VALORE= " + this.rilevazione.lettura + " VALOR SETTATO= " + mEditTextValue.getText().toString());

        // Captured before the setText calls below, because setText fires the watcher, which
        // overwrites rilevazione.lettura while the lettura is active.
        mSavedValue = this.rilevazione.lettura;
        // Only the "Lettura Contatore" label edits rilevazione.lettura itself; any other label
        // keeps its value as an entry in lettura_map keyed by the label, and that label replaces
        // the type label on screen.
        if (!"Lettura Contatore".equals(config.Label)) {
            if (JavaHelper.isNullOrEmpty(rilevazione.lettura_map)){
                mReadingMap = new HashMap<>();
            }else {
                mReadingMap = UtilityHelper.fromStringToMap(rilevazione.lettura_map);
            }
            ((TextView) view.findViewById(R.id.contentReadLabel)).setText(config.Label);

            // A label with no entry yet shows an empty field.
            String valueConf = (String) mReadingMap.get(config.Label);
            Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " VALORE= " + this.rilevazione.lettura + " VALORE CONFIG MAP= " + valueConf);
            mEditTextValue.setText(JavaHelper.isNullOrEmpty(valueConf) ? "" : valueConf);
        } else {
            mEditTextValue.setText(this.rilevazione.lettura);
        }
           Log.d("LOG_DB_QUERY", " END INITVIEW RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " VALORE= " + this.rilevazione.lettura + " END INIT VIEW");
    }

    @Override
    public void loadFragment() {
        // If the view already exists it is filled now; otherwise mHasToLoad defers the filling to
        // onCreateView.
        super.loadFragment();
        if (mRootView != null) {
            initView(mRootView);
            mHasToLoad = false;
        } else {
            mHasToLoad = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration lasts from attach to detach, so onEvent runs for every
        // ReadingContentMessageEvent posted in between.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public boolean hasModifiedData() {
        Log.d("LOG_READING_CONTENT", "READING HAS MODIFIED DATA");
        EditText txtValue = getView().findViewById(R.id.contentReadValue);
        // Any non-empty text counts as modified, even if it equals the stored value.
        return !JavaHelper.isNullOrEmpty(txtValue.getText().toString());
    }

    @Override
    public void saveCurrentFragment() {
        Log.d("LOG_READING_CONTENT", "READING SAVE CURRENT FRAGMENT");
        // The value as last filled or saved, not rilevazione.lettura, which the watcher has
        // already overwritten, so ora_lettura is stamped only when the value really changed. A
        // null initial value never stamps it.
        String initialValue = mSavedValue;

        if(getView() == null ){
            return;
        }
        if(mEditTextValue != null) {
            if ("Lettura Contatore".equals(config.Label)) {
                // Missing text stores null.
                this.rilevazione.lettura = (mEditTextValue != null && mEditTextValue.getText() != null) ? mEditTextValue.getText().toString() : null;
            } else {
                // Re-reading lettura_map picks up entries stored since initView, so only this
                // label's entry is replaced; when it is null the map built in initView is reused.
                if (this.rilevazione.lettura_map != null)
                    mReadingMap = UtilityHelper.fromStringToMap(this.rilevazione.lettura_map);
                mReadingMap.put(config.Label, (mEditTextValue != null && mEditTextValue.getText() != null) ? mEditTextValue.getText().toString() : null);
                this.rilevazione.lettura_map = UtilityHelper.fromMaptoString(mReadingMap);
            }
        }

        // Example: saved "120" and the user types "125"; this save stamps ora_lettura and keeps
        // "125" as the reference, so a second save without edits finds them equal and stamps
        // nothing.
        if(initialValue != null && !initialValue.equals(this.rilevazione.lettura)) {
            rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
        }
        mSavedValue = this.rilevazione.lettura;
    }

    @Override
    public void requestFocus() {
        Log.d("LOG_READING_CONTENT", "READING REQUEST FOCUS");
        // getView() must be non-null here, so focus can only be requested while the view exists.
        EditText txt = getView().findViewById(R.id.contentReadValue);
        UIHelper.focusAndKeyboard(getActivity(), txt);
        UIHelper.editTextMoveCursorToEnd(txt);
    }

    private TextWatcher mEditTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            Log.d("LOG_READING_CONTENT", "RILEVAZIONE " + rilevazione.let_lettura_id + " beforeTextChanged " + s.toString());
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            Log.d("LOG_READING_CONTENT", "RILEVAZIONE valore="+rilevazione.lettura +" LET ID " + rilevazione.let_lettura_id + " onTextChanged " + s.toString());
        }

        public void afterTextChanged(Editable s) {
            // When the lettura is not active the text changes on screen only; neither the model
            // nor the event bus is touched.
            if (isLetturaActive()) {
                Log.d("LOG_READING_CONTENT", "ACTIVE, TEXT READING CHANGED: " + ((s!=null) ? s.toString() : "NULL->EMPTY"));
                UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "LETTURE_DETTAGLIO: " + lettura.lettura_id + " LETTURA = " + ((s != null) ? s.toString() : "vuota"));
                // Null text is stored as an empty string, while the event carries null.
                rilevazione.lettura = (s!=null) ? s.toString() : "";
                if(!stopEventPropagation) {
                    ReadingContentMessageEvent event = new ReadingContentMessageEvent(lettura.lettura_id, "rilevazioni", s != null ? s.toString() : null);
                    // The event also carries the rilevazione id; it is delivered to every
                    // registered fragment, this one included.
                    event.id = rilevazione.rilevazione_id;
                    EventBus.getDefault().post(event);
                }
            } else {
                Log.d("LOG_READING_CONTENT", "LETTURA NON ATTIVA");
            }
        }
    };

    public void onEvent(ReadingContentMessageEvent event){
        Log.d("LOG_READING_CONTENT", "READING  SIGNAL ON EVENT");
        // A Lettura_id of 0 reaches every fragment; any other id reaches only fragments of that
        // lettura.
        if(event.Lettura_id != 0 && event.Lettura_id != lettura.lettura_id)
            return;

        // A rilevazione whose padre_id equals its own id is a parent; its children are the other
        // rilevazioni of the lettura whose padre_id points to it.
        if(this.rilevazione.padre_id != null && this.rilevazione.padre_id == this.rilevazione.rilevazione_id) {
            // if all childs are filled out, complete with the sum of entered values
            BigDecimal sum = new BigDecimal(0);
            boolean complete = true;
            for (LetturaRilevazione childRilevazione: lettura.Rilevazioni){
                if(childRilevazione.rilevazione_id != this.rilevazione.rilevazione_id && childRilevazione.padre_id != null && childRilevazione.padre_id == this.rilevazione.rilevazione_id){
                    // One empty child stops the sum and re-enables the field for manual entry;
                    // each child value is parsed with new BigDecimal, so it must be plain decimal
                    // text with a dot.
                    if(JavaHelper.isNullOrEmpty( childRilevazione.lettura)){
                        complete = false;
                        break;
                    }else
                        sum = sum.add(new BigDecimal(childRilevazione.lettura));
                }
            }
            if(complete){
                // Without the flag, setting the sum would fire the watcher and post a new event
                // that every registered fragment, this one included, would handle again; the
                // watcher still stores the sum in rilevazione.lettura.
                stopEventPropagation = true;
                // Example: children "12.5" and "3.25" give "15.75", and children "10" and "5" give
                // "15"; "0.##" drops a zero fraction and keeps at most two decimals, with a dot
                // from the English symbols.
                mEditTextValue.setText(new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.ENGLISH)).format(sum));
                mEditTextValue.setEnabled(false);
                stopEventPropagation = false;
            } else
                mEditTextValue.setEnabled(true);
        }
    }

}
