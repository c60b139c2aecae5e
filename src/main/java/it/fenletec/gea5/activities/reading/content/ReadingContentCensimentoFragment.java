/*
 * Shows one survey field of a reading (the lettura) as either a text box or a spinner, picked from
 * the field properties looked up by the configured field name, and moves the value between that
 * control and the reading through JavaHelper.get and set by member name. initView picks and fills
 * the control. For spinners, loadSpinnerItems builds the list from catalogues, locations, fixed
 * combo items or sub-signals, with a header entry at position 0, and its listener posts
 * ReadingContentMessageEvent on the default EventBus. saveCurrentFragment writes the shown value
 * back into the reading and validateData checks required fields; both then repeat for child
 * fragments, such as the nested "ubicazione_nuova" field added when a chosen location asks for a
 * description. Location fields register on the EventBus and rebuild their list when an "acc_nuova"
 * event for their reading arrives.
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
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingComboItem;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingFieldProperties;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * lettura, letturaIdx, isLetturaActive, getActivityFrag and logException are not declared here and
 * are inherited from ReadingBaseFragment.
 */
public class ReadingContentCensimentoFragment extends ReadingBaseFragment
{
    /**
     * Set directly by newInstance and again from the arguments in onCreate, so it is present after
     * the fragment is recreated by the system.
     */
    private ReadingConfigViewCensimento config;
    private static final String ARG_CONFIG = "p_config";
    /**
     * Tag of the nested description fragment that the location listener adds to this fragment's
     * child manager.
     */
    private static final String CHILD_FRAGMENT_TAG = "segnfragch";

    /**
     * The control that is actually shown, either the EditText or the Spinner; saveCurrentFragment
     * and validateData branch on its runtime type, and it stays unset when the field has neither
     * control type.
     */
    private View activeView;

    /**
     * Spinner sources; loadSpinnerItems fills at most one per call, and the listener and
     * saveCurrentFragment take the first non-null in the order catalogo, locazione, combo,
     * sotto-segnalazione. Spinner position p maps to list index p - 1 because of the header entry.
     */
    private List<Catalogo> catalogoItems;
    private List<Locazione> locazioneItems;
    private List<ReadingComboItem> customComboItems;
    private List<SottoSegnalazione>sottoSegnalazioneItems;
    private ReadingFieldProperties fieldProperties;

    /**
     * Holds back the event for the first selection callback, which the Spinner fires by itself
     * after its adapter is set; the listener turns it true so later user choices are posted.
     */
    private boolean firstLoad = false;

    private View mRootView;
    private EditText mEditText;
    /**
     * Field value captured in onPause for a text field, compared in onResume to spot a change made
     * while this fragment was away.
     */
    private String mStoredValue;
    private Spinner mSpinner;

    /**
     * Written by loadFragment: true while the root view does not exist yet, false once it does.
     */
    private boolean mHasToLoad = true;

    /**
     * Puts the reading index and the config into the arguments bundle, so the config type must be
     * Serializable; the config field is also assigned directly so it is usable before onCreate
     * runs.
     */
    public static ReadingContentCensimentoFragment newInstance(int letturaIdx, ReadingConfigViewCensimento config)
    {
        ReadingContentCensimentoFragment fragment = new ReadingContentCensimentoFragment();

        Bundle args = new Bundle();
        // The index goes under "p_lettura_idx"; this class reads back only ARG_CONFIG.
        args.putInt("p_lettura_idx", letturaIdx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.config = config;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            // The deserialized config replaces the one assigned in newInstance and is the only
            // source after the fragment is recreated.
            config = (ReadingConfigViewCensimento) getArguments().getSerializable(ARG_CONFIG);
            Log.d("LOG_CENSIMENTO","CENSIMENTONEW INSTANCE CONFIG "+config.FieldCode);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_reading_content_censimento, container, false);
        // Kept so loadFragment and onEvent can work on the view and rebuild it with initView.
        mRootView = rootView;
        // initView reads lettura here, so the reading must already be set when the view is
        // created.
        initView(rootView);
        return mRootView;
    }


