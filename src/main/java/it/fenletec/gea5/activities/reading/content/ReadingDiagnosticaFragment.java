/*
 * Builds the diagnostics section of a reading. It finds the counter model whose code equals
 * lettura.portata and loads one list of Diagnostica choices for each of its numero_voci entry
 * slots. It then adds one child ReadingContentDiagnosticaFragment per slot and one per note slot
 * (nota), prefilled from the tokens of lettura.portata_nuova. A battery checkbox stands for
 * codice_batteria as a separate token. validateData checks that enough codes are chosen, and
 * saveCurrentFragment joins the children's codes with the counter's separator, or a space when it
 * is empty, back into portata_nuova.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ReadingDiagnosticaFragment extends ReadingBaseFragment {
    private View mRootView;
    /**
     * One list of selectable Diagnostica per entry slot, indexed by slot number from 0 and filled
     * in onCreateView.
     */
    private List<List<Diagnostica>> mListDiagnostics;
    /**
     * Counter model found from lettura.portata. It stays null when the reading or its portata is
     * missing, and then no slots or checkbox are built.
     */
    private Contatore mCounterMachine;

    private LinearLayout mLayoutBattery;
    private CheckBox mCheckBoxBattery;



    /**
     * The index is stored under p_lettura_idx in the arguments. The diagnostics list is set on the
     * instance only, so onCreateView creates it again when it is null.
     */
    public static ReadingDiagnosticaFragment newInstance(int LetturaIdx) {
        ReadingDiagnosticaFragment f = new ReadingDiagnosticaFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", LetturaIdx);
        f.mListDiagnostics = new ArrayList<>();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reading_diagnostics, container, false);


        if(lettura != null && lettura.portata!=null){
            mCounterMachine = ReadingsDAO.getCounterMachineByCode(lettura.portata);
        }
        if(mCounterMachine != null){
            // Slot numbers run from 0 to numero_voci - 1. Each slot's list is added even when
            // empty, so list positions match slot numbers.
            for(int i=0; i<mCounterMachine.numero_voci; i++) {
                List<Diagnostica> listDiagnostics = ReadingsDAO.getDiagnosticsByCounterAndNumber(mCounterMachine.id, i);


                if(mListDiagnostics == null){
                    mListDiagnostics = new ArrayList<List<Diagnostica>>();
                }

                mListDiagnostics.add(listDiagnostics);

            }
        }
        // Without a counter model, initView is skipped and the inflated layout is returned as it
        // is.
        if(mCounterMachine != null){
            initView(mRootView);
        }



        return mRootView;
    }


    @Override
    public void loadFragment() {
        super.loadFragment();
        Log.d("LOG_READING_CONTENT","DIGNA DIAGNOSTICA  ReadingDiagnosticaFragment "+lettura.codice_utente);
    }

    private void initView(View rootview){
        Log.d("LOG_READING_CONTENT","DIGNA DIAGNOSTIC INIT VIEW"+lettura.lettura_id);
        // The battery row is looked up on mRootView, not on the passed view. Both are the same
        // inflated view when called from onCreateView.
        mLayoutBattery = (LinearLayout) mRootView.findViewById(R.id.layout_low_battery);
        if(mCounterMachine != null){
            Log.d("LOG_READING_CONTENT","DIAGNOSTIC Icontatore trovato "+mCounterMachine.id);
            String corrente[] = null;
            if(lettura.portata_nuova!=null && !lettura.portata_nuova.isEmpty()){
                // The stored string is split back into its tokens, on the separator as a
                // literal. An empty separatore falls back to a single space. For example, "A1 B2"
                // with an empty separatore gives ["A1","B2"].
                corrente = lettura.portata_nuova.split(Pattern.quote(mCounterMachine.separatore.isEmpty()?" ":mCounterMachine.separatore));
            }

            Log.d("LOG_READING_CONTENT","DIAGNOSTIC corrente "+lettura.portata_nuova);
            int taken = 0;
            // Children that are already present, as when the child fragment manager has restored
            // them with their own state, are kept. No slot or note fragments are added then, so
            // none are doubled.
            boolean restored = !getChildFragmentManager().getFragments().isEmpty();
            if (mListDiagnostics != null && !restored) {
                for (int i = 0; i < mListDiagnostics.size(); i++) {
                    String current = "";
                    // Only the non-empty entries' codes are stored, so each entry takes the stored
                    // code that its own list holds.
                    for (int t = 0; corrente != null && t < corrente.length; t++) {
                        for (Diagnostica diagnostica : mListDiagnostics.get(i)) {
                            // There is no break here, so when a list matches several tokens the
                            // last one wins. With tokens [A1, C3] and a list holding both codes,
                            // the slot gets C3.
                            if (corrente[t].equals(diagnostica.codice)) current = corrente[t];
                        }
                    }
                    // The battery code is never shown in a slot, since the checkbox carries it. A
                    // slot whose match is that code starts empty and is not counted in taken.
                    if (mCounterMachine.codice_batteria != null && !mCounterMachine.codice_batteria.isEmpty() && current.equals(mCounterMachine.codice_batteria)) {
                        current = "";
                    }
                    if (!current.isEmpty()) taken++;
                    // Passing true makes a choice slot from the list, while the note slots below
                    // pass a null list and false.
                    createDiagnosticaContent(mListDiagnostics.get(i), mCounterMachine, i, true, current);

                }
            }
            for(int i =0; !restored && i< mCounterMachine.nota; i++){
                // Note slots read the tokens that follow the codes the diagnostic slots took. With 2
                // codes taken and 2 notes, the notes take corrente[2] and corrente[3], or "" when the
                // string is shorter.
                createDiagnosticaContent(null,  mCounterMachine, i , false , corrente != null && corrente.length>taken+i && !corrente[taken+i].equals(mCounterMachine.codice_batteria) ? corrente[taken+i] : "");
            }

            // The battery row appears only when the counter defines a battery code. Otherwise
            // mCheckBoxBattery stays null and saveCurrentFragment adds no battery token.
            if(mCounterMachine.codice_batteria != null && !mCounterMachine.codice_batteria.isEmpty()){
                mLayoutBattery.setVisibility(View.VISIBLE);
                mCheckBoxBattery = (CheckBox) mRootView.findViewById(R.id.diagnostic_battery_check);
                // This is a token comparison on the split stored string.
                if(corrente != null && Arrays.asList(corrente).contains(mCounterMachine.codice_batteria)){
                    mCheckBoxBattery.setChecked(true);
                }
            }
        }

        // The section is shown only when ReadingHelper.letturaHasValue holds for the reading.
        // onEvent can change this later.
        if(ReadingHelper.letturaHasValue(lettura)) {
            mRootView.setVisibility(View.VISIBLE);
        }else{
            mRootView.setVisibility(View.GONE);
        }
    }

    private void createDiagnosticaContent(List<Diagnostica> diagnostiche, Contatore contatore, int num, boolean isSpiner, String corrente){
        Log.d("LOG_READING_CONTENT","DIGNA createDiagnosticaContent ");
        // Every child goes into the same container, so slots appear in the order of these calls:
        // choice slots first, then notes.
        ReadingContentDiagnosticaFragment fragment  = ReadingContentDiagnosticaFragment.newInstance(letturaIdx, diagnostiche, contatore, num, isSpiner, corrente);
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        // commit() schedules the add rather than running it at once, so a new child may not yet be
        // listed by getFragments() right after this call.
        trans.add(R.id.readingContentMainContainer, fragment).commit();
    }

    @Override
    public boolean validateData() {
        Log.d("LOG_READING_CONTENT","DIAGNOSTICA validateData ");
        String valueDiagnostics = "";
        List<Fragment> listFrag = getChildFragmentManager().getFragments();


        if(listFrag != null && listFrag.size()>0){
            String valueCode = null;
            // Codes are read from every child in the manager's order, choice slots and notes
            // alike. A child returning a null or empty code adds nothing.
            for (Fragment fragment: listFrag) {
                if(fragment!=null && fragment instanceof ReadingContentDiagnosticaFragment){
                    valueCode = ((ReadingContentDiagnosticaFragment)fragment).getDiagnosticCode();
                    if(valueCode != null && !valueCode.isEmpty()){
                        // Each non-empty code is followed by a separator, so the string ends with
                        // one. With codes "A" and "B" and a space separator, this gives "A B ".
                        // The split on the separator drops the trailing empty string and counts 2
                        // against num_obbligo_voci.
                        valueDiagnostics = valueDiagnostics + valueCode + (mCounterMachine.separatore.isEmpty()?" ":mCounterMachine.separatore);
                    }
                }
            }
        }

        if(ReadingHelper.letturaHasValue(lettura) && mCounterMachine != null && mCounterMachine.num_obbligo_voci>0){
            // The isEmpty test is needed because splitting an empty string yields one empty
            // element, length 1, which would pass when num_obbligo_voci is 1. With
            // num_obbligo_voci 2 and only "A " built, the length is 1 and the warning is shown.
            // The battery checkbox is not counted here.
            if(valueDiagnostics != null && (valueDiagnostics.split(Pattern.quote(mCounterMachine.separatore.isEmpty()?" ":mCounterMachine.separatore)).length < mCounterMachine.num_obbligo_voci || (mCounterMachine.num_obbligo_voci>0 && valueDiagnostics.isEmpty()))){
                UIHelper.showWarningAlert(getActivity(), getResources().getString(R.string.warning_diagnostics_unfilled));
                return false;
            }
        }
        // valueDiagnostics starts as "" and is only appended to, so once the mandatory check
        // passes this returns true.
        if(valueDiagnostics != null){
            return true;
        }
        Log.d("LOG_READING_CONTENT","DIAGNOSTICA validateData FALSE");
        return !(mRootView.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean hasModifiedData() {
        // This always reports no changes, whatever the children hold.
        return false;
    }

    @Override
    public void saveCurrentFragment() {
        Log.d("LOG_READING_CONTENT","DIAGNOSTICA saveCurrentFragment ");
        String valueDiagnostics = "";
        List<Fragment> listFrag = getChildFragmentManager().getFragments();
        if(listFrag != null && listFrag.size()>0){
            String valueCode = null;
            for (Fragment fragment: listFrag) {
                if(fragment!=null && fragment instanceof ReadingContentDiagnosticaFragment){
                    valueCode = ((ReadingContentDiagnosticaFragment)fragment).getDiagnosticCode();
                    if(valueCode != null && !valueCode.isEmpty()){
                        Log.d("LOG_READING_CONTENT","DIAGNOSTICA CODE="+valueCode);
                        // Codes are joined with the separator between them and none at the end,
                        // unlike in validateData. With codes A and B and separator ";", this gives
                        // A;B.
                        if(valueDiagnostics!=null && !valueDiagnostics.isEmpty()) {
                            valueDiagnostics = valueDiagnostics + (mCounterMachine.separatore.isEmpty()?" ":mCounterMachine.separatore) + valueCode;
                        }else{
                            valueDiagnostics = valueCode;
                        }
                    }
                }
            }
        }

        // The battery code goes last, after a separator. With codes A;B and battery BT, the saved
        // value is A;B;BT, which initView later finds by token and keeps out of the slots.
        if(mCheckBoxBattery != null && mCheckBoxBattery.isChecked() && mCounterMachine.codice_batteria != null && !mCounterMachine.codice_batteria.isEmpty()){
            String separatore = " ";
            valueDiagnostics = valueDiagnostics + (!mCounterMachine.separatore.isEmpty()?mCounterMachine.separatore:separatore)+mCounterMachine.codice_batteria;
        }

        Log.d("LOG_READING_CONTENT","DIAGNOSTICA saveCurrentFragment VALUE="+valueDiagnostics);

        UtilityHelper.LogStep(getActivityFrag(),"GEA_STEP","LETTURE_DETTAGLIO: DIAGNOSTICA "+valueDiagnostics);
        // When nothing is chosen and the battery is unchecked, portata_nuova is left unchanged, so
        // a value saved before is not cleared.
        if(valueDiagnostics == null || valueDiagnostics.isEmpty()){
            return;
        }
        lettura.portata_nuova = valueDiagnostics;
        lettura.save();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered while attached so that onEvent receives ReadingContentMessageEvent. onDetach
        // unregisters before the base class detach runs.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    public void onEvent(final ReadingContentMessageEvent event) {
        Log.d("LOG_READING_CONTENT","READING "+" SIGNAL ON EVENT");

        // An event with Lettura_id 0 passes this check. The test below still needs lettura_id to
        // equal the event's id, so only events carrying this reading's id change visibility.
        if(event.Lettura_id != 0  && event.Lettura_id != lettura.lettura_id) return;

        if(getActivity() != null && getView() != null && "rilevazioni".equals(event.FieldName)){
            if(lettura != null && lettura.lettura_id == event.Lettura_id){
                // A non-empty rilevazioni value shows the section, and an empty or null one hides
                // it. The slots are not rebuilt.
                boolean hasValue = event.ValueString != null && event.ValueString.length()>0;
                if(hasValue) {
                    mRootView.setVisibility(View.VISIBLE);
                }else{
                    mRootView.setVisibility(View.GONE);
                }
            }
        }
    }
}
