/*
 * Edits the six-character position code of the current lettura. The code lives in mCodes as six
 * one-character slots: sequence, position (B, T or P), detail (O or V), pettine (D or S), and two
 * counter digits. Text watchers and radio listeners write into these slots and redisplay their
 * concatenation as the new value. Two mutually exclusive checkboxes instead show the fixed code
 * 1PSOLO or 1TSOLO and disable every other input. onCreateView splits the existing code into
 * slots, initViews wires the listeners, and loadCodesUi restores the widgets from the slots.
 * saveCurrentFragment stores the shown value only when it has six characters.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.JavaHelper;

/**
 * Custom tab for censimento position editing
 * Use newInstance method to have new instance of fragment.
 */
public class CustomReadingCensimentoPositionFragment extends ReadingBaseFragment {
    private EditText mEditSequenceNumber;
    private EditText mEditPositionCounterNumber;
    private CheckBox mCheckBoxSinglePozzetto;
    private CheckBox mCheckBoxSingleNicchia;
    private RadioGroup mRadioPosition;
    private RadioButton mRadioPositionPozz;
    private RadioButton mRadioPositionBattery;
    private RadioButton mRadioPositionGround;
    private RadioGroup mRadioPositionDetail;
    private RadioButton mRadioPositionDetailVert;
    private RadioButton mRadioPositionDetailHoriz;
    private RadioGroup mRadioPettine;
    private RadioButton mRadioPettineSx;
    private RadioButton mRadioPettineDx;
    private ImageButton mButtonSave;
    private TextView mTextViewPositionActualValue;
    private TextView mTextViewPositionNewValue;

