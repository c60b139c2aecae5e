/*
 * Shows a pager of readings taken from the shared ReadingContext list, one content fragment per
 * page, and sends toolbar actions, saves and page changes to the fragment currently shown.
 * onCreate opens the pager at the position from the intent, falls back to a single reading when
 * the shared list is null or empty, and may warn about date/time sync or about the earliest time
 * the reading may be taken. Selecting a page saves the reading through the fragment and, at either
 * end of the list, asks ReadingLoader for more; loadingCompleted then refreshes the adapter. When
 * the build's USB model matches, Bluetooth callbacks registered in onResume and removed in onStop
 * store sniffer frames and parsed radio readings straight to the database.
 */
package it.fenletec.gea5.activities.reading;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.camera.CameraActivity;
import it.fenletec.gea5.alarm.AlarmManage;
import it.fenletec.gea5.alarm.SingleAlarm;
import it.fenletec.gea5.common.AlertHelper;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.common.reading.ReadingLoader;
import it.fenletec.gea5.custom_view.SwipeViewPager;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.services.LogService;
import it.fenletec.maddalena_169.Maddalena169Callback;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.wmbus.config.UsbModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * The activity is its own listener for the popup menu, the pager, the swipe-out guard, loader
 * completion, the save button and the Bluetooth reader callbacks. All of them read and write the
 * static state in ReadingContext rather than passing data between objects.
 */
public class ReadingActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener, ViewPager.OnPageChangeListener, SwipeViewPager.OnSwipeOutListener, ReadingLoader.OnLoadingCompletedListener, View.OnClickListener, Maddalena169Callback {

    /**
     * Request code used by writeTag for startActivityForResult; onActivityResult does not check it
     * and forwards every result to the current fragment.
     */
    private static final int CRYPTO_NFC_REQUEST_CODE = 5101;
    /**
     * Set from the READING_SEARCH intent extra; within this class it is only assigned.
     */
    public boolean isSearchReading = false;

    public SwipeViewPager viewPager;
    private ReadingContentPageAdapter contentPager;
    private TextView mTextBarSatellites;
    private ImageButton mButtonSave;
    /**
     * Page index, first taken from the POSITION_LIST extra and then updated in onPageSelected.
     */
    private int mPosition = 0;
    /**
     * Within this class it is only read, in log messages.
     */
    int pagerPosition;

    private ReadingLoader readingLoader;

