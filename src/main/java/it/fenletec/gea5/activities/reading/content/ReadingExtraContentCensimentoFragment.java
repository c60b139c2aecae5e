/*
 * Shows one configurable census field of a LetturaExtra reading, either as one of four EditText
 * variants or as a Spinner, chosen from the ReadingFieldProperties found for config.FieldName.
 * initView picks and fills the control from the reading's current value. loadSpinnerItems builds
 * the spinner entries from catalogues, locations or fixed combo items. saveCurrentFragment writes
 * the control's value back into lettura through JavaHelper.set, and validateData checks required
 * fields. The item lists and activeView are shared by loading, the selection listener, saving and
 * validation. Field fragments talk through EventBus ReadingContentMessageEvent posts: an acc_nuova
 * spinner announces its choice, and location fields listen and rebuild when acc_nuova changes.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Instrumentation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingExtraBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingComboItem;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingFieldProperties;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.Locazione;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Create instances through newInstance, and assign lettura before the view is created, because
 * initView reads it at once.
 */
public class ReadingExtraContentCensimentoFragment extends ReadingExtraBaseFragment {
    /**
     * Bundle key under which newInstance stores the serializable config.
     */
    private static final String ARG_CONFIG = "p_config";
    /**
     * Tag of the nested ubicazione fragment added when a flagged location is selected.
     */
    private static final String CHILD_FRAGMENT_TAG = "segnfragch";

    /**
     * The child ubicazione fragment is given this same object, so its edits land in the same
     * record that this fragment saves.
     */
    public LetturaExtra lettura;

    private EditText mEditText;
    private Spinner mSpinner;
    /**
     * At most one of these three lists is filled by a given loadSpinnerItems run. The listener and
     * saveCurrentFragment test them in the order catalogo, locazione, custom, and the first
     * non-null one decides how a spinner index maps to a value.
     */
    private List<Catalogo> catalogoItems;
    private List<Locazione> locazioneItems;

    private List<ReadingComboItem> customComboItems;
    private ReadingFieldProperties fieldProperties;
    private ReadingConfigViewCensimento config;
    /**
     * Stays null when the control or data type matches no branch in initView; saveCurrentFragment
     * then writes nothing for this field and only logs.
     */
    private View activeView; // currently active view inside fragment
    private View mRootView;
    /**
     * Starts false, so the first selection callback, including the one the Spinner fires after its
     * adapter is set, only arms it rather than posting an event.
     */
    private boolean firstLoad = false;

    public static ReadingExtraContentCensimentoFragment newInstance(ReadingConfigViewCensimento config) {
        ReadingExtraContentCensimentoFragment fragment = new ReadingExtraContentCensimentoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONFIG, config);

        // The field is set directly as well, so config is usable even before onCreate runs;
        // onCreate then replaces it with the copy read from the arguments.
        fragment.config = config;

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            config = (ReadingConfigViewCensimento) getArguments().getSerializable(ARG_CONFIG);

            // This dereferences config, so a bundle without ARG_CONFIG would fail here.
            Log.d("LOG_CENSIMENTO","CENSIMENTONEW INSTANCE CONFIG "+config.FieldCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and filled straight away, so lettura and config must already be
        // present.
        mRootView = inflater.inflate(R.layout.fragment_reading_content_censimento, container, false);

        initView(mRootView);

        return mRootView;
    }

    @Override
    public void loadFragment(){
        super.loadFragment();
        // Only the acc_nuova field rebroadcasts on load, and only once its view and spinner exist.
        if (mRootView != null && "acc_nuova".equals(config.FieldName)) {
            if (mSpinner != null && mSpinner.getSelectedItem() != null){
                // The event is posted when acc_nuova is an empty string or equals the shown text.
                // A null acc_nuova with a different selection posts nothing.
                if ((lettura.acc_nuova != null && lettura.acc_nuova.isEmpty()) || mSpinner.getSelectedItem().toString().equals(lettura.acc_nuova)) {
                    ReadingContentMessageEvent readingContentMessageEvent = new ReadingContentMessageEvent();
                    // The value is published under "acc" rather than "acc_nuova", so listeners of
                    // the old accessibility field get the current choice.
                    readingContentMessageEvent.FieldName = "acc";
                    readingContentMessageEvent.ValueString = mSpinner.getSelectedItem().toString();
                    EventBus.getDefault().post(readingContentMessageEvent);
                }
            }
        }
    }


