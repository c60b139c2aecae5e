/*
 * Shows the reading-navigation filter screen and keeps its controls in step with the shared filter
 * state in AppContext.Filters. setControls runs once from onCreate. It enables one toggle for each
 * supply, periodicity and accessibility value that FiltersDAO returns, checks each from the stored
 * id lists, and wires the remaining controls. Most simple toggles write their flag into
 * AppContext.Filters as soon as they change, while the notice, date-time and load dialogs store
 * their choice and then refresh their button caption through the populate methods. The sort choice
 * comes back from ReadingSortActivity through onActivityResult. filtersBtnReturn runs
 * filtersModify, which copies the id-list toggles, house-number parity and notice toggles into the
 * filters, and then finishes with RESULT_OK; the remove button calls clearAll and finishes with
 * RESULT_OK without running filtersModify.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.ReadingSortActivity;
import it.fenletec.gea5.adapter.FilterExpandableListAdapter;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.FiltersDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ActivityNavFilters extends BaseActivity {
        private Button buttonOrdinamento;
        /**
         * Scratch list that setControls and filtersModify both reload from FiltersDAO for supply,
         * then periodicity, then accessibility, so between calls it holds only the last list
         * loaded.
         */
        private List<ListboxItemWrapper> entities;
        private Button mButtonAvvisi;
        private Button mButtonCarichi;
        private Button mButtonDatetime;
        /**
         * The parity and notice toggles are kept as fields because filtersModify reads their
         * checked state after setControls has wired them.
         */
        private ToggleButton toggleButtonCiviciDispari;
        private ToggleButton toggleButtonAvvisiRilasciati;
        private ToggleButton toggleButtonAvvisiDaRilasciare;
        private ToggleButton toggleButtonIncludiAccessibili;
        private ToggleButton toggleButtonCiviciPari;

        /**
         * Date keys mapped to lists of time strings, loaded once in setControls from CommonsDAO;
         * the date-time dialog adds an all-day label to any empty time list, changing this map in
         * place.
         */
        private Map<String, List<String>> mapDatetime;
        /**
         * Sorted copy of the mapDatetime keys, rebuilt each time the dialog opens; the group
         * position of a clicked child indexes into it to find the chosen date.
         */
        private List<String> keyListDatetime;
        /**
         * Holds the open date-time dialog so the no-expiration button and the child-click
         * listener, both created before the dialog exists, can dismiss it.
         */
        private AlertDialog mAlertFilterDatetime;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_nav_filters);
            Log.d("GEA_LOG_DEBUG","CREATING FILTERS VIEW") ;
            // Every control is looked up in the layout set just above, so setControls must run
            // after setContentView.
            setControls();

        }

        /**
         * Builds the screen from AppContext.Filters and the DAOs, once per activity instance; some
         * listeners save into the filters immediately, others leave the saving to filtersModify.
         */
        void setControls()
        {


            ///****** FORNITURA ***************
            //Disattivo i pulsanti e li riabilito se in elencoForniture C'è almeno un record
            //presente in elencoForniture
            findViewById(R.id.filtersForG).setEnabled(false);
            findViewById(R.id.filtersForE).setEnabled(false);
            findViewById(R.id.filtersForA).setEnabled(false);
            findViewById(R.id.filtersForT).setEnabled(false);
            findViewById(R.id.filtersForC).setEnabled(false);
            findViewById(R.id.filtersForR).setEnabled(false);

            //riabilito fornitura per la quale è programmato almeno una lettura
             int m;
             int conta=0;
            // The loop below re-enables only the supply buttons whose id appears in this list; the
            // rest stay disabled from the lines above.
            entities=  FiltersDAO.getFornitura() ;
            if (entities.size() > 0) {
                for (ListboxItemWrapper entity : entities) {
                    // The view id is found by name: an entity id of G gives filtersForG, the name
                    // of R.id.filtersForG. getIdentifier returns 0 when no such name exists, so an
                    // id with no matching button is skipped and not counted in conta.
                    m = getResources().getIdentifier("filtersFor" + entity.getId(), "id", getPackageName());
                    if (m > 0) {
                        ToggleButton tglbtn = (ToggleButton) findViewById(m);
                         // A null id list leaves the toggle in the checked state the layout gives
                         // it; a non-null list checks exactly the ids it contains, and an empty
                         // list unchecks them all.
                         if (AppContext.Filters.fornituraIds != null) {
                             tglbtn.setChecked(AppContext.Filters.fornituraIds.contains(entity.getId()));
                         }
                         tglbtn.setEnabled(true);
                        conta++;
                    }
                }

                // Se conta=1 c'è solo un tipo fornitura:
                // Meglio inabilitare il pulsante della fornitura e basta
                if (conta==1)
                {
                    // Example: if getFornitura returns two ids but only one has a button, conta is
                    // 1, so that single toggle is disabled again and its checked state can no
                    // longer be changed on this screen.
                    for (ListboxItemWrapper entity : entities) {
                        m = getResources().getIdentifier("filtersFor" + entity.getId(), "id", getPackageName());

                        if (m > 0) {
                            ToggleButton tglbtn = (ToggleButton) findViewById(m);
                            tglbtn.setEnabled(false);

                        }
                    }
                }
            }

            ///******PERIODICITA***************
            // Disattivo i pulsanti e li riabilito se in elencoPeriodicita C'è almeno un record
             // presente in elencoPeriodicita
            findViewById(R.id.filtersPerE).setEnabled(false);
            findViewById(R.id.filtersPerM).setEnabled(false);
            findViewById(R.id.filtersPerS).setEnabled(false);
            findViewById(R.id.filtersPerC).setEnabled(false);
            findViewById(R.id.filtersPerO).setEnabled(false);
            entities=  FiltersDAO.getPeriodicita() ;
             // conta is reset here, before the size check, so an empty periodicity list leaves it
             // at 0 and skips both loops.
             conta=0;
            if (entities.size()>0) {
                for (ListboxItemWrapper entity : entities) {
                    // Same lookup as for supply with the prefix filtersPer; for example id M
                    // resolves to R.id.filtersPerM.
                    m = getResources().getIdentifier("filtersPer" + entity.getId(), "id", getPackageName());
                    if (m>0) {
                        ToggleButton tglbtn = (ToggleButton) findViewById(m);
                        if (AppContext.Filters.periodicitaIds!=null) {
                            tglbtn.setChecked(AppContext.Filters.periodicitaIds.contains(entity.getId()));
                        }
                        tglbtn.setEnabled(true);
                        conta++;
                    }
                }
                // Se conta=1 c'è solo un tipo periodicita:
                // Meglio inabilitare il pulsante della periodicita e basta
                if (conta==1)
                {
                    for (ListboxItemWrapper entity : entities) {
                        m = getResources().getIdentifier("filtersPer" + entity.getId(), "id", getPackageName());
                        if (m>0) {
                            ToggleButton tglbtn = (ToggleButton) findViewById(m);
                            tglbtn.setEnabled(false);
                        }
                    }
                }
            }

            ///*****ACCESSIBILITA*****

            // Disattivo i pulsanti e li riabilito se in elencoAccessibilita C'è almeno un record
            // presente in elencoAccessibilita
            findViewById(R.id.filtersAccA).setEnabled(false);
            findViewById(R.id.filtersAccN).setEnabled(false);
            findViewById(R.id.filtersAccP).setEnabled(false);
            entities=  FiltersDAO.getAccessibilita() ;
            if (entities.size()>0) {
                // Here the counter is reset inside the size check; an empty accessibility list
                // skips the whole block and leaves all three buttons disabled.
                conta=0;
                for (ListboxItemWrapper entity : entities) {
                    // Same lookup with the prefix filtersAcc; for example id N resolves to
                    // R.id.filtersAccN.
                    m = getResources().getIdentifier("filtersAcc" + entity.getId(), "id", getPackageName());
                    if (m > 0) {
                        ToggleButton tglbtn = (ToggleButton) findViewById(m);

                        if (AppContext.Filters.accessibilitaIds!=null) {
                            tglbtn.setChecked(AppContext.Filters.accessibilitaIds.contains(entity.getId()));
                        }
                        tglbtn.setEnabled(true);
                        conta++;
                    }
                }
                // Se conta=1 c'è solo un tipo Accessibilita:
                // Meglio inabilitare il pulsante della accessibilita e basta
                if (conta==1)
                {
                    for (ListboxItemWrapper entity : entities) {
                        m = getResources().getIdentifier("filtersAcc" + entity.getId(), "id", getPackageName());
                        if (m > 0) {
                            ToggleButton tglbtn = (ToggleButton) findViewById(m);
                            tglbtn.setEnabled(false);
                        }
                    }
                }
            }

            //****ORDINAMENTI *****
            buttonOrdinamento = (Button) findViewById(R.id.filtersOrdinamento);
            // The caption is set before any click, so it already shows the sortType stored from
            // earlier use.
            setButtonOrdinamentoCaption();
            buttonOrdinamento.setOnClickListener(v -> {
                try {
                    Log.d("GEA_LOG_DEBUG", "READING FILTERS--> ORDER");
                    Intent i = new Intent(this, ReadingSortActivity.class);
                     // The chosen sort comes back through onActivityResult; that handler checks
                     // only the result code, not this request code.
                     startActivityForResult(i, AppConsts.ActivityRequestTypes.REQ_SORT);
                } catch (Exception ex) {
                    Log.e("ORDINAMENTO", "Errore finestra ordinamento " + ex);
                }
            });

            toggleButtonIncludiAccessibili=     findViewById(R.id.filtersIncludiSenzaScadenza);
            toggleButtonIncludiAccessibili.setChecked(AppContext.Filters.includiAccessibili);
            // This flag is saved immediately on change and saved again from the same toggle in
            // filtersModify.
            toggleButtonIncludiAccessibili.setOnCheckedChangeListener((buttonView, isChecked) -> {
                AppContext.Filters.includiAccessibili = isChecked;
            });

            //********SOSTITUZIONI*********
            ToggleButton buttonSotituzioni =  findViewById(R.id.filtersPerSostituzioni);
            // This toggle and the next ones up to the notice section write their flag into
            // AppContext.Filters on every change, so they need no help from filtersModify.
            buttonSotituzioni.setChecked(AppContext.Filters.showSostituzioni);
            buttonSotituzioni.setOnCheckedChangeListener((buttonView, isChecked) ->{
                AppContext.Filters.showSostituzioni = isChecked ;
            });

            //********NonTrattati*********
            ToggleButton buttonNonTrattati  =  findViewById(R.id.filtersNonTrattati);
            buttonNonTrattati.setChecked(AppContext.Filters.mostraNonTrattati);
            buttonNonTrattati.setOnCheckedChangeListener((buttonView, isChecked) ->{
                AppContext.Filters.mostraNonTrattati = isChecked ;
            });
            //********Prima lettura effettuata*********
            ToggleButton buttonFirstReadingDone =  findViewById(R.id.filtersFirstDone);
            buttonFirstReadingDone.setChecked(AppContext.Filters.showFirstReadingDone);
            buttonFirstReadingDone.setOnCheckedChangeListener((buttonView, isChecked) ->{
                AppContext.Filters.showFirstReadingDone = isChecked ;
            });
            Button buttonStatoContatore =  findViewById(R.id.filtersStatoContatore);
            // Each click moves the meter-state filter one step through a fixed cycle: empty, A, C,
            // S, then back to empty. The caption follows each step, and the button is dimmed to
            // 0.7 alpha while any state is set. For example, starting from A, one click stores C
            // and shows the Chiuso caption. A stored value other than these four leaves the button
            // unchanged.
            buttonStatoContatore.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if(AppContext.Filters.statoContatoreFilter.isEmpty()){
                        AppContext.Filters.statoContatoreFilter = "A";
                        buttonStatoContatore.setText("Filtro impostato: Aperto");
                        buttonStatoContatore.setAlpha(0.7f);

                    }else{
                        if(AppContext.Filters.statoContatoreFilter.equals("A")){
                            AppContext.Filters.statoContatoreFilter = "C";
                            buttonStatoContatore.setText("Filtro impostato: Chiuso");

                        }else if(AppContext.Filters.statoContatoreFilter.equals("C")){
                            AppContext.Filters.statoContatoreFilter = "S";
                            buttonStatoContatore.setText("Filtro impostato: Sigillato");

                        }else if(AppContext.Filters.statoContatoreFilter.equals("S")){
                            AppContext.Filters.statoContatoreFilter = "";
                            buttonStatoContatore.setText("Filtra per stato contatore");
                            buttonStatoContatore.setAlpha(1.0f);

                        }
                    }

                }
            });

            // Restores the caption and dimming for a filter already set when the screen opens; an
            // empty value keeps the layout's text and full alpha.
            if(!AppContext.Filters.statoContatoreFilter.isEmpty()){
                buttonStatoContatore.setAlpha(0.7f);
                if(AppContext.Filters.statoContatoreFilter.equals("A")){
                    buttonStatoContatore.setText("Filtro impostato: Aperto");
                }else if(AppContext.Filters.statoContatoreFilter.equals("C")){
                    buttonStatoContatore.setText("Filtro impostato: Chiuso");

                }else if(AppContext.Filters.statoContatoreFilter.equals("S")){
                    buttonStatoContatore.setText("Filtro impostato: Sigillato");
                }
            }

            //********APPUNTAMENTI*********
            ToggleButton buttonAppointments =  findViewById(R.id.filtersAppointments);
            buttonAppointments.setChecked(AppContext.Filters.showAppointments);
            buttonAppointments.setOnCheckedChangeListener((buttonView, isChecked) ->{
                AppContext.Filters.showAppointments = isChecked ;
            });
            //********CodiciRadio*********
            ToggleButton buttonRadioCodes =  findViewById(R.id.filtersRadio);
            ToggleButton buttonNoRadioCodes =  findViewById(R.id.filtersNoRadio);
            buttonRadioCodes.setChecked(AppContext.Filters.showRadioCode);
            // Radio and no-radio exclude each other. Checking one unchecks the other and clears
            // its flag, which fires the other listener with false; that listener then only stores
            // false. Unchecking a button leaves the other as it is, so both may be off.
            buttonRadioCodes.setOnCheckedChangeListener((buttonView, isChecked) ->{
                AppContext.Filters.showRadioCode = isChecked ;
                if (isChecked) {
                    buttonNoRadioCodes.setChecked(!isChecked);
                    AppContext.Filters.showNoRadioCode = !isChecked;
                }
            });
            buttonNoRadioCodes.setChecked(AppContext.Filters.showNoRadioCode);
            buttonNoRadioCodes.setOnCheckedChangeListener((buttonView, isChecked) ->{
                AppContext.Filters.showNoRadioCode = isChecked ;
                if (isChecked) {
                    buttonRadioCodes.setChecked(!isChecked);
                    AppContext.Filters.showRadioCode = !isChecked;
                }
            });
            //********StoricoFiltro*********
            ToggleButton buttonOnlyRead=  findViewById(R.id.filtersOnlyRead);
            buttonOnlyRead.setChecked(AppContext.Filters.showOnlyRead);
            buttonOnlyRead.setOnCheckedChangeListener((buttonView, isChecked) ->{
                AppContext.Filters.showOnlyRead= isChecked ;
            });

            //*****AVVISI Rilasciati****
             toggleButtonAvvisiRilasciati = (ToggleButton) findViewById(R.id.filtersAvvisiRilasciati);
             toggleButtonAvvisiDaRilasciare = (ToggleButton) findViewById(R.id.filtersAvvisiDaRilasciare);

            toggleButtonAvvisiRilasciati.setEnabled(true);
            toggleButtonAvvisiDaRilasciare.setEnabled(true);
            toggleButtonAvvisiRilasciati.setChecked(AppContext.Filters.avvisiRilasciati);
            toggleButtonAvvisiDaRilasciare.setChecked(AppContext.Filters.avvisiDaRilasciare);
            // Released and to-release notices exclude each other in the same way, but these
            // listeners only change the toggles; their flags reach AppContext.Filters only when
            // filtersModify runs.
            toggleButtonAvvisiRilasciati.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            toggleButtonAvvisiDaRilasciare.setChecked(!isChecked);
                        }
                    }
            );
            toggleButtonAvvisiDaRilasciare.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            toggleButtonAvvisiRilasciati.setChecked(!isChecked);
                        }
                    }
            );

            //****CIVICI Pari/Dispari*****
            toggleButtonCiviciPari = (ToggleButton) findViewById(R.id.filtersCiviciPari);
            toggleButtonCiviciDispari = (ToggleButton) findViewById(R.id.filtersCiviciDispari);

            toggleButtonCiviciDispari.setEnabled(true);
            toggleButtonCiviciPari.setEnabled(true);
            toggleButtonCiviciDispari.setChecked(AppContext.Filters.civiciDispari);
            toggleButtonCiviciPari.setChecked(AppContext.Filters.civiciPari);
            // Odd and even house numbers follow the same exclusive pattern and are also saved only
            // by filtersModify.
            toggleButtonCiviciDispari.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            toggleButtonCiviciPari.setChecked(!isChecked);
                        }
                    }
            );
            toggleButtonCiviciPari.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            toggleButtonCiviciDispari.setChecked(!isChecked);
                        }
                    }
            );


             mButtonAvvisi= findViewById(R.id.filtersAvvisi);
            // The caption reflects any notice limit already stored before the dialog is ever
            // opened.
            populateAvvisiButton();

            mButtonAvvisi.setOnClickListener(v -> {

                // The limit dates are fetched on every click, so the dialog lists current values;
                // an empty list shows a toast and opens no dialog.
                List<Date> dates = ReadingsDAO.getLimitiAvviso();
                if (dates.isEmpty()) {
                    Toast.makeText(this, "Nessun valore disponibile per la filtrazione", Toast.LENGTH_SHORT).show();
                    return;
                }

                 String [] datesAsStrings = new String[dates.size()];
                for (int i = 0; i < dates.size(); i++) {
                    // Each date is formatted with the device's date format. Index i of this array
                    // matches index i of dates, which the OK handler relies on to map the checked
                    // row back to a Date.
                    datesAsStrings[i] = DateFormat.getDateFormat(this).format(dates.get(i));
                }
                final CheckBox checkBox = new CheckBox(this);
                checkBox.setText("Includi senza limite");
                checkBox.setTextColor(Color.parseColor("#8AFFFFFF"));
                checkBox.setPadding(0, UtilityHelper.dpToPx(8),0, UtilityHelper.dpToPx(8));
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Mostra avvisi entro il")
                        .setSingleChoiceItems(datesAsStrings, -1, null)
                        .setView(checkBox)
                        .setNegativeButton("Rimuovi filtro", (dialog1, which) -> {
                            // Removing clears both the limit date and the include-undated flag, so
                            // populateAvvisiButton falls back to the default caption.
                            AppContext.Filters.avvisoDate = null;
                            AppContext.Filters.avvisiWithoutDate = false;
                            dialog1.dismiss();
                            populateAvvisiButton();
                        })
                        .create();
                // The OK button is added after create because its handler reads the checked row
                // from the dialog's own list view, which the builder cannot reach.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog1, which) -> {
                    int position = dialog.getListView().getCheckedItemPosition();
                    // With no row selected, OK only closes the dialog and leaves any earlier limit
                    // and flag as they were.
                    if (position == -1 ) {
                        dialog1.dismiss();
                        return;
                    }
                    AppContext.Filters.avvisoDate = dates.get(position);
                    AppContext.Filters.avvisiWithoutDate = checkBox.isChecked();
                    dialog1.dismiss();
                    populateAvvisiButton();
                });

                dialog.show();
            });

            //*ALERT Filter Datetime*/
            mButtonDatetime = findViewById(R.id.filtersDatetime);
            populateDatetimeButton();
            // Loaded once per screen; reopening the dialog reuses this same map, including any
            // all-day labels already added to it.
            mapDatetime =   CommonsDAO.getReadingDatetime();

            mButtonDatetime.setOnClickListener(v -> {
                try {
                    Log.d("GEA_LOG_DEBUG", "READING FILTERS--> DATETIME");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.alert_filter_datetime);
                    final View content = LayoutInflater.from(this).inflate(R.layout.alert_dialog_filter_datetime, null);
                    content.findViewById(R.id.without_expiration_button).setOnClickListener(v1 -> {
                        // The no-expiration button stores a marker string in mDateEnd.
                        // populateDatetimeButton recognises that marker and shows the
                        // no-expiration caption, and the time is cleared.
                        AppContext.Filters.mDateEnd = "endDateWithoutExpiration";
                        AppContext.Filters.mTimeEnd = null;
                        populateDatetimeButton();
                        mAlertFilterDatetime.dismiss();
                    });
                    ExpandableListView lv = (ExpandableListView) content.findViewById(R.id.dialog_list);

                    keyListDatetime = new ArrayList<>();
                    keyListDatetime.addAll(mapDatetime.keySet());
                    // Keys are compared as plain strings, so the group order follows the text of
                    // the date keys.
                    Collections.sort(keyListDatetime, (s, t1) -> s.compareTo(t1));
                    for (String key: keyListDatetime) {
                        List<String> listTime = mapDatetime.get(key);
                        // An empty time list gets one all-day label. The list then has size one,
                        // so reopening the dialog does not add the label a second time. A key
                        // whose value is null is left as it is.
                        if (listTime != null && listTime.size() == 0) {
                            listTime.add(getString(R.string.filter_all_day));
                        }
                    }
                    lv.setAdapter(new FilterExpandableListAdapter(this, keyListDatetime, mapDatetime));
                    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    lv.setOnChildClickListener( (expandableListView, view, groupPosition, childPosition, l) -> {
                        // Choosing the added "all day" child stores that label text as mTimeEnd,
                        // so the caption becomes the date, a space and the label.
                        AppContext.Filters.mDateEnd = keyListDatetime.get(groupPosition);
                        AppContext.Filters.mTimeEnd = mapDatetime.get(AppContext.Filters.mDateEnd).get(childPosition);
                        expandableListView.setItemChecked(childPosition, true);
                        // mAlertFilterDatetime is assigned before show is called, so by the time a
                        // child can be clicked it refers to this dialog.
                        if (mAlertFilterDatetime != null) {
                            mAlertFilterDatetime.dismiss();
                        }
                        populateDatetimeButton();
                        // Returning true marks the child click as handled.
                        return true;
                    });

                    builder.setView(content)
                            .setNegativeButton(R.string.std_cancel, mDialogFilterClickListener);

                    mAlertFilterDatetime = builder.create();
                    mAlertFilterDatetime.show();
                }
                 catch (Exception ex) {
                    Log.e("ORDINAMENTO", "Errore finestra ordinamento " + ex);
                }
            });

            //*Carichi*/

            final List<CaricoTerminale> carichi = CommonsDAO.getCarichi();
            mButtonCarichi = (Button) findViewById(R.id.filtersCarichi);
            populateCarichiButton();
            mButtonCarichi.setOnClickListener(v -> {
                if (carichi.isEmpty()) {
                    Toast.makeText(this, "Nessun carico disponibile per la filtrazione", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("Seleziona carico da filtrare")
                        .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, carichi), (dialog1, which) -> {
                            AppContext.Filters.caricoTerminale = carichi.get(which);
                            dialog1.dismiss();
                            populateCarichiButton();
                        })
                        .setPositiveButton("Rimuovi filtro", (dialog1, which) -> {
                            AppContext.Filters.caricoTerminale= null;
                            dialog1.dismiss();
                            populateCarichiButton();
                        })
                        .show();

            });


            //********REMOVE ALL Filters*********
            Button mButtonRemovefilter = (Button) findViewById(R.id.filtersRemove);
            mButtonRemovefilter.setOnClickListener(view -> {
                Log.d("GEA_LOG_DEBUG","READING FILTERS ALL REMOVED") ;
                UtilityHelper.LogStep(this,"GEA_STEP" , "APERTURA_LETTURE_NAVIGAZIONE: FILTRI RIMOSSI") ;
                // The screen finishes at once with RESULT_OK, so filtersModify does not run and
                // the toggles on screen are not read back.
                AppContext.Filters.clearAll();
                setResult(Activity.RESULT_OK);
                finish();
            });

        }

        /**
         * With a limit date set, the button gets the light background and a caption with the date,
         * plus the " (+ senza limite)" suffix when undated notices are included. With no date it
         * gets the dark background and the default caption, whatever the include flag holds.
         */
        private void populateAvvisiButton() {
            if (AppContext.Filters.avvisoDate != null) {
                String text = "Avvisi entro il " + DateFormat.getDateFormat(this).format(AppContext.Filters.avvisoDate);
                if (AppContext.Filters.avvisiWithoutDate) {
                    text += " (+ senza limite)";
                }
                mButtonAvvisi.setBackgroundColor(getResources().getColor(R.color.toggleLight));
                mButtonAvvisi.setText(text);
            } else {
                mButtonAvvisi.setBackgroundColor(getResources().getColor(R.color.darkGrey));
                mButtonAvvisi.setText(R.string.filter_avvisi);
            }
        }

        /**
         * A null or empty mDateEnd counts as no filter, which is why cancelling stores empty
         * strings. Otherwise the marker value shows the no-expiration caption, and a real date key
         * shows the key, a space and mTimeEnd.
         */
        private void populateDatetimeButton() {
            if (!JavaHelper.isNullOrEmpty(AppContext.Filters.mDateEnd)) {
                mButtonDatetime.setBackgroundColor(getResources().getColor(R.color.toggleLight));
                if (AppContext.Filters.mDateEnd.equals("endDateWithoutExpiration")) {
                    mButtonDatetime.setText(R.string.filter_datetime_no_expiration);
                } else {
                    mButtonDatetime.setText(AppContext.Filters.mDateEnd + " " + AppContext.Filters.mTimeEnd);
                }
            } else {
                mButtonDatetime.setBackgroundColor(getResources().getColor(R.color.darkGrey));
                mButtonDatetime.setText(R.string.filter_datetime);
            }
        }

        /**
         * When a load is set, the caption is that load's toString on the light background.
         */
        private void populateCarichiButton() {
            if (AppContext.Filters.caricoTerminale != null) {
                mButtonCarichi.setBackgroundColor(getResources().getColor(R.color.toggleLight));
                mButtonCarichi.setText(AppContext.Filters.caricoTerminale.toString());
            } else {
                mButtonCarichi.setBackgroundColor(getResources().getColor(R.color.darkGrey));
                mButtonCarichi.setText(R.string.filter_carichi);
            }
        }

        /**
         * Starts from the sequence caption on the light background. Case 0 keeps that caption but
         * switches to the dark background that the other buttons use when unset. Values 1 to 9
         * only swap the suffix, so 3 gives sort_reading, a space and lettura_sort_giro. Any other
         * value keeps the sequence caption on the light background.
         */
        public void setButtonOrdinamentoCaption() {
         String buttonCaption=getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_sequenza);
            buttonOrdinamento.setBackgroundColor(getResources().getColor(R.color.toggleLight));
         switch (AppContext.Filters.sortType){
            case 0:
                buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_sequenza);
                buttonOrdinamento.setBackgroundColor(getResources().getColor(R.color.darkGrey));
                break;
                case 1:
                    buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_indirizzo);
                    break;
                case 2:
                    buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_vie);
                    break;
                case 3:
                    buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_giro);
                    break;
                case 4:
                    buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_zona);
                    break;
                case 5:
                    buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_progressive);
                    break;
                case 6:
                    buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_appuntamento);
                    break;
                case 7:
                    buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_carico_giro);
                    break;
                case 8:
                    buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_zona_libro_pag_istr);
                    break;
                case 9:
                    buttonCaption =getResources().getString(R.string.sort_reading) + " "+getResources().getString(R.string.lettura_sort_prog_carico_zona_libro_pag_istr);
                    break;
                default:
                    break;
            }
             buttonOrdinamento.setText(buttonCaption);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
            AppContext.Filters.sortType  = data.getExtras().getInt("res_sort_type");
             setButtonOrdinamentoCaption() ;
            Log.i("ORDINAMENTO","Ordine selezionato=" +AppContext.Filters.sortType);
             }
            }


        /**
         * setResult runs first, so if filtersModify throws, the exception is only logged, finish
         * is skipped and the screen stays open with RESULT_OK already set.
         */
        public void filtersBtnReturn(View view)  {
            try
            {
                setResult(Activity.RESULT_OK);
                 filtersModify(view);
                finish();
            }
            catch (Exception ex) {
                Log.e("FENLETEC", "Errore finish " +ex);
            }
        }

        /**
         * Reads the toggles back into the filters. The DAO lists are fetched again, so a toggle is
         * read only if its id is in the list returned now. Each id list is rebuilt from scratch,
         * so when nothing is checked the stored list is empty, not null.
         */
        public void filtersModify(View view) {
             Log.d("GEA_LOG_DEBUG","READING FILTERS--> CALLED FROM APPLY") ;
            UtilityHelper.LogStep(this,"GEA_STEP" , "APERTURA_LETTURE_NAVIGAZIONE: FILTRI APPLICATI") ;

            //FORNITURA
             entities=  FiltersDAO.getFornitura() ;
             int m;
             ArrayList<String> itemIds = new ArrayList<String>();
            if (entities.size()>0) {
                for (ListboxItemWrapper entity : entities) {
                    m = getResources().getIdentifier("filtersFor" + entity.getId(), "id", getPackageName());
                    if (m>0) {
                        ToggleButton tglbtn = (ToggleButton) findViewById(m);
                        if (tglbtn.isChecked())
                            itemIds.add(entity.getId());
                    }
                }
            }
            // Filters and OldFilters receive the same list object, so a later change made through
            // either one is seen through the other.
            AppContext.Filters.fornituraIds = itemIds;
            AppContext.OldFilters.fornituraIds = itemIds;

            //Periodicita

            entities=  FiltersDAO.getPeriodicita() ;
            itemIds = new ArrayList<String>();
            if (entities.size()>0) {
                for (ListboxItemWrapper entity : entities) {
                    m = getResources().getIdentifier("filtersPer" + entity.getId(), "id", getPackageName());
                    if (m>0) {
                        ToggleButton tglbtn = (ToggleButton) findViewById(m);
                        if (tglbtn.isChecked())
                            itemIds.add(entity.getId());
                    }
                }
            }
            AppContext.Filters.periodicitaIds = itemIds;
            AppContext.OldFilters.periodicitaIds = itemIds;

            //ACCESSIBILITA
            entities =FiltersDAO.getAccessibilita();
            itemIds = new ArrayList<String>();
            if (entities.size()>0) {
                for (ListboxItemWrapper entity : entities) {
                    m = getResources().getIdentifier("filtersAcc" + entity.getId(), "id", getPackageName());
                    if (m > 0) {
                        ToggleButton tglbtn = (ToggleButton) findViewById(m);
                        if (tglbtn.isChecked())
                            itemIds.add(entity.getId());
                    }
                }
            }
            AppContext.Filters.accessibilitaIds = itemIds;
            AppContext.OldFilters.accessibilitaIds = itemIds;

            //CIVICI
            AppContext.OldFilters.civiciDispari =  toggleButtonCiviciDispari.isChecked();
            AppContext.OldFilters.civiciPari =  toggleButtonCiviciPari.isChecked();
            AppContext.Filters.civiciDispari =  toggleButtonCiviciDispari.isChecked();
            AppContext.Filters.civiciPari =  toggleButtonCiviciPari.isChecked();

            //AVVISI
            AppContext.Filters.avvisiDaRilasciare = toggleButtonAvvisiDaRilasciare.isChecked();
            AppContext.Filters.avvisiRilasciati =  toggleButtonAvvisiRilasciati.isChecked();
            AppContext.Filters.includiAccessibili = toggleButtonIncludiAccessibili.isChecked();

        }

        /*** -BEGIN Filter Datetime- ***/
        public DialogInterface.OnClickListener mDialogFilterClickListener = (dialogInterface, i) -> {
            switch (i) {
                case DialogInterface.BUTTON_NEGATIVE:
                    AppContext.Filters.mDateEnd = "";
                    AppContext.Filters.mTimeEnd = "";
                    populateDatetimeButton();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    break;
            }
        };
        /*** -END Filter Datetime- ***/


}
