/*
 * Shows one diagnostic input for a meter, either a free-text field or a spinner of diagnostic
 * codes, and keeps the current code in mCurrentValue. newInstance stores the list, meter, spinner
 * choice and starting value directly in fields. onCreateView inflates the layout, and initView
 * shows the matching control. The spinner updates mCurrentValue on each selection, while the text
 * field is read only when getDiagnosticCode is called. validateData, hasModifiedData and
 * saveCurrentFragment do no work here, so getDiagnosticCode is how the value leaves this fragment.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.custom_view.CustomEditText;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;

import java.util.ArrayList;
import java.util.List;

public class ReadingContentDiagnosticaFragment extends ReadingBaseFragment {

    private static final String ARG_CONFIG = "p_config";
    /**
     * Holds the starting code, then the latest choice: a diagnostic codice from the spinner, an
     * empty string for the placeholder, or the text field contents.
     */
    private String mCurrentValue;
    private boolean mIsSpinner;
    private EditText mEditText;
    private Spinner mSpinner;
    private View mRootView;
    private int mNumber;
    private Contatore mCounterMachine;
    private List<Diagnostica> mListDiagnostics;

    public ReadingContentDiagnosticaFragment() {
    }


    /**
     * Only the reading index goes into the arguments bundle; the list, meter, mode and value live
     * in fields and exist only on the instance built here.
     */
    public static ReadingContentDiagnosticaFragment newInstance(int letturaIdx, List<Diagnostica> listDiagnostics,
                                                                Contatore contatoreMacchina, int num, boolean isSpinner, String value) {
        ReadingContentDiagnosticaFragment fragment = new ReadingContentDiagnosticaFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        fragment.setArguments(args);
        fragment.mCounterMachine = contatoreMacchina;
        fragment.mListDiagnostics = listDiagnostics;
        fragment.mNumber = num;
        fragment.mIsSpinner = isSpinner;
        fragment.mCurrentValue = value;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // questo riempie tutto
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reading_content_diagnostica, container, false);
        initView(mRootView);
        return mRootView;
    }

    @Override
    public void loadFragment() {
        super.loadFragment();

        Log.d("LOG_READING_CONTENT", "DIAGNOSTICA  CONTENT " + lettura.lettura_id);
    }

    private void initView(View view) {
        Log.d("LOG_READING_CONTENT", "DIAGNOSTIC INIT VIEW" + lettura.lettura_id);
        try {

            // Every input variant of the shared layout is hidden first, so only the one chosen
            // below becomes visible.
            view.findViewById(R.id.contentReadCensimentoCombo).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextPlain).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextInteger).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextDecimal).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextMultiline).setVisibility(View.GONE);

            // Resetting both references ensures exactly one of them is set, which the branches
            // below and requestFocus rely on.
            this.mEditText = null;
            this.mSpinner = null;


            // se è una edit text
            if (!mIsSpinner)
                this.mEditText = (CustomEditText) view.findViewById(R.id.contentReadCensimentoTextPlain);
            else
                this.mSpinner = (Spinner) view.findViewById(R.id.contentReadCensimentoCombo);


            if (mEditText != null) {
                this.mEditText.setVisibility(View.VISIBLE);
                this.mEditText.setHint(getString(R.string.diagnostics_hint_edit_text));
                Log.d("LOG_READING_CONTENT", " CURRENT VALUE " + mCurrentValue);
                if (mCurrentValue != null)
                    this.mEditText.setText(mCurrentValue);

                // Text is prefilled without opening the keyboard; requestFocus opens it later.
                UIHelper.clearFocusAndKeyboard(getActivity(), this.mEditText);
            } else if (mSpinner != null) {
                Log.d("LOG_READING_CONTENT", "DIAGNOSTIC HAS SPINNER ");
                this.mSpinner.setVisibility(View.VISIBLE);
                loadSpinnerItems(this.mSpinner);
            }

        } catch (Exception ex) {
            // Any failure while setting up the view is logged and shown as a toast instead of
            // propagating.
            Log.d("LOG_READING_CONTENT", "DIAGNOSTIC EXCEPTION " + ex.getMessage());
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    private void loadSpinnerItems(Spinner spinner) {
        // Position 0 is the placeholder, so the diagnostic at list index i sits at spinner
        // position i + 1: a current value equal to the codice at index 2 selects position 3. With
        // no match the placeholder stays selected; with duplicate codes the last one wins.
        int positionSelected = 0;

        List<String> diagnosticsListCodes = new ArrayList<>();
        diagnosticsListCodes.add(getResources().getString(R.string.diagnostic_spinner_default));

        Log.d("LOG_READING_CONTENT", "spinner diagnostica inizializzo =" + mCurrentValue);

        for (int pos = 0; pos < mListDiagnostics.size(); pos++) {
            Diagnostica item = mListDiagnostics.get(pos);
            String temp = item.codice + "-" + item.descrizione;
            //Crea l'array dei valori passati
            diagnosticsListCodes.add(temp);
            //Controllo se è selezionato
            if (mCurrentValue != null && mCurrentValue.equals(item.codice))
                positionSelected = pos + 1;
        }

        Log.d("LOG_READING_CONTENT", "spinner diagnostica inizializzo con dimensione " + diagnosticsListCodes.size() + " and pos=" + positionSelected);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, diagnosticsListCodes);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        spinner.setSelection(positionSelected);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Log.d("LOG_READING_CONTENT", "Diagnostic onItemSelected  POS: " + position);

                // Choosing the placeholder clears the code back to none.
                if (position > 0) {
                    // Subtracting 1 undoes the placeholder offset to reach the matching list
                    // entry.
                    String valueString = mListDiagnostics.get(position - 1).codice;
                    Log.d("LOG_READING_CONTENT", "DIAGNOSTICA " + mCounterMachine.codice_identificativo +
                            " SELECTED COD " + (valueString != null ? valueString : "null"));
                    mCurrentValue = valueString;
                } else {
                    mCurrentValue = "";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public boolean hasModifiedData() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void saveCurrentFragment() {
    }

    @Override
    public void requestFocus() {
        // Only text mode gets focus and keyboard; in spinner mode nothing happens.
        if (mEditText != null) {
            UIHelper.focusAndKeyboard(getActivity(), mEditText);
            UIHelper.editTextMoveCursorToEnd(mEditText);
        }
    }

    /**
     * In text mode the field contents overwrite mCurrentValue on each call. In spinner mode the
     * last selection is returned, or else the starting value, which may be null.
     */
    public String getDiagnosticCode() {
        if (mEditText != null && mEditText.getText() != null) {
            mCurrentValue = mEditText.getText().toString();
        }
        return mCurrentValue;
    }
}
