/*
 * Shows a spinner of signal codes for one reading and writes the chosen code into the reading
 * field named by the config. The list is fetched from ReadingDataCache using whether the reading
 * has a value and its accessibility code, then narrowed by the anomaly flag computed from the
 * first detection. Choosing an entry stores its code, replaces the child census boxes that its
 * flags call for, and posts a flag_chiusura event with the signal's closing flag.
 * ReadingContentMessageEvent messages for the reading value, the accessibility fields and
 * sub-signal fields reload the list or rebuild the child boxes. Validation and saving pass on to
 * every child that is a ReadingBaseFragment.
 */
package it.fenletec.gea5.activities.reading.content;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;

import java.util.ArrayList;
import java.util.List;

/**
 * In caso di validazione, il fragment controlla la presenza di un valore
 * selezionato dalla spinner, se necessario.
 */

public class ReadingContentSegnalazioneFragment extends ReadingBaseFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Bundle key under which newInstance stores the serialized config and onCreate reads it back.
     */
    private static final String ARG_CONFIG = "p_config";
    /**
     * Stays true until loadFragment finds a root view already inflated; while true, onCreateView
     * runs initView itself.
     */
    private boolean mHasToLoad = true;

    private Spinner mSpinner;
    /**
     * Current signal, or null for the blank entry; its index in segnalazioniItems is its spinner
     * position minus one.
     */
    private Segnalazione selectedItem;
    /**
     * Spinner position of the last handled selection, counting the blank entry at 0;
     * handleSelectionChanged rebuilds child boxes only when a new position differs from it.
     */
    private int selectedPosition;
    private ReadingConfigViewSegnalazioni config;
    /**
     * Filtered list behind the spinner, rebuilt by each loadSegnalazioniCombobox call and indexed
     * by spinner position minus one.
     */
    private List<Segnalazione> segnalazioniItems;
    private View mRootView;
    /**
     * Tag for the census boxes added for the selected signal; checkCensimentoForSegnalazione
     * removes boxes with this tag before adding new ones.
     */
    private static final String CHILD_FRAGMENT_TAG = "segnfragch";
    /**
     * Tag for the note box of a sub-signal, replaced on each sub-signal event without touching the
     * signal's own boxes.
     */
    private static final String CHILD_CHILD_FRAGMENT_TAG = "sottoSegnFrag";
    /**
     * Whether the reading holds a value; it picks which of the two reading flags is sent to the
     * cache query and blocks the ANL sub-signal code.
     */
    private boolean letturaHasValue;
    /**
     * Anomaly flag of the current reading value; while null the flag_consumo filter keeps every
     * signal.
     */
    private String anomalyReading = null;

    /**
     * The reading index goes under "p_lettura_idx" and the config is serialized under ARG_CONFIG;
     * this class reads back only the config.
     */
    public static ReadingContentSegnalazioneFragment newInstance(int letturaIdx, ReadingConfigViewSegnalazioni config) {
        ReadingContentSegnalazioneFragment fragment = new ReadingContentSegnalazioneFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    public ReadingContentSegnalazioneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments config stays null, and loadSegnalazioniCombobox and validateData
        // dereference it.
        if (getArguments() != null) {
            config = (ReadingConfigViewSegnalazioni)getArguments().getSerializable(ARG_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        mRootView = inflater.inflate(R.layout.fragment_reading_content_segnalazione, container, false);

        // Each new view starts on the blank entry; the stored code is applied again by
        // loadSegnalazioniCombobox.
        selectedItem = null;
        selectedPosition = 0;

        if (mHasToLoad) {
            initView(mRootView);
        }

        return mRootView;
    }

    /**
     * Can run before or after the view exists; with no root view yet, the list query runs but
     * stops before touching the spinner, and onCreateView then does the full initView.
     */
    @Override
    public void loadFragment() {
        super.loadFragment();

        mHasToLoad = mRootView == null;

        // Drops every non-diagnostic child box so that the boxes added for the reloaded selection
        // do not join stale ones.
        List<Fragment> childFragments =  getChildFragmentManager().getFragments();
        if (childFragments != null && childFragments.size() > 0) {
            for (Fragment childFragment : childFragments) {
                if (childFragment != null && !(childFragment instanceof ReadingDiagnosticaFragment) && !(childFragment instanceof ReadingContentDiagnosticaFragment)) {

                    getChildFragmentManager().beginTransaction().remove(childFragment).commit();
                }
            }
        }

        // keepSelection is false, so the selection is read again from the reading field rather
        // than from selectedItem.
        loadSegnalazioniCombobox(mRootView, false);

        // The guard keeps register from running twice when initView has already registered this
        // fragment.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        Log.d("LOG_READING_CONTENT" , "SIGNAL loadFragment INIT ");
    }

    private void initView(View view) {
        Log.d("LOG_READING_CONTENT", "SEGNALAZIONI INIT VIEW");

        if (view == null) return;

        mSpinner = (Spinner) view.findViewById(R.id.contentReadSegnalazione);

        // Both derived values must be set before the list query, because the filter and the
        // reading flags depend on them.
        letturaHasValue = ReadingHelper.letturaHasValue(lettura);
        // Uses the value of the first detection only; onEvent recomputes this when that value
        // changes.
        anomalyReading = ReadingHelper.calculateAnomalyFlagFromReading(JavaHelper.toDouble(lettura.Rilevazioni.get(0).lettura),lettura,lettura.Rilevazioni.get(0));

        loadSegnalazioniCombobox(view, false);

        // Only an active reading subscribes to events here; loadFragment registers regardless.
        if (isLetturaActive()) {
            Log.d("LOG_READING_CONTENT", "SIGNAL initView isLetturaActive ");
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        }
    }

    /**
     * Queries and filters the signals, rebuilds the adapter, restores the selection and, if one
     * exists, the census boxes, then posts the closing flag; with keepSelection the code comes
     * from selectedItem, otherwise from the reading field.
     */
    private void loadSegnalazioniCombobox(View view, boolean keepSelection) {
        int flag_lettura = 0;
        int flag_non_lettura = 0;

        // Exactly one of the two flags is 1, so the query always states whether a value was read.
        if (letturaHasValue) {
            flag_lettura = 1;
        } else {
            flag_non_lettura = 1;
        }

        // A non-empty new accessibility code wins over the stored one; null becomes "" so the
        // equals checks below cannot fail. At most one of the three accessibility flags is 1, and
        // none when the code is another letter or empty.
        String acc = "";
        if (lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty()) {
            acc = lettura.acc_nuova;
        } else {
            acc = lettura.acc;
        }
        if (acc ==  null) acc = "";
        int flag_acc_a = acc.equals("A") ? 1 : 0;
        int flag_acc_n = acc.equals("N") ? 1 : 0;
        int flag_acc_p = acc.equals("P") ? 1 : 0;



        // IsFVSelect switches to the cache query for optional-reading signals; both take the same
        // arguments.
        if(config.IsFVSelect){
            segnalazioniItems = ReadingDataCache.hasSegnalazioneLetturaFacoltativa(lettura.ente_id, AppContext.Dispositivo.sede_id,lettura.fornitura,flag_lettura, flag_non_lettura, -1, flag_acc_a, flag_acc_n, flag_acc_p);
        } else {
            segnalazioniItems = ReadingDataCache.getSegnalazioniForSpinner(lettura.ente_id, AppContext.Dispositivo.sede_id,lettura.fornitura,flag_lettura, flag_non_lettura, -1, flag_acc_a, flag_acc_n, flag_acc_p);
        }
        // Iterates over a copy so that removing from segnalazioniItems does not disturb the loop.
        ArrayList<Segnalazione> copySignals = new ArrayList<>(segnalazioniItems);
        for(Segnalazione sign : copySignals){
            if(sign.flag_consumo != null && !sign.flag_consumo.isEmpty()){
                // A signal with a non-empty flag_consumo is dropped when its flag_consumo lacks
                // the anomaly flag, unless the meter state is "C" and flag_consumo contains "C";
                // signals with an empty flag_consumo always stay.
                if(anomalyReading!=null){
                    if(!sign.flag_consumo.contains(anomalyReading)) {
                        if(!(lettura.stato_contatore!= null && lettura.stato_contatore.equals("C") && sign.flag_consumo.contains("C"))){
                            segnalazioniItems.remove(sign);
                        }
                    }
                }
            }
        }

        Log.d("LOG_READING_CONTENT" , "SEGNALAZIONI LOAD CURRENT VALUE " + (selectedItem != null && selectedItem.descrizione != null ? selectedItem.descrizione : "null"));
        String currentCodice = null;
        int selectedItemIdx = 0;

        // With keepSelection, a selection that the new filter removed finds no match and falls
        // back to the blank entry.
        if (keepSelection) {
            // Mantiene la selezione corrente
            if (selectedItem != null) {
                currentCodice = selectedItem.codice;
            }
        } else {
            // L'elenco & la selezione corrente devono essere loadati dalla lettura
            currentCodice = (String)JavaHelper.get(lettura, config.FieldName);
            Log.d("LOG_READING_CONTENT", "SEGNALAZIONI LOAD CURRENT CODE LOADED FROM LETTURA " + currentCodice);
        }

        // Entry 0 is blank, so signal i sits at spinner position i+1.
        List<String> spinnerItems = new ArrayList<>();
        spinnerItems.add("");

        for(int i = 0; i < segnalazioniItems.size();i++) {
            Segnalazione segnalazione = segnalazioniItems.get(i);
            String spinnerDesc = segnalazione.codice + " - " + segnalazione.descrizione;
            spinnerItems.add(spinnerDesc);

            // The loop does not stop at a match, so with a repeated code the last matching signal
            // is selected.
            if (currentCodice != null && currentCodice.length() > 0) {
                if (currentCodice.equals(segnalazione.codice)) {
                    selectedItemIdx = i+1;
                }
            }
        }

        // Without a view the list is still refreshed, which keeps it aligned with later calls to
        // saveCurrentFragment.
        if (view == null) return;

        if (selectedItemIdx > 0) {
            // This will be currently selected element
            selectedItem = segnalazioniItems.get(selectedItemIdx-1);
        } else {
            selectedItem = null;
        }

        // A new adapter is set on every reload, and the listener is attached again after it.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, spinnerItems);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
        mSpinner.setOnItemSelectedListener(this);

        Log.d("LOG_READING_CONTENT" , "READING  SIGNAL loadSegnalazioniCombobox POS=" + mSpinner.getSelectedItemPosition() + "selected=" + selectedItemIdx);
        // With nothing to select the method ends here, so no flag_chiusura event is posted and the
        // existing child boxes stay.
        if (mSpinner.getSelectedItemPosition() <= 0 && selectedItemIdx <= 0){
            return;
        } else {
            // Spinner positions include the blank entry. The boxes are rebuilt below, so
            // selectedPosition is set first: handleSelectionChanged rebuilds children only if the
            // position differs from it, and its boxes would join these before either is committed.
            selectedPosition = selectedItemIdx;
            mSpinner.setSelection(selectedItemIdx);
            //ricarico fragment
            List<Fragment> childFragments =  getChildFragmentManager().getFragments();
            // Keeps the diagnostic children and removes all others before the census boxes for the
            // restored selection are added.
            if (childFragments != null && childFragments.size() > 0) {
                for (Fragment childFragment : childFragments) {
                    if (childFragment != null && !(childFragment instanceof ReadingDiagnosticaFragment) && !(childFragment instanceof ReadingContentDiagnosticaFragment)) {

                        getChildFragmentManager().beginTransaction().remove(childFragment).commit();
                    }
                }
            }
            if(selectedItem!=null){
                checkCensimentoForSegnalazione(selectedItem);
            }
        }


        // Reached only when a selection exists or the spinner was off the blank entry, so
        // listeners get the closing flag of the restored selection.
        launchEventBusMessageFlagClose();

        Log.d("LOG_READING_CONTENT" , "READING  SIGNAL loadSegnalazioniCombobox " + selectedItem.flag_chiusura + System.currentTimeMillis());
    }

    /**
     * Both onDetach and onDestroy unregister; the isRegistered guard makes the second call a
     * no-op.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    /**
     * Dispatches on event.FieldName: the reading value reloads the list, the accessibility fields
     * rebuild the boxes, and sub-signal fields add a note box.
     */
    public void onEvent(ReadingContentMessageEvent event) {
        Log.d("LOG_READING_CONTENT", "READING  SIGNAL ON EVENT " + System.currentTimeMillis());
        // A Lettura_id of 0 passes this check, but the rilevazioni and sotto_segn branches still
        // require it to equal this reading's id.
        if (event.Lettura_id != 0) {
            if (event.Lettura_id != lettura.lettura_id) return;
        }

        // no activity was attached to fragment
        if (getActivity() == null || getView() == null) return;

        if ("rilevazioni".equals(event.FieldName)) {
            if (lettura == null || lettura.lettura_id != event.Lettura_id) return;

            // An empty or null value keeps the previous anomaly flag; only a non-empty value
            // recomputes it.
            if (event.ValueString != null) {
                if (!event.ValueString.isEmpty()) {
                    double readingValue = JavaHelper.toDouble(event.ValueString);
                    try {
                        int readingAppValue = Ints.tryParse(lettura.Rilevazioni.get(0).lettura_precedente_ente);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.d("LOG_READING_CONTENT", "READING lettura_precedente_ente NULL");
                    }
                    anomalyReading = ReadingHelper.calculateAnomalyFlagFromReading(readingValue,lettura,lettura.Rilevazioni.get(0));
                }
            }

            // Updating letturaHasValue before the reload switches the query between reading and
            // non-reading signals.
            boolean hasValue = (event.ValueString != null) && (event.ValueString.length() > 0);

            if (letturaHasValue != hasValue) {
                // The reading value has been added / removed
                letturaHasValue = hasValue;
            }

            // Keeps the current code if it is still in the filtered list; otherwise the spinner
            // falls back to the blank entry.
            loadSegnalazioniCombobox(getView(), true);
        } else if ("acc".equals(event.FieldName)){
            Log.d("LOG_READING_CONTENT", "event update for changing accessibility");

            // A change to acc alters only the sub-signal lookup in checkCensimentoForSegnalazione,
            // so the list is not reloaded and only the boxes are rebuilt.
            List<Fragment> childFragments =  getChildFragmentManager().getFragments();
            if (childFragments != null && childFragments.size() > 0) {
                for (Fragment childFragment : childFragments) {
                    if (childFragment != null && !(childFragment instanceof ReadingDiagnosticaFragment) && !(childFragment instanceof ReadingContentDiagnosticaFragment)) {

                        getChildFragmentManager().beginTransaction().remove(childFragment).commit();
                    }
                }
            }

            if(selectedItem!=null){
                checkCensimentoForSegnalazione(selectedItem);
            }

        } else if ("acc_nuova".equals(event.FieldName)){
            Log.d("LOG_READING_CONTENT", "event update for changing accessibility");

            List<Fragment> childFragments =  getChildFragmentManager().getFragments();
            if (childFragments != null && childFragments.size() > 0) {
                for (Fragment childFragment : childFragments) {
                    if (childFragment != null && !(childFragment instanceof ReadingDiagnosticaFragment) && !(childFragment instanceof ReadingContentDiagnosticaFragment)) {

                        getChildFragmentManager().beginTransaction().remove(childFragment).commit();
                    }
                }
            }

            // The check runs before the assignment below, so it compares the previous acc_nuova
            // with acc.
            Appalto mAppalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
            // Warns only when acc_nuova was already set, differs from acc, and the contract exists
            // with a positive obbligo_foto_cambio_acc.
            if(lettura.acc_nuova != null && !lettura.acc_nuova.equals("") && !lettura.acc_nuova.equals(lettura.acc) && mAppalto != null
                    && mAppalto.obbligo_foto_cambio_acc>0){
                UIHelper.showWarningAlert(getActivity(), getString(R.string.reading_warning_accessibility_change));
            }
            // Stored before the reload because loadSegnalazioniCombobox and the ANL check read
            // acc_nuova.
            lettura.acc_nuova = event.ValueString;
            loadSegnalazioniCombobox(getView(), true);

        } else if(event.FieldName!=null){
            // Matches any field containing "sotto_segn" for this reading; event.id is passed to
            // ReadingsDAO.getSottoSegnalazioneFor to load the sub-signal.
            if(event.FieldName.contains("sotto_segn") && event.Lettura_id == lettura.lettura_id){
                List<Fragment> childFragments =  getChildFragmentManager().getFragments();
                if (childFragments != null && childFragments.size() > 0) {
                    for (Fragment childFragment : childFragments) {
                        // Removes only the previous sub-signal note box; the signal's own boxes
                        // keep their tag and stay.
                        if (childFragment != null && childFragment.getTag().equals(CHILD_CHILD_FRAGMENT_TAG)) {
                            getChildFragmentManager().beginTransaction().remove(childFragment).commit();
                        }
                    }
                }
                SottoSegnalazione subItem = ReadingsDAO.getSottoSegnalazioneFor(event.id);
                // Abbiamo una sottosegnalazione
                if(subItem!=null){
                    checkCensimentoForSottoSegnalazione(subItem);
                }

            }
        }
    }

    /**
     * Fires both on user picks and after setSelection; handleSelectionChanged tells the two apart
     * by comparing with selectedPosition.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("LOG_READING_CONTENT" , "READING SELECTION SIGNAL ON ITEM SELECTED: " + position);
        // Returns only when both positions are negative.
        if (mSpinner.getSelectedItemPosition() < 0 && position < 0) return;

        handleSelectionChanged(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Position -1 clears the selection and writes a null code to the reading field.
        handleSelectionChanged(-1);
    }

    /**
     * Maps the spinner position to a signal, writes its code into the reading field, and rebuilds
     * the child boxes only when the position changed.
     */
    private void handleSelectionChanged(int position) {
        Log.d("LOG_READING_CONTENT" , "READING SELECTION SIGNAL POS: " + position );

        if (position > 0) {
            selectedItem = segnalazioniItems.get(position - 1);
        } else {
            selectedItem = null;
        }

        // Logs the step with the signal code, or "nessuna" for the blank entry.
        UtilityHelper.LogStep(getActivityFrag(),"GEA_STEP", "LETTURE_DETTAGLIO: " + lettura.lettura_id + " SEGNALAZIONE " + (selectedItem != null ? selectedItem.codice : "nessuna"));

        // Child fragments are rebuilt only when the selection actually changes
        if (position != selectedPosition) {
            // Recorded before the boxes are rebuilt, so a repeated callback at the same position
            // only rewrites the field.
            selectedPosition = position;

            String selectedCodice = null;
            if (selectedItem != null) {
                selectedCodice = selectedItem.codice;
            }
            JavaHelper.set(lettura, config.FieldName, selectedCodice);

            // Uses commitAllowingStateLoss, so this removal does not throw after the state has
            // been saved.
            List<Fragment> frags = getChildFragmentManager().getFragments();
            if (frags != null && frags.size() > 0) {
                for (Fragment frag : frags) {
                    if (frag != null && !(frag instanceof ReadingDiagnosticaFragment) && !(frag instanceof ReadingContentDiagnosticaFragment)) {
                        getChildFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
                    }
                }
            }

            if(selectedItem!=null){
                checkCensimentoForSegnalazione(selectedItem);
            }
        } else {
            // Rewritten even when unchanged, so the reading field always matches the spinner.
            String selectedCodice = null;
            if (selectedItem != null) {
                selectedCodice = selectedItem.codice;
            }
            JavaHelper.set(lettura, config.FieldName, selectedCodice);
        }

        // Posted on every selection, including repeated callbacks at the same position.
        launchEventBusMessageFlagClose();
    }

    /**
     * This fragment also receives the event, but "flag_chiusura" matches none of its onEvent
     * branches, so nothing reloads.
     */
    private void launchEventBusMessageFlagClose() {
        if (isLetturaActive()) {
            ReadingContentMessageEvent readingContentMessageEvent = new ReadingContentMessageEvent();
            readingContentMessageEvent.Lettura_id = lettura.lettura_id;
            readingContentMessageEvent.FieldName = "flag_chiusura";

            // The blank entry reports 0; otherwise the signal's flag_chiusura goes out as text.
            if (selectedItem != null) {
                readingContentMessageEvent.ValueString = "" + selectedItem.flag_chiusura;
            } else {
                readingContentMessageEvent.ValueString = "" + 0;
            }

            EventBus.getDefault().post(readingContentMessageEvent);
        }
    }

    /**
     * Builds one census config per flag set on the signal, adds a sub-signal box when sub-signals
     * exist, and then replaces the tagged child boxes with one box per config, in the order added.
     */
    private void checkCensimentoForSegnalazione(Segnalazione selectedSignal){
        ReadingConfigViewCensimento configReading;
        ArrayList<ReadingConfigViewCensimento> configs = new ArrayList<>();

        if (selectedSignal.flag_civico > 0 ){
            configs.add(new ReadingConfigViewCensimento("civico_nuovo", true, "civico"));
            configs.add(new ReadingConfigViewCensimento("barrato_nuovo", false, "barrato"));
            configs.add(new ReadingConfigViewCensimento("piano_nuovo", false, "piano_nuovo"));
            configs.add(new ReadingConfigViewCensimento("scala_nuova", false, "scala_nuova"));
            configs.add(new ReadingConfigViewCensimento("interno_nuovo", false, "interno_nuovo"));
        }

        if (selectedSignal.flag_matricola > 0){
            configs.add(new ReadingConfigViewCensimento("matricola_nuova", true, "matricola"));
        }

        if (selectedSignal.flag_cifre > 0 ){
            configs.add(new ReadingConfigViewCensimento("cifre_nuove", true, "cifre"));
        }

        if(selectedSignal.flag_nota > 0){
            configs.add(new ReadingConfigViewCensimento("nota", true, ""));
        }

        // flag_cartolina must be exactly 2; other positive values add no box.
        if( selectedSignal.flag_cartolina == 2){
            configs.add(new ReadingConfigViewCensimento("num_cartolina", true, ""));
        }

        if (selectedSignal.flag_indirizzo > 0 ) {
            configs.add(new ReadingConfigViewCensimento("indirizzo_nuovo", true, "indirizzo"));
        }
        if (selectedSignal.flag_localita > 0 ) {
            configs.add(new ReadingConfigViewCensimento("localita_nuova", true, "localita"));
        }
        if (selectedSignal.flag_locazione > 0 ) {
            ReadingConfigViewCensimento rcTemp = new ReadingConfigViewCensimento("locazione_nuova", true, "locazione");
            rcTemp.Label = getString(R.string.lettura_locazione_nuova);
            configs.add(rcTemp);
        }
        if (selectedSignal.flag_ubicazione > 0 ) {
            configs.add(new ReadingConfigViewCensimento("ubicazione_nuova", true, "ubicazione"));
        }

        String code = "";
        List<SottoSegnalazione> sottoSegnalaziones = new ArrayList<>();

        // ANL applies only with no reading value and an effective accessibility of "A": acc_nuova
        // equal to "A", or an empty acc_nuova with acc equal to "A". In every other case the first
        // lookup uses "".
        if(!letturaHasValue && (lettura.acc_nuova!= null && lettura.acc_nuova.equals("A") || ((lettura.acc_nuova== null || lettura.acc_nuova.isEmpty())&& lettura.acc != null && lettura.acc.equals("A")))){
            code = "ANL";
            Log.d("LOG_CENSIMENTO" , "SEGNALAZIONE ANL ");
        }

        sottoSegnalaziones = ReadingDataCache.getSegnalazioniAnlForSpinner(lettura.ente_id, AppContext.Dispositivo.sede_id, code, lettura.fornitura);

        // If no sub-signals come back for the first code, the lookup is repeated with the signal's
        // own code, and FieldCode records whichever code was used last.
        if(sottoSegnalaziones.isEmpty())
        {
            code = selectedSignal.codice;
            sottoSegnalaziones = ReadingDataCache.getSegnalazioniAnlForSpinner(lettura.ente_id, AppContext.Dispositivo.sede_id, code, lettura.fornitura);
            Log.d("LOG_CENSIMENTO" , "NO SEGNALAZIONI ANL, CARICANDO CODICE: " + code);
        }
        // Abbiamo una sottosegnalazione
        if(sottoSegnalaziones.size()>0){
            // The sub-signal field follows the spinner's field, so segn2 maps to sotto_segn2; any
            // other field name leaves it "".
            String field="";
            if (this.config.FieldName.equals("segn1")) field = "sotto_segn1";
            if (this.config.FieldName.equals("segn2")) field = "sotto_segn2";
            if (this.config.FieldName.equals("segn3")) field = "sotto_segn3";
            Log.d("SEGNALAZIONE_SUB" , "sotto segnalazione FIELD " + field + "selectedString "+ lettura.acc_nuova);
            // The flag is true exactly when flag_sottosegnalazione_opzionale is 0.
            configReading = new ReadingConfigViewCensimento(field, selectedSignal.flag_sottosegnalazione_opzionale==0, "");
            configReading.FieldCode = code;
            configs.add(configReading);
        }

        if (configs.size() > 0) {
            // Aggiungi altro box
            boolean focusRequested = true;

            // Only boxes tagged CHILD_FRAGMENT_TAG are removed here; sub-signal note boxes stay.
            List<Fragment> childFragments =  getChildFragmentManager().getFragments();
            if (childFragments != null && childFragments.size() > 0) {
                for (Fragment childFragment : childFragments) {
                    if (childFragment != null && childFragment.getTag().equals(CHILD_FRAGMENT_TAG)) {
                        getChildFragmentManager().beginTransaction().remove(childFragment).commit();
                    }
                }
            }

            // This loop variable shadows the field config, so inside the loop config means the
            // census box config.
            for (ReadingConfigViewCensimento config : configs) {
                config.IsIndented = true;
                config.IsFocusRequested = focusRequested;

                // focusRequested starts true and only this branch clears it, so when stato is
                // "LET" every box gets false; otherwise every box gets true.
                if(lettura.stato.equals("LET")){
                    focusRequested = false;
                    config.IsFocusRequested = focusRequested;
                }

                // Each box gets the same reading index and is added to the container under the
                // shared tag, so the next rebuild can find and remove it.
                ReadingContentCensimentoFragment censFrag = ReadingContentCensimentoFragment.newInstance(letturaIdx, config);
                getChildFragmentManager().beginTransaction().add(R.id.contentReadSegnalazioneContainer, censFrag, CHILD_FRAGMENT_TAG).commitAllowingStateLoss();

            }
        }
    }

    /**
     * A sub-signal can only add a note box, which replaces any earlier sub-signal box under
     * CHILD_CHILD_FRAGMENT_TAG.
     */
    private void checkCensimentoForSottoSegnalazione(SottoSegnalazione selectedSignal){
        ArrayList<ReadingConfigViewCensimento> configs = new ArrayList<>();

        if(selectedSignal.flag_nota > 0){
            configs.add(new ReadingConfigViewCensimento("nota", true, ""));
        }


        if (configs.size() > 0) {
            // Aggiungi altro box
            boolean focusRequested = true;

            List<Fragment> childFragments =  getChildFragmentManager().getFragments();
            if (childFragments != null && childFragments.size() > 0) {
                for (Fragment childFragment : childFragments) {
                    if (childFragment != null && childFragment.getTag().equals(CHILD_CHILD_FRAGMENT_TAG)) {
                        getChildFragmentManager().beginTransaction().remove(childFragment).commit();
                    }
                }
            }

            for (ReadingConfigViewCensimento config : configs) {
                config.IsIndented = true;
                config.IsFocusRequested = focusRequested;

                if(lettura.stato.equals("LET")){
                    focusRequested = false;
                    config.IsFocusRequested = focusRequested;
                }

                ReadingContentCensimentoFragment censFrag = ReadingContentCensimentoFragment.newInstance(letturaIdx, config);
                getChildFragmentManager().beginTransaction().add(R.id.contentReadSegnalazioneContainer, censFrag, CHILD_CHILD_FRAGMENT_TAG).commitAllowingStateLoss();

            }
        }
    }

    /**
     * Fails when a required signal is missing, then asks each child that is a ReadingBaseFragment
     * in turn, stopping at the first child that fails.
     */
    @Override
    public boolean validateData() {
        if (config.IsRequired && selectedItem == null) {
            UIHelper.showWarningAlert(getActivity(), getString(R.string.reading_error_anomaly_null_segn));
            return false;
        }

        List<Fragment> childFragments =  getChildFragmentManager().getFragments();
        if (childFragments != null && childFragments.size() > 0) {
            for (Fragment childFragment : childFragments) {
                if (childFragment != null && childFragment instanceof ReadingBaseFragment) {
                    if (!((ReadingBaseFragment) childFragment).validateData()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void saveCurrentFragment() {
        // selectedItem is already current, no need to set it again
        // But let's double check it here.
        String selectedCodice = null;
        // Recovers the selection from the spinner when selectedItem is null but the spinner is
        // past the blank entry, mapping position p to item p-1.
        if (selectedItem == null) {
            if (mSpinner != null && mSpinner.getSelectedItemPosition() > 0) {
                selectedItem = segnalazioniItems.get(mSpinner.getSelectedItemPosition() - 1);
            }
        }
        if (selectedItem != null) {
            selectedCodice = selectedItem.codice;
        }
        // Writes null when nothing is selected, which clears the field.
        JavaHelper.set(lettura, config.FieldName, selectedCodice);

        // Each child that is a ReadingBaseFragment saves its own field after the code is written.
        List<Fragment> childFragments =  getChildFragmentManager().getFragments();
        if (childFragments != null && childFragments.size() > 0) {
            for (Fragment childFragment : childFragments) {
                if (childFragment != null && childFragment instanceof ReadingBaseFragment) {
                    ((ReadingBaseFragment)childFragment).saveCurrentFragment();
                }
            }
        }
    }

    /**
     * Counts as modified whenever any signal is selected, even if it equals the code loaded from
     * the reading.
     */
    @Override
    public boolean hasModifiedData() {
        return selectedItem != null;
    }
}