    /**
     * Holds six slots, each normally an empty string or one character. Index 0 is the sequence, 1
     * the position, 2 the detail, 3 the pettine, and 4 and 5 the counter's tens and units.
     */
    private String[] mCodes;
    private View mRootView;
    /**
     * Reset in onCreateView and filled from the displayed new value when saving.
     */
    private String mPlaceCode;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };



    /**
     * Only a single character reaches slot 0. Empty text clears it, one character stores it, and
     * longer text leaves the previous slot value.
     */
    private TextWatcher mEditTextWatcherSequence = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            if(editable.toString().isEmpty())
                mCodes[0] = "";

            if(editable.toString().length() == 1){
                mCodes[0] = editable.toString();
            }
            mTextViewPositionNewValue.setText(fromArrayToString());
        }
    };


    /**
     * Maps the counter text to slots 4 and 5. "7" becomes "0" and "7", so the display ends in
     * "07". "12" becomes "1" and "2". Empty text clears both, and three or more characters leave
     * the previous digits.
     */
    private TextWatcher mEditTextWatcherCounter = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            if (editable.toString().isEmpty())
                mCodes[4] = mCodes[5] = "";

            if (editable.toString().length() == 1) {
                mCodes[4] = "0";
                mCodes[5] = editable.toString();
            } else if (editable.toString().length() == 2) {
                // The lookahead matches every empty position except the start, so "12" splits into
                // ["1", "2"] with no leading empty element.
                String[] temp = editable.toString().split("(?!^)");
                mCodes[4] = temp[0];
                mCodes[5] = temp[1];
            }
            mTextViewPositionNewValue.setText(fromArrayToString());
        }
    };


    /**
     * Only the display changes here; mCodes is left as it is. Checking one box unchecks the other,
     * which re-enters this listener for that box, but the outer call runs last, so the SOLO code
     * and disabled inputs win. Unchecking rebuilds the display from the widgets through
     * fromCodeSheetToString.
     */
    private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.getId() == R.id.check_single_nicchia) {
                if (compoundButton.isChecked()) {
                    mCheckBoxSinglePozzetto.setChecked(false);
                    // "1TSOLO" has six characters, so it passes the length check in
                    // saveCurrentFragment.
                    mTextViewPositionNewValue.setText("1TSOLO");
                } else {
                    mTextViewPositionNewValue.setText(fromCodeSheetToString());
                }
            } else if (compoundButton.getId() == R.id.check_single_pozzetto) {
                if (compoundButton.isChecked()) {
                    mCheckBoxSingleNicchia.setChecked(false);
                    mTextViewPositionNewValue.setText("1PSOLO");
                } else {
                    mTextViewPositionNewValue.setText(fromCodeSheetToString());
                }
            }

            // Enabling follows the box that just changed: checked disables all inputs, unchecked
            // re-enables them.
            mRadioPositionGround.setEnabled(!compoundButton.isChecked());
            mRadioPositionPozz.setEnabled(!compoundButton.isChecked());
            mRadioPositionBattery.setEnabled(!compoundButton.isChecked());

            mRadioPettineDx.setEnabled(!compoundButton.isChecked());
            mRadioPettineSx.setEnabled(!compoundButton.isChecked());

            mRadioPositionDetailVert.setEnabled(!compoundButton.isChecked());
            mRadioPositionDetailHoriz.setEnabled(!compoundButton.isChecked());
            mEditPositionCounterNumber.setEnabled(!compoundButton.isChecked());
            mEditSequenceNumber.setEnabled(!compoundButton.isChecked());
        }
    };


    /**
     * The group id selects the slot and the checked button id selects its letter. For example, the
     * battery button sets slot 1 to "B" and the display is rebuilt from all slots.
     */
    private RadioGroup.OnCheckedChangeListener mRadioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            if (radioGroup.getId() == R.id.radio_position) {
                if (i == R.id.radio_position_battery) {
                    mCodes[1] = "B";
                } else if (i == R.id.radio_position_ground) {
                    mCodes[1] = "T";
                } else if (i == R.id.radio_position_pozz) {
                    mCodes[1] = "P";
                }


            } else if (radioGroup.getId() == R.id.radio_position_detail) {
                if (i == R.id.radio_position_detail_horiz) {
                    mCodes[2] = "O";
                } else if (i == R.id.radio_position_detail_vert) {
                    mCodes[2] = "V";
                }

            } else if (radioGroup.getId() == R.id.radio_pettine) {
                if (i == R.id.radio_pettine_dx) {
                    mCodes[3] = "D";
                } else if (i == R.id.radio_pettine_sx) {
                    mCodes[3] = "S";
                }
            }

            mTextViewPositionNewValue.setText(fromArrayToString());
        }
    };


    public CustomReadingCensimentoPositionFragment() {
        super();
    }


    /**
     * The index is set both on the field and in the arguments bundle under "p_lettura_idx".
     */
    public static CustomReadingCensimentoPositionFragment newInstance(int letturaIdx) {
        CustomReadingCensimentoPositionFragment f = new CustomReadingCensimentoPositionFragment();
        f.letturaIdx = letturaIdx;

        // Supply letturaIdx input as an argument.
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reading_censimento_veritas, container, false);


        mPlaceCode = "";
        String ubicazioneCode = "";
        if (lettura != null) {
            ubicazioneCode = "";
            // A non-empty ubicazione_nuova takes precedence over ubicazione. With no lettura, the
            // code stays "" and yields six empty slots.
            if ((lettura.ubicazione_nuova == null || lettura.ubicazione_nuova.isEmpty())) {
                ubicazioneCode = lettura.ubicazione;
            } else {
                ubicazioneCode = lettura.ubicazione_nuova;

            }

        }

        // Must run before initViews, because loadCodesUi reads mCodes.
        mCodes = fromStringToCodeSheet(ubicazioneCode);

        initViews(mRootView);

        return mRootView;
    }


    private void initViews(View rootView) {
        mTextViewPositionActualValue = (TextView) rootView.findViewById(R.id.position_actual_value);
        mTextViewPositionNewValue = (TextView) rootView.findViewById(R.id.position_new_value);

        mCheckBoxSinglePozzetto = (CheckBox) rootView.findViewById(R.id.check_single_pozzetto);
        mCheckBoxSingleNicchia = (CheckBox) rootView.findViewById(R.id.check_single_nicchia);

        mRadioPosition = (RadioGroup) rootView.findViewById(R.id.radio_position);
        mRadioPositionPozz = (RadioButton) rootView.findViewById(R.id.radio_position_pozz);
        mRadioPositionBattery = (RadioButton) rootView.findViewById(R.id.radio_position_battery);
        mRadioPositionGround = (RadioButton) rootView.findViewById(R.id.radio_position_ground);

        mEditSequenceNumber = (EditText) rootView.findViewById(R.id.edit_sequence_number);

        mRadioPositionDetail = (RadioGroup) rootView.findViewById(R.id.radio_position_detail);
        mRadioPositionDetailHoriz = (RadioButton) rootView.findViewById(R.id.radio_position_detail_horiz);
        mRadioPositionDetailVert = (RadioButton) rootView.findViewById(R.id.radio_position_detail_vert);


        mRadioPettine = (RadioGroup) rootView.findViewById(R.id.radio_pettine);
        mRadioPettineSx = (RadioButton) rootView.findViewById(R.id.radio_pettine_sx);
        mRadioPettineDx = (RadioButton) rootView.findViewById(R.id.radio_pettine_dx);


        mEditPositionCounterNumber = (EditText) rootView.findViewById(R.id.edit_position_counter_number);

        mButtonSave = (ImageButton) rootView.findViewById(R.id.button_save);


        // Listeners are attached before loadCodesUi, so restoring each widget also fires its
        // listener and rewrites the matching slot and the display.
        mEditPositionCounterNumber.addTextChangedListener(mEditTextWatcherCounter);
        mEditSequenceNumber.addTextChangedListener(mEditTextWatcherSequence);
        mCheckBoxSingleNicchia.setOnCheckedChangeListener(mCheckListener);
        mCheckBoxSinglePozzetto.setOnCheckedChangeListener(mCheckListener);
        mRadioPettine.setOnCheckedChangeListener(mRadioListener);
        mRadioPosition.setOnCheckedChangeListener(mRadioListener);
        mRadioPositionDetail.setOnCheckedChangeListener(mRadioListener);

        mButtonSave.setOnClickListener(mClickListener);

        // The actual value always shows the original ubicazione, never ubicazione_nuova.
        mTextViewPositionActualValue.setText(((lettura == null || JavaHelper.isNullOrEmpty(lettura.ubicazione)) ? "" : lettura.ubicazione));
        loadCodesUi();
    }


    private void loadCodesUi() {
        // With no lettura, the widgets are left unset and the new value stays blank.
        if (mCodes == null || mCodes.length != 6 || lettura == null) {
            return;
        }

        // A null or empty ubicazione_nuova falls back to ubicazione, as in onCreateView.
        if ((lettura.ubicazione_nuova != null && lettura.ubicazione_nuova.equals("1PSOLO")) || (JavaHelper.isNullOrEmpty(lettura.ubicazione_nuova) && (lettura.ubicazione != null && lettura.ubicazione.equals("1PSOLO")))) {
            mCheckBoxSinglePozzetto.setChecked(true);
            // Without this, the slots would hold "1", "P", "S", "O", "L", "O" from the split, and
            // the first edit after unchecking would display those letters.
            mCodes = new String[]{"", "", "", "", "", ""};
        } else if ((lettura.ubicazione_nuova != null && lettura.ubicazione_nuova.equals("1TSOLO")) || (JavaHelper.isNullOrEmpty(lettura.ubicazione_nuova) && (lettura.ubicazione != null && lettura.ubicazione.equals("1TSOLO")))) {
            mCheckBoxSingleNicchia.setChecked(true);
            mCodes = new String[]{"", "", "", "", "", ""};
        } else {
            //This is regular
            if (mCodes[0] != null && !mCodes[0].isEmpty()) {
                mEditSequenceNumber.setText(mCodes[0]);
            }
            if (mCodes[1] != null && !mCodes[1].isEmpty()) {
                if (mCodes[1].equals("P")) {
                    mRadioPositionPozz.setChecked(true);
                } else if (mCodes[1].equals("B")) {
                    mRadioPositionBattery.setChecked(true);
                } else if (mCodes[1].equals("T")) {
                    mRadioPositionGround.setChecked(true);
                }
            }

            if (mCodes[2] != null && !mCodes[2].isEmpty()) {
                if (mCodes[2].equals("O")) {
                    mRadioPositionDetailHoriz.setChecked(true);
                } else if (mCodes[2].equals("V")) {
                    mRadioPositionDetailVert.setChecked(true);
                }
            }
            if (mCodes[3] != null && !mCodes[3].isEmpty()) {
                if (mCodes[3].equals("S")) {
                    mRadioPettineSx.setChecked(true);
                } else if (mCodes[3].equals("D")) {
                    mRadioPettineDx.setChecked(true);
                }
            }

            // The counter is restored only when both digits are present. "05" parses to 5, the box
            // shows "5", and the watcher turns that back into "0" and "5".
            if (mCodes[4] != null && !mCodes[4].isEmpty() && mCodes[5] != null && !mCodes[5].isEmpty()) {
                String s = mCodes[4] + mCodes[5];
                int codePosCount = 0;

                try {
                    // Ints.tryParse returns null for non-digit text. Unboxing that null throws,
                    // and the catch turns it into 0, so the box shows "0".
                    codePosCount = Ints.tryParse(s);
                } catch (Exception ex) {
                    codePosCount = 0;
                }

                mEditPositionCounterNumber.setText(codePosCount + "");
            }
        }
    }


    /**
     * Only a code of exactly six characters is split, one character per slot. Null, empty or any
     * other length gives six empty slots.
     */
    private String[] fromStringToCodeSheet(String placeCode) {
        if (placeCode != null && placeCode.length() == 6) {
            return placeCode.split("(?!^)");
        } else {
            return new String[]{"", "", "", "", "", ""};
        }
    }

    /**
     * Rebuilds the code from the current widget state rather than from mCodes.
     * getCheckedRadioButtonId returns -1 when nothing is checked, so the > 0 tests skip empty
     * groups. The counter is zero-padded, so "7" adds "07".
     */
    private String fromCodeSheetToString() {
        String tempCode = "";
        //Sequence
        if (mEditSequenceNumber != null && !mEditSequenceNumber.getText().toString().isEmpty()) {
            tempCode += mEditSequenceNumber.getText().toString();
        }
        //Position
        if (mRadioPosition.getCheckedRadioButtonId() > 0) {
            int id = mRadioPosition.getCheckedRadioButtonId();
            if (id == R.id.radio_position_battery) {
                tempCode += "B";
            } else if (id == R.id.radio_position_pozz) {
                tempCode += "P";
            } else if (id == R.id.radio_position_ground) {
                tempCode += "T";
            }
        }
        //Detail
        if (mRadioPositionDetail.getCheckedRadioButtonId() > 0) {
            int id = mRadioPositionDetail.getCheckedRadioButtonId();
            if (id == R.id.radio_position_detail_vert) {
                tempCode += "V";
            } else if (id == R.id.radio_position_detail_horiz) {
                tempCode += "O";
            }
        }
        //Pettine
        if (mRadioPettine.getCheckedRadioButtonId() > 0) {
            int id = mRadioPettine.getCheckedRadioButtonId();
            if (id == R.id.radio_pettine_dx) {
                tempCode += "D";
            } else if (id == R.id.radio_pettine_sx) {
                tempCode += "S";
            }
        }

        if (mEditPositionCounterNumber != null && !mEditPositionCounterNumber.getText().toString().isEmpty()) {
            tempCode += String.format("%02d", Ints.tryParse(mEditPositionCounterNumber.getText().toString()));
        }
        return tempCode;
    }


    /**
     * Empty slots add nothing, so the display can be shorter than six characters. For example,
     * only position P chosen gives "P".
     */
    private String fromArrayToString() {
        String temp = "";
        for (String c : mCodes) {
            temp += c;
        }
        return temp;
    }

    @Override
    public void saveCurrentFragment() {
        // Saves whatever is displayed, either the slot concatenation or a SOLO code. Anything
        // other than six characters is not stored.
        mPlaceCode = mTextViewPositionNewValue.getText().toString();

        if (mPlaceCode.length() == 6) {
            lettura.ubicazione_nuova = mPlaceCode;
            lettura.save();
        }
    }
}