    private void initView(View view) {
        Log.d("LOG_XML","CENSIMENTO EXTRA INIT VIEW ");
        try {
            view.findViewById(R.id.contentReadCensimentoIndenter).setVisibility(config.IsIndented ? View.VISIBLE : View.GONE);

            // Properties are looked up afresh on each call, because onEvent can rerun initView.
            fieldProperties = ReadingHelper.getFieldProperties(getActivity(), config.FieldName);

            // A non-empty config.Label overrides the property label, which then feeds the
            // thumbnail name, the spinner title and warning messages.
            if (config.Label != null && config.Label.length() > 0) {
                fieldProperties.Label = config.Label;
            }
            // Only location fields stay on the bus, so that onEvent can rebuild them when
            // acc_nuova changes. Other fields unregister, in case this fragment was registered
            // before.
            if (fieldProperties.IsLocazione && !EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            } else if (!fieldProperties.IsLocazione && EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            String thumb_name = "thumb_".concat(fieldProperties.Label);
            // getIdentifier returns 0 when no drawable of that name exists in the given package,
            // and the image is then hidden.
            int id = getResources().getIdentifier(thumb_name, "drawable", "it.fenletec.gea5.a2a");
            ImageView img = (ImageView) view.findViewById(R.id.censimento_thumb);
            if (id == 0) {
                img.setVisibility(View.GONE);
            } else {
                img.setImageResource(id);
            }

            // All five controls are hidden first, and the two references are cleared, so a rerun
            // never keeps a control picked earlier.
            view.findViewById(R.id.contentReadCensimentoCombo).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextPlain).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextInteger).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextDecimal).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextMultiline).setVisibility(View.GONE);

            mEditText = null;
            String hint = config.FieldName;
            mSpinner = null;

            // A Text control whose data type is none of the four listed leaves mEditText null, so
            // nothing is shown for it.
            if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Text) {
                if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Text) {
                    mEditText = (EditText) view.findViewById(R.id.contentReadCensimentoTextPlain);
                } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.LongText) {
                    mEditText = (EditText) view.findViewById(R.id.contentReadCensimentoTextMultiline);
                } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                    mEditText = (EditText) view.findViewById(R.id.contentReadCensimentoTextInteger);
                } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                    mEditText = (EditText) view.findViewById(R.id.contentReadCensimentoTextDecimal);
                }
            } else if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Spinner) {
                mSpinner = (Spinner) view.findViewById(R.id.contentReadCensimentoCombo);
            }
            Log.d("LOG_XML","the data type for the censimento is "+fieldProperties.DataType);
            Log.d("LOG_XML","the control type for the censimento is "+fieldProperties.ControlType);
            if (mEditText != null) {
                activeView = mEditText;

                mEditText.setVisibility(View.VISIBLE);
                mEditText.setHint(hint);

                // A MaxLength of 0 or less keeps whatever filters the layout defines; a positive
                // one replaces them with a single length limit.
                if (fieldProperties.MaxLength > 0) {
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(fieldProperties.MaxLength);
                    mEditText.setFilters(filterArray);
                }

                String value = (String) JavaHelper.get(lettura, config.FieldName);

                Log.d("LOG_XML","CENSIMENTO CURRENT VALUE "+value);

                // A non-empty current value wins. Otherwise, unless config.IsEmpty, the property
                // named by config.Label is shown. For example, the nested config with FieldName
                // "ubicazione_nuova" and Label "ubicazione" shows the old ubicazione text while
                // the new one is blank.
                if (!JavaHelper.isNullOrEmpty(value)) {
                    mEditText.setText(value);
                }
                else if(!config.IsEmpty){
                    value = (String) JavaHelper.get(lettura, config.Label);
                    mEditText.setText(value);
                }

                if (config.IsFocusRequested) {
                    UIHelper.focusAndKeyboard(getActivity(), mEditText);
                    UIHelper.editTextMoveCursorToEnd(mEditText);
                    // Only the plain-text variant gets the delayed task. It fires once after 300
                    // ms and cancels its own timer before running the ScreenTimerTask body.
                    if(mEditText.equals((EditText) view.findViewById(R.id.contentReadCensimentoTextPlain)))
                    {
                        final Timer timer = new Timer();
                        timer.schedule(new ScreenTimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                super.run();
                            }
                        }, 300);
                    }
                } else {
                    UIHelper.clearFocusAndKeyboard(getActivity(), mEditText);
                }

            } else if (mSpinner != null) {
                Log.d("LOG_XML","CENSIMENTO HAS SPINNER ");
                activeView = mSpinner;
                mSpinner.setVisibility(View.VISIBLE);

                // Zero and null mean no current value. In that case loadSpinnerItems finds no
                // match and leaves the title item selected.
                int currentValueInt = 0;
                String currentValueString = null;

                if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {

                    Log.d("LOG_CENSIMENTO","CENSIMENTO HAS SPINNER INTEGER");
                    // The integer may be stored as an Integer or as text. Ints.tryParse turns "12"
                    // into 12, and anything non-numeric, such as "abc", into 0.
                    Object rawValue = JavaHelper.get(lettura, config.FieldName);
                    if (rawValue instanceof Integer) {
                        currentValueInt = (Integer) rawValue;
                    } else if (rawValue != null) {
                        Integer parsedValue = Ints.tryParse(rawValue.toString());
                        currentValueInt = parsedValue != null ? parsedValue : 0;
                    }
                    // A zero falls back to the property named by config.Label. If that property is
                    // missing or not an Integer, the exception is only logged and 0 is kept.
                    if(currentValueInt == 0){
                        try {
                            currentValueInt = (Integer) JavaHelper.get(lettura, config.Label);
                        }catch (Exception ex){
                            Log.d("LOG_CENSIMENTO","CENSIMENTO JavaHelper.get(lettura, config.Label)"+ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                } else {
                    Log.d("LOG_CENSIMENTO","CENSIMENTO HAS SPINNER STRING");
                    currentValueString = (String) JavaHelper.get(lettura, config.FieldName);
                    // Null or empty string values fall back to the property named by config.Label,
                    // as the EditText path does.
                    if (currentValueString == null || currentValueString.isEmpty())
                    {
                        currentValueString = (String) JavaHelper.get(lettura, config.Label);
                    }

                }
                Log.d("LOG_XML","CENSIMENTO LOAD SPINNER Integer ="+currentValueInt+" String="+currentValueString);
                loadSpinnerItems(mSpinner, currentValueInt, currentValueString);
            }
        } catch (Exception ex) {
            Log.d("LOG_XML","CENSIMENTO EXCEPTION "+fieldProperties);
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    private void loadSpinnerItems(Spinner mSpinner, int currentValueInt, String currentValueString) {
        int selectedItemIdx = 0; // selected item by default is the first one (title)

        List<String> spinnerItems = new ArrayList<String>();

        // One specific label resource is swapped for a generic "choose the" prompt in the title
        // row; any other label is shown as it is.
        String label = fieldProperties.Label;
        if (fieldProperties.Label != null && fieldProperties.Label.equals(getResources().getString(R.string.lettura_segnalazione_sotto))) {
            label = getResources().getString(R.string.spinner_choose_the);
        }
        spinnerItems.add(label);

        Log.d("LOG_CENSIMENTO","CENSIMENTO LOAD SPINNER ITEMS   current values  "+currentValueString+currentValueInt);

        Log.d("LOG_XML"," current values  "+currentValueString+currentValueInt);
        Log.d("LOG_XML"," field properties "+fieldProperties.toString());
        Log.d("LOG_XML"," field properties locazione"+fieldProperties.IsLocazione);
        Log.d("LOG_XML"," field properties comboitems"+fieldProperties.ComboItems);
        Log.d("LOG_XML"," field properties cataloghi"+fieldProperties.CataloghiCategoria);
        // The sources are checked in the order catalogue category, location, then fixed combo
        // items. A field with a catalogue category never builds the other lists.
        if (!JavaHelper.isNullOrEmpty(fieldProperties.CataloghiCategoria)) {
            catalogoItems = ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, fieldProperties.CataloghiCategoria);

            for (int i = 0; i < catalogoItems.size(); i++) {
                Catalogo cat = catalogoItems.get(i);
                spinnerItems.add(cat.descrizione);
                // Positions are shifted by one for the title row. A match on the third catalogue
                // (i = 2) selects spinner position 3.
                if (currentValueInt == cat.catalogo_id) {
                    selectedItemIdx = i + 1;
                }
            }
        } else if (fieldProperties.IsLocazione) {
            // Locations are keyed by the new accessibility value when it is non-empty, otherwise
            // by the old acc value. This is why onEvent rebuilds the view when acc_nuova changes.
            if(lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty())
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc_nuova);
            else
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc);

            Log.d("LOG_XML","spinner locazione  "+lettura.ente_id+lettura.acc);
            for (int i = 0; i < locazioneItems.size(); i++) {
                Locazione loc = locazioneItems.get(i);
                Log.d("LOG_XML","spinner locazione  loc"+loc.descrizione);
                spinnerItems.add(loc.descrizione);
                // Locations are matched by their integer id against the value read in initView.
                if (currentValueInt == loc.locazione_id) {
                    Log.d("LOG_XML","spinner locazione selected code"+loc.codice);
                    selectedItemIdx = i + 1;
                }
            }
        } else if (fieldProperties.ComboItems != null) {
            customComboItems = fieldProperties.ComboItems;
            for (int i = 0; i < customComboItems.size(); i++) {
                ReadingComboItem item = customComboItems.get(i);

                // Combo entries show a string resource but are matched, and later saved, by their
                // Code string.
                spinnerItems.add(getString(item.DescriptionResId));

                if (currentValueString != null && currentValueString.equals(item.Code)) {
                    selectedItemIdx = i + 1;
                }
            }
        }

        Log.d("LOG_CENSIMENTO","spinner inizializzo con dimensione "+spinnerItems.size()+" and pos="+selectedItemIdx);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, spinnerItems);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        mSpinner.setAdapter(dataAdapter);
        // The found position is applied only when config.IsEmpty is false and a match exists;
        // otherwise the title row stays selected.
        if (!config.IsEmpty) {
            if(selectedItemIdx > 0) {
                mSpinner.setSelection(selectedItemIdx);
            }
        }
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedIdx, long l) {

                Log.d("LOG_READING_CONTENT","READING onItemSelected CENSIMENTO POS: "+selectedIdx);

                String selectedValueString = "";
                int selectedValueInt = 0;
                boolean isString = true;

                ReadingContentMessageEvent readingContentMessageEvent = new ReadingContentMessageEvent();

                // The title row (index 0) maps to 0 or an empty string. The bounds check also
                // covers an index past the end of the list.
                if (catalogoItems != null) {
                    isString = false;
                    if (selectedIdx > 0 && selectedIdx - 1 < catalogoItems.size()) {
                        selectedValueInt = catalogoItems.get(selectedIdx - 1).catalogo_id;
                    }
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "LETTURE_DETTAGLIO: CENSIMENTO catalogo id " + selectedValueInt);
                } else if (locazioneItems != null) {
                    isString = false;


                    // Every child fragment is removed on each location selection, so an ubicazione
                    // field added for an earlier location does not linger when the new location
                    // lacks the flag.
                    for (Fragment fragment : getChildFragmentManager().getFragments()) {

                        getChildFragmentManager().beginTransaction().remove(fragment).commit();
                    }

                    if (selectedIdx > 0 && selectedIdx - 1 < locazioneItems.size()) {
                        Locazione locazione = locazioneItems.get(selectedIdx - 1);
                        selectedValueInt = locazione.locazione_id;
                        // A positive flag means this location needs a free-text description, so a
                        // nested indented text field for ubicazione_nuova is added and focused.
                        if(locazione.flag_descrizione_ubicazione > 0) {
                            ReadingConfigViewCensimento config = new ReadingConfigViewCensimento("ubicazione_nuova", true, "");
                            config.Label = "ubicazione";
                            config.IsIndented = true;
                            config.IsFocusRequested = true;

                            ReadingExtraContentCensimentoFragment  ubicazioneFragmet = ReadingExtraContentCensimentoFragment.newInstance(config);
                            ubicazioneFragmet.lettura = lettura;

                            // State loss is allowed because selection callbacks can arrive after
                            // the host has saved its state.
                            getChildFragmentManager().beginTransaction().add(R.id.contentReadCensimentoContainer, ubicazioneFragmet, CHILD_FRAGMENT_TAG).commitAllowingStateLoss();

                        }

                    }
                } else if (customComboItems != null) {
                    if (selectedIdx > 0 && selectedIdx - 1 < customComboItems.size()) {
                        selectedValueString = customComboItems.get(selectedIdx - 1).Code;
                    }
                }

                // The accessibility choice is saved into lettura at once. firstLoad becomes true
                // when the choice equals acc or is non-empty. With acc "A", picking the title
                // gives "" and stays false, while picking code "B" sets it to true.
                if ("acc_nuova".equals(config.FieldName)){
                    saveCurrentFragment();
                    if(!firstLoad && lettura.acc != null)
                    {
                        firstLoad = lettura.acc.equals(selectedValueString) ||  !selectedValueString.isEmpty() ;
                    }
                }

                // Location spinners never post. Other spinners post only while the reading is
                // active and firstLoad is set; int values are sent as text, so 7 becomes "7". When
                // the reading is active but firstLoad is still false, the call only arms
                // firstLoad, so the following selection posts.
                if(isLetturaActive() && firstLoad && (locazioneItems == null || locazioneItems.size() == 0)) {
                    readingContentMessageEvent.FieldName = config.FieldName;
                    readingContentMessageEvent.ValueString = isString ? selectedValueString : "" + selectedValueInt;

                    EventBus.getDefault().post(readingContentMessageEvent);
                }else if(isLetturaActive())
                {
                    firstLoad = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean validateData() {
        // Fields that are not required skip their own check, but their child fragments are still
        // validated below.
        if (config.IsRequired){
            boolean dataOk=true;
            if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                Integer value;

                // Integer properties may be stored as strings. The ClassCastException fallback
                // parses them, so a non-numeric string becomes null and gets the numeric warning.
                try {
                    value = (Integer) JavaHelper.get(lettura, config.FieldName);
                } catch(ClassCastException ex){
                    String stringValue = (String) JavaHelper.get(lettura, config.FieldName);
                    value = Ints.tryParse(stringValue);
                }

                // A null value gets the numeric warning. A negative value, or 0 on a catalogo or
                // locazione spinner, gets the required warning.
                if (value == null) {
                    UIHelper.showWarningAlert(getActivity(), String.format(getString(R.string.reading_warning_field_numeric), fieldProperties.Label));
                    return false;
                } else {
                    // Zero is accepted for plain integer fields and combo spinners, where it can
                    // be a real value, but not for catalogue or location spinners, where 0 means
                    // the title row.
                    dataOk= value > 0 || (value == 0 && catalogoItems == null && locazioneItems == null);
                }
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                // The value is unboxed from a Float, so a null stored value throws here. Any value
                // of 0 or more passes.
                float value = (Float) JavaHelper.get(lettura, config.FieldName);

                dataOk= value >= 0;
            } else {
                String value = (String) JavaHelper.get(lettura, config.FieldName);
                // Whitespace-only text counts as missing.
                dataOk= (value != null && value.trim().length() > 0);
            }
            if (!dataOk) {
                String message = String.format(getString(R.string.reading_warning_field_required), fieldProperties.Label);
                UIHelper.showWarningAlert(getActivity(), message);
                return false;
            }
        }
        // Nested fields, such as the ubicazione fragment, are validated after this one, and the
        // first failure stops the check.
        for (Fragment childFragment : getChildFragmentManager().getFragments()) {
            if (childFragment instanceof ReadingExtraBaseFragment) {
                if (!((ReadingExtraBaseFragment) childFragment).validateData())
                    return false;
            }
        }
        return true;
    }


    @Override
    public void saveCurrentFragment() {
        if (activeView != null) {
            String selectedValueString = null;
            int selectedValueInt = 0;
            boolean isString = true;

            if (activeView instanceof EditText) {
                // EditText content is always saved as text, even for Integer and Decimal fields.
                selectedValueString = ((EditText) activeView).getText().toString();
            } else if (activeView instanceof Spinner) {
                // The index is mapped to a value exactly as in the selection listener. The title
                // row gives 0 for id lists and null for combo items.
                int selectedIdx = ((Spinner) activeView).getSelectedItemPosition();
                if (catalogoItems != null) {
                    isString = false;
                    if (selectedIdx > 0 && selectedIdx - 1 < catalogoItems.size()) {
                        selectedValueInt = catalogoItems.get(selectedIdx - 1).catalogo_id;
                    }
                } else if (locazioneItems != null) {
                    isString = false;
                    if (selectedIdx > 0 && selectedIdx - 1 < locazioneItems.size()) {
                        selectedValueInt = locazioneItems.get(selectedIdx - 1).locazione_id;
                    }
                } else if (customComboItems != null) {
                    if (selectedIdx > 0 && selectedIdx - 1 < customComboItems.size()) {
                        selectedValueString = customComboItems.get(selectedIdx - 1).Code;
                    }
                }else{
                    Log.d("CESNIMENTO_SALVATAGGIO","SPINNER IS NULL");
                }
            }

            // Id-based spinners store an int. If JavaHelper.set throws IllegalStateException for
            // that property, the same number is stored as text, so 5 becomes "5". A combo left on
            // its title row stores null.
            if (!isString && (selectedValueString == null || selectedValueString.isEmpty())) {
                try {
                    JavaHelper.set(lettura, config.FieldName, selectedValueInt);
                } catch (IllegalStateException ex) {
                    JavaHelper.set(lettura, config.FieldName, "" + selectedValueInt);
                }
            } else {
                JavaHelper.set(lettura, config.FieldName, selectedValueString);
            }
        }else{
            Log.d("CESNIMENTO_SALVATAGGIO","SACTIVE VIEW IS NULL FOR "+lettura.indirizzo);
        }

        // Children are saved after this field so that nested values reach the shared lettura as
        // well.
        for (Fragment childFragment : getChildFragmentManager().getFragments()) {
            if (childFragment instanceof ReadingExtraBaseFragment) {
                ((ReadingExtraBaseFragment) childFragment).saveCurrentFragment();
            }
        }
    }

    @Override
    public void requestFocus() {
        // Properties are reloaded and the matching EditText is located the same way initView does.
        // Spinner fields get no focus here.
        fieldProperties = ReadingHelper.getFieldProperties(getActivity(), config.FieldName);

        if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Text) {
            int resId = 0;
            if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Text) {
                resId = R.id.contentReadCensimentoTextPlain;
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.LongText) {
                resId = R.id.contentReadCensimentoTextMultiline;
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                resId = R.id.contentReadCensimentoTextInteger;
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                resId = R.id.contentReadCensimentoTextDecimal;
            }

            EditText mEditText = (EditText) getView().findViewById(resId);
            UIHelper.focusAndKeyboard(getActivity(), mEditText);
            UIHelper.editTextMoveCursorToEnd(mEditText);
        }
    }

    @Override
    public boolean hasModifiedData() {
        // Always reports no changes, whatever the controls hold.
        return false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * EventBus delivers posted ReadingContentMessageEvents here only while this fragment is
     * registered, which initView arranges for location fields only. Events are acted on only while
     * the fragment is attached and has a view.
     */
    public void onEvent(ReadingContentMessageEvent event) {
        Log.d("LOG_READING_CONTENT","READING SIGNAL ON EVENT censimento");
        if (getActivity() != null && getView() != null) {
            if ("acc_nuova".equals(event.FieldName)) {
                Log.d("LOG_READING_CONTENT","event update for changing accessibility");
                // The new accessibility is stored before rebuilding, so that loadSpinnerItems
                // loads locations for it.
                lettura.acc_nuova = event.ValueString;
                if(fieldProperties.IsLocazione) {
                    initView(mRootView);
                }
            }
        }
    }

    /**
     * A TimerTask whose body hands a Runnable to AsyncTask.execute, so that work runs on
     * AsyncTask's executor rather than the timer thread.
     */
    class ScreenTimerTask extends TimerTask {
        @Override
        public void run() {
            AsyncTask.execute(new Runnable() {
                public void run() {
                    new Instrumentation();
                }
            });
        }
    }
}
