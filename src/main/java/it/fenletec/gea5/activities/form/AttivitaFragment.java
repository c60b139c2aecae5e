/*
 * Edits and stores one Attivita record that belongs to an entity, with the question, input kind
 * and options taken from a ReadingConfigViewAct. onCreate reuses the record already stored for the
 * entity and field name, or builds a new one. initView then shows one input widget chosen by
 * act_type: a two-button choice (C), a catalogue spinner (L), a checklist of operations (K), or a
 * text field with optional QR scan (T). Listeners on those widgets write the answer into act_value
 * and act_description. validateData checks required answers, and saveCurrentFragment reads the
 * visible widget again, stamps the record and saves it.
 */
package it.fenletec.gea5.activities.form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.common.BaseFragment;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.Catalogo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AttivitaFragment<T extends Model> extends BaseFragment {
    private static final String ARG_CONFIG = "p_config";
    private static final String ARG_ENTITY_ID = "p_entity_id";
    private static final String ARG_ENTITY_TYPE = "p_entity_type";
    private static final String ARG_ENTITY_EXTERNAL_ID = "p_entity_external_id";
    private static final String ARG_ENTE_ID = "p_ente_id";
    private static final String ARG_FORCE_NEW_DATA = "p_force_new_data";

    /**
     * Set directly by newInstance and read again from the arguments in onCreate, so it is restored
     * when the fragment is recreated.
     */
    private ReadingConfigViewAct config;
    private String externalEntityId;
    private int enteId;
    private T entity;
    private Attivita attivita;

    /**
     * Set only when the QR scanner is launched; onActivityResult handles a result only while it is
     * true.
     */
    private boolean requestingActivityResult;

    private Spinner mSpinner;
    /**
     * Spinner position 0 holds the label placeholder, so position p maps to catalogue index p - 1.
     */
    private List<Catalogo> mListCatalogues;
    private TextView mTextView;
    private EditText mEditText;
    private EditText mEditTextMultiline;
    private TextView mTextLabel;
    private RadioGroup mRadioChoice;
    private RadioButton mRadioChoiceButtonA;
    private RadioButton mRadioChoiceButtonB;
    /**
     * All operations loaded for the ente, next to the subset that is currently ticked in the
     * checklist dialog.
     */
    private List<ActivityOperation> mListOperations;
    private List<ActivityOperation> mListCheckedOperations;

    public AttivitaFragment() { }

    /**
     * Must be called after onCreate, because it writes through to attivita, which is created
     * there.
     */
    public void setExternalEntityId(String externalEntityId) {
        this.externalEntityId = externalEntityId;
        this.attivita.entita_id = externalEntityId;
    }

    public static <T> AttivitaFragment newInstance(Long entityId, String externalEntityId, Class<T> entityType, int enteId, ReadingConfigViewAct config, boolean forceNewData) {
        AttivitaFragment fragment = new AttivitaFragment();

        Bundle args = new Bundle();
        // A null entityId leaves the key out, and onCreate then reads the default -1 and loads no
        // entity.
        if (entityId != null) args.putLong(ARG_ENTITY_ID, entityId);
        args.putSerializable(ARG_CONFIG, config);
        args.putString(ARG_ENTITY_EXTERNAL_ID, externalEntityId);
        args.putSerializable(ARG_ENTITY_TYPE, entityType);
        args.putInt(ARG_ENTE_ID, enteId);
        args.putBoolean(ARG_FORCE_NEW_DATA, forceNewData);
        fragment.config = config;

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Any exception is printed and swallowed, so fields assigned before the failure keep
            // their values and the rest stay at their defaults.
            try {
                this.config = (ReadingConfigViewAct) args.getSerializable(ARG_CONFIG);
                Class entityType = (Class) args.getSerializable(ARG_ENTITY_TYPE);
                this.externalEntityId = args.getString(ARG_ENTITY_EXTERNAL_ID);
                this.enteId = args.getInt(ARG_ENTE_ID);
                boolean forceNewData = args.getBoolean(ARG_FORCE_NEW_DATA);
                long entityId = args.getLong(ARG_ENTITY_ID, -1);
                if (entityId != -1) this.entity = (T) Model.load(entityType, entityId);

                // The stored record is reused only when new data is not forced and an external id
                // exists. It is looked up by entity type, external id and config.FieldName.
                attivita = !forceNewData && externalEntityId != null ? AttivitaDAO.getByEntityAndName(entityType, externalEntityId, config.FieldName) : null;
                // A new record copies its identity and type from the arguments and config, and
                // gets a fresh random uuid.
                if (attivita == null) {
                    attivita = new Attivita();
                    attivita.entita_id = this.externalEntityId;
                    // entita_tipo is the ActiveAndroid table name of the entity class, not the
                    // class name.
                    attivita.entita_tipo = Cache.getTableInfo(entityType).getTableName();
                    attivita.activity_number = config.FieldOrder;
                    attivita.act_name = config.FieldName;
                    attivita.act_type = config.TypeAct;
                    attivita.uuid = UUID.randomUUID().toString();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_form_attivita, container, false);

        initView(mRootView);

        return mRootView;
    }

    private void initView(View view) {
        try {
            mSpinner = (Spinner) view.findViewById(R.id.contentReadingActCombo);
            mTextView = (TextView) view.findViewById(R.id.contentReadingActText);
            mEditText = (EditText) view.findViewById(R.id.contentReadingActEditText);
            mEditTextMultiline = (EditText) view.findViewById(R.id.contentReadingActEditTextMultiline);
            mTextLabel = (TextView) view.findViewById(R.id.contentReadingActLabel);
            mRadioChoice = (RadioGroup) view.findViewById(R.id.contentReadingActChoice);
            mRadioChoiceButtonA = (RadioButton) view.findViewById(R.id.contentReadingActChoiceA);
            mRadioChoiceButtonB = (RadioButton) view.findViewById(R.id.contentReadingActChoiceB);
            final ImageButton qrCodeButton = (ImageButton) view.findViewById(R.id.contentReadingActQrCode);

            // Nascondo tutti gli elementi
            mSpinner.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            mEditText.setVisibility(View.GONE);
            mEditTextMultiline.setVisibility(View.GONE);
            mRadioChoice.setVisibility(View.GONE);

            // Setto il testo della domanda
            mTextLabel.setText(config.Label);

            String currentValue = attivita.act_value;
            // A stored answer wins. Only when it is empty, an entity is loaded and
            // defaultValueField is set is the value read from that field of the entity.
            if (entity != null && JavaHelper.isNullOrEmpty(currentValue) && !JavaHelper.isNullOrEmpty(config.defaultValueField)) currentValue = (String)JavaHelper.get(entity, config.defaultValueField);

            if ("C".equals(attivita.act_type)) {
                // Creo gli elementi di tipo choice
                mRadioChoice.setVisibility(View.VISIBLE);
                mRadioChoiceButtonA.setText(config.FieldChoiceA);
                mRadioChoiceButtonB.setText(config.FieldChoiceB);
                // The listener is attached before the preselection below, so checking button A
                // also writes its text into act_value right away. act_description is not set here.
                mRadioChoice.setOnCheckedChangeListener((group, checkedId) -> attivita.act_value = ((RadioButton) group.findViewById(checkedId)).getText().toString());
                // A button is preselected only on an exact text match; any other value leaves both
                // unchecked.
                if (config.FieldChoiceA.equals(currentValue))
                    mRadioChoiceButtonA.setChecked(true);
                else if (config.FieldChoiceB.equals(currentValue))
                    mRadioChoiceButtonB.setChecked(true);
            }
            else if ("L".equals(attivita.act_type)) {
                // Abilito lo spinner
                mSpinner.setVisibility(View.VISIBLE);
                int selectedValue = 0;
                try {
                    // Guava's Ints.tryParse throws NullPointerException for a null string and
                    // returns null for text that is not a number, and unboxing that null throws
                    // too. So "12" gives 12, while null or "abc" keep 0.
                    selectedValue = Ints.tryParse(currentValue);
                } catch (NullPointerException ex) {

                }
                loadSpinnerItems(mSpinner, selectedValue, currentValue);
            } else if ("K".equals(attivita.act_type)) {
                mTextView.setVisibility(View.VISIBLE);
                // The text view shows the stored operation codes and opens the checklist dialog
                // when clicked.
                loadCheckListOperation(currentValue);
            } else if ("T".equals(attivita.act_type)) {
                EditText generalEditText;
                // "multi" selects the multiline field. "single_num" and "single_text" set the
                // single-line input type, and any other value keeps the layout's input type.
                if (config.TextType != null && config.TextType.equals("multi"))
                    generalEditText = mEditTextMultiline;
                else {
                    generalEditText = mEditText;
                    if (config.TextType != null && config.TextType.equals("single_num"))
                        generalEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    else if (config.TextType != null && config.TextType.equals("single_text"))
                        generalEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                if (generalEditText != null) {
                    generalEditText.setVisibility(View.VISIBLE);
                    generalEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            attivita.act_value = s.toString();
                            attivita.act_description = s.toString();
                        }
                    });
                    // With IsEmpty set, the field starts blank but act_value keeps the stored
                    // value until the user types.
                    if (!config.IsEmpty) generalEditText.setText(currentValue);
                    if (config.QrCode) {
                        qrCodeButton.setVisibility(View.VISIBLE);
                        qrCodeButton.setOnClickListener(v -> {
                            requestingActivityResult = true;
                            // Started from this fragment, so the result comes back to its
                            // onActivityResult with BaseActivity.REQUEST_CODE.
                            startActivityForResult(new Intent(getActivity(), QrCodeActivity.class), BaseActivity.REQUEST_CODE);
                        });
                    }
                }
            }
        } catch(Exception ex) {
            // Any setup error is shown to the user as a toast.
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Builds the items as [config.Label, catalogue descriptions...] and preselects the catalogue
     * whose catalogo_id equals currentValueInt. For example, ids [5, 9] with a current value of 9
     * select position 2.
     */
    private void loadSpinnerItems(Spinner mSpinner, int currentValueInt, String currentValueString) {
        int selectedItemIdx = 0;
        List<String> spinnerItems = new ArrayList<>();
        spinnerItems.add(0, config.Label);
        if (!JavaHelper.isNullOrEmpty(config.FieldName)) {
            mListCatalogues = ReadingDataCache.getCataloghiForSpinner(enteId, config.FieldName);
            for (int i = 0; i < mListCatalogues.size(); i++) {
                Catalogo cat = mListCatalogues.get(i);
                spinnerItems.add(cat.descrizione);
                if (currentValueInt == cat.catalogo_id) selectedItemIdx = i + 1;
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, spinnerItems);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);

        // The spinner is left on the placeholder when IsEmpty is set or no catalogue matched.
        if (!config.IsEmpty && selectedItemIdx > 0) mSpinner.setSelection(selectedItemIdx);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedIdx, long l) {
                String selectedValueString = "";
                String selectedDescrString = "";

                // Choosing the placeholder clears value and description to empty strings. With no
                // FieldName only the placeholder exists, so position 0 is the only choice and the
                // null list is never read.
                if (selectedIdx > 0 && selectedIdx - 1 < mListCatalogues.size()) {
                    // Stores the catalogue id as text and its description alongside it.
                    selectedValueString = "" + mListCatalogues.get(selectedIdx - 1).catalogo_id;
                    selectedDescrString = "" + mListCatalogues.get(selectedIdx - 1).descrizione;
                }

                attivita.act_value = selectedValueString;
                attivita.act_description = selectedDescrString;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void loadCheckListOperation(String currentValue) {
        // carico le operazioni
        mListOperations = ReadingsDAO.getActivityOperations(enteId);
        mListCheckedOperations = new ArrayList<>();

        // act_value takes the stored codes string, so an unchanged checklist still has a value for
        // validation.
        mTextView.setText(currentValue);
        attivita.act_value = currentValue;

        mTextView.setOnClickListener(v -> showCheckListOperation());
    }

    private void showCheckListOperation() {
        // faccio lo split per ottere la lista degli elementi selezionati
        final String[] mSelectedOperartion = mTextView.getText().toString().split("-");
        final List<String> mListSelectedOperation = Arrays.asList(mSelectedOperartion);

        final String[] mArrayOperation;
        final boolean[] mArrayCheckedOperation;

        mArrayOperation = new String[mListOperations.size()];
        mArrayCheckedOperation = new boolean[mListOperations.size() + 1];


        for (ActivityOperation operation: mListOperations) {
            // pos is the operation's index in mListOperations, so the label and flag arrays line
            // up with the which index used by the click handler.
            int pos = mListOperations.indexOf(operation);
            mArrayOperation[pos] = operation.description;

            // se presente nella lista delle operazioni selezionate, il flag è true
            boolean checked = mListSelectedOperation.contains(operation.code);
            mArrayCheckedOperation[pos] = checked;

            // se selezionato ed è aggiunto alla lista
            if (checked) {
                // Syncing the checked list with the text here discards ticks from an earlier
                // dialog that was closed without OK.
                if (!mListCheckedOperations.contains(operation))
                    mListCheckedOperations.add(operation);
            } else {
                if (mListCheckedOperations.contains(operation))
                    mListCheckedOperations.remove(operation);
            }
        }

        // getActivityFrag gives the builder a context even when getActivity() is null.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivityFrag(), androidx.appcompat.R.style.Theme_AppCompat);

        builder.setTitle("Seleziona le operazioni svolte")
                .setMultiChoiceItems(mArrayOperation, mArrayCheckedOperation, (dialog, which, isChecked) -> {
                    if (isChecked) {
                        if (!mListCheckedOperations.contains(mListOperations.get(which)))
                            mListCheckedOperations.add(mListOperations.get(which));
                    } else if (mListCheckedOperations.contains(mListOperations.get(which))) {
                        mListCheckedOperations.remove(mListOperations.get(which));
                    }
                })
                .setPositiveButton(R.string.std_ok, (dialog, which) -> {
                    String selectedValue = "";
                    String selectedDescr = "";
                    for (ActivityOperation op: mListCheckedOperations) {
                        selectedValue += op.code + "-";
                        selectedDescr += op.description + "-";
                    }

                    attivita.act_value = selectedValue;
                    attivita.act_description = selectedDescr;
                    mTextView.setText(selectedValue);
                });

        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results not started by the QR button are passed to the superclass untouched.
        if (!requestingActivityResult) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case BaseActivity.REQUEST_CODE:
                requestingActivityResult = false;
                if (resultCode == Activity.RESULT_OK)
                    (mEditTextMultiline.getVisibility() == View.VISIBLE ? mEditTextMultiline : mEditText).setText(data.getStringExtra("result"));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Only required fields are checked, and a value of only whitespace counts as missing. Text,
     * spinner and choice values reach act_value through their listeners.
     */
    public boolean validateData() {
        if (config.IsRequired) {
            String value = attivita.act_value;
            boolean hasValue = value != null && value.trim().length() > 0;

            if (!hasValue) {
                // The warning text is a string resource formatted with the field's label.
                UIHelper.showWarningAlert(getActivity(), String.format(getString(R.string.reading_warning_field_required), config.Label));
                return false;
            }
        }

        return true;
    }

    /**
     * Takes the value from the first visible input in a fixed order: single-line text, multiline
     * text, spinner, choice, checklist text. With no button checked, or no visible input, null is
     * saved for both value and description.
     */
    public void saveCurrentFragment() {
        String selectedValue = null;
        String selectedDescr = null;
        if (mEditText.getVisibility() == View.VISIBLE) {
            selectedValue = mEditText.getText().toString();
            selectedDescr = mEditText.getText().toString();
        } else if (mEditTextMultiline.getVisibility() == View.VISIBLE) {
            selectedValue = mEditTextMultiline.getText().toString();
            selectedDescr = mEditTextMultiline.getText().toString();
        } else if (mSpinner.getVisibility() == View.VISIBLE) {
            selectedValue = attivita.act_value;
            selectedDescr = attivita.act_description;
        } else if (mRadioChoice.getVisibility() == View.VISIBLE) {
            int choice = mRadioChoice.getCheckedRadioButtonId();
            if (choice == R.id.contentReadingActChoiceA) {
                selectedValue = mRadioChoiceButtonA.getText().toString();
                selectedDescr = mRadioChoiceButtonA.getText().toString();
            }
            else if (choice == R.id.contentReadingActChoiceB) {
                selectedValue = mRadioChoiceButtonB.getText().toString();
                selectedDescr = mRadioChoiceButtonB.getText().toString();
            }
        } else if (mTextView.getVisibility() == View.VISIBLE) {
            selectedValue = mTextView.getText().toString();
            // The checklist description comes from the last OK in the dialog, while the value is
            // read from the displayed codes.
            selectedDescr = attivita.act_description;
        }

        attivita.act_value = selectedValue;
        attivita.act_description = selectedDescr;
        // data_ora is set to now and inviato to false on every save, even when the answer is
        // unchanged.
        attivita.data_ora = new Date();
        attivita.inviato = false;
        attivita.save();
    }
}