    /**
     * For an "acc_nuova" spinner with a selection, re-announces that selection as an "acc" event
     * and returns early without touching mHasToLoad; in every other case it only records whether
     * the view exists.
     */
    @Override
    public void loadFragment(){
        super.loadFragment();
        Log.d("LOG_CENSIMENTO","CENSIMENTONEW LOAD FRAGMENTS CONFIG "+config.FieldCode);

        Log.d("LOG_CENSIMENTO","CENSIMENTO "+" accessibilità"+"LOAD FRAGM,ENTS "+" triggera evento ACC "+ lettura.codice_utente);
        if (mRootView!=null) {
            if ("acc_nuova".equals(config.FieldName) && mSpinner!=null && mSpinner.getSelectedItem() != null) {
                Log.d("LOG_CENSIMENTO","CENSIMENTO SELECTED ACC"+" triggera "+ lettura.codice_utente);

                // && binds before ||, so this is true when acc_nuova is non-null and empty, or
                // when the spinner text equals acc_nuova; with acc_nuova null and spinner text
                // "X", "X".equals(null) is false and nothing is posted.
                if (lettura.acc_nuova != null && lettura.acc_nuova.isEmpty() || mSpinner.getSelectedItem().toString().equals(lettura.acc_nuova)) {
                    Log.d("LOG_CENSIMENTO","CENSIMENTO "+" accessibilità nuova"+" che triggera evento ACC "+ lettura.codice_utente);

                    ReadingContentMessageEvent readingContentMessageEvent = new ReadingContentMessageEvent();
                    readingContentMessageEvent.Lettura_id = lettura.lettura_id;
                    // Posted under "acc" rather than "acc_nuova", so onEvent, which reacts only to
                    // "acc_nuova", does not rebuild location spinners for it.
                    readingContentMessageEvent.FieldName = "acc";
                    readingContentMessageEvent.ValueString = mSpinner.getSelectedItem().toString();

                    EventBus.getDefault().post(readingContentMessageEvent);
                    return;
                }
            }
            mHasToLoad = false;
        }else{
            mHasToLoad = true;
        }
    }

