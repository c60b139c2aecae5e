/*
 * Application class that, at startup, registers an external broadcast receiver, creates
 * notification channels and initializes the WalkBy SDK with a radio model chosen from build config
 * and user settings. Activity lifecycle callbacks track the last resumed activity, arm a one-hour
 * timer that opens LockPinActivity, and register this object for Bluetooth connection events while
 * an activity is resumed. As a WalkBy callback it logs Bluetooth state and alerts on disconnect.
 * It also stores sniffed raw frames and turns received meter values into saved Lettura readings,
 * single-value or multi-tariff in A2A mode. Additional radio info becomes RadioDato rows,
 * deduplicated by serial and key.
 */
package it.fenletec.gea5.application;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.activeandroid.app.Application;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.alarm.AlarmManage;
import it.fenletec.gea5.alarm.SingleAlarm;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.receivers.GestReceiver;
import it.fenletec.gea5.services.LogService;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.SnifferCallback;
import it.fenletec.walk_by.bluetooth.WalkByBluetooth;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothCallBack;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothConnectionCallBack;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.wmbus.DataRecord;
import it.fenletec.wmbus.config.RadioModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One instance serves as the SDK's connection, data and sniffer listener, so every callback below
 * shares the activity and appLockTimer fields.
 */
public class GeaApplication
        extends Application
        implements Application.ActivityLifecycleCallbacks, WalkByBluetoothConnectionCallBack, WalkByBluetoothCallBack, SnifferCallback {

    /**
     * Used only by saveMultipleReading, for the day-month-year reading date and the per-detection
     * time; the single-value path uses JavaHelper strings instead.
     */
    private static final SimpleDateFormat SAVE_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    private static final SimpleDateFormat SAVE_HOUR_FORMAT = new SimpleDateFormat("HH:mm:ss");
    /**
     * Holds the inactivity timer armed by the last onActivityResumed; it is cancelled and replaced
     * on every resume, so at most one is pending.
     */
    private CountDownTimer appLockTimer;
    /**
     * Last resumed activity; onDeviceDisconnected uses it for the beep and the dialog, and
     * onActivityPaused does not clear it.
     */
    private Activity activity;

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice bluetoothDevice;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    /**
     * MultiDex is installed here, before onCreate, and only when BuildConfig.DEBUG is true.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installing MultiDex on debug version only
        if (BuildConfig.DEBUG) {
            MultiDex.install(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering itself makes onActivityResumed and onActivityPaused run for every activity
        // in the app, which drives the lock timer and callback registration.
        registerActivityLifecycleCallbacks(this);
        // Receiver for the it.gestsrl.amrgest.AMR_MESSAGE action, registered for the whole process
        // lifetime and never unregistered here.
        this.registerReceiver(new GestReceiver(), new IntentFilter("it.gestsrl.amrgest.AMR_MESSAGE"));

        // NotificationChannel exists only from API 26, so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            List<NotificationChannel> notificationChannels = new ArrayList<>();
            // Messages channel uses default importance; the logs channel below uses low
            // importance, so log notifications stay quieter.
            notificationChannels.add(new NotificationChannel(
                    getString(R.string.messages_notification_channel_id),
                    getString(R.string.messages_notification_channel_title),
                    NotificationManager.IMPORTANCE_DEFAULT));
            notificationChannels.add(new NotificationChannel(
                    getString(R.string.logs_notification_channel_id),
                    getString(R.string.logs_notification_channel_title),
                    NotificationManager.IMPORTANCE_LOW)
            );

            // Register the notificationChannels with the system.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannels(notificationChannels);
        }

        // Settings must be loaded before the radio choice below, which reads maddalenaRadio.
        AppContext.loadUserSettings(this);

        // Radio selection: a MADDALENA build uses ARROW_COLLECT when maddalenaRadio is 0 and UNICO
        // for any other value; other builds pass their build radio model unchanged.
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            if(BuildConfig.radioModel == RadioModel.MADDALENA) {
                if(AppContext.UserSettings.maddalenaRadio == 0)
                    WalkBySdk.with(
                            this,
                            true,
                            new WalkByBluetooth(this, RadioModel.MADDALENA_ARROW_COLLECT, BuildConfig.usbModel)
                    );
                else WalkBySdk.with(
                        this,
                        true,
                        new WalkByBluetooth(this, RadioModel.MADDALENA_UNICO, BuildConfig.usbModel)
                );
            }
            else WalkBySdk.with(
                    this,
                    true,
                    new WalkByBluetooth(this, BuildConfig.radioModel, BuildConfig.usbModel)
            );

            // Only a build with a radio starts Bluetooth; a NO_RADIO build still initializes the
            // SDK but never starts it, and every other Bluetooth call here is guarded by the same
            // check.
            WalkBySdk.Bluetooth().start();
        } else {
            // Initialize WalkBy SDK without a radio
            WalkBySdk.with(
                    this,
                    true,
                    new WalkByBluetooth(this, RadioModel.NO_RADIO, BuildConfig.usbModel)
            );
        }
    }

    @Override
    public void onTerminate() {
        // Disconnect comes before stop, undoing the start done in onCreate for radio builds.
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().disconnect();
            WalkBySdk.Bluetooth().stop();
        }

        super.onTerminate();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;

        // Cancelling first restarts the countdown on every resume, so the lock fires only after an
        // hour with no activity resumed.
        if (appLockTimer != null) {
            appLockTimer.cancel();
            appLockTimer = null;
        }

        // Lock and activation screens arm no timer, so the timer cannot reopen the lock screen
        // while one of them is in front.
        if (!(activity instanceof LockPinActivity || activity instanceof ActivationActivity)) {
            // Duration and interval are both 60*60*1000 = 3,600,000 ms (one hour); onTick is
            // empty, so only onFinish matters.
            appLockTimer = new CountDownTimer(60 * 60 * 1000, 60 * 60 * 1000) {
                @Override
                public void onTick(long l) { }

                @Override
                public void onFinish() {
                    Intent i = new Intent(GeaApplication.this, LockPinActivity.class);
                    // NEW_TASK is required because the activity is started from the Application
                    // context, not from an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    GeaApplication.this.startActivity(i);
                }
            };
            appLockTimer.start();
        }

        // Registered on every resume and removed on every pause, so connection callbacks arrive
        // only while some activity is resumed.
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().registerBtConnectionCallback(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().unregisterBtConnectionCallback();
        }

    }

    @Override
    public void onBluetoothTurningOn() {
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth is turning ON");
    }

    @Override
    public void onBluetoothOn() {
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth status changed to ON");
    }

    @Override
    public void onBluetoothTurningOff() {
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth is turning OFF");
    }

    @Override
    public void onBluetoothOff() {
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth status changed to OFF");
    }

    @Override
    public void onUserDeniedActivation() {
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth user denied activation");
    }

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        LogService.geaLog(this, "BLUETOOTH", String.format("Bluetooth connected: bluetoothDevice -> %s", bluetoothDevice.toString()));
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, String message) {
        // Logs the event, optionally plays the bad beep, then shows an alert on the last resumed
        // activity.
        LogService.geaLog(this, "BLUETOOTH", String.format("Bluetooth disconnected: bluetoothDevice -> %s / message -> %s", bluetoothDevice.toString(), message));

        if (AppContext.UserSettings.volumeSettings.disconnectedBluetoothSound)
            UtilityHelper.playAudio(activity, AppConsts.BEEP_TYPE_BAD);
        // The Thread object serves only as a Runnable and is never started; runOnUiThread runs its
        // body on the main thread, which the dialog requires.
        activity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle("Bluetooth");
                alert.setMessage("Dispositivo Bluetooth disconnesso");
                alert.setPositiveButton("OK", null);
                alert.show();
            }
        }));
    }

    @Override
    public void onConnectionError(BluetoothDevice bluetoothDevice, String message) {
        LogService.geaLog(this, "BLUETOOTH", String.format("Bluetooth connection error: bluetoothDevice -> %s - error -> %s", bluetoothDevice.toString(), message));
    }

    @Override
    public void sniffer(Date date, String raw, String matricola) {

        if(BuildConfig.mode609 == Mode609.A2A && !Sniffer.isLimitReached()) {
            Sniffer sniffer = new Sniffer();
            sniffer.raw_message = raw;
            sniffer.inviato = 0;
            sniffer.matricola_radio = matricola;

            // Detection time is stored as day/month/year-hour:minute:second in one string.
            SimpleDateFormat DATA_SNIFFER_FORMAT = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
            sniffer.data_ora_rilevazione = DATA_SNIFFER_FORMAT.format(date);
            sniffer.save();
        }
    }

    @Override
    public void onErrorLog(String error) {
        LogService.geaLog(this, "BLUETOOTH_DATA", error);
        return;
    }

    @Override
    public void onMessageReceived(List<WalkByModel> walkByModels, String message) {
        // A null list is ignored. In A2A mode a list of more than one model goes to
        // saveMultipleReading; otherwise each model is handled on its own.
        if (walkByModels != null) {
            if (walkByModels.size() > 1 && BuildConfig.mode609 == Mode609.A2A) {
                saveMultipleReading(walkByModels, message);
            } else {
                for (WalkByModel walkReading : walkByModels) {
                    String matricola = walkReading.getSerial();
                    String value = walkReading.getValue();

                    LogService.geaLog(
                            this,
                            "BLUETOOTH_DATA",
                            String.format("\"Ricevuta lettura da WallkBy con " +
                                    " Matricola: %s - Lettura: %s", matricola, value)
                    );

                    // Decimal point becomes a comma, e.g. "123.45" is stored as "123,45"; the
                    // multi-tariff path does not do this.
                    value = value.replace(".", ",");
                    // Reading is found by radio serial. Each failed check below returns from the
                    // whole method, so models later in the same list are not processed.
                    Lettura lettura = ReadingsDAO.getLetturaByMatricolaRadio(matricola);
                    if (lettura == null) {
                        LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata per matricola non trovata.");
                        return;
                    }

                    // Readings already in state LET or SPE are never overwritten.
                    if (lettura.stato.equals("LET") || lettura.stato.equals("SPE")) {
                        LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata perché già eseguita.");
                        return;
                    }

                    if (lettura.guasto_metrologico > 0) {
                        LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata perché GUASTO METROLOGICO");
                        return;
                    }

                    // Force GPSHelper if it's null
                    if (AppContext.gpsHelper == null)
                        AppContext.gpsHelper = new GPSHelper(getApplicationContext(), null);

                    // Only VOLUME models are saved; any other description passes the checks but
                    // changes nothing in the reading.
                    if (walkReading.getDescription() == DataRecord.Description.VOLUME) {
                        // Saving raw_message
                        lettura.raw_message = message;
                        // Saving reading
                        lettura.data_lettura = JavaHelper.getCurrentDateString();
                        lettura.stato = "LET";
                        lettura.telelettura = 1;
                        // Existing note is kept after the tag, e.g. note "x" becomes "[LETTURA
                        // WALKBY] - x"; an empty note gives just the tag.
                        lettura.nota = "[LETTURA WALKBY]" + (JavaHelper.isNullOrEmpty(lettura.nota) ? "" : " - " + lettura.nota);

                        // Every detection gets the same value and time. lettura_eseguita is reset
                        // on each pass, so the last detection decides between "E" (non-blank) and
                        // "N".
                        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                            rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
                            rilevazione.lettura = value;

                            if (!rilevazione.lettura.trim().isEmpty())
                                lettura.lettura_eseguita = "E";
                            else lettura.lettura_eseguita = "N";

                            rilevazione.save();
                        }

                        // The reading is prepared before it is saved, then logged.
                        ReadingHelper.prepareLetturaForRadioSave(lettura);
                        lettura.save();
                        LogHelper.logLettura(lettura);

                        // Local broadcast carrying lettura_id lets in-app listeners refresh that
                        // reading.
                        Intent broadcastIntent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
                        broadcastIntent.putExtra("id", lettura.lettura_id);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);

                        if (AppContext.UserSettings.volumeSettings.letturaSound)
                            UtilityHelper.playAudio(getApplicationContext(), AppConsts.BEEP_TYPE_GOOD);
                    }
                }
            }
        }
        return;
    }

    /**
     * Merges one multi-record message into one reading: energy tariffs 0, 1 and 2 fill the heat,
     * T1 and T2 values, and VOLUME fills the plain reading. Only the first value of each kind is
     * kept.
     */
    private void saveMultipleReading(List<WalkByModel> walkByModels, String message) {
        String letturaTeleString = "";
        String valueT1String = "";
        String valueT2String = "";
        String heatValueString = "";
        String matricola = "";

        for (WalkByModel walkReading : walkByModels) {
            // Serial is overwritten on each pass, so the reading is looked up by the last model's
            // serial.
            matricola = walkReading.getSerial();
            switch (walkReading.getDescription()) {
                case ENERGY:
                    switch (walkReading.getTariff()) {
                        case 0:
                            if (heatValueString.isEmpty()) {
                                // Energy is divided by 1e6, e.g. "2500000" gives "2.5". A
                                // non-numeric value makes parseDouble throw NumberFormatException
                                // out of the callback. Tariffs other than 0 to 2 are ignored.
                                heatValueString = "" + Double.parseDouble(walkReading.getValue()) / 1e6;
                            }
                            break;
                        case 1:
                            if (valueT1String.isEmpty()) {
                                valueT1String = "" + Double.parseDouble(walkReading.getValue()) / 1e6;
                            }
                            break;
                        case 2:
                            if (valueT2String.isEmpty()) {
                                valueT2String = "" + Double.parseDouble(walkReading.getValue()) / 1e6;
                            }
                            break;
                    }
                    break;
                case VOLUME:
                    if (letturaTeleString.isEmpty()) {
                        // Volume is stored as received, without scaling or comma replacement.
                        letturaTeleString = walkReading.getValue();
                    }
                    break;
            }
        }

        // One timestamp is taken, so the reading date and every detection time agree.
        Date now = new Date();

        Lettura lettura = ReadingsDAO.getLetturaByMatricolaRadio(matricola);
        if (lettura == null) {
            LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata per matricola non trovata.");
            return;
        }

        // Same skip rules as the single-value path: unknown serial, state LET or SPE, or a
        // metrological fault.
        if (lettura.stato.equals("LET") || lettura.stato.equals("SPE")) {
            LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata perché già eseguita.");
            return;
        }

        if (lettura.guasto_metrologico > 0) {
            LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata perché GUASTO METROLOGICO");
            return;
        }

        // Force GPSHelper if it's null
        if (AppContext.gpsHelper == null)
            AppContext.gpsHelper = new GPSHelper(getApplicationContext(), null);

        // Saving raw_message
        lettura.raw_message = message;
        // Saving reading
        lettura.data_lettura = SAVE_DATE_FORMAT.format(now);
        lettura.stato = "LET";
        lettura.telelettura = 1;
        // Unlike the single-value path, any existing note is replaced by the tag alone.
        lettura.nota = "[LETTURA WALKBY]";

        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
            rilevazione.ora_lettura = SAVE_HOUR_FORMAT.format(now);
            // lettura_map prefix picks the value: "13" heat, "80" tariff 1, "81" tariff 2; a null
            // or other map gets the volume. A kind missing from the message leaves an empty
            // string.
            if (rilevazione.lettura_map != null && rilevazione.lettura_map.startsWith("13")) {
                rilevazione.lettura = heatValueString;
            } else if (rilevazione.lettura_map != null && rilevazione.lettura_map.startsWith("80")) {
                rilevazione.lettura = valueT1String;
            } else if (rilevazione.lettura_map != null && rilevazione.lettura_map.startsWith("81")) {
                rilevazione.lettura = valueT2String;
            } else {
                rilevazione.lettura = letturaTeleString;
            }
            rilevazione.save();
        }

        ReadingHelper.prepareLetturaForRadioSave(lettura);
        lettura.save();
        LogHelper.logLettura(lettura);

        Intent broadcastIntent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
        broadcastIntent.putExtra("id", lettura.lettura_id);
        // Same refresh broadcast as the single-value path, but no sound is played here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onAdditionalInfoReceived(String serial, HashMap<String, String> additionalInfo, String man, String message, int status) {
        // Se passa qui significa che è stata ricevuta una info addizionale per un dispositivo - tipicamente i flag di errore

        if (serial != null) {
            // Null serial skips everything. Unlike onMessageReceived, there is no LET/SPE check,
            // so info is stored even for readings already taken.
            LogService.geaLog(this, "BLUETOOTH_DATA", String.format("\"Ricevuto HashMap da WallkBy per la Matricola radio: %s", serial));

            Lettura lettura = ReadingsDAO.getLetturaByMatricolaRadio(serial);
            if (lettura == null) {
                LogService.geaLog(this, "BLUETOOTH_DATA", "Informazioni ignorate per matricola radio non trovata.");
                return;
            }

            if (lettura.guasto_metrologico > 0) {
                LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata perché GUASTO METROLOGICO");
                return;
            }

            // A null map also skips the STATUS handling, which sits inside this block.
            if (additionalInfo != null) {
                for (String additionalKey : additionalInfo.keySet()) {
                    // A key already stored for this serial is skipped, so each serial gets at most
                    // one row per key written here.
                    RadioDato radioDatoSalvato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(serial, additionalKey);
                    if (radioDatoSalvato != null) {
                        // radio dato già registrato: skip
                        LogService.geaLog(this, "BLUETOOTH_DATA", "Informazioni ignorate per matricola radio - chiave  già registrate");
                    } else {
                        // ERROR_FLAGS is parsed as an integer (a non-integer makes parseInt throw)
                        // and decoded with the manufacturer into single alarms.
                        if (additionalKey.equals("ERROR_FLAGS")) {
                            // ricevuto il codice dell'allarme. devo inserire le varie descrizioni dei singoli errori
                            ArrayList<SingleAlarm> errorFlags = new AlarmManage().getAlarmDescription(Integer.parseInt(additionalInfo.get(additionalKey)), man);
                            // Descriptions are joined with ", ", e.g. alarms "A" and "B" give "A,
                            // B", and stored on the ERROR_FLAGS row.
                            String concatDescriptions = "";
                            for (SingleAlarm singleAlarm : errorFlags) {
                                if (!concatDescriptions.isEmpty()) {
                                    concatDescriptions += ", ";
                                }
                                concatDescriptions += singleAlarm.desc;

                                RadioDato radioDato = new RadioDato();
                                radioDato.matricola_radio = serial;
                                radioDato.ente_id = lettura.ente_id;
                                radioDato.lettura_id = lettura.lettura_id;
                                radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                                // Per-alarm rows use key ERROR_APP and are not deduplicated
                                // themselves; repeats are avoided because the ERROR_FLAGS row
                                // saved below is found on the next call.
                                radioDato.chiave = "ERROR_APP";
                                radioDato.valore = String.valueOf(singleAlarm.val);
                                radioDato.uuid = UUID.randomUUID().toString();
                                radioDato.descrizione = singleAlarm.desc;
                                radioDato.fabbricante = man;
                                radioDato.save();
                                LogHelper.logRadioDato(radioDato);
                            }

                            // ERROR_FLAGS row keeps the raw flag value plus the joined
                            // descriptions.
                            RadioDato radioDato = new RadioDato();
                            radioDato.matricola_radio = serial;
                            radioDato.ente_id = lettura.ente_id;
                            radioDato.lettura_id = lettura.lettura_id;
                            radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                            radioDato.chiave = additionalKey;
                            radioDato.valore = additionalInfo.get(additionalKey);
                            radioDato.uuid = UUID.randomUUID().toString();
                            radioDato.descrizione = concatDescriptions;
                            radioDato.fabbricante = man;
                            radioDato.save();
                            LogHelper.logRadioDato(radioDato);
                        } else {
                            // creo il radio dato relativo.
                            RadioDato radioDato = new RadioDato();
                            radioDato.matricola_radio = serial;
                            radioDato.ente_id = lettura.ente_id;
                            radioDato.lettura_id = lettura.lettura_id;
                            radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                            radioDato.chiave = additionalKey;
                            radioDato.valore = additionalInfo.get(additionalKey);
                            radioDato.uuid = UUID.randomUUID().toString();
                            radioDato.fabbricante = man;
                            radioDato.save();
                            LogHelper.logRadioDato(radioDato);
                        }
                    }
                }

                RadioDato radioDatoSalvato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(serial, "STATUS");
                // Status is recorded once per serial and only when non-zero. Its decoded alarms
                // are stored as ERROR_APP rows, like the error flags.
                if(status != 0 && radioDatoSalvato == null) {
                    RadioDato radioDato = new RadioDato();
                    radioDato.matricola_radio = serial;
                    radioDato.ente_id = lettura.ente_id;
                    radioDato.lettura_id = lettura.lettura_id;
                    radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    radioDato.chiave = "STATUS";
                    radioDato.valore = String.valueOf(status);
                    radioDato.uuid = UUID.randomUUID().toString();
                    radioDato.descrizione = "Stasus value";
                    radioDato.fabbricante = man;
                    radioDato.save();
                    LogHelper.logRadioDato(radioDato);
                    ArrayList<SingleAlarm> statusDescription = new AlarmManage().getStatusDescription(status, man);
                    for(SingleAlarm singleAlarm : statusDescription) {
                        radioDato = new RadioDato();
                        radioDato.matricola_radio = serial;
                        radioDato.ente_id = lettura.ente_id;
                        radioDato.lettura_id = lettura.lettura_id;
                        radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                        radioDato.chiave = "ERROR_APP";
                        radioDato.valore = String.valueOf(singleAlarm.val);
                        radioDato.uuid = UUID.randomUUID().toString();
                        radioDato.descrizione = singleAlarm.desc;
                        radioDato.fabbricante = man;
                        radioDato.save();
                        LogHelper.logRadioDato(radioDato);
                    }
                }
            }

        }
    }


}