    /**
     * Stays true until onCreate has set the adapter and jumped to the start page, so
     * onPageSelected calls made during that setup do not trigger ReadingLoader.
     */
    private boolean isInitializing = true;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading);

        Log.d("VIEWPAGER-READINGACT", "ON CREATE");

        viewPager = (SwipeViewPager) findViewById(R.id.readingContentPager);
        viewPager.setOnSwipeOutListener(this);
        viewPager.addOnPageChangeListener(this);
        // A limit of 1 keeps only the pages next to the current one alive, so at most three
        // content fragments exist at a time.
        viewPager.setOffscreenPageLimit(1);
        contentPager = new ReadingContentPageAdapter(getSupportFragmentManager());

        mPosition = getIntent().getIntExtra("POSITION_LIST", 0);
        isSearchReading = getIntent().getBooleanExtra("READING_SEARCH", false);
        boolean isNavigationLinear = getIntent().getBooleanExtra("MODE_NAVIGATION", false);

        mTextBarSatellites = (TextView)findViewById(R.id.readingBarSats);
        mButtonSave = (ImageButton)findViewById(R.id.readingContentBtnSave);
        mButtonSave.setOnClickListener(this);

        // The loader gets this activity as its completion listener, and the current reading mode
        // from ReadingContext, so loadingCompleted is the only path by which new pages reach the
        // adapter.
        readingLoader = new ReadingLoader(this, this, ReadingContext.readingModeType);

        // onBackPressed later overwrites this with the index returned by
        // ReadingsDAO.indexForReading.
        ReadingContext.currentPosition = mPosition;
        boolean mIsFilterMatricolaApplied = false;
        // With no readings to show, a toast is raised and the list is replaced by
        // ReadingsDAO.getSingolaLettura, driven by the MODE_NAVIGATION extra.
        if (ReadingContext.letture == null || ReadingContext.letture.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.reading_warning_search_no_data, Toast.LENGTH_LONG).show();
            if (mIsFilterMatricolaApplied) {
                AppContext.Filters.searchParams.matricola = null;
            }
            ReadingContext.letture = ReadingsDAO.getSingolaLettura(isNavigationLinear);
        }

        Log.d("LOG_READING_CONTENT", "++ updateLockScreen +++***AsyncLoad  mPosition="+mPosition+" pagerPosition="+pagerPosition);

        contentPager.notifyDataSetChanged();
        viewPager.setAdapter(contentPager);
        // Passing false jumps straight to the saved page without animating through the pages
        // before it.
        viewPager.setCurrentItem(mPosition, false);

        updateSatellitesStat();
        UIHelper.hideLoading();
        // Cleared only after setCurrentItem, so the page-selected callback from that jump still
        // sees initialization in progress.
        isInitializing = false;

        if(ReadingContext.getCurrentLettura() != null){
            it.fenletec.gea5.db.entities.Appalto contract = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);

            // A contract with has_to_datetime_sync above 0 and no automatic date/time on the
            // device only gets a warning here; onClick refuses to save in the same case.
            if (contract.has_to_datetime_sync != null && contract.has_to_datetime_sync > 0) {
                if (!UtilityHelper.isDateTimeSynchronizing(this)) {
                    UIHelper.showWarningAlert(
                            this,
                            getString(R.string.alert_date_time_synchro_message)
                    );
                }
            }
        }

        try {
            // No availability warning for A2A builds, for acc "A" or empty, or for a utente
            // containing "CESSATO". A null field here throws, and the outer catch swallows it, so
            // no warning is shown either; so does a position past the end of the list.
            Lettura lettura = ReadingContext.letture.get(ReadingContext.currentPosition);
            if(BuildConfig.mode609 == Mode609.A2A || lettura.acc.equals("A") || lettura.acc.equals("") || lettura.utente.contains("CESSATO")) {
                return;
            }

            // Captured once, before both branches, and used as "now" for every comparison below.
            Calendar now = Calendar.getInstance();

            // Any advance-notice mode other than 4 uses data_fine alone as the earliest day; mode
            // 4 combines esito_contatto plus 48 hours with data_fine.
            if(lettura.modalita_preavviso != 4){

                // getDate gives data_fine's day with the current time of day, so the first test
                // compares full times; clearing the time fields then moves the value to midnight.
                // The message shows only when now is before the start of that day, for example
                // when data_fine is tomorrow; when data_fine is today, nothing is shown.
                Calendar dateCheckMod123 = getDate(lettura.data_fine);

                if(now.before(dateCheckMod123)){

                    dateCheckMod123.set(Calendar.HOUR_OF_DAY, 0);
                    dateCheckMod123.set(Calendar.MINUTE, 0);
                    dateCheckMod123.set(Calendar.SECOND, 0);
                    dateCheckMod123.set(Calendar.MILLISECOND, 0);

                    if(now.before(dateCheckMod123)) {
                        if (lettura.modalita_preavviso != 4){
                            UIHelper.showMessage(this, "Avviso", "Questa lettura può essere fatta dal " + DateFormat.getDateFormat(this).format(new Date(dateCheckMod123.getTimeInMillis())));
                        }
                    }
                }


            } else {

                // An empty contact outcome means no contact time exists, so no earliest time can
                // be computed and no message is shown.
                if (lettura.esito_contatto.isEmpty()){
                    return;
                }

                try {
                    // Contact outcome text must match day/month/year, a dash, then hours:minutes;
                    // anything else throws ParseException, which is caught below.
                    SimpleDateFormat formatEsitoContatto = new SimpleDateFormat("dd/MM/yyyy-HH:mm");

                    Date parsedEsitoContatto = formatEsitoContatto.parse(lettura.esito_contatto);

                    Calendar dateCheck = Calendar.getInstance();

                    // 48 hours × 3,600 seconds × 1,000 ms = 172,800,000 ms, added to the parsed
                    // contact time.
                    int hourMillisec48 = 172800000;
                    dateCheck.setTimeInMillis(parsedEsitoContatto.getTime() + hourMillisec48);

                    SimpleDateFormat formatDataFine = new SimpleDateFormat("yyyy-MM-dd");

                    Date parsedDataFine = formatDataFine.parse(lettura.data_fine);

                    Calendar dataFine = Calendar.getInstance();
                    dataFine.setTimeInMillis(parsedDataFine.getTime());
                    dataFine.set(Calendar.HOUR_OF_DAY, 0);
                    dataFine.set(Calendar.MINUTE, 0);
                    dataFine.set(Calendar.SECOND, 0);
                    dataFine.set(Calendar.MILLISECOND, 0);

                    // The later of the two limits applies. If contact plus 48 hours falls before
                    // midnight of data_fine, the message gives data_fine's day only. Otherwise it
                    // gives the day and the time of contact plus 48 hours, and it shows only while
                    // now is still before that moment.
                    if (dateCheck.before(dataFine)) {

                        if (now.before(dataFine)) {
                            UIHelper.showMessage(this, "Avviso", "Questa lettura può essere fatta dal " + DateFormat.getDateFormat(this).format(new Date(dataFine.getTimeInMillis())));
                        }

                    } else {

                        if (now.before(dateCheck)) {
                            UIHelper.showMessage(this, "Avviso", "Questa lettura può essere fatta dal " + DateFormat.getDateFormat(this).format(new Date(dateCheck.getTimeInMillis())) + " alle ore " + DateFormat.getTimeFormat(this).format(new Date(dateCheck.getTimeInMillis())) );
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds data_fine's day at the hour and minute taken from esito_contatto; if esito_contatto
     * does not parse, the time stays at 00:00. Seconds and milliseconds keep the current clock's
     * values.
     */
    private Calendar getDateWithHour(Lettura lettura) {

        String[] dateSplit = lettura.data_fine.split("-");
        // data_fine must be year-month-day separated by dashes. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException;
        // neither is caught here.
        int year = Integer.parseInt(dateSplit[0]);
        int month = Integer.parseInt(dateSplit[1]);
        int day = Integer.parseInt(dateSplit[2]);

        int hour = 0;
        int minute = 0;

        try {

            @SuppressLint("SimpleDateFormat") SimpleDateFormat Esito_Contatto_Format = new SimpleDateFormat("dd/MM/yyyy-HH:mm");

            Date esitoContatto = Esito_Contatto_Format.parse(lettura.esito_contatto);

            Calendar esitoContattoCal = Calendar.getInstance();

            esitoContattoCal.setTimeInMillis(esitoContatto.getTime());

            hour = esitoContattoCal.get(Calendar.HOUR_OF_DAY);
            minute = esitoContattoCal.get(Calendar.MINUTE);

        } catch (ParseException pe) {

            pe.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so a month part of "03" gives 3, which is stored as
        // index 2, March.
        cal.set(Calendar.MONTH,month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        return cal;
    }

    /**
     * Same year-month-day parsing as getDateWithHour, but the time of day is left at the current
     * time, so callers that compare whole days must clear the time fields, as onCreate does.
     */
    private Calendar getDate(String date){

        String[] dateSplit = date.split("-");
        int year = Integer.parseInt(dateSplit[0]);
        int month = Integer.parseInt(dateSplit[1]);
        int day = Integer.parseInt(dateSplit[2]);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH,month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);

        return cal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered only for this USB model, and onStop removes it under the same
        // condition.
        if(BuildConfig.usbModel == UsbModel.MADDALENA_169){
            WalkBySdk.Bluetooth().registerMaddalena169Callback(this);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(BuildConfig.usbModel == UsbModel.MADDALENA_169){
            WalkBySdk.Bluetooth().unregisterMaddalena169Callback(this);
        }
    }

    private void updateSatellitesStat() {
        // The GPS helper may be absent, in which case the bar keeps its previous text; the
        // satellite count is passed to the string resource as text.
        if(mTextBarSatellites != null && AppContext.gpsHelper != null) {
            mTextBarSatellites.setText(getString(R.string.satellites_stat, "" + AppContext.gpsHelper.getSatellitesCount()));
        }
    }
    /**
     * Builds the edit popup and sets its item visibility from the current reading's contract. A
     * null flag leaves its item visible, except the alert item, which needs a non-null, non-zero
     * alert_id.
     */
    public void readingBtnEditClick(View v) {
        try {
            Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
            PopupMenu popup = new PopupMenu(ReadingActivity.this, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_reading_edit, popup.getMenu());
            try {
                // getApplicationInfo throws NameNotFoundException when the package is not
                // installed, and that exception is what hides the tag-writing item.
                getPackageManager().getApplicationInfo("com.idnova.cryptonfc", 0);
                popup.getMenu().findItem(R.id.readingMenuWriteTag).setVisible(true);
            } catch (PackageManager.NameNotFoundException ignored) {
                popup.getMenu().findItem(R.id.readingMenuWriteTag).setVisible(false);
            }
            popup.getMenu().findItem(R.id.editAppaltoAlert).setVisible((appalto.alert_id != null && appalto.alert_id != 0));
            popup.getMenu().findItem(R.id.readingMenuEditNoteEnte).setVisible((appalto.hide_edit_ente == null || appalto.hide_edit_ente == 0));
            popup.getMenu().findItem(R.id.readingMenuEditUbicazione).setVisible(!(appalto.hide_edit_ubicazione != null && appalto.hide_edit_ubicazione != 0));
            popup.setOnMenuItemClickListener(this);
            popup.show();
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void readingBtnCameraClick(View v) {
        try {
            Intent i = new Intent(ReadingActivity.this, CameraActivity.class);
            // The camera opens with previewonly set to true.
            i.putExtra("previewonly", true);
            startActivity(i);
        }catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void readingBtnMenuClick(View v) {
        // The screen closes only when the save succeeds; a false result keeps the user on the
        // current reading.
        if (saveCurrentLettura()) {
            finish();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("LOG_CUSTOM_LOAD", "++ updateLockScreen +++***onActivityResult "+requestCode+" mPosition="+mPosition+" pagerPosition="+pagerPosition);
        try {
            // Every request code is forwarded, including the tag-writing result, so the current
            // fragment decides what to do with each one.
            if (ReadingContext.currentContentFragment != null) {
                ReadingContext.currentContentFragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A reading in state "LET" blocks every menu item, including the summary and extra
        // reading, with an unlock warning.
        if (ReadingContext.getCurrentLettura() != null && "LET".equals(ReadingContext.getCurrentLettura().stato)) {
            UIHelper.showWarningAlert(ReadingActivity.this, getResources().getString(R.string.alert_unlock_before_modify));
            return false;
        }
        if (item.getItemId() == R.id.readingMenuEditNewNota) {
            showCreateNota();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditNoteEnte) {
            showEditNotaEnte();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditMatricola) {
            showEditMatricola();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditAddress) {
            showEditAddress();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditUtente) {
            showEditUtente();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditUbicazione) {
            showAddNotaUbicazione();
            return true;
        } else if (item.getItemId() == R.id.readingMenuWriteTag) {
            writeTag();
            return true;
        } else if (item.getItemId() == R.id.readingNewExtraReading) {
            extraReading();
            return true;
        } else if (item.getItemId() == R.id.showSummary) {
            showSummary();
            return true;
        } else if (item.getItemId() == R.id.editAppaltoAlert) {
            editAppaltoAlert();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {

        // The save button is the only view given this listener. The date/time sync check runs
        // before anything else and, unlike in onCreate, stops the save.
        Appalto contract = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);

        if ( contract.has_to_datetime_sync != null && contract.has_to_datetime_sync > 0) {
            if (! UtilityHelper.isDateTimeSynchronizing(this)) {
                UIHelper.showWarningAlert(
                        this,
                        getString(R.string.alert_date_time_synchro_message)
                );
                return;
            }
        }
        // The button is disabled while the fragment's save handler runs and re-enabled on both
        // normal exits below, including the early return for a reading in state "LET".
        mButtonSave.setEnabled(false);
        if (ReadingContext.getCurrentLettura() != null && "LET".equals(ReadingContext.getCurrentLettura().stato)) {
            mButtonSave.setEnabled(true);
            return;
        }
        if(ReadingContext.currentContentFragment != null) {
            ReadingContext.currentContentFragment.readingContentBtnSaveClick(view);
        }
        mButtonSave.setEnabled(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d("LOG_PAGER_READINGS", "READING ACTIVITY the pager is scrolling with state= " + state);
    }

    @Override
    public void onPageSelected(int position) {
        Log.d("LOG_PAGER_READINGS", "READING ACTIVITY ONPAGE SELECTED " + position);

        mPosition = position;

        // GPS updates are registered again on every page change if they had been dropped.
        if (AppContext.gpsHelper != null) {
            if (!AppContext.gpsHelper.isRegisteredForUpdates()) {
                AppContext.gpsHelper.registerForUpdates();
            }
        }
        try {
            // The pager has already made the new page current (ReadingContentPageAdapter saves the
            // page left), so this save runs only when the index was not updated yet.
            if (position != ReadingContext.currentLetturaIdx) {
                saveCurrentLettura();
            }
            ReadingContext.currentLetturaIdx = position;
            if (ReadingContext.currentContentFragment != null) {
                ReadingContext.currentContentFragment.loadFragment();
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }

        // More readings are requested only after setup and only when the list holds more than one
        // reading. With 20 readings, selecting page 0 loads TOP and page 19 loads BOTTOM; pages 1
        // to 18 load nothing.
        if (!isInitializing && ReadingContext.letture.size() > 1) {
            if (position == 0 || position == ReadingContext.letture.size() - 1) {
                UtilityHelper.GeaLog(
                        getApplicationContext(),
                        "LOG_READING_CONTENT",
                        "++++++++++**READING ACTIVITY**************"
                );
                UtilityHelper.GeaLog(
                        getApplicationContext(),
                        "LOG_READING_CONTENT",
                        "LOAD NEW DATAS " + ReadingContext.letture.size()
                );
                readingLoader.load(
                        position == 0 ?
                                ReadingLoader.Direction.TOP :
                                ReadingLoader.Direction.BOTTOM,
                        ReadingContext.letture
                );
            }
        }

    }

    @Override
    public void loadingCompleted(ReadingLoader.Direction direction, int newLettureNumber) {
        // TOP moves the pager to newLettureNumber. If the loader put the new readings before the
        // old ones, the reading that was on page 0 stays on screen: 10 new readings move it to
        // page 10. BOTTOM only refreshes, since the current index is unchanged.
        if (newLettureNumber > 0) {
            contentPager.notifyDataSetChanged();
            if (direction == ReadingLoader.Direction.TOP) {
                viewPager.setCurrentItem(newLettureNumber, false);
            }
            // getChildCount counts attached page views, not the adapter's page count.
            Log.d("LOG_CUSTOM_LOAD", "READING  viewPager.setCurrentItem total= "+viewPager.getChildCount());
            Log.d("LOG_CUSTOM_LOAD", "READING  viewPager.setCurrentItem current= "+viewPager.getCurrentItem());
        }
    }

    @Override
    public boolean onSwipeOutRight() {
        updateSatellitesStat();
        return (ReadingContext.currentContentFragment != null &&
                ReadingContext.getCurrentLettura() != null &&
                ReadingContext.getCurrentLettura().stato.equals("LET"))
                ?
                true
                :
                (ReadingContext.currentContentFragment != null) ? !ReadingContext.currentContentFragment.hasModifiedData() : false;
    }

    @Override
    public boolean onSwipeOutLeft() {
        updateSatellitesStat();
        return (ReadingContext.currentContentFragment != null &&
                ReadingContext.getCurrentLettura() != null &&
                ReadingContext.getCurrentLettura().stato.equals("LET"))
                ?
                true
                :
                (ReadingContext.currentContentFragment != null) ? !ReadingContext.currentContentFragment.hasModifiedData() : false;
    }


    @Override
    public void onBackPressed() {
        if (ReadingContext.getCurrentLettura() != null) {
            ReadingContext.getCurrentLettura().save();
        }
        saveCurrentLettura();
        if (viewPager != null) {
            ReadingContext.currentPosition = ReadingsDAO.indexForReading(ReadingContext.readingModeType, ReadingContext.getCurrentLettura());
        }
        super.onBackPressed();
    }

    private void extraReading() {
        // The extra-reading screen gets the current reading's ente_id and lettura_id.
        Intent i = new Intent(ReadingActivity.this, ExtraReadingActivity.class);
        i.putExtra("ente_id",ReadingContext.getCurrentLettura().ente_id);
        i.putExtra("lettura_id",ReadingContext.getCurrentLettura().lettura_id);

        startActivity(i);
    }

    private void showSummary() {
        Intent i = new Intent(ReadingActivity.this, ReadingSummaryActivity.class);
        startActivity(i);
    }

    private void editAppaltoAlert() {
        // The contract of the current reading is loaded and passed to AlertHelper with a null
        // listener.
        AlertHelper.openAppaltoAlert(CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id), getSupportFragmentManager(), null);
    }

    private void showCreateNota() {
        // A new note uses the field "nota" with an empty default and no equal-to-default rule.
        showEditActivity("nota", "", false, null, null, false);
    }

    private void showAddNotaUbicazione() {
        // Without a current reading nothing opens. A contract with censimento_dettaglio_ubicazione
        // equal to 1 uses the place-code screen; any other contract uses the generic editor on
        // "ubicazione_nuova".
        if (ReadingContext.getCurrentLettura() != null) {
            Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
            if (appalto != null && appalto.censimento_dettaglio_ubicazione == 1) {
                try {
                    Intent i = new Intent(ReadingActivity.this, ReadingPlaceCodeActivity.class);
                    i.putExtra("p_lettura_idx", ReadingContext.currentLetturaIdx);
                    startActivity(i);
                } catch (Exception ex) {
                    logException(ex, UIHelper.MessageTypes.Alert);
                }
            } else {
                showEditActivity("ubicazione_nuova", "", false, null, null, false);
            }
        }
    }

    private void showEditMatricola() {
        String[] fields;
        // The corrector serial is offered as a second field only when the reading already has a
        // non-empty matricola_correttore.
        if (ReadingContext.getCurrentLettura() != null && !JavaHelper.isNullOrEmpty(ReadingContext.getCurrentLettura().matricola_correttore)) {
            fields = new String[]{
                    "matricola_nuova",
                    "matricola_correttore_nuova"
            };
        } else {
            fields = new String[]{
                    "matricola_nuova"
            };
        }
        showEditActivity(fields);
    }

    private void showEditNotaEnte() {
        // The entity note editor defaults to the existing "note" field and is told to ignore a
        // value left equal to that default.
        showEditActivity("note_nuove", "note", true, null, null, false);
    }

    private void showEditUtente() {
        String[] fields = { "utente_nuovo" };
        showEditActivity(fields);
    }

    private void showEditAddress() {
        String[] fields = {
                "comune_nuovo",
                "localita_nuova",
                "indirizzo_nuovo",
                "civico_nuovo",
                "barrato_nuovo",
                "scala_nuova",
                "piano_nuovo",
                "interno_nuovo"
        };
        showEditActivity(fields);
    }

    /**
     * Single-field form of the editor launch; the second-field extras are added only when
     * fieldName2 is non-null. Both forms pass currentLetturaIdx so the editor works on the reading
     * shown.
     */
    private void showEditActivity(String fieldName, String fieldNameDefault, boolean ignoreIfEqualsDefault, String fieldName2, String fieldNameDefault2, boolean ignoreIfEqualsDefault2) {
        try {
            Intent i = new Intent(ReadingActivity.this, ReadingEditActivity.class);
            i.putExtra("p_field_name", fieldName);
            i.putExtra("p_lettura_idx", ReadingContext.currentLetturaIdx);
            i.putExtra("p_field_name_default", fieldNameDefault);
            i.putExtra("p_field_ignore_if_equals_default", ignoreIfEqualsDefault);
            if (fieldName2 != null) {
                i.putExtra("p_field_name_second", fieldName2);
                i.putExtra("p_field_name_default_second", fieldNameDefault2);
                i.putExtra("p_field_ignore_if_equals_default_second", ignoreIfEqualsDefault2);
            }
            startActivity(i);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Array form: all field names go in one extra, with no defaults or ignore rules.
     */
    private void showEditActivity(String[] fieldNames) {
        try {
            Intent i = new Intent(ReadingActivity.this, ReadingEditActivity.class);
            i.putExtra("p_field_array", fieldNames);
            i.putExtra("p_lettura_idx", ReadingContext.currentLetturaIdx);
            startActivity(i);
        } catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void writeTag() {
        // Controllo sulla presenza della configurazione con la chiave da scrivere
        if (PreseDAO.getConfgurazioneByEnteAndFornitura(ReadingContext.getCurrentLettura().ente_id , ReadingContext.getCurrentLettura().fornitura) == null) {
            Toast.makeText(this, "Impossibile trovare il codice da scrivere nel TAG", Toast.LENGTH_SHORT).show();
            return;
        }

        // Controllo scrittura
        PuntoErogazione puntoErogazione = PreseDAO.getPuntoErogazioneByCampoCollegato(ReadingContext.getCurrentLettura().matricola);
        if (puntoErogazione == null) {
            Toast.makeText(this, "Impossibile trovare il codice da scrivere nel TAG", Toast.LENGTH_SHORT).show();
            return;
        }

        // getLaunchIntentForPackage returns null when the package is not installed, which leads to
        // the toast in the else branch.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.idnova.cryptonfc");
        if (intent != null) {
            // String.format puts the delivery point id into a single-quoted key/value text, which
            // is logged and sent as DATA_TO_WRITE.
            String data = String.format("{'detachment_number': '%s'}", puntoErogazione.punto_erogazione_id);
            LogService.geaLog(this, "WRITE_NFC", "Writing (" + data + ") in NFC TAG.");
            intent.putExtra("ACTION_TYPE", "ACTION_TYPE_WRITE");
            intent.putExtra("DATA_TO_WRITE", data);
            // Clearing the flags removes those set by getLaunchIntentForPackage, such as
            // FLAG_ACTIVITY_NEW_TASK, so the result can come back to this activity through
            // onActivityResult.
            intent.setFlags(0);

            startActivityForResult(intent, CRYPTO_NFC_REQUEST_CODE);
        } else {
            Toast.makeText(this, "App CryptoNfc non installata sul terminale.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when no fragment is shown and the fragment's own result otherwise. An exception
     * is logged as an alert and counts as a failed save.
     */
    private boolean saveCurrentLettura() {
        Log.d("LOG_READING_CONTENT", "++++++++++***saveCurrentLettura ");
        try {
            if(ReadingContext.currentContentFragment != null) {
                return ReadingContext.currentContentFragment.saveLettura();
            }
        } catch(Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
            return false;
        }
        return true;
    }

    @Override
    public void usbConnected() {

    }

    @Override
    public void usbChannelOpen() {

    }

    @Override
    public void usbChannelClosed() {

    }

    @Override
    public void snifferMaddalena169(Date date, String message, String matricolaRadio) {
        // Each raw frame is stored with inviato 0 and a timestamp to the second, unless Sniffer
        // reports its limit reached.
        if (!Sniffer.isLimitReached()){
            Sniffer sniffer = new Sniffer();
            sniffer.raw_message = message;
            sniffer.inviato = 0;
            sniffer.matricola_radio = matricolaRadio;
            @SuppressLint("SimpleDateFormat") SimpleDateFormat DATA_SNIFFER_FORMAT = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
            sniffer.data_ora_rilevazione = DATA_SNIFFER_FORMAT.format(date);
            sniffer.save();
        }
    }

    @Override
    public void saveReadingParsed(Map<String, String> values) {

        Lettura lettura;

        lettura = ReadingsDAO.getLetturaByMatricolaRadio(values.get("matricola_radio"));
        if (lettura == null) {
            LogService.geaLog(this, "BLUETOOTH", "Lettura ignorata per matricola non trovata.");
            return;
        }
        if (lettura.stato.equals("LET") || lettura.stato.equals("SPE")) {
            LogService.geaLog(this, "BLUETOOTH", "Lettura ignorata perché già eseguita.");
            return;
        }
        if (lettura.guasto_metrologico > 0) {
            LogService.geaLog(this, "BLUETOOTH", "Lettura ignorata perché GUASTO METROLOGICO");
            return;
        }

        // "N/A" skips updating the reading, but the loop below still stores the map entries.
        if (!values.get("portata_base").equals("N/A")) {
            // Creates the GPS helper if none exists yet, before the save steps below run.
            if (AppContext.gpsHelper == null) {
                AppContext.gpsHelper = new GPSHelper(getApplicationContext(), null);
            }

            lettura.raw_message = values.get("raw_message");
            lettura.data_lettura = JavaHelper.getCurrentDateString();
            lettura.stato = "LET";
            lettura.telelettura = 1;
            // The existing note is kept after " - ", so a note "x" becomes "[LETTURA WALKBY] - x".
            lettura.nota = "[LETTURA WALKBY]" + (JavaHelper.isNullOrEmpty(lettura.nota) ? "" : " - " + lettura.nota);

            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
                int intValueLitres = Integer.parseInt(values.get("portata_base"));
                // portata_base is divided by 1000 with integer division, so the remainder is
                // dropped: 12345 becomes "12". A non-numeric value throws
                // NumberFormatException.
                int intValueM3 = intValueLitres / 1000;
                rilevazione.lettura = String.valueOf(intValueM3);
                // lettura_eseguita belongs to the parent reading, so with several measurements the
                // last pass of the loop sets it.
                if (!rilevazione.lettura.trim().isEmpty()) {
                    lettura.lettura_eseguita = "E";
                } else {
                    lettura.lettura_eseguita = "N";
                }
                rilevazione.save();
            }


            // The reading is prepared and saved, then a local broadcast carrying lettura_id is
            // sent so listeners can refresh that reading.
            ReadingHelper.prepareLetturaForRadioSave(lettura);
            lettura.save();
            LogHelper.logLettura(lettura);
            Intent broadcastIntent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
            broadcastIntent.putExtra("id", lettura.lettura_id);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        }

        // Every key is stored, including matricola_radio and raw_message. A row already saved for
        // the same serial and key is skipped, so a repeated frame adds nothing for keys stored
        // before.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            System.out.println("Key: " + key + ", Value: " + value);
            RadioDato radioDatoSalvato;
            radioDatoSalvato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(values.get("matricola_radio"), key);
            if (radioDatoSalvato != null) {
                LogService.geaLog(this, "BLUETOOTH", "Informazioni ignorate per matricola radio - chiave  già registrate");
            } else {

                // The flags are decoded into alarms for the model code given. Each alarm gets its
                // own ERROR_APP row with its value and description, followed by one row for the
                // raw flags holding the descriptions joined by commas. Two alarms A and B give
                // three rows, and the last has "A, B".
                if (key.equals("error_flags")) {
                    // A null value becomes the text "null", and parseInt then throws
                    // NumberFormatException, as does any other non-numeric value.
                    ArrayList<SingleAlarm> errorFlags = new AlarmManage().getAlarmDescription(Integer.parseInt(value + ""), "MAD169");
                    String concatDescriptions = "";
                    for (SingleAlarm alarm : errorFlags) {
                        if (!concatDescriptions.isEmpty()) {
                            concatDescriptions += ", ";
                        }
                        concatDescriptions += alarm.desc;
                        RadioDato radioDato = new RadioDato();
                        radioDato.matricola_radio = values.get("matricola_radio");
                        radioDato.ente_id = lettura.ente_id;
                        radioDato.lettura_id = lettura.lettura_id;
                        radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                        radioDato.chiave = "ERROR_APP";
                        radioDato.valore = String.valueOf(alarm.val);
                        radioDato.uuid = UUID.randomUUID().toString();
                        radioDato.descrizione = alarm.desc;
                        radioDato.fabbricante = values.get("manufacturer");
                        radioDato.save();
                        LogHelper.logRadioDato(radioDato);
                    }

                    RadioDato radioDato = new RadioDato();
                    radioDato.matricola_radio = values.get("matricola_radio");
                    radioDato.ente_id = lettura.ente_id;
                    radioDato.lettura_id = lettura.lettura_id;
                    radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    radioDato.chiave = key;
                    radioDato.valore = value + "";
                    radioDato.uuid = UUID.randomUUID().toString();
                    radioDato.descrizione = concatDescriptions;
                    radioDato.fabbricante = values.get("manufacturer");
                    radioDato.save();
                    LogHelper.logRadioDato(radioDato);

                } else {

                    // Rows for other keys carry no description and no manufacturer.
                    RadioDato radioDato = new RadioDato();
                    radioDato.matricola_radio = values.get("matricola_radio");
                    radioDato.ente_id = lettura.ente_id;
                    radioDato.lettura_id = lettura.lettura_id;
                    radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    radioDato.chiave = key;
                    radioDato.valore = value + "";
                    radioDato.uuid = UUID.randomUUID().toString();
                    radioDato.save();
                    LogHelper.logRadioDato(radioDato);
                }
            }
        }
    }
}
