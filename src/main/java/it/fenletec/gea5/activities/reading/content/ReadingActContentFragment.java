package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity fragment relativo alla singola attività
 */
public class ReadingActContentFragment extends ReadingBaseFragment {

    private static final String ARG_CONFIG = "p_config";

    // Configurazione del campo passato per questa attività dal layout
    private ReadingConfigViewAct config;

    // Oggetto database relativo a questa attività
    private ActivityEntity mActReading;

    private View mRootView;

    /**
     * This is cleared by a "flag_chiusura" event with a positive value. While it is false,
     * validateData accepts any value.
     */
    private boolean mHasToBeFilled = true;

    // Elenco delle operazioni possibili
    private List<ActivityOperation> mListOperations;

    // Lista delle opzioni selezionate, chiusa o aperta, relativa al caso di attività tipo "Checklist"
    private List<ActivityOperation> mListCheckedOperations;

    // Elenco dei valori per catalogo
    private List<Catalogo> mListCatalogues;

    // Elenco dei valori per locazione
    private List<Locazione> mListLocations;

    // Gui
    private Spinner mSpinner;
    private TextView mTextView;
    private EditText mEditText;
    private EditText mEditTextMultiline;
    private TextView mTextLabel;
    private RadioGroup mRadioChoice;
    private RadioButton mRadioChoiceButtonA;
    private RadioButton mRadioChoiceButtonB;

    private boolean requestingActivityResult;
    /**
     * Set while text is written from code (initial load and incoming events), so that
     * afterTextChanged does not evaluate regexes and post events back.
     */
    private boolean avoidRegularExpressiosEvaluation;

    /**
     * The config is kept both in the field and in the arguments. onCreate reads it again from the
     * arguments, so it survives the fragment being recreated.
     */
    public static ReadingActContentFragment newInstance(int letturaIdx, ReadingConfigViewAct config) {
        ReadingActContentFragment fragment = new ReadingActContentFragment();

        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.config = config;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            config = (ReadingConfigViewAct) getArguments().getSerializable(ARG_CONFIG);

            //imposto il valore che interessa questa attività
            List<ActivityEntity> list = new ArrayList<>();
            // Activities are matched on activity_number == config.FieldOrder. When several match,
            // the first one wins.
            for (ActivityEntity a : lettura.mActivities) {
                if (a.activity_number == config.FieldOrder)
                    list.add(a);
            }

            //se ci sono già attività per la stessa configurazione uso la prima
            if (list.size() > 0)
                mActReading = list.get(0);
            else {
                //altrimenti copio dalla config l'attività di interesse
                mActReading = new ActivityEntity();
                // The new entity is saved at once and added to lettura.mActivities, so a later
                // fragment for the same config finds it instead of creating another.
                mActReading.reading_id = lettura.lettura_id;
                mActReading.activity_number = config.FieldOrder;
                mActReading.entity_id = lettura.ente_id;
                mActReading.progressive = lettura.progressivo;
                mActReading.sequence = lettura.sequenza;
                mActReading.office_id = lettura.appalto_id;
                mActReading.act_name = config.FieldName;
                mActReading.act_type = config.TypeAct;
                mActReading.act_required = config.IsRequired;
                mActReading.save();

                lettura.mActivities.add(mActReading);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_reading_content_activity, container, false);
        // Raised before initView so the initial setText does not trigger regexes. It is lowered
        // again at the end of initView, even after an exception.
        avoidRegularExpressiosEvaluation = true;
        initView(mRootView);

        return mRootView;
    }