    /**
     * Hides the five controls, shows the one matching ControlType and DataType, and fills it from
     * the reading; onEvent calls it again for location fields, so mEditText and mSpinner are
     * cleared on every run before being picked again.
     */
    private void initView(final View rootView)
    {
        Log.d("LOG_XML", "CENSIMENTO INIT VIEW for reading id" + lettura.lettura_id);
        try
        {
            // The indenter is shown only for indented configs, such as the nested description
            // field added by the location listener.
            rootView.findViewById(R.id.contentReadCensimentoIndenter).setVisibility(config.IsIndented ? View.VISIBLE : View.GONE);

            // A non-empty config.Label overrides the looked-up Label, and that Label names both
            // the thumbnail drawable and the spinner header.
            fieldProperties = ReadingHelper.getFieldProperties(getActivity(), config.FieldName);

            if (config.Label != null && config.Label.length() > 0)
                fieldProperties.Label = config.Label;
            // Only location fields stay registered; the else branch unregisters a fragment whose
            // rebuilt field is no longer a location.
            if (fieldProperties.IsLocazione && !EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
            else if (!fieldProperties.IsLocazione && EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);


            // Example: Label "contatore" gives "thumb_contatore"; getIdentifier returns 0 when no
            // such drawable exists in the given package, and the image is then hidden.
            String thumb_name = "thumb_".concat(fieldProperties.Label);

            int thumbId=getResources().getIdentifier(thumb_name, "drawable", "it.fenletec.gea5.a2a");
            ImageView img = (ImageView) rootView.findViewById(R.id.censimento_thumb);

            if(thumbId==0){
                img.setVisibility(View.GONE);
            }else{
                img.setImageResource(thumbId);
            }


            // All five controls are hidden first, so a rebuild never leaves an old control visible
            // next to the new one.
            rootView.findViewById(R.id.contentReadCensimentoCombo).setVisibility(View.GONE);
            rootView.findViewById(R.id.contentReadCensimentoTextPlain).setVisibility(View.GONE);
            rootView.findViewById(R.id.contentReadCensimentoTextInteger).setVisibility(View.GONE);
            rootView.findViewById(R.id.contentReadCensimentoTextDecimal).setVisibility(View.GONE);
            rootView.findViewById(R.id.contentReadCensimentoTextMultiline).setVisibility(View.GONE);

            mEditText = null;

            // The hint falls back to the field name when the config has no label.
            String hint = (JavaHelper.isNullOrEmpty(config.Label)) ? config.FieldName : config.Label;
            mSpinner = null;

            // A Text control whose DataType is none of the four listed leaves mEditText null, so
            // no control is shown.
            if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Text)
            {
                if(fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Text) {
                    mEditText = (EditText) rootView.findViewById(R.id.contentReadCensimentoTextPlain);
                }
                else if(fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.LongText) {
                    mEditText = (EditText) rootView.findViewById(R.id.contentReadCensimentoTextMultiline);
                }
                else if(fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                    mEditText = (EditText) rootView.findViewById(R.id.contentReadCensimentoTextInteger);
                }
                else if(fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                    mEditText = (EditText) rootView.findViewById(R.id.contentReadCensimentoTextDecimal);
                }
            }
            else if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Spinner)
            {
                mSpinner = (Spinner)rootView.findViewById(R.id.contentReadCensimentoCombo);
            }
            Log.d("LOG_XML", "the data type for the censimento is " + fieldProperties.DataType);
            Log.d("LOG_XML", "the control type for the censimento is " + fieldProperties.ControlType);

            if (mEditText != null)
            {
                activeView = mEditText;
                mEditText.setVisibility(View.VISIBLE);
                mEditText.setHint(hint);

                // A MaxLength of 0 or less means no length limit; setFilters replaces any filters
                // the EditText had.
                if (fieldProperties.MaxLength > 0)
                {
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(fieldProperties.MaxLength);
                    mEditText.setFilters(FilterArray);
                }

                // The value comes from the member named by FieldName; when that is empty and the
                // config is not IsEmpty, it falls back to the member named by config.Label and
                // then to FieldNameDefault. With IsEmpty the box stays blank.
                String currentValue = (String) JavaHelper.get(lettura, config.FieldName);
                Log.d("LOG_XML", "CENSIMENTO CURRENT VALUE " + currentValue);
                if(!JavaHelper.isNullOrEmpty(currentValue)) {
                    mEditText.setText(currentValue);
                }
                else if (!config.IsEmpty) {
                    currentValue = (String) JavaHelper.get(lettura, config.Label);
                    if (JavaHelper.isNullOrEmpty(currentValue) && !JavaHelper.isNullOrEmpty(config.FieldNameDefault))
                        currentValue = (String) JavaHelper.get(lettura, config.FieldNameDefault);
                    mEditText.setText(currentValue);
                }

                // Only the field whose config asks for focus opens the keyboard; every other text
                // field clears focus and hides it.
                if (config.IsFocusRequested) {
                    UIHelper.focusAndKeyboard(getActivity(), mEditText);
                    UIHelper.editTextMoveCursorToEnd(mEditText);
                    if(mEditText.equals((EditText) rootView.findViewById(R.id.contentReadCensimentoTextPlain))){
                        final Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run()   {
                                t.cancel();
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Instrumentation();
                                    }
                                });
                            }
                        }, 300);
                    }
                }
                else {
                    UIHelper.clearFocusAndKeyboard(getActivity(), mEditText);
                }
            }
            else if (mSpinner != null)
            {
                Log.d("LOG_XML", "CENSIMENTO HAS SPINNER ");
                activeView = mSpinner;
                mSpinner.setVisibility(View.VISIBLE);

                // 0 and null are the "no value" markers that loadSpinnerItems compares against.
                int currentValueInt = 0;
                String currentValueString = null;
                // Integer spinners hold an id matched against catalogo_id or locazione_id, so 0
                // counts as unset and starts the Label and FieldNameDefault fallback. An exception
                // in the fallback is logged and leaves the last value read.
                if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer)
                {
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO HAS SPINNER INTEGER");

                    currentValueInt = (int) JavaHelper.get(lettura, config.FieldName);
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO LETTURA ID =" +lettura.lettura_id+" INTEGER= "+currentValueInt);
                    if (currentValueInt == 0)
                    {
                        try {
                            currentValueInt = (int) JavaHelper.get(lettura, config.Label);
                            if (currentValueInt == 0 && !JavaHelper.isNullOrEmpty(config.FieldNameDefault))
                                currentValueInt = (int) JavaHelper.get(lettura, config.FieldNameDefault);
                        } catch (Exception e) {
                            Log.d("LOG_CENSIMENTO", "CENSIMENTO JavaHelper.get(lettura, config.Label)" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO HAS SPINNER STRING");

                    // Other spinners hold a string that is matched against a combo Code or a
                    // sub-signal codice or descrizione.
                    currentValueString = (String) JavaHelper.get(lettura, config.FieldName);
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO LETTURA ID =" +lettura.lettura_id+" STRING= "+currentValueString);
                    if (currentValueString == null || currentValueString.isEmpty())
                    {
                        currentValueString = (String) JavaHelper.get(lettura, config.Label);
                        if(JavaHelper.isNullOrEmpty(currentValueString) && !JavaHelper.isNullOrEmpty(config.FieldNameDefault)) {
                            currentValueString = (String) JavaHelper.get(lettura, config.FieldNameDefault);
                        }
                    }
                }

                Log.d("LOG_XML", "CENSIMENTO LOAD SPINNER Integer =" + currentValueInt+" String="+currentValueString);

                loadSpinnerItems(mSpinner, currentValueInt, currentValueString);
            }
        }
        catch (Exception ex)
        {
            // Any failure during setup is reported as a toast by logException, and the view may
            // stay partly built.
            Log.d("LOG_XML", "CENSIMENTO EXCEPTION "+fieldProperties);
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Builds the visible strings with a header at position 0, then appends the entries of the
     * first source that applies. selectedItemIdx is the matching entry's index + 1, or 0 when
     * nothing matches. Example: catalogues A (id 5) and B (id 9) with current value 9 give [Label,
     * A, B] and index 2.
     */
    private void loadSpinnerItems(Spinner mSpinner, int currentValueInt, String currentValueString)
    {
        int selectedItemIdx = 0;
        List<String> spinnerItems = new ArrayList<>();

        // Sub-signal fields get a generic "choose" prompt as header instead of their label.
        if(fieldProperties.Label!=null && fieldProperties.Label.equals(getResources().getString(R.string.lettura_segnalazione_sotto))) {
                spinnerItems.add(getResources().getString(R.string.spinner_choose_the));
        }else{
            spinnerItems.add(fieldProperties.Label);
        }

        Log.d("LOG_CENSIMENTO", "CENSIMENTO LOAD SPINNER ITEMS "+" " + " current values " + " " + currentValueString + "" + currentValueInt);
        Log.d("LOG_XML", " current values " + " " + currentValueString + "" + currentValueInt);
        Log.d("LOG_XML", " field properties "+fieldProperties.toString());
        Log.d("LOG_XML", " field properties "+"locazione"+fieldProperties.IsLocazione);
        Log.d("LOG_XML", " field properties "+"comboitems"+fieldProperties.ComboItems);
        Log.d("LOG_XML", " field properties "+"cataloghi"+fieldProperties.CataloghiCategoria);


        // Order matters: a field with a catalogue category is filled from catalogues even when it
        // is also a location field.
        if(!JavaHelper.isNullOrEmpty(fieldProperties.CataloghiCategoria))
        {
            catalogoItems = ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, fieldProperties.CataloghiCategoria);

            for (int i = 0; i < catalogoItems.size(); i++)
            {
                Catalogo cat = catalogoItems.get(i);
                spinnerItems.add(cat.descrizione);
                if (currentValueInt == cat.catalogo_id)
                    selectedItemIdx = i + 1;
            }
        }
        else if (fieldProperties.IsLocazione)
        {
            // Locations are filtered by acc_nuova when set, else by acc, so a rebuild after an
            // accessibility change lists the locations for the new value.
            if (lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty()) {
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc_nuova);
            }
            else {
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc);
            }

            Log.d("LOG_XML", "spinner locazione  "+lettura.ente_id +lettura.acc);

            for (int i = 0; i < locazioneItems.size(); i++)
            {
                Locazione loc = locazioneItems.get(i);
                Log.d("LOG_XML", "spinner locazione  loc"+ loc.descrizione);
                spinnerItems.add(loc.descrizione);
                if (currentValueInt == loc.locazione_id) {
                    Log.d("LOG_XML", "spinner locazione selected code" + loc.codice);

                    selectedItemIdx = i + 1;
                }
            }
        }
        else if (fieldProperties.ComboItems != null)
        {
            // Combo entries show string resources resolved by id; their Code is what gets matched
            // and stored.
            customComboItems = fieldProperties.ComboItems;

            for (int i = 0; i < customComboItems.size(); i++)
            {
                ReadingComboItem item = customComboItems.get(i);
                spinnerItems.add(getString(item.DescriptionResId));
                if (currentValueString != null && currentValueString.equals(item.Code))
                    selectedItemIdx = i + 1;
            }
        }
        else if(fieldProperties.Label!=null && fieldProperties.Label.equals(getResources().getString(R.string.lettura_segnalazione_sotto)))
        {
            // Sub-signals are fetched by ente, the device's sede, the config's FieldCode and the
            // reading's fornitura.
            sottoSegnalazioneItems = ReadingsDAO.getSegnalazioniAnlForSpinner(lettura.ente_id, AppContext.Dispositivo.sede_id, config.FieldCode, lettura.fornitura);

            Log.d("LOG_CENSIMENTO", "spinner segnalazione anl  "+lettura.ente_id +" size = "+sottoSegnalazioneItems.size()+
            " config "+this.config.FieldCode+" label "+config.Label+" name "+config.FieldName);

            // With no sub-signals the spinner is hidden, but it still gets an adapter holding only
            // the header.
            if(sottoSegnalazioneItems.size()==0){
                mSpinner.setVisibility(View.GONE);
            }
            else
            {
                for (SottoSegnalazione sottoSegnalazione : sottoSegnalazioneItems) {
                    Log.d("LOG_XML", "spinner segnalazione anl " + sottoSegnalazione.descrizione);

                    spinnerItems.add(sottoSegnalazione.descrizione);

                    // The stored value is the codice or the descrizione, by flag_restituzione.
                    if (currentValueString != null && currentValueString.equals(sottoSegnalazione.flag_restituzione.equalsIgnoreCase("CODE") ? sottoSegnalazione.codice : sottoSegnalazione.descrizione))
                        selectedItemIdx = sottoSegnalazioneItems.indexOf(sottoSegnalazione)+1;
                }
            }
        }
        Log.d("LOG_CENSIMENTO", "spinner inizializzo con dimensione "+spinnerItems.size()+" and pos="+selectedItemIdx);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, spinnerItems);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);

        // A stored value is preselected only when the config is not IsEmpty or the reading's stato
        // is "LET" in any case; index 0 is the Spinner's default, so it needs no call.
        if(!config.IsEmpty || (lettura.stato != null && lettura.stato.equalsIgnoreCase("LET"))) {
            Log.d("LOG_XML", "LEKTORSET SELECTION id=" + lettura.lettura_id + " current_value="+currentValueInt+" current_selection="+selectedItemIdx);
            if (selectedItemIdx > 0) mSpinner.setSelection(selectedItemIdx);

        }
        Log.d("LOG_XML", "LEKTORSET SELECTION id=" + lettura.lettura_id + " current_value="+currentValueInt+" current_selection="+selectedItemIdx);

        // Maps the chosen position to a value from the current source list; the header at position
        // 0 leaves selectedInt 0 and selectedString "".
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                String selectedString = "";
                int selectedInt = 0;
                boolean isString = true;

                Log.d("LOG_READING_CONTENT", "READING "+
                    "onItemSelected"+" CENSIMENTO POS: "+pos);

                ReadingContentMessageEvent readingContentMessageEvent = new ReadingContentMessageEvent();
                // Catalogue and location choices are sent as integer ids, all others as strings.
                if(catalogoItems != null) {
                    isString = false;
                    if (pos > 0 && pos - 1 < catalogoItems.size()) {
                        selectedInt = catalogoItems.get(pos-1).catalogo_id;
                    }
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP",
                            "LETTURE_DETTAGLIO: CENSIMENTO catalogo id " + selectedInt);

                } else if(locazioneItems != null) {
                    isString = false;
                    // Every location change removes all child fragments first, so an earlier
                    // description field disappears before a new one may be added.
                    for (Fragment f : getChildFragmentManager().getFragments()){
                        getChildFragmentManager().beginTransaction().remove(f).commit();
                    }
                    if (pos > 0 && pos - 1 < locazioneItems.size()) {
                        Locazione locazione = locazioneItems.get(pos-1);
                        selectedInt = locazione.locazione_id;
                        // A location with flag_descrizione_ubicazione above 0 gets a nested,
                        // indented, focused "ubicazione_nuova" field; commitAllowingStateLoss lets
                        // the add run even after the state has been saved.
                        if(locazione.flag_descrizione_ubicazione>0) {
                            // the selected location asks for a free-text description, shown in a nested field
                            ReadingConfigViewCensimento config = new ReadingConfigViewCensimento("ubicazione_nuova", true, "");
                            config.Label = "ubicazione";
                            config.IsIndented = true;
                            config.IsFocusRequested = true;

                            getChildFragmentManager().beginTransaction()
                                    .add(R.id.contentReadCensimentoContainer,
                                            ReadingContentCensimentoFragment.newInstance(letturaIdx, config),
                                            CHILD_FRAGMENT_TAG).commitAllowingStateLoss();
                        }
                    }
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP",
                            "LETTURE_DETTAGLIO: " +lettura.lettura_id + " CENSIMENTO locazione id " + selectedInt);

                } else if(customComboItems != null) {
                    if (pos > 0 && pos - 1 < customComboItems.size()) {
                        selectedString = customComboItems.get(pos - 1).Code;
                    }
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP",
                            "LETTURE_DETTAGLIO: " +lettura.lettura_id+ " CENSIMENTO " + selectedString);

                } else if(sottoSegnalazioneItems != null) {
                    if (pos > 0 && pos - 1 < sottoSegnalazioneItems.size()) {
                        // The chosen sub-signal's flag_nota_extra is copied onto the reading as
                        // soon as it is chosen, before any save.
                        lettura.flag_sotto_segn_nota_extra = (sottoSegnalazioneItems.get(pos - 1).flag_nota_extra);
                        UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP",
                                "LETTURE_DETTAGLIO: " +lettura.lettura_id+ " CENSIMENTO sottoSegnalazione" + lettura.flag_sotto_segn_nota_extra);
                        if(sottoSegnalazioneItems.get(pos - 1).flag_restituzione.equalsIgnoreCase("CODE")) {
                            selectedString = sottoSegnalazioneItems.get(pos - 1).codice;
                        }
                        else{
                            selectedString = sottoSegnalazioneItems.get(pos - 1).descrizione;
                        }
                        // The event carries the sub-signal id, and firstLoad is set so this choice
                        // is posted even on the first callback.
                        readingContentMessageEvent.id = sottoSegnalazioneItems.get(pos-1).sotto_segnalazione_id;
                        firstLoad = true;
                    }
                }

                else {
                    Log.d("LOG_READING_CONTENT", "CENSIMENTO " + lettura.lettura_id+
                                    " NULL ");
                }
                Log.d("LOG_READING_CONTENT", "READING "+
                                lettura.lettura_id+
                                " SELECTED CENSIMENTO SELECTED STRING: "+(selectedString != null ? selectedString : "null"));

                Log.d("LOG_READING_CONTENT", "READING "+
                        lettura.lettura_id+
                        " SELECTED CENSIMENTO SELECTED INT: "+(selectedInt));


                // The new accessibility is saved into the reading at once. If firstLoad is still
                // false and acc is set, it becomes true when the choice equals acc or is
                // non-empty, and stays false only for the empty header choice; example: acc "A"
                // and header chosen gives false.
                if ("acc_nuova".equals(config.FieldName))
                {
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP",
                            "LETTURE_DETTAGLIO: " +lettura.lettura_id+ " CENSIMENTO accessibilità" + selectedString);
                    saveCurrentFragment();
                    if (!firstLoad && lettura.acc != null) {
                        firstLoad = lettura.acc.equals(selectedString)?true:selectedString.isEmpty() ? false : true;
                    }
                }

                // Location fields never post here. Otherwise the first callback with firstLoad
                // false posts nothing and sets firstLoad, and later choices post the code or the
                // id as decimal text, such as "9".
                if (isLetturaActive() && firstLoad &&
                        (locazioneItems == null || locazioneItems.size() == 0)) {
                        readingContentMessageEvent.Lettura_id = lettura.lettura_id;
                        readingContentMessageEvent.FieldName = config.FieldName;
                        readingContentMessageEvent.ValueString = isString ? selectedString : "" + selectedInt;

                        EventBus.getDefault().post(readingContentMessageEvent);
                }
                else if (isLetturaActive()){
                    firstLoad = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only text fields keep a snapshot; spinners store null.
        mStoredValue = mEditText != null ? (String) JavaHelper.get(lettura, config.FieldName) : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A value stored on another screen (the edit menu) while this one was away is shown here,
        // so the save does not write the old one back.
        String value = mEditText != null ? (String) JavaHelper.get(lettura, config.FieldName) : null;
        // An empty member value never clears the box, and an unchanged one leaves the user's
        // typing untouched.
        if (!JavaHelper.isNullOrEmpty(value) && !value.equals(mStoredValue)) mEditText.setText(value);
    }

    @Override
    public void onDetach() {
        // Both onDetach and onDestroy unregister, and the isRegistered check makes the later
        // attempt do nothing.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean validateData()
    {
        // Only required fields are checked here. A spinner with integer data needs a non-header
        // choice and a stored id above 0; an integer text needs a value of 0 or more; a decimal
        // needs 0 or more; any other type needs non-blank text.
        if (config.IsRequired)
        {
            boolean hasValue;

            if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Spinner &&
                    fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {

                // With the header selected the field counts as empty, whatever value the reading
                // holds.
                if (((Spinner) activeView).getSelectedItemPosition() == 0) {
                    hasValue = false;
                }
                else {
                    Integer value;
                    try {
                        // When the member holds a String the cast fails and the text is parsed
                        // instead, so "12" gives 12 while "abc" gives null and the numeric
                        // warning.
                        value = (Integer) JavaHelper.get(lettura, config.FieldName);
                    } catch (ClassCastException e) {
                        String stringValue = (String) JavaHelper.get(lettura, config.FieldName);
                        value = Ints.tryParse(stringValue);
                    }
                    if (value == null) {
                        UIHelper.showWarningAlert(getActivity(),
                                String.format(getString(R.string.reading_warning_field_numeric), fieldProperties.Label));
                        return false;
                    }
                    hasValue = value > 0;
                }
            }
            else {
                if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                    Integer value;
                    try {
                        value = (Integer) JavaHelper.get(lettura, config.FieldName);
                    } catch (ClassCastException e) {
                        String stringValue = (String) JavaHelper.get(lettura, config.FieldName);
                        value = Ints.tryParse(stringValue);
                    }
                    if (value == null) {
                        UIHelper.showWarningAlert(getActivity(),
                                String.format(getString(R.string.reading_warning_field_numeric), fieldProperties.Label));
                        return false;
                    }
                    // Here 0 counts as present, unlike spinner ids, where 0 means none.
                    hasValue = value >= 0;
                }
                else {
                    if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                        hasValue = (Float)JavaHelper.get(lettura, config.FieldName) >= 0;
                    }
                    else {
                        String value = (String) JavaHelper.get(lettura, config.FieldName);
                        hasValue = value != null && value.trim().length() > 0;
                    }
                }
            }

            // A missing value is excused when segn1, segn2 or segn3 maps to a segnalazione with
            // flag_ignora_censimenti 1; the checks stop at the first hit.
            boolean flagIgnora = false;
            if (lettura.segn1 != null) {
                Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn1, ""+lettura.ente_id);
                flagIgnora = segnalazione != null && segnalazione.flag_ignora_censimenti == 1;
            }
            if (!flagIgnora && lettura.segn2 != null) {
                Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn2, ""+lettura.ente_id);
                flagIgnora = segnalazione != null && segnalazione.flag_ignora_censimenti == 1;
            }
            if (!flagIgnora && lettura.segn3 != null) {
                Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn3, ""+lettura.ente_id);
                flagIgnora = segnalazione != null && segnalazione.flag_ignora_censimenti == 1;
            }

            // matches needs the whole name to match, so only "sotto_segn" plus exactly one
            // character, such as "sotto_segn1", is never excused.
            if(config.FieldName.matches("sotto_segn.")) {
                flagIgnora = false;
            }

            if (!hasValue && !flagIgnora)
            {
                String message = String.format(getString(R.string.reading_warning_field_required), fieldProperties.Label);
                UIHelper.showWarningAlert(getActivity(), message);
                return false;
            }
        }

        // Child fragments are validated even when this field is not required, and the first
        // failing child stops the check.
        for (Fragment frag : getChildFragmentManager().getFragments())
        {
            if( frag instanceof  ReadingBaseFragment) {
                if (!((ReadingBaseFragment) frag).validateData())
                    return false;
            }
        }
        return true;
    }

    @Override
    public void saveCurrentFragment()
    {
        // Converts the shown control's value to a string or an integer and writes it into the
        // reading under FieldName, then saves each child fragment.
        if (activeView != null)
        {
            String selectedString = null;
            int selectedInt = 0;
            boolean isString = true;

            if (activeView instanceof EditText)
            {
                selectedString = ((EditText)activeView).getText().toString();
            }
            else if (activeView instanceof Spinner) {
                // Position 0 is the header and leaves selectedInt 0 or selectedString null.
                int selectedIdx = ((Spinner) activeView).getSelectedItemPosition();
                if (catalogoItems != null)
                {
                    isString = false;

                    if (selectedIdx > 0 && selectedIdx - 1 < catalogoItems.size()) {
                        selectedInt = catalogoItems.get(selectedIdx - 1).catalogo_id;
                    }
                }
                else if (locazioneItems != null)
                {
                    isString = false;

                    if (selectedIdx > 0 && selectedIdx - 1 < locazioneItems.size()) {
                        selectedInt = locazioneItems.get(selectedIdx - 1).locazione_id;
                        if (lettura != null)
                                {
                            // When the contract's flag_acc_da_locazione is above 0, the chosen
                            // location's acc_implicata, if any, is copied into acc_nuova.
                            Appalto mAppalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
                            if (mAppalto.flag_acc_da_locazione > 0) {
                                String acc=locazioneItems.get(selectedIdx - 1).acc_implicata;
                                if(acc!=null) {
                                    JavaHelper.set(lettura, "acc_nuova", acc);
                                }
                            }
                        }
                    }
                }
                else if (customComboItems != null)
                {
                    if (selectedIdx > 0 && selectedIdx - 1 < customComboItems.size()) {
                        selectedString = customComboItems.get(selectedIdx - 1).Code;
                    }

                }
                else if (sottoSegnalazioneItems != null) {

                    if (selectedIdx > 0 && selectedIdx - 1 < sottoSegnalazioneItems.size()) {
                            // As in the selection listener: the codice with flag_restituzione
                            // "CODE" (any case), the descrizione otherwise.
                            SottoSegnalazione sottoSegnalazione = sottoSegnalazioneItems.get(selectedIdx - 1);
                            selectedString = sottoSegnalazione.flag_restituzione.equalsIgnoreCase("CODE") ? sottoSegnalazione.codice : sottoSegnalazione.descrizione;
                    }

                    Log.d("CESNIMENTO_SALVATAGGIO", "SPINNER sottosegn "+ selectedString);

                }
                else
                {
                    Log.d("CESNIMENTO_SALVATAGGIO","SPINNER IS NULL");
                }
            }

            // In the integer branch selectedString is never assigned, so the choice rests on
            // isString: text fields, combo and sub-signal spinners, and spinners with no list take
            // the string path.
            if (isString || !JavaHelper.isNullOrEmpty(selectedString))
            {
                // Writing is skipped only when a default member exists, ignoreIfEqualsDefault is
                // set, and the choice is empty or equals the default's value; with default "X",
                // choosing "X" or nothing leaves the field as it was.
                if(JavaHelper.isNullOrEmpty(config.FieldNameDefault) || !config.ignoreIfEqualsDefault || !JavaHelper.isNullOrEmpty(selectedString) && !selectedString.equals(JavaHelper.get(lettura, config.FieldNameDefault)))
                    JavaHelper.set(lettura, config.FieldName, selectedString);

            }
            else {
                try {
                    // The header is written as 0, which means none.
                    if (JavaHelper.isNullOrEmpty(config.FieldNameDefault) || !config.ignoreIfEqualsDefault || selectedInt != (Integer)JavaHelper.get(lettura, config.FieldNameDefault))
                        JavaHelper.set(lettura, config.FieldName, selectedInt);

                } catch (IllegalStateException e)
                {
                    // When the integer cannot be set, it is written as decimal text instead, such
                    // as "9".
                    JavaHelper.set(lettura, config.FieldName, "" + selectedInt);

                }
            }

                UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP",
                    "LETTURE_DETTAGLIO: " +lettura.lettura_id+ " CENSIMENTO salvataggio= " + selectedString + " " + selectedInt);
        }
        else {
            Log.d("CESNIMENTO_SALVATAGGIO", "SACTIVE VIEW IS NULL FOR "+lettura.indirizzo);
        }
        // Children are saved after this field, so the nested description lands after the location
        // id.
        for (Fragment frag : getChildFragmentManager().getFragments())
        {
            if (frag instanceof ReadingBaseFragment)
            {
                ((ReadingBaseFragment) frag).saveCurrentFragment();
            }
        }
    }

    @Override
    public void requestFocus()
    {
        // The properties are looked up again here, and only text controls get focus and the
        // keyboard; spinners are left as they are.
        fieldProperties = ReadingHelper.getFieldProperties(getActivity(), config.FieldName);
        if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Text)
        {
            int fieldId = 0;
            if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Text) {
                fieldId = R.id.contentReadCensimentoTextPlain;
            }
            else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.LongText) {
                fieldId = R.id.contentReadCensimentoTextMultiline;
            }
            else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                fieldId = R.id.contentReadCensimentoTextInteger;
            }
            else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                fieldId = R.id.contentReadCensimentoTextDecimal;
            }
            EditText mEditText = (EditText)getView().findViewById(fieldId);

            UIHelper.focusAndKeyboard(getActivity(), mEditText);
            UIHelper.editTextMoveCursorToEnd(mEditText);
        }

    }

    @Override
    public boolean hasModifiedData()
    {
        // This fragment reports no modified data, whatever was edited.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * EventBus delivers each posted ReadingContentMessageEvent to this method while the fragment
     * is registered, which happens only for location fields.
     */
    public void onEvent(ReadingContentMessageEvent event)
    {
        Log.d("LOG_READING_CONTENT", "READING SIGNAL ON EVENT censimento");
        // Lettura_id 0 reaches every reading; any other id reaches only the fragment showing that
        // reading.
        if (event.Lettura_id != 0 && event.Lettura_id != lettura.lettura_id)
            return;

        if (getActivity() != null && getView() != null && "acc_nuova".equals(event.FieldName))
        {
            Log.d("LOG_READING_CONTENT", "event update for changing accessibility");
            lettura.acc_nuova=event.ValueString;
            Appalto mAppalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

            // The warning is shown when the reading's contract requires a photo on accessibility
            // change.
            if (mAppalto != null && mAppalto.obbligo_foto_cambio_acc > 0) {
                UIHelper.showWarningAlert(getActivity(),
                        getString(R.string.reading_warning_accessibility_change));
            }
            // The rebuild makes loadSpinnerItems fetch locations for the new acc_nuova.
            if(fieldProperties.IsLocazione) {
                initView(mRootView);
            }
        }
    }
}
