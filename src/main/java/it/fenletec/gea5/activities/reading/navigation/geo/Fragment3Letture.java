/*
 * Shows the readings of the geographic navigation as a paged list, with total and done counters,
 * and also receives readings from WalkBy Bluetooth and Maddalena 169 radio callbacks. Scrolling
 * asks ReadingLoader for more rows, which arrive in loadingCompleted. A click runs the appalto
 * check, and sometimes a defalchi prompt first, then opens ReadingActivity through the hosting
 * ViewPagerActivity. Radio data is written into the matching Lettura and into RadioDato rows, and
 * each saved reading is sent as a local broadcast. reloadFragment runs AsyncReadingTask to fetch
 * the page that holds ReadingContext.currentPosition, then sets that position to -1.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.alarm.AlarmManage;
import it.fenletec.gea5.alarm.SingleAlarm;
import it.fenletec.gea5.common.AlertHelper;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.PrimitiveListener;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.common.reading.ReadingLoader;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.model.CounterReading;
import it.fenletec.gea5.services.LogService;
import it.fenletec.maddalena_169.Maddalena169Callback;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothCallBack;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.wmbus.config.RadioModel;
import it.fenletec.wmbus.config.UsbModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Fragment3Letture extends BaseLettureFragment  implements ReadingLoader.OnLoadingCompletedListener, WalkByBluetoothCallBack, Maddalena169Callback{


    private ListView listView;
    private TextView mTextViewDone;
    private TextView mTextViewTotal;

    private CompositeDisposable compositeDisposable;
    /**
     * Counters shown by updateStats. initListView and onMessageReceived reload them from
     * ReadingsDAO using AppContext.OldFilters.
     */
    private int total = 0;
    private int done = 0;

    private ReadingLoader readingLoader;


    /**
     * Set in AsyncReadingTask.doInBackground and read in its onPostExecute. initListView uses a
     * local variable of the same name instead.
     */
    private CounterReading counterReading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader reports each finished page back to this fragment through loadingCompleted.
        readingLoader = new ReadingLoader(getActivity(), this, AppConsts.NavigationType.NAVIGATION_GEO);
        // These conditions match the ones in onDestroy, so every callback registered here is
        // unregistered there.
        if(BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().registerCallbackFragment3Letture(this);
        }
        if(BuildConfig.usbModel == UsbModel.MADDALENA_169){
            WalkBySdk.Bluetooth().registerMaddalena169Callback(this);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().unregisterCallbackFragment3Letture();
            // Stops the 500 ms stats ticker that initListView created under the same radio
            // condition.
            compositeDisposable.dispose();
        }
        if(BuildConfig.usbModel == UsbModel.MADDALENA_169){
            WalkBySdk.Bluetooth().unregisterMaddalena169Callback(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container, nothing is inflated and initListView does not run.
        if (container == null) {
            return null;
        }

        // Overrides the base layout with activity_nav_list_user. initListView looks up its list
        // and counter IDs in this layout.
        mView = inflater.inflate(R.layout.activity_nav_list_user, container, false);
        initListView(mView);

        return mView;
    }







    @Override
    public void initListView(View view) {


        if (BuildConfig.radioModel != RadioModel.NO_RADIO){
            // Disposes any earlier ticker, so a second call to initListView does not leave two
            // intervals updating the views.
            if (compositeDisposable != null) {
                compositeDisposable.dispose();
            }
            compositeDisposable = new CompositeDisposable();
            // Ticks every 500 ms on the main thread to copy total/done into the views.
            // onMessageReceived only updates the fields, so this ticker is what shows the new
            // values.
            compositeDisposable.add(Observable.interval(500, TimeUnit.MILLISECONDS).timeInterval().observeOn(AndroidSchedulers.mainThread()).subscribe(longTimed -> updateStats()));
        }




        listView = (ListView) view.findViewById(R.id.genericListView);
        mTextViewDone = (TextView) view.findViewById(R.id.reading_stat_done_value);
        mTextViewTotal = (TextView)view.findViewById(R.id.reading_stat_total_value);


        // Scrolling toward either end asks readingLoader for the next page in that direction,
        // added to letture. The result comes back in loadingCompleted.
        listView.setOnScrollListener(new DirectionScrollListener(getContext()) {
            @Override
            public void onLoadMore(ReadingLoader.Direction direction) {
                readingLoader.load(direction, letture);
            }
        });

        letture.clear();
        // Loads the counters synchronously on the calling thread before the adapter is built.
        CounterReading counterReading = ReadingsDAO.getCounterTotalDoneForAddress(AppContext.OldFilters);
        total = counterReading != null ?  counterReading.mCounterTotal : 0;
        done = counterReading != null ?  counterReading.mCounterDone : 0;

        updateStats();
        // The adapter wraps the same letture list instance, so rows the loader adds appear after
        // notifyDataSetChanged.
        userAdapter = new LettureListAdapter(getActivity(), letture);

        listView.setAdapter(userAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adattatore, final View viewLettura, int pos, long id) {
                try

                {
                    if (letture != null && letture.size() > 0) {

                        Lettura lettura = (Lettura) listView.getItemAtPosition(pos);

                        // Only opens the row if it is still in the current letture list.
                        if (letture.contains(lettura)) {

                            // A reading with a parent meter serial first goes through
                            // askForDefalchi. Only an explicit false answer goes on to the appalto
                            // check; true or null stops here.
                            if(!JavaHelper.isNullOrEmpty(lettura.matricola_contatore_padre)){
                                ReadingHelper.askForDefalchi(getActivity(), lettura, new PrimitiveListener<Boolean>(){
                                    @Override
                                    public void listen(Boolean  item){
                                        if(item !=null && !item){
                                            AlertHelper.checkAppaltoAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getFragmentManager(), v -> openLetture(lettura,pos));
                                        }
                                    }
                                });
                            } else {
                                // The appalto check gets the reading's appalto and opens the
                                // reading from its callback.
                                AlertHelper.checkAppaltoAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getFragmentManager(), v -> openLetture(lettura,pos));
                            }


                        }
                    }
                }
                catch (Exception
                        e) {
                    // Any failure during the click is only logged, so nothing opens.
                    Log.e("LOG_PAGER_READINGS", "Error opening the reading at position " + pos, e);
                }

            }
        });

    }

    private void updateStats() {

        mTextViewTotal.setText(total + "");
        mTextViewDone.setText(done + "");


    }

    @Override
    public void loadingCompleted(ReadingLoader.Direction direction, int newLettureNumber) {
        // Keeps the same row on screen. It saves the first visible index and its pixel offset,
        // refreshes the adapter, and for a TOP load moves the selection past the added rows. For
        // example, if index 3 is first visible and 20 rows are added at the top, the selection
        // becomes 23 at the same offset.
        if (newLettureNumber > 0) {
            int index = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();
            userAdapter.setLetture(letture);
            userAdapter.notifyDataSetChanged();

            if (direction == ReadingLoader.Direction.TOP) {
                listView.setSelectionFromTop(index + newLettureNumber, top);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case AppConsts.ActivityRequestTypes.REQ_VIEWPAGER_READING_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    // After the filter screen returns OK, the position goes back to the first row
                    // and both the list and the adapter are emptied.
                    ReadingContext.currentPosition = 0;
                    letture.clear();
                    userAdapter.clear();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }


    }

    @Override
    public void reloadFragment() {
        // A negative position is what AsyncReadingTask leaves after a reload, so no further reload
        // runs until something sets the position again.
        if(ReadingContext.currentPosition < 0 ){
            return;
        }
        readingLoader.reset();
        // Runs on the thread pool executor, so this task does not wait behind other AsyncTasks on
        // the serial executor.
        new AsyncReadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openLetture(Lettura lettura, int pos){
        // Gives ReadingActivity the current list through ReadingContext, and passes the clicked
        // index as POSITION_LIST.
        ReadingContext.letture = letture;

        Log.d("LOG_PAGER_READINGS","OPENED the reading id " + lettura.lettura_id  + " position " + pos);
        // The chosen reading id goes into the shared filters, where it is also used by the step
        // log below.
        AppContext.Filters.lettura_id = lettura.lettura_id;

        Intent i = new Intent(getContext(), ReadingActivity.class);
        i.putExtra("POSITION_LIST",  pos);


        UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: " + "GEOGRAFICA " + AppContext.Filters.lettura_id);
        ((ViewPagerActivity)getActivity()).launchPopUpAndRefreshViewPager(i);
    }

    // walkby callback metodi
    @Override
    public void onMessageReceived(List<WalkByModel> models, String message) {
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            // Only recounts here. The values reach the screen on the next tick of the 500 ms
            // ticker.
            CounterReading counterReading = ReadingsDAO.getCounterTotalDoneForAddress(AppContext.OldFilters);
            total = counterReading != null ? counterReading.mCounterTotal : 0;
            done = counterReading != null ? counterReading.mCounterDone : 0;
        }
    }

    @Override
    public void onAdditionalInfoReceived(String serial, HashMap<String, String> additionalInfo, String man, String message, int status) {

    }

    @Override
    public void onErrorLog(String message) {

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

        // Once Sniffer.isLimitReached is true, new raw frames are dropped.
        if(Sniffer.isLimitReached()){
            return;
        }
        Sniffer s = new Sniffer();
        s.raw_message = message;
        s.inviato = 0;
        s.matricola_radio = matricolaRadio;
        // Stores the capture time as day/month/year-hour:minute:second, with a dash between the
        // date and the time.
        SimpleDateFormat DATA_SNIFFER_FORMAT = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
        s.data_ora_rilevazione = DATA_SNIFFER_FORMAT.format(date);
        s.save();

    }

    @Override
    public void saveReadingParsed(Map<String, String> values) {

        // The reading is matched only by the matricola_radio entry of the parsed values.
        Lettura letturaTrovata =  ReadingsDAO.getLetturaByMatricolaRadio(values.get("matricola_radio"));
        String  tag = "BLUETOOTH";
        if(letturaTrovata == null){
            LogService.geaLog(getContext(), "BLUETOOTH","Lettura ignorata per matricola non trovata.");
            return;
        }
        // Readings in state LET or SPE, or with a metrological fault, return here. That also skips
        // the RadioDato loop at the end.
        if(letturaTrovata.stato.equals("LET") || letturaTrovata.stato.equals("SPE")){
            LogService.geaLog(getContext(), tag,"Lettura ignorata perché già eseguita.");
            return;
        }
        if(letturaTrovata.guasto_metrologico > 0){
            LogService.geaLog(getContext(), tag,"Lettura ignorata perché GUASTO METROLOGICO");
            return;
        }
        // If portata_base is "N/A", the reading itself is left unchanged, but the loop after this
        // block still stores the radio values.
        if (!values.get("portata_base").equals("N/A")) {
            Lettura lettura = letturaTrovata;
            if (lettura == null){
                LogService.geaLog(getContext(), tag,"Lettura ignorata per matricola non trovata.");
                return;
            }
            if (AppContext.gpsHelper == null) {
                // Created lazily when the app has no GPS helper yet.
                AppContext.gpsHelper = new GPSHelper(getContext(), null);
            }
            lettura.raw_message = values.get("raw_message");
            lettura.data_lettura = JavaHelper.getCurrentDateString();
            lettura.stato = "LET";
            lettura.telelettura = 1;
            // Adds the WalkBy tag in front of any existing note, joined with " - ".
            lettura.nota = "[LETTURA WALKBY]" + (JavaHelper.isNullOrEmpty(lettura.nota)? "" : " - " + lettura.nota );

            for (LetturaRilevazione rilevazione: lettura.Rilevazioni) {
                rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();

                // portata_base is in litres, the reading is stored in cubic metres
                int intValueLitres = Integer.parseInt(values.get("portata_base"));
                // Integer division drops the fraction. For example, 12345 litres becomes 12, and
                // 999 becomes 0. Every rilevazione gets the same value.
                int intValueM3 = intValueLitres / 1000;
                rilevazione.lettura = String.valueOf(intValueM3);


                // The value above is a non-empty string, so this sets lettura_eseguita to "E".
                if (!rilevazione.lettura.trim().isEmpty()) {
                    lettura.lettura_eseguita = "E";
                } else {
                    lettura.lettura_eseguita = "N";
                }
                rilevazione.save();
            }
            // Runs only after all rilevazioni are saved, and before the reading itself is saved.
            ReadingHelper.prepareLetturaForRadioSave(lettura);
            lettura.save();
            LogHelper.logLettura(lettura);



            Intent broadcastIntent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
            // Listeners get the updated reading's id, so they can refresh that row.
            broadcastIntent.putExtra("id", lettura.lettura_id);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);

        }
        Lettura lettura = letturaTrovata;
        // Every parsed entry, including matricola_radio and portata_base, becomes a RadioDato row
        // unless a row with the same radio serial and key already exists.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String chiave = entry.getKey();
            Object val = entry.getValue();
            System.out.println("Key: " + chiave + ", Value: " + val);
            RadioDato radioDatoSalvato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(values.get("matricola_radio"), chiave);
            //controlla se i dati di quel dispositivo a quella chiave sono già stati salvati nel db
            if (radioDatoSalvato != null) {
                LogService.geaLog(getContext(), tag, "Informazioni ignorate per matricola radio - chiave  già registrate");
            } else if (chiave.equals("error_flags")) {
                // The error_flags value is parsed as an int and expanded into MAD169 alarms. Each
                // alarm is saved as its own ERROR_APP row.
                ArrayList<SingleAlarm> allarmi = new AlarmManage()
                        .getAlarmDescription(Integer.parseInt(val + ""), "MAD169");
                String descrizioneCompFull = "";
                for (SingleAlarm alarm : allarmi) {
                    // Joins the alarm descriptions with ", ". For example, alarms A and B give "A,
                    // B", which becomes the description of the error_flags row below.
                    if (!descrizioneCompFull.isEmpty()) {
                        descrizioneCompFull += ", ";

                    }
                    descrizioneCompFull += alarm.desc;
                    RadioDato r = new RadioDato();
                    r.matricola_radio = values.get("matricola_radio");
                    r.ente_id = lettura.ente_id;
                    r.lettura_id = lettura.lettura_id;
                    r.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    r.chiave = "ERROR_APP";
                    r.valore = alarm.val + "";
                    r.uuid = UUID.randomUUID().toString();
                    r.descrizione = alarm.desc;
                    r.fabbricante = values.get("manufacturer");
                    r.save();

                    LogHelper.logRadioDato(r);
                }

                RadioDato r = new RadioDato();
                r.matricola_radio = values.get("matricola_radio");
                r.ente_id = lettura.ente_id;
                r.lettura_id = lettura.lettura_id;
                r.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                r.chiave = chiave;
                r.valore = val + "";
                r.uuid = UUID.randomUUID().toString();
                r.descrizione = descrizioneCompFull;
                r.fabbricante = values.get("manufacturer");

                r.save();
                LogHelper.logRadioDato(r);
            } else{
                // Other keys are stored with only their value, without a description or
                // manufacturer.
                RadioDato r = new RadioDato();
                r.matricola_radio = values.get("matricola_radio");
                r.ente_id = lettura.ente_id;
                r.lettura_id = lettura.lettura_id;
                r.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                r.chiave = chiave;
                r.valore = val + "";
                r.uuid = UUID.randomUUID().toString();
                r.save();
                LogHelper.logRadioDato(r);
            }
        }

    }
    // fine walkby callback metodi




    public class AsyncReadingTask extends AsyncTask<Void, Integer, List<Lettura>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment AsyncReadingTask start");
        }

        @Override
        protected List<Lettura> doInBackground(Void... params) {
            // Every reload fetches exactly one page.
            AppContext.Filters.limitCount = AppConsts.ROWS_PER_PAGE;
            AppContext.Filters.limitOffset = 0;


            // Moves the offset to the page that holds currentPosition. If ROWS_PER_PAGE were 50
            // and the position were 120, the offset would go 0, 50, 100 and stop, because 150 >
            // 120. A position of 0 or -1 leaves it at 0.
            while (AppContext.Filters.limitOffset + AppConsts.ROWS_PER_PAGE <= ReadingContext.currentPosition) {
                AppContext.Filters.limitOffset += AppConsts.ROWS_PER_PAGE;
            }

            // Replaces letture with a newly fetched list and loads the counters in the background,
            // so onPostExecute only updates the views.
            letture = ReadingsDAO.getListaLetture();

            counterReading = ReadingsDAO.getCounterTotalDoneForAddress(AppContext.OldFilters);

            return letture;
        }


        @Override
        protected void onPostExecute(List<Lettura> listOrdini) {
            super.onPostExecute(listOrdini);
            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment onPostExecute list size " + listOrdini.size());
            userAdapter.setLetture(listOrdini);
            userAdapter.notifyDataSetChanged();
            mTextViewTotal.setText("" + (counterReading != null ? counterReading.mCounterTotal : 0));
            mTextViewDone.setText("" + (counterReading != null ? counterReading.mCounterDone : 0));

            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment SET SELECTION " + AppContext.Filters.limitOffset  + " position=" + ReadingContext.currentPosition + "list size " + listOrdini.size());
            if(ReadingContext.currentPosition > 0) {
                // Turns the overall position into an index within the page. For example, position
                // 120 with offset 100 gives 20. With offset 0 the position is already inside the
                // first page.
                listView.setSelection(AppContext.Filters.limitOffset> 0 ? ReadingContext.currentPosition % AppContext.Filters.limitOffset : ReadingContext.currentPosition);
            }

            // -1 marks the reload as done, and reloadFragment checks for it.
            ReadingContext.currentPosition = -1;
            // Takes focus off the pager's search field and hides the keyboard, but only when the
            // host is a ViewPagerActivity.
            if(getActivity() != null && getActivity() instanceof ViewPagerActivity) {

                ((ViewPagerActivity) getActivity()).findViewById(R.id.pagerTxtSearchText).clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
            }
            // Removes the loading indicator shown by blockUI.
            unblockUI();
        }
    }

}