    private void initView(View view) {

        Log.d("LOG_XML", "ACT_CHOICE_AB INIT VIEW for reading id" + lettura.lettura_id);

        try {
            // Reperisco i componenti
            mSpinner = view.findViewById(R.id.contentReadingActCombo);
            mTextView = view.findViewById(R.id.contentReadingActText);
            mEditText = view.findViewById(R.id.contentReadingActEditText);
            mEditTextMultiline = view.findViewById(R.id.contentReadingActEditTextMultiline);
            mTextLabel = view.findViewById(R.id.contentReadingActLabel);
            mRadioChoice = view.findViewById(R.id.contentReadingActChoice);
            mRadioChoiceButtonA = view.findViewById(R.id.contentReadingActChoiceA);
            mRadioChoiceButtonB = view.findViewById(R.id.contentReadingActChoiceB);
            ImageButton qrCodeButton = view.findViewById(R.id.contentReadingActQrCode);

            // Leggo il valore da mostrare
            String currentValue;

            // Tutti i controlli sono nascosti
            mSpinner.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            mEditText.setVisibility(View.GONE);
            mEditTextMultiline.setVisibility(View.GONE);
            mRadioChoice.setVisibility(View.GONE);

            // Titolo sopra al campo.
            mTextLabel.setText(config.Label);

            // Leggo il dato che dovrà essere visualizzato sulla struttura lettura
            currentValue = mActReading.act_value;
            // With no stored value, the value is taken from the lettura field named by
            // defaultValueField. That field must hold a String or the cast fails.
            if (JavaHelper.isNullOrEmpty(currentValue)) {
                if (!JavaHelper.isNullOrEmpty(config.defaultValueField)) {
                    currentValue = (String) JavaHelper.get(lettura, config.defaultValueField);
                }
            }

            // Se si tratta di un menu a scelta
            if ("C".equals(mActReading.act_type)) {
                // Visualizzo il menu a scelte
                mRadioChoice.setVisibility(View.VISIBLE);

                // Metto il valore nel menu
                mRadioChoiceButtonA.setText(config.FieldChoiceA);
                mRadioChoiceButtonB.setText(config.FieldChoiceB);

                // Se il valore trovato su db equivale ad uno dei due valori seleziono il bottone
                if (currentValue != null && config.FieldChoiceA.equals(currentValue)) {
                    mRadioChoiceButtonA.setChecked(true);
                } else if (currentValue != null && config.FieldChoiceB.equals(currentValue)) {
                    mRadioChoiceButtonB.setChecked(true);
                }
            } else if ("L".equals(mActReading.act_type)) {
                // Visualizzo la scelta di un valore per la lista
                mSpinner.setVisibility(View.VISIBLE);

                int selectedValue = 0;
                try {
                    // Ints.tryParse returns null for non-numeric text, and tryParse(null) throws.
                    // Either way a NullPointerException is raised, since unboxing null also
                    // throws. It is caught and leaves 0, which normally selects no item.
                    selectedValue = Ints.tryParse(currentValue);
                } catch (NullPointerException ne) {
                }

                loadSpinnerItems(mSpinner, selectedValue, currentValue);

            } else if ("K".equals(mActReading.act_type)) {
                //mostro il campo per la selezione multipla delle operazioni svolte
                mTextView.setVisibility(View.VISIBLE);

                loadCheckListOperation(currentValue);

            } else if ("T".equals(mActReading.act_type)) {

                EditText generalEditText;
                // "multi" uses the multiline field. Any other TextType uses the single-line field,
                // and only "single_num" and "single_text" change its input type.
                if (null != config.TextType && config.TextType.equals("multi")) {
                    generalEditText = mEditTextMultiline;
                } else {
                    generalEditText = mEditText ;
                    if (null != config.TextType) {
                        if (config.TextType.equals("single_num"))
                            generalEditText.setInputType(InputType.TYPE_CLASS_NUMBER) ;
                        else if (config.TextType.equals("single_text"))
                            generalEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                }
                if (null != generalEditText)
                {
                    generalEditText.setVisibility(View.VISIBLE);
                    // imposto un observator
                    generalEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (!avoidRegularExpressiosEvaluation)
                                checkRegularExpressions(s.toString());
                            // The entity is saved on every change, including text set from code.
                            saveCurrentFragment();
                        }
                    });

                    // In teoria potrebbe essere settato a vuoto....
                    if (!config.IsEmpty)
                        generalEditText.setText(currentValue);

                    //configuro il bottone per la lettura del QR code
                    if (config.QrCode) {
                        qrCodeButton.setVisibility(View.VISIBLE);
                        qrCodeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestingActivityResult = true;
                                // Request code 5100 must match onActivityResult. The result goes
                                // to the activity, so this fragment only sees it if the activity
                                // passes it on.
                                getActivity().startActivityForResult(new Intent(getActivity(), QrCodeActivity.class), BaseActivity.REQUEST_CODE);
                            }
                        });
                    }

                    // Only for the "matricola" field: on losing focus, non-empty text that differs
                    // from lettura.matricola triggers a warning. The value is still kept.
                    if (config.FieldName.equals("matricola")) {
                        final EditText text = generalEditText;
                        generalEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Quando perdo la selezione scateno il popup
                                if (!hasFocus && text.getText().length() != 0 && !text.getText().toString().equals(lettura.matricola)) {
                                    UIHelper.showWarningAlert(getActivity(), "La matricola inserita non corrisponde a quella del contatore.");
                                }
                            }
                        });
                    }
                }
            }

            // Registro ad ereditare gli eventi
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }

        avoidRegularExpressiosEvaluation = false;
    }

    private void loadSpinnerItems(Spinner mSpinner, int currentValueInt, String currentValueString) {
        int selectedItemIdx = 0;
        List<String> spinnerItems = new ArrayList<>();
        // Position 0 is the label, so list index i is spinner position i + 1, and position 0 means
        // "no value".
        spinnerItems.add(config.Label);

        if (!JavaHelper.isNullOrEmpty(config.FieldName) && config.FieldName.equals("locazione")) {

            // The new acc is used when present, otherwise the old one.
            mListLocations = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, (lettura.acc_nuova == null || lettura.acc_nuova.isEmpty()) ? lettura.acc : lettura.acc_nuova);

            for (int i = 0; i < mListLocations.size(); i++) {
                Locazione loc = mListLocations.get(i);
                spinnerItems.add(loc.descrizione);
                if (currentValueInt == loc.locazione_id) {
                    selectedItemIdx = i + 1;
                }
            }
        } else if (!JavaHelper.isNullOrEmpty(config.FieldName)) {
            mListCatalogues = ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, config.FieldName);
            Log.d("LALLA", mListCatalogues.size() + " siz");
            for (int i = 0; i < mListCatalogues.size(); i++) {
                Catalogo cat = mListCatalogues.get(i);
                spinnerItems.add(cat.descrizione);

                if (currentValueInt == cat.catalogo_id) {
                    selectedItemIdx = i + 1;
                }
            }
        }

        Log.d("LOG_CENSIMENTO", "spinner inizializzo con dimensione " + spinnerItems.size() + " and pos=" + selectedItemIdx);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, spinnerItems);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);

        // Preselects only when a stored id matched an entry and the field is not forced empty.
        if (!config.IsEmpty && selectedItemIdx > 0) {
            mSpinner.setSelection(selectedItemIdx);
        }

        // Gestisco i cambiamenti del menu a tendina
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedIdx, long l) {

                String selectedValueString = "";
                String selectedDescrString = "";

                // Only one of the two lists is loaded per field, and catalogues are checked first.
                // Picking position 0 clears the value to "".
                if (null != mListCatalogues) {
                    if (selectedIdx > 0 && selectedIdx - 1 < mListCatalogues.size()) {
                        selectedValueString = "" + mListCatalogues.get(selectedIdx - 1).catalogo_id;
                        selectedDescrString = "" + mListCatalogues.get(selectedIdx - 1).descrizione;
                    }
                } else if ((null != mListLocations) && (selectedIdx > 0) && (selectedIdx - 1 < mListLocations.size())) {
                    selectedValueString = "" + mListLocations.get(selectedIdx - 1).locazione_id;
                    selectedDescrString = "" + mListLocations.get(selectedIdx - 1).descrizione;
                }

                // This only updates the entity in memory; saveCurrentFragment persists it. The
                // spinner also calls this for the position it starts on.
                mActReading.act_value = selectedValueString;
                mActReading.act_description = selectedDescrString;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void loadCheckListOperation(String currentValue) {
        //carico tutti le operazioni possibili e imposto le operazioni selezionate
        mListOperations = ReadingsDAO.getActivityOperations(lettura.ente_id);
        // The checked list starts empty and is rebuilt from the text each time the dialog opens.
        mListCheckedOperations = new ArrayList<>();
        mTextView.setText(currentValue);
        mActReading.act_value = currentValue;

        //imposto l'observer che fa partire il popup per la selezione delle operazioni fatte
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckListOperation();
            }
        });
    }

    private void showCheckListOperation() {
        // Values are stored with a trailing "-". For example "A-B-" splits to ["A", "B"] because
        // split drops trailing empty strings.
        String[] mSelectedOperartion = mTextView.getText().toString().split("-");
        List<String> mListSelectedOperation = Arrays.asList(mSelectedOperartion);


        //preparo due array uno per le descrizioni delle operazioni e un array di boolean che indicanti quali delle opzioni sono state selezionate
        String[] mArrayOperation = new String[mListOperations.size()];
        boolean[] mArrayCheckedOperation = new boolean[mListOperations.size()+1];

        for (ActivityOperation operation : mListOperations) {
            //imposto due array di appoggio dei quali uno utilizzato per mostrare le operazioni nel popup
            //e un array di boolean che indica in modo univoco qual'è lo stato iniziale
            int pos = mListOperations.indexOf(operation);
            mArrayOperation[pos] = operation.description;

            //imposto il check di partenza a true in base ai casi
            boolean checked = mListSelectedOperation.contains(operation.code);
            mArrayCheckedOperation[pos] = checked;
            if (checked) {
                //se l'operazione è checked la aggiungo all'array delle operazioni svolte
                if (!mListCheckedOperations.contains(operation))
                    mListCheckedOperations.add(operation);
            } else {
                //se l'array delle operazioni svolte mListCheckedOperations contiene l'operazione per una ragione di inconsitenza del dato la rimuovo
                if (mListCheckedOperations.contains(operation))
                    mListCheckedOperations.remove(operation);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivityFrag(), androidx.appcompat.R.style.Theme_AppCompat);
        builder.setTitle("Seleziona le operazioni svolte").setMultiChoiceItems(mArrayOperation, mArrayCheckedOperation, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                //in base a se uno dei checkbox presenti sul popup è attivato o disattivato aggiungo o tolgo l'operazione dall'elenco delle operazioni svolte mListCheckedOperations
                if (isChecked) {
                    // If the user checked the item, add it to the selected items
                    if (!mListCheckedOperations.contains(mListOperations.get(which)))
                        mListCheckedOperations.add(mListOperations.get(which));

                } else if (mListCheckedOperations.contains(mListOperations.get(which))) {
                    // Else, if the item is already in the array, remove it
                    mListCheckedOperations.remove(mListOperations.get(which));
                }
            }
        }).setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //funzione executata pigianda il pulsante OK
                String selectedValue = "";
                String selectedDescr = "";

                //concateno i valori e le descrizioni delle singole operazioni svolte per creare un dato da mostrare
                for (ActivityOperation op : mListCheckedOperations) {
                    // The order is the order in which items were checked. For example, checking A
                    // then B gives "A-B-".
                    selectedValue += op.code + "-";
                    selectedDescr += op.description + "-";
                }

                mActReading.act_value = selectedValue;
                mActReading.act_description = selectedDescr;

                // The text must be updated because saveCurrentFragment reads the checklist value
                // back from mTextView.
                mTextView.setText(selectedValue);
            }
        });

        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a 5100 result that this fragment asked for is handled. The scanned text goes into
        // the text field that shows.
        if (requestingActivityResult) {
            switch (requestCode) {
                case BaseActivity.REQUEST_CODE:
                    requestingActivityResult = false;
                    if (resultCode == Activity.RESULT_OK) {
                        (mEditText.getVisibility() == View.VISIBLE ? mEditText : mEditTextMultiline).setText(data.getStringExtra("result"));
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean validateData() {
        // Valida i dati dell'attività
        if (!mHasToBeFilled) {
            return true;
        }

        if (config.IsRequired) {
            String value = mActReading.act_value;
            boolean hasValue = value != null && value.trim().length() > 0;
            // "matricola_nuova" is never blocked here, even when required.
            if ((!hasValue) && (!config.FieldName.equals("matricola_nuova"))) {
                String message = String.format(getString(R.string.reading_warning_field_required), config.Label);
                UIHelper.showWarningAlert(getActivity(), message);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasModifiedData() {
        // This always reports no modified data.
        return false;
    }

    @Override
    public void saveCurrentFragment() {
        // se l'elemento e' visibile, allora si valorizza actReading
        String selectedValue = null;
        String selectedDescr = null;

        // The first visible control is the source of the value. The spinner and the checklist rely
        // on act_value and act_description already set by their own listeners.
        if (mEditText.getVisibility() == View.VISIBLE) {
            selectedValue = mEditText.getText().toString();
            selectedDescr = mEditText.getText().toString();
        } else if (mEditTextMultiline.getVisibility() == View.VISIBLE) {
            selectedValue = mEditTextMultiline.getText().toString();
            selectedDescr = mEditTextMultiline.getText().toString();
        } else if (mSpinner.getVisibility() == View.VISIBLE) {
            selectedValue = mActReading.act_value;
            selectedDescr = mActReading.act_description;
        } else if (mRadioChoice.getVisibility() == View.VISIBLE) {
            // Se si tratta di una scelta (A/B)
            int choice = mRadioChoice.getCheckedRadioButtonId();
            // With no radio button checked, null is saved for both value and description.
            if (choice == R.id.contentReadingActChoiceA) {
                selectedValue = mRadioChoiceButtonA.getText().toString();
                selectedDescr = mRadioChoiceButtonA.getText().toString();
            } else if (choice == R.id.contentReadingActChoiceB) {
                selectedValue = mRadioChoiceButtonB.getText().toString();
                selectedDescr = mRadioChoiceButtonB.getText().toString();
            }
        } else if (mTextView.getVisibility() == View.VISIBLE) {
            // For the checklist, the value comes from the text and the description from the last
            // confirmed dialog.
            selectedValue = mTextView.getText().toString();
            selectedDescr = mActReading.act_description;
        }

        Log.i("ACTCONTENT", "saveCurrentFragment: { value :" + selectedValue + ", description :" + selectedDescr + "}");
        mActReading.act_value = selectedValue;
        mActReading.act_description = selectedDescr;
        mActReading.save();
    }

    @Override
    public void requestFocus() {
    }

    /**
     * Each pattern must match the whole input and have at least one capture group, or group(1)
     * throws. The first group is posted as the new value of re.fieldName for this reading.
     */
    private void checkRegularExpressions(String input) {
        if (config.regularExpressions != null) {
            for (ReadingConfigViewAct.RegularExpression re : config.regularExpressions) {
                Pattern pattern = Pattern.compile(re.code);
                Matcher matcher = pattern.matcher(input);
                if (matcher.matches()) {
                    //needed to send message (at runtime) to other fragments
                    //in order to update their value
                    ReadingContentMessageEvent msg = new ReadingContentMessageEvent(lettura.lettura_id, re.fieldName, matcher.group(1));
                    EventBus.getDefault().post(msg);
                }
            }
        }
    }


    /****************************************************************************************
     ***  EVENT
     ****************************************************************************************/

    @Override
    public void onDetach() {
        // Unregistering is guarded in both onDetach and onDestroy, so whichever runs second does
        // nothing.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        //sgancio il content della registrazione ad eventi
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Evento utilizzato per notificare un qualsiasi cambiamento avvenuto ad una lettura
     */
    public void onEvent(ReadingContentMessageEvent message) {
        Log.d("LOG_READING_CONTENT", "READING SIGNAL ON EVENT censimento");

        // Escludo i casi in cui non lo devo processare in base al reading_idx
        if (message.Lettura_id == 0 || message.Lettura_id == lettura.lettura_id) {
            try {
                // Events can arrive after the fragment has lost its activity or view; those are
                // ignored.
                if (getActivity() == null || getView() == null) {
                    return;
                }

                // Leggo il flag_chiusura e aggiorno mHasToBeFilled
                if (message.FieldName != null && message.FieldName.equalsIgnoreCase("flag_chiusura")) {
                    if (message.Lettura_id == lettura.lettura_id) {
                        // A positive value means the field need not be filled, so "1" gives false
                        // and "0" gives true. Non-numeric text unboxes null and ends in the catch
                        // below.
                        mHasToBeFilled = Ints.tryParse(message.ValueString) > 0 ? false : true;
                    }

                } else if (message.FieldName != null && message.FieldName.equals(config.FieldName)) {
                    //per evitare che vangano rilevate espressioni regolari nella compilazione di un campo (aggiornato dopo una regular expressione) metto un semaforo
                    avoidRegularExpressiosEvaluation = true;

                    // Mettere testo a text o edittext
                    if (mEditText.getVisibility() == View.VISIBLE) {
                        mEditText.setText(message.ValueString);

                    } else if (mSpinner.getVisibility() == View.VISIBLE) {
                        // Se si tratta di una listbox, cioè di un menu a tendina
                        if (null != mListCatalogues) {
                            for (int i = 0; i < mListCatalogues.size(); i++) {
                                Catalogo catalogo = mListCatalogues.get(i);
                                boolean found = false;
                                if (!JavaHelper.isNullOrEmpty(catalogo.sinonimi)) {
                                    String[] sinonimi = catalogo.sinonimi.split(",");
                                    for (String sinonimo : sinonimi) {
                                        if (sinonimo.equals(message.ValueString)) {
                                            mSpinner.setSelection(i + 1);
                                            found = true;
                                            break;
                                        }
                                    }
                                }

                                if (found)
                                    break;
                            }
                        }
                    }

                    avoidRegularExpressiosEvaluation = false;
                }

            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
        }
    }
}
