/*
 * Runs the app's start screen: on creation it exits on a rooted device or, in release A2A builds,
 * on a failed checksum, re-encrypts legacy preference files, and then loads the menu at once or
 * only after the runtime permissions are granted. Loading sets the layout, registers the activity
 * in AppContext.mainActivity, cleans old data, checks a remote stop flag, wires remote config and
 * opens the lock-pin screen on top. When no permission request is pending, resuming chains the
 * activation and Play services checks, and in radio or USB 169 builds it hands the locally stored
 * encryption keys to the WalkBy SDK. The SDK then calls back here with Bluetooth and USB state,
 * which relabels buttons, and with decoded radio data, which updates the matching Lettura and
 * stores RadioDato rows. The three boolean fields stop the permission, activation and Play
 * services checks from re-entering across onResume and onActivityResult.
 */
package it.fenletec.gea5.activities.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Delete;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.admin.AdminActivity;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.activities.usersettings.UserSettingsActivity;
import it.fenletec.gea5.alarm.AlarmManage;
import it.fenletec.gea5.alarm.SingleAlarm;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.ServerAddress;
import it.fenletec.gea5.common.TrackerHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UpdateHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.custom_view.DiscoveringDialog;
import it.fenletec.gea5.custom_view.TasksProgressDialog;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.rest.CheckService;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.entities.BaseResponseResult;
import it.fenletec.gea5.rest.tasks.AlertTask;
import it.fenletec.gea5.rest.tasks.AppaltiTask;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.CarichiTerminaliTask;
import it.fenletec.gea5.rest.tasks.CataloghiTask;
import it.fenletec.gea5.rest.tasks.CateogrieCataloghiTask;
import it.fenletec.gea5.rest.tasks.ConfigurazioniCensimentoPreseTask;
import it.fenletec.gea5.rest.tasks.ConfigurazioniTask;
import it.fenletec.gea5.rest.tasks.ContatoriTask;
import it.fenletec.gea5.rest.tasks.DiagnosticheTask;
import it.fenletec.gea5.rest.tasks.EntiTask;
import it.fenletec.gea5.rest.tasks.FascetteTask;
import it.fenletec.gea5.rest.tasks.FcmTokenTask;
import it.fenletec.gea5.rest.tasks.FormTask;
import it.fenletec.gea5.rest.tasks.LavorazioniTask;
import it.fenletec.gea5.rest.tasks.LettureExtraTask;
import it.fenletec.gea5.rest.tasks.LettureTask;
import it.fenletec.gea5.rest.tasks.LetturistaTask;
import it.fenletec.gea5.rest.tasks.LocazioniTask;
import it.fenletec.gea5.rest.tasks.LoggerVersionAppTask;
import it.fenletec.gea5.rest.tasks.MagazzinoConsumabiliTask;
import it.fenletec.gea5.rest.tasks.MagazzinoTask;
import it.fenletec.gea5.rest.tasks.MessaggiTask;
import it.fenletec.gea5.rest.tasks.OperazioniTask;
import it.fenletec.gea5.rest.tasks.PuntiPresaTask;
import it.fenletec.gea5.rest.tasks.RegisterTask;
import it.fenletec.gea5.rest.tasks.SegnalazioniTask;
import it.fenletec.gea5.rest.tasks.SnifferTask;
import it.fenletec.gea5.rest.tasks.SottoSegnalazioniTask;
import it.fenletec.gea5.rest.tasks.SystemTask;
import it.fenletec.gea5.rest.tasks.TipiRilevazioneTask;
import it.fenletec.gea5.rest.tasks.UpdateMagazzinoTask;
import it.fenletec.gea5.rest.tasks.UploadAttivitaTask;
import it.fenletec.gea5.rest.tasks.UploadPuntiPresaTask;
import it.fenletec.gea5.rest.tasks.UploadRadioDatiTask;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.utils.SecurityUtils;
import it.fenletec.gea5.utils.SharedPreferencesStorage;
import it.fenletec.maddalena_169.Maddalena169Callback;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothConnectionCallBack;
import it.fenletec.wmbus.config.RadioModel;
import it.fenletec.wmbus.config.UsbModel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements both SDK callback interfaces so it can receive connection state and radio data. The
 * UI callback is registered in onResume and dropped in onPause; the Maddalena 169 callback is
 * registered in onResume and dropped in both onStop and onDestroy.
 */
public class MainMenuActivity extends BaseActivity implements WalkByBluetoothConnectionCallBack, Maddalena169Callback {
    private static final String TAG = "MainMenuActivity";

    /**
     * Request code for the Play services error dialog; onActivityResult clears the pending flag
     * when this code returns and checks again.
     */
    public static final int REQUEST_CODE_PLAY_SERVICES_UPDATE = 2511;
    /**
     * Request code for the runtime permission request; onRequestPermissionsResult handles only
     * this code and passes any other to the base class.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 2510;

    /**
     * True while ActivationActivity is open for request 123. It is cleared when that screen
     * returns RESULT_OK or when the activation test passes; while it is true,
     * checkDeviceActivation skips the test and goes straight to the Play services check.
     */
    private boolean isCheckingActivation;
    /**
     * True while the Play services error dialog is pending, so later resumes do not stack a second
     * dialog; reset when REQUEST_CODE_PLAY_SERVICES_UPDATE returns.
     */
    private boolean isCheckingGooglePlayServicesInstalledVersion;
    /**
     * True from the permission request until every permission comes back granted. While it is set,
     * onResume skips the activation check, the info text and GPS registration, because the menu
     * layout is not loaded yet.
     */
    private boolean requiringPermissions = false;
    private TextView mTextViewTerminalNumber;
    /**
     * Key map last handed to the WalkBy SDK; null until the first resume in a radio or USB 169
     * build reads the keys from the database.
     */
    private Map<String,String> currentKeyMap;
    /**
     * Runs the startup guards in a fixed order: collection switches, root and checksum exits,
     * preference migration, then the permission check. The menu is loaded here only when every
     * listed permission is already granted; otherwise loading waits for
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // In debug builds performance and crash reporting are switched off before anything else
        // runs.
        if (BuildConfig.DEBUG) {
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }

        //Indico l'attivita` come la prima dell'applicazione
        isFirstActivity = true;

        // isFirstActivity is set above before this call, so it is already true when the base
        // onCreate runs.
        super.onCreate(savedInstanceState);

        // A rooted device ends the process before any layout is set or any data is touched.
        if (SecurityUtils.isDeviceRooted()) {
            System.exit(0);
        }

        // The checksum test runs only in non-debug builds of the A2A mode; an IOException while
        // computing it exits just as an invalid checksum does.
        if (!BuildConfig.DEBUG && BuildConfig.mode609 == Mode609.A2A) {
            try {
                if (!SecurityUtils.isCheckSumValid(this)) System.exit(0);
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(0);
            }
        }


        //migrazione preferenze
        String[] SHARED_PREFERENCES_LIST = {};
        // Every preference XML file whose name contains none of google, crypt or Firebase is
        // re-encrypted under its name without the extension and then deleted. For example
        // settings.xml becomes cryptOldShared(this, "settings") followed by deletion of
        // settings.xml. The crypt filter keeps encrypted stores such as the _preferences_crypt one
        // read in checkDeviceActivation out of the loop. When the directory does not exist, the
        // list stays empty and nothing is migrated.
        File sharedPreferencesDir = new File(getApplicationInfo().dataDir, "shared_prefs");
        if (sharedPreferencesDir.exists() && sharedPreferencesDir.isDirectory())
            SHARED_PREFERENCES_LIST = sharedPreferencesDir.list();
        for (String sid : SHARED_PREFERENCES_LIST) {
            if (sid.contains("google") || sid.contains("crypt") || sid.contains("Firebase"))
                continue;

            // The plain file is deleted only after cryptOldShared returns without throwing, since
            // the delete is the next statement.
            SharedPreferencesStorage.cryptOldShared(this, sid.replace(".xml", ""));
            new File(getApplicationInfo().dataDir, "shared_prefs/" + sid).delete();
        }

        // Starting from null makes the first key load in onResume store and log the map.
        currentKeyMap = null;

        //Controllo i permessi da richiedere a runtime
        String[] permissions = {};
        // SDK_INT above 30 means API 31 or later, where Bluetooth connect, scan and advertise are
        // runtime permissions; up to API 30 the external storage write permission is asked for
        // instead of those three.
        if (Build.VERSION.SDK_INT > 30) {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
            };
        }

        // Only permissions not yet granted are collected, so the system dialog never re-asks for
        // granted ones.
        List<String> requiredPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(permission);
            }
        }

        // With nothing to ask, the menu loads and the tracker job starts here; otherwise
        // requiringPermissions is raised and both steps move to onRequestPermissionsResult.
        if (requiredPermissions.isEmpty()) {
            loadMainMenuActivity();
            TrackerHelper.checkAndLaunchTrackerJob(this);
        } else {
            requiringPermissions = true;
            // requestPermissions takes an array, so the list is converted before the call.
            String[] array = Iterables.toArray(requiredPermissions, String.class);
            ActivityCompat.requestPermissions(this, array, REQUEST_CODE_PERMISSIONS);
        }

        // Navigation is logged in both branches, whether or not the menu has loaded.
        LogHelper.logActivityNavigation(MainMenuActivity.class);
    }

    /**
     * Activates fetched values, and only on success copies them into AppContext.FirebaseSettings
     * and then prunes sent sniffer rows. The save must come first because the pruning reads the
     * max-days setting just stored. It is called both from the fetchAndActivate completion and
     * from the real-time update listener.
     */
    private void remoteConfigActivate(final FirebaseRemoteConfig remoteConfig) {
        remoteConfig.activate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            AppContext.FirebaseSettings.save(remoteConfig, getApplicationContext());
                            deleteOldMessages();
                        } else {
                            Log.w(TAG, "Firebase remote config fetch failed");
                        }
                    }
                });
    }

    /**
     * Deletes sent sniffer rows older than the configured number of days. With a setting of 7, cal
     * moves back 7 days from now and every row with inviato = 1 and data_invio before that instant
     * in milliseconds is removed; rows with inviato = 0 are kept whatever their age.
     */
    private void deleteOldMessages() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -(int) AppContext.FirebaseSettings.getMaxDaysFromSendingSniffer());
        new Delete().from(Sniffer.class).where("inviato = 1 AND data_invio < ?", cal.getTimeInMillis()).execute();
    }

    /**
     * The UI callback is dropped only in radio builds, matching the condition under which onResume
     * registers it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().unregisterUiConnectionCallback();
        }
    }

    /**
     * The Maddalena 169 callback is also dropped in onStop; onResume registers it again when the
     * screen returns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (BuildConfig.usbModel == UsbModel.MADDALENA_169) {
            WalkBySdk.Bluetooth().unregisterMaddalena169Callback(this);
        }
    }

    /**
     * Dropping the callback on stop means USB 169 frames and parsed readings reach this activity
     * only while it is visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (BuildConfig.usbModel == UsbModel.MADDALENA_169) {
            WalkBySdk.Bluetooth().unregisterMaddalena169Callback(this);
        }
    }

    /**
     * Called from onCreate when permissions are already granted, from onRequestPermissionsResult
     * after a full grant, and from onActivityResult on request 5100 with RESULT_OK. The layout
     * must be set before initView looks up its views, and initApplication must load AppContext
     * before initView reads Letturista and UserSettings from it.
     */
    private void loadMainMenuActivity() {
        // impostiamo il layout della activity
        setContentView(R.layout.activity_main_menu);

        //informiamo l'applicazione che e` in esecuzione l'activity corrente
        AppContext.mainActivity = this;

        //inizializzazioni varie
        initApplication();

        //inizializzo la view dell'applicazione
        initView();

        // The USB button exists only in some layouts; it is relabelled for the Maddalena 169 USB
        // model and hidden in every other build.
        if (findViewById(R.id.usb_button) != null) {
            if (BuildConfig.usbModel == UsbModel.MADDALENA_169) {
                runOnUiThread(() -> {
                    ((Button) findViewById(R.id.usb_button)).setText(String.format("Connetti USB", "CONNETTI USB 169"));
                });
            } else {
                runOnUiThread(() -> ((Button) findViewById(R.id.usb_button)).setVisibility(View.GONE));
            }
        }

        //elimino i log, le foto e i dati vecchi
        cleanLogsAndPhotos();

        //controllo se c'e' un messaggio com la bomba
        checkBomb();

        // Remote config is wired after the stop-flag check, so a stored flag can end the process
        // before any settings are fetched.
        initRemoteConfig();

        //apro la schermata di lock pin per lo sblocco
        Intent i = new Intent(this, LockPinActivity.class);
        // The lock-pin screen starts last, so it opens on top of a menu that is already
        // initialised.
        startActivity(i);
    }

    /**
     * Sets a minimum fetch interval of 3600 seconds, so fetches closer than one hour apart are
     * served from cache. The real-time listener activates each pushed update. The fetchAndActivate
     * completion calls remoteConfigActivate whether or not the fetch succeeded, so settings saved
     * earlier are activated and stored again.
     */
    private void initRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);

        remoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate(ConfigUpdate configUpdate) {
                remoteConfigActivate(remoteConfig);
            }

            @Override
            public void onError(FirebaseRemoteConfigException error) {
                Log.w(TAG, "Config update error with code: " + error.getCode(), error);
            }
        });

        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> remoteConfigActivate(remoteConfig));
    }

    /**
     * Asks the check server about this company description and device UUID. A successful HTTP
     * response stores GEA_BOMB as the opposite of isSuccess, so isSuccess false sets the flag and
     * ends the process at once. On a network failure the stored value decides, so a flag set once
     * keeps closing the app offline until a later successful response with isSuccess true clears
     * it.
     */
    private void checkBomb() {
        final SharedPreferencesStorage sharedPreferences = new SharedPreferencesStorage(this, getString(R.string.preference_gea));

        final CheckService clientBomb = RestClient.getService(this, ServerAddress.Check.getCheckServerAddress(), CheckService.class, false);
        clientBomb.checkGea(AppContext.Dispositivo.azienda_desc, AppContext.DeviceUUID).enqueue(new Callback<BaseResponseResult>() {
            @Override
            public void onResponse(Call<BaseResponseResult> call, Response<BaseResponseResult> response) {
                if (response.isSuccessful()) {
                    sharedPreferences.set("GEA_BOMB", !response.body().isSuccess);
                }

                if (sharedPreferences.get("GEA_BOMB", false)) System.exit(0);
            }

            @Override
            public void onFailure(Call<BaseResponseResult> call, Throwable t) {
                if (sharedPreferences.get("GEA_BOMB", false)) System.exit(0);
            }
        });
    }

    /**
     * Both deletions run synchronously on the calling thread between showLoading and hideLoading.
     */
    private void cleanLogsAndPhotos() {
        showLoading();
        UtilityHelper.deleteOldLogsAndPhotos(getApplicationContext());
        UtilityHelper.deleteOldData(getApplicationContext());
        hideLoading();
    }

    /**
     * AppContext is loaded first, because the version, GPS and whitelist checks below read from
     * it. Any exception is shown to the user as an alert through logException instead of ending
     * startup.
     */
    private void initApplication() {
        try {
            AppContext.loadAppContext(this);

            // The installed version is a fixed literal compared with the remote appVersionCode. If
            // the remote value is 340, 334 < 340 and the dialog is titled "Aggiornamento GEA5
            // versione 340"; an equal or lower remote value shows nothing.
            long appVersionCode = AppContext.FirebaseSettings.getAppVersionCode();
            //versione dell'app installata
            long currentVersionCode = 334L;
            // The update dialog only advises: the user can dismiss it and keep using the installed
            // version.
            if (currentVersionCode < appVersionCode) {
                showAlertDialogVersionCheck(appVersionCode);
            }
            //Controllo se il GPS è abilitato sul dispositivo
            if (!AppContext.gpsHelper.hasGPSProviderEnabled()) GPSHelper.showSettingAlert(this);

            //Controllo se il dispositivo non e' nella whitelist
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 on, if the app is not exempt from battery optimisation the system
                // exemption request opens; this repeats on every menu load until the user grants
                // it.
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }

        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    //mostra un dialog se c'è un aggiornamento
    private void showAlertDialogVersionCheck(long appVersionCode) {
        // Both buttons dismiss the dialog; "Installa" first opens the store page for the fixed
        // package named below.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        //aggiungo barra del titolo con scritto "Aggiornamento GEA5 versione " + appVersionCode
        alertDialogBuilder.setTitle("Aggiornamento GEA5 versione " + appVersionCode);

        alertDialogBuilder.setMessage("Esiste una nuova versione disponibile nello store. Non aggiornando l'applicazione potresti rischiare di perdere dati.");
        alertDialogBuilder.setPositiveButton("Installa",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Always opens the fixed package it.fenletec.gea5.a2a, whatever package is
                        // running.
                        openAppInPlayStore("it.fenletec.gea5.a2a");
                        // Dismiss runs after the store intent has started, so the dialog is gone
                        // when the user returns.
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setNegativeButton("Più tardi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Tries the Play Store app via a market URI bound to its package; if no activity handles it,
     * startActivity throws and the web store page opens in any browser instead.
     */
    private void openAppInPlayStore(String appPackageName) {
        try {
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setPackage("com.android.vending");
            startActivity(i);
        } catch (Exception anfe) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    /**
     * Back is ignored so the root menu cannot be left that way; the app closes through the
     * CLOSE_APP result in onActivityResult or through the exits elsewhere.
     */
    @Override
    public void onBackPressed() { }

    /**
     * Runs on every return to the screen, including after LockPinActivity and ActivationActivity
     * close, so activation, Play services and SDK keys are checked again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Builds without a radio keep the walk-by button disabled; a missing view is caught and
        // logged instead of crashing the resume.
        if (BuildConfig.radioModel == RadioModel.NO_RADIO) {
            try {
                runOnUiThread(() -> findViewById(R.id.walk_by).setEnabled(false));
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
            }
        }

        // The update check runs on every resume, including while permissions are still pending.
        UpdateHelper updateHelper = new UpdateHelper(this);
        updateHelper.update();

        // The activation and info-text steps need the loaded layout and AppContext, so they wait
        // until permissions are settled.
        if (!requiringPermissions) {
            checkDeviceActivation();
            updateInfoTextView();

            //registro al GPSHelper per ricevere gli eventi di variazione di posizione
            if (AppContext.gpsHelper != null && !AppContext.gpsHelper.isRegisteredForUpdates()) {
                // Registration is guarded so repeated resumes do not register the GPS helper
                // twice.
                AppContext.gpsHelper.registerForUpdates();
            }
        }

        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            // Keys are re-read from the local database on every resume, and the SDK's keys are
            // cleared before the new map is set, so the SDK holds only the keys currently stored.
            Map<String,String> supportMap = CommonsDAO.getEncryptionKeys();

            UtilityHelper.LogStep(this,"GEA_STEP","LETTURA CHIAVI DA DB LOCALE "+supportMap.size());

            WalkBySdk.Bluetooth().deleteEncryptionKeys();

            if (currentKeyMap == null || currentKeyMap != supportMap) {
                currentKeyMap = supportMap;
                UtilityHelper.LogStep(this,"GEA_STEP","CHIAVI "+supportMap.keySet());
            }

            // A failure to set the keys is only logged; the callback is still registered and the
            // button is still labelled.
            try {
                WalkBySdk.Bluetooth().setEncryptionKeys(currentKeyMap);
                UtilityHelper.LogStep(this,"GEA_STEP","PASSAGGIO CHIAVI ALL'SDK");

            } catch (Exception ex) {
                Log.e("ERROR",ex.toString());
            }

            // Paired with the unregister in onPause.
            WalkBySdk.Bluetooth().registerUiConnectionCallback(this);

            Button walkByButton = findViewById(R.id.walk_by);
            if (walkByButton != null) {
                // The label shows BLUETOOTH OFF when the adapter is off, otherwise CONNESSO or
                // DISCONNESSO by connection state; the adapter state is tested first.
                walkByButton.setText(String.format(getString(R.string.walk_by), WalkBySdk.Bluetooth().bluetoothOn() ? (WalkBySdk.Bluetooth().bluetoothConnected() ? "CONNESSO" : "DISCONNESSO") : "BLUETOOTH OFF"));
            }
        }

        // The USB 169 model registers its callback and repeats the same key load, so a build with
        // both a radio and this USB model clears and sets the keys twice per resume.
        if (BuildConfig.usbModel == UsbModel.MADDALENA_169) {
            WalkBySdk.Bluetooth().registerMaddalena169Callback(this);

            Map<String,String> supportMap = CommonsDAO.getEncryptionKeys();

            UtilityHelper.LogStep(this,"GEA_STEP","LETTURA CHIAVI DA DB LOCALE "+supportMap.size());

            WalkBySdk.Bluetooth().deleteEncryptionKeys();

            if (currentKeyMap == null || currentKeyMap != supportMap) {
                currentKeyMap = supportMap;
                UtilityHelper.LogStep(this,"GEA_STEP","CHIAVI "+supportMap.keySet());
            }

            try {
                WalkBySdk.Bluetooth().setEncryptionKeys(currentKeyMap);
                UtilityHelper.LogStep(this,"GEA_STEP","PASSAGGIO CHIAVI ALL'SDK");

            } catch (Exception ex) {
                Log.e("ERROR",ex.toString());
            }
        }
    }

    /**
     * A device counts as activated only when pref_first_activation is true in the encrypted store,
     * a Dispositivo record exists for DeviceUUID, and its attivo is above 0. For example attivo =
     * 0 opens ActivationActivity with request 123 and leaves isCheckingActivation true, so later
     * resumes skip to the Play services check until that screen returns RESULT_OK.
     */
    private void checkDeviceActivation() {
        if (!isCheckingActivation) {
            isCheckingActivation = true;
            //Controllo se il dispositivo e' stato attivato (è stato memorizzato l'id temporaneo relativo alla chiamata dell'inizializzazione)
            SharedPreferencesStorage sp = new SharedPreferencesStorage(this, getPackageName() + "_preferences_crypt");

            //Carico le variabili di contesto
            if (AppContext.Dispositivo == null)
                AppContext.Dispositivo = CommonsDAO.getDispositivoById(AppContext.DeviceUUID);

            // Dispositivo is loaded from the database above only when AppContext does not already
            // hold it.
            if (!sp.get("pref_first_activation", false) || AppContext.Dispositivo == null || AppContext.Dispositivo.attivo <= 0) {
                //Se il dispositivo non e' stato ancora attivato lo reindirizzo sulla pagina di attivazione
                Intent i = new Intent(this, ActivationActivity.class);
                // The activation screen is started for a result so onActivityResult can clear
                // isCheckingActivation on RESULT_OK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(i, 123);
            } else {
                isCheckingActivation = false;
                // The Play services check runs only once activation is confirmed or an activation
                // screen is already open.
                checkGooglePlayServicesInstalledVersion();
            }
        } else {
            checkGooglePlayServicesInstalledVersion();
        }
    }

    /**
     * Returns early while an error dialog is pending. On any status other than SUCCESS it shows
     * the Play services dialog, which cannot be cancelled; its result comes back as
     * REQUEST_CODE_PLAY_SERVICES_UPDATE, which clears the flag and checks again, so the dialog
     * returns until the services report SUCCESS.
     */
    private void checkGooglePlayServicesInstalledVersion() {
        if (isCheckingGooglePlayServicesInstalledVersion) return;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(MainMenuActivity.this);
        if (status != ConnectionResult.SUCCESS) {
            isCheckingGooglePlayServicesInstalledVersion = true;
            Dialog dialog = googleApiAvailability.getErrorDialog(MainMenuActivity.this, status, REQUEST_CODE_PLAY_SERVICES_UPDATE);

            dialog.setCancelable(false);

            dialog.show();
        }
    }

    /**
     * Builds the version label from the package versionCode, build name and radio model; if the
     * package lookup throws, the code stays 0 and the label reads "V. 0 …". For the MADDALENA
     * radio, maddalenaRadio 0 appends "(Arrow Collect)" and any other value appends "(UniCo)".
     */
    private void initView() {
        mTextViewTerminalNumber = findViewById(R.id.main_terminal_number_value);
        int appVersionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            appVersionCode = pInfo.versionCode;
        } catch (Exception ex) {
            logException(ex);
        }
        if (BuildConfig.radioModel == RadioModel.MADDALENA) {
            if (AppContext.UserSettings.maddalenaRadio == 0) {
                textViewSetString(R.id.mainTxtVersion, "V. " + appVersionCode + " " + BuildConfig.buildName.value + " - " + BuildConfig.radioModel.value + " (Arrow Collect)");
            } else {
                textViewSetString(R.id.mainTxtVersion,"V. " + appVersionCode + " " + BuildConfig.buildName.value + " - " + BuildConfig.radioModel.value + " (UniCo)");
            }
        } else {
            textViewSetString(R.id.mainTxtVersion, "V. " + appVersionCode + " " + BuildConfig.buildName.value + " - " + BuildConfig.radioModel.value);
        }
        //Imposto numero terminale
        if (AppContext.Letturista != null) {
            // The terminal number is left unset until a Letturista is loaded; updateInfoTextView
            // fills it in on later resumes.
            mTextViewTerminalNumber.setText(AppContext.Letturista.letturista_numero + "");
        }
    }

    /**
     * Refreshes the terminal number after resumes and permission grants. The view is looked up
     * again only when the field is already set, which happens once initView has run; before that
     * the field is null and nothing is written.
     */
    private void updateInfoTextView() {
        if (mTextViewTerminalNumber != null) {
            mTextViewTerminalNumber = findViewById(R.id.main_terminal_number_value);
        }

        //Imposto numero terminale
        if (AppContext.Letturista != null && mTextViewTerminalNumber != null) {
            mTextViewTerminalNumber.setText(AppContext.Letturista.letturista_numero + "");
        }
    }

    /**
     * Clik sul pulsante letture --> apro la activity schermo letture
     */
    @SuppressLint("NonConstantResourceId")
    public void mainBtnReadingsClick(View view) {
        // The step is logged before the readings screen opens, and any failure is shown as an
        // alert instead of crashing the menu.
        try {
            //avendo aperto lo schermo letture... rgistro l'evento nel file out
            UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_LETTURE");

            //creo l'Intent per l'apertura di ViewPagerActivity
            Intent i = new Intent(this, ViewPagerActivity.class);

            startActivity(i);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Offers three choices: full sync with cartoline true, readings-only sync with false, or
     * cancel. Both sync choices read AppContext.Letturista.letturista_numero directly, so a
     * Letturista must be loaded before this dialog is used.
     */
    @SuppressLint("NonConstantResourceId")
    public void mainBtnSyncClick(View view) {
        AlertDialog.Builder alertDialog = UtilityHelper.createAlertDialogOk(this, R.string.main_menu_sync, R.string.alert_sync_message, true, true);
        alertDialog.setPositiveButton(getResources().getString(R.string.alert_sync_yes_all), new DialogInterface.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The version log task is run with its own action type before the sync queue is
                // built, so the server is told which kind of transmission follows.
                LoggerVersionAppTask uploadVersionAppTask = new LoggerVersionAppTask(getApplicationContext(), "trasmissione_completa", "Upload App Version...", ActionType.TRASMISSIONE_COMPLETA, Integer.toString(AppContext.Letturista.letturista_numero));
                uploadVersionAppTask.doWork();

                startSync(true);
            }
        });

        alertDialog.setNeutralButton(getResources().getString(R.string.alert_sync_yes_only_readings), new DialogInterface.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoggerVersionAppTask uploadVersionAppTask = new LoggerVersionAppTask(getApplicationContext(), "trasmissione_senza_non_letture", "Upload App Version...", ActionType.TRASMISSIONE_SENZA_NON_LETTURE, Integer.toString(AppContext.Letturista.letturista_numero));
                uploadVersionAppTask.doWork();

                startSync(false);
            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.std_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    //Avvio task di upload letture/download letture
    private void startSync(final boolean cartoline) {
        // The cartoline flag reaches only RegisterTask; every other task is built the same way for
        // both choices. Uploads are queued before downloads, so local readings, prese, attività,
        // radio data and warehouse changes are sent before the server data is downloaded.
        List<BaseTask> tasks = new ArrayList<>();
        //Creo una lista di tasks da eseguire in coda
        //upload

        //Fcm Token
        tasks.add(new FcmTokenTask(this, "fcm_token", "Invio token FCM…"));

        //letture
        tasks.add(new RegisterTask(this, "letture-upload", "Invio letture…", false, cartoline));
        // Extra readings and sniffer frames go right after the main readings; sniffer rows sent
        // here become the ones deleteOldMessages later prunes.
        tasks.add(new LettureExtraTask(this, "letture-extra-upload", "Invio letture extra…"));

        //snifffer
        tasks.add(new SnifferTask(this, "sniffer-upload", "Invio Sniffer..."));

        //prese
        tasks.add(new UploadPuntiPresaTask(this, "prese", "Invio prese…"));

        //attivita
        tasks.add(new UploadAttivitaTask(this, "attivita", "Invio attività…"));

        //radiodati
        tasks.add(new UploadRadioDatiTask(this, "radiodati", "Invio radio dati…"));

        //UpdateMagazzinoTask
        tasks.add(new UpdateMagazzinoTask(this, "update-magazzino", "Invio informazioni magazzino…"));


        //download
        tasks.add(new LetturistaTask(this, "letturista", "Download letturista…"));
        // The reference downloads follow the letturista; LettureTask and LavorazioniTask close the
        // list after them.
        tasks.add(new AppaltiTask(this, "appalti", "Download appalti…"));
        tasks.add(new CataloghiTask(this, "cataloghi", "Download cataloghi…"));
        tasks.add(new CateogrieCataloghiTask(this, "categorie_cataloghi", "Download categorie cataloghi…"));
        tasks.add(new ConfigurazioniTask(this, "configurazioni", "Download configurazioni…"));
        tasks.add(new ConfigurazioniCensimentoPreseTask(this, "configurazioni_censimento_prese", "Download configurazioni censimento prese…"));
        tasks.add(new ContatoriTask(this, "contatori", "Download contatori…"));
        tasks.add(new DiagnosticheTask(this, "diagnostiche", "Download diagnostiche…"));
        tasks.add(new EntiTask(this, "enti", "Download enti…"));
        tasks.add(new FascetteTask(this, "fascette", "Download fascette…"));
        tasks.add(new LocazioniTask(this, "locazioni", "Download locazioni…"));
        tasks.add(new MagazzinoTask(this, "magazzino", "Download magazzino…"));
        tasks.add(new MagazzinoConsumabiliTask(this, "magazzino-consumabili", "Download magazzino consumabili…"));
        tasks.add(new MessaggiTask(this, "messaggi", "Download messaggi…"));
        tasks.add(new OperazioniTask(this, "operazioni", "Download operazioni…"));
        tasks.add(new PuntiPresaTask(this, "punti_presa", "Download punti_presa…"));
        tasks.add(new SegnalazioniTask(this, "segnalazioni", "Download segnalazioni…"));
        tasks.add(new SottoSegnalazioniTask(this, "sotto_segnalazioni", "Download sotto segnalazioni…"));
        tasks.add(new SystemTask(this, "system", "Download dati di sistema…"));
        tasks.add(new TipiRilevazioneTask(this, "tipi_rilevazione", "Download tipi rilevazione…"));
        tasks.add(new CarichiTerminaliTask(this, "carichi_terminali", "Download carichi…"));
        tasks.add(new FormTask(this, "form", "Download form…"));
        tasks.add(new AlertTask(this, "alert", "Download alert…"));

        //penultimo punto download letture
        tasks.add(new LettureTask(this, "letture", "Download letture…", false));

        //ultimo steo download lavorazioni
        tasks.add(new LavorazioniTask(this, "lavorazioni", "Download lavorazioni…"));

        // The progress dialog receives the whole list in the order built above and shows it under
        // the tag tasksProgressDialog.
        TasksProgressDialog tasksProgressDialog = new TasksProgressDialog();
        tasksProgressDialog.setTasks(tasks);
        tasksProgressDialog.show(getSupportFragmentManager(), "tasksProgressDialog");
        tasksProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //faccio partire il tracker job
                TrackerHelper.checkAndLaunchTrackerJob(MainMenuActivity.this);

                //resetto gpsHelper
                AppContext.gpsHelper.unregisterForUpdates();
                // Unregistering then registering restarts GPS updates after the sync; unlike
                // onResume, gpsHelper is used here without a null check.
                AppContext.gpsHelper.registerForUpdates();

                UpdateHelper updateHelper = new UpdateHelper(MainMenuActivity.this);
                updateHelper.update();
            }
        });
    }


    /**
     * Opens the statistics screen; any failure is shown as an alert.
     */
    @SuppressLint("NonConstantResourceId")
    public void mainBtnStatisticsClick(View view) {
        try {
            //creo l'Intent per l'apertura di StatisticsActivity
            Intent i = new Intent(this, StatisticsActivity.class);

            startActivity(i);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Opens the device picker only when enable(this) returns true. A chosen device is stored on
     * the application object before connect is called; a null result leaves the connection
     * unchanged.
     */
    public void mainBtnWalkBy(View v) {
        if (WalkBySdk.Bluetooth().enable(this)) {
            DiscoveringDialog discoveringDialog = new DiscoveringDialog();
            discoveringDialog.setOnResultListener(bluetoothDevice -> {
                if (bluetoothDevice != null) {
                    ((GeaApplication) getApplicationContext()).setBluetoothDevice(bluetoothDevice);
                    WalkBySdk.Bluetooth().connect(bluetoothDevice);
                }
            });
            discoveringDialog.show(getSupportFragmentManager(), "discoveringDialog");
        }
    }

    /**
     * Starts the USB 169 connection; progress comes back through usbConnected, usbChannelOpen and
     * usbChannelClosed.
     */
    public void mainBtnUsb(View v) {
        WalkBySdk.Bluetooth().connectUsb169();
    }

    /**
     * Click sul pulsante Impostazioni utente --> apro la finestra delle impostazioni
     */
    @SuppressLint("NonConstantResourceId")
    public void mainBtnUserSettingsClick(View view) {
        // Opens the user settings screen; any failure is shown as an alert.
        try {
            //creo l'Intent per l'apertura di UserSettingsActivity
            Intent i = new Intent(this, UserSettingsActivity.class);

            //avvio l'activivity UserSettings
            startActivity(i);

        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Click sul pulsante Amministrazione
     */
    public void mainBtnAdminClick(View view) {
        // Admin opens for a result with request 0; onActivityResult has no branch for 0, so only a
        // CLOSE_APP action from that screen has any effect.
        try {
            UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_AMMINISTRAZIONE");
            // creo l'Intent per l'apertura di AdminActivity
            Intent i = new Intent(this, AdminActivity.class);

            //avvio l'activity attendendo il risultato
            startActivityForResult(i, 0);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Click sul pulsante Manutenzione
     */
    public void mainBtnMaintenanceClick(View view) {
        // Logs the step and opens maintenance without waiting for a result.
        try {
            UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_MANUTENZIONE");
            Intent i = new Intent(this, MaintenanceActivity.class);

            //avvio l'activity
            startActivity(i);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * A CLOSE_APP action from any child screen sets a CLOSE_APP result, finishes this activity and
     * ends the process. Otherwise request 123 with RESULT_OK clears isCheckingActivation, 5100
     * with RESULT_OK reloads the menu, and the Play services code re-runs its check whatever the
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (data != null && data.getAction() != null && data.getAction().equals("CLOSE_APP")) {
                Intent intent = new Intent("CLOSE_APP");
                setResult(RESULT_OK, intent);
                finish();
                System.exit(0);
            } else {
                if (requestCode == 123) {
                    if (resultCode == RESULT_OK) {
                        isCheckingActivation = false;
                    }
                } else if (requestCode == 5100) {
                    if (resultCode == RESULT_OK) {
                        loadMainMenuActivity();
                    }
                } else if (requestCode == REQUEST_CODE_PLAY_SERVICES_UPDATE) {
                    isCheckingGooglePlayServicesInstalledVersion = false;
                    checkGooglePlayServicesInstalledVersion();
                }
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Handles only REQUEST_CODE_PERMISSIONS. A permission not granted shows a dialog that cannot
     * be cancelled and whose OK ends the app. When nothing is refused, it clears
     * requiringPermissions and runs the steps onCreate and onResume skipped: menu load, tracker
     * job, activation check, info text and GPS registration.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            List<String> rejectedPermissions = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    rejectedPermissions.add(permissions[i]);
            }

            if (rejectedPermissions.isEmpty()) {
                requiringPermissions = false;
                loadMainMenuActivity();
                TrackerHelper.checkAndLaunchTrackerJob(this);
                checkDeviceActivation();
                updateInfoTextView();

                //registro al GPSHelper per ricevere gli eventi di variazione di posizione
                if (AppContext.gpsHelper != null && !AppContext.gpsHelper.isRegisteredForUpdates()) {
                    AppContext.gpsHelper.registerForUpdates();
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permissions_dialog_title)
                        .setMessage(R.string.permissions_dialog_message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                finish();
                                System.exit(0);
                            }
                        })
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * SDK callbacks may arrive off the main thread, so every label change is posted through
     * runOnUiThread.
     */
    @Override
    public void usbConnected() {
        runOnUiThread(() -> ((Button) findViewById(R.id.usb_button)).setText("USB CONNESSO"));
    }

    @Override
    public void usbChannelOpen() {
        // The open and closed labels tell the user a button click toggles USB reception.
        runOnUiThread(() -> ((Button) findViewById(R.id.usb_button)).setText("RICEZIONE USB ATTIVA, CLICCA PER DISATTIVARE"));
    }

    @Override
    public void usbChannelClosed() {
        runOnUiThread(() -> ((Button) findViewById(R.id.usb_button)).setText("RICEZIONE USB SPENTA, CLICCA PER ATTIVARE"));
    }

    /**
     * Stores each raw USB 169 frame as an unsent Sniffer row with its radio serial and a time text
     * in day/month/year-hour:minute:second form. Once Sniffer.isLimitReached() reports true,
     * further frames are dropped without saving; saved rows are uploaded by SnifferTask during
     * sync.
     */
    @Override
    public void snifferMaddalena169(Date receivedDate, String bytes, String matricolaRadio) {
        if (!Sniffer.isLimitReached()) {
            Sniffer mSnifferSave = new Sniffer();
            mSnifferSave.raw_message = bytes;
            mSnifferSave.inviato = 0;
            mSnifferSave.matricola_radio = matricolaRadio;
            SimpleDateFormat DATA_SNIFFER_FORMAT = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
            mSnifferSave.data_ora_rilevazione = DATA_SNIFFER_FORMAT.format(receivedDate);
            mSnifferSave.save();
        }
    }

    /**
     * Looks up the reading by matricola_radio and ignores the data when there is no match, when
     * the reading is already LET or SPE, or when guasto_metrologico is above 0. Otherwise, unless
     * portata_base is "N/A", the reading is marked as read by walk-by, and every decoded key is
     * then stored as RadioDato. The key loop also runs when portata_base is "N/A", so radio data
     * is saved while the reading stays unchanged.
     */
    @Override
    public void saveReadingParsed(Map<String, String> decrypted) {
        Lettura lettura = ReadingsDAO.getLetturaByMatricolaRadio(decrypted.get("matricola_radio"));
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

        if (!decrypted.get("portata_base").equals("N/A")) {
            // A GPS helper is created when none exists yet, before the reading is prepared and
            // saved.
            if (AppContext.gpsHelper == null) AppContext.gpsHelper = new GPSHelper(getApplicationContext(), null);

            lettura.raw_message = decrypted.get("raw_message");
            lettura.data_lettura = JavaHelper.getCurrentDateString();
            lettura.stato = "LET";
            lettura.telelettura = 1;
            // The note gains a prefix and keeps any old text: a note "cancello chiuso" becomes
            // "[LETTURA WALKBY] - cancello chiuso"; an empty note becomes just "[LETTURA WALKBY]".
            lettura.nota = "[LETTURA WALKBY]" + (JavaHelper.isNullOrEmpty(lettura.nota) ? "" : " - " + lettura.nota);
            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
                // portata_base is litres and is stored as whole cubic metres by integer division:
                // "123456" gives 123456 / 1000 = 123, so "123" is written; "999" gives "0". Every
                // Rilevazione of the reading gets the same value.
                int literInt = Integer.parseInt(decrypted.get("portata_base"));
                int cubicInt = literInt / 1000;
                rilevazione.lettura = String.valueOf(cubicInt);
                if(!rilevazione.lettura.trim().isEmpty())lettura.lettura_eseguita="E";
                else lettura.lettura_eseguita="N";

                rilevazione.save();
            }
            // The reading is prepared for a radio save before lettura.save() writes it.
            ReadingHelper.prepareLetturaForRadioSave(lettura);
            lettura.save();

            LogHelper.logLettura(lettura);

            //broadcast
            Intent i = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
            i.putExtra("id", lettura.lettura_id);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
        for (Map.Entry<String, String> entry : decrypted.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Process each key-value pair here
            System.out.println("Key: " + key + ", Value: " + value);
            // A RadioDato already stored for the same radio serial and key is kept and the new
            // value is skipped, so a repeated frame does not duplicate rows.
            RadioDato radioDato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(decrypted.get("matricola_radio"),key);
            if (radioDato != null) {
                LogService.geaLog(this, "BLUETOOTH", "Informazioni ignorate per matricola radio - chiave  già registrate");
            }else if(key.equals("error_flags")){
                AlarmManage alarmManage = new AlarmManage();

                // error_flags is decoded as an integer bitmask with the MAD169 alarm table. Each
                // alarm becomes its own ERROR_APP row with the alarm value and description, and
                // one extra row keeps the raw error_flags value with every description joined by
                // ", ". With alarms A and B that is two ERROR_APP rows plus one error_flags row
                // described "A, B".
                ArrayList<SingleAlarm> alarmSelect = alarmManage.getAlarmDescription(Integer.parseInt(value+""),"MAD169");
                String cummulativeDesc = "";
                for (SingleAlarm single : alarmSelect) {
                    if (!cummulativeDesc.isEmpty())
                        cummulativeDesc += ", ";
                    cummulativeDesc += single.desc;
                    RadioDato radioDatoErrorApp = new RadioDato();
                    radioDatoErrorApp.matricola_radio = decrypted.get("matricola_radio");
                    radioDatoErrorApp.ente_id = lettura.ente_id;
                    radioDatoErrorApp.lettura_id = lettura.lettura_id;
                    radioDatoErrorApp.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    radioDatoErrorApp.chiave = "ERROR_APP";
                    radioDatoErrorApp.valore = String.valueOf(single.val);
                    radioDatoErrorApp.uuid = UUID.randomUUID().toString();
                    radioDatoErrorApp.descrizione = single.desc;
                    radioDatoErrorApp.fabbricante = decrypted.get("manufacturer");
                    radioDatoErrorApp.save();

                    LogHelper.logRadioDato(radioDatoErrorApp);
                }
                RadioDato radioDatoErrorFlags = new RadioDato();
                radioDatoErrorFlags.matricola_radio = decrypted.get("matricola_radio");
                radioDatoErrorFlags.ente_id = lettura.ente_id;
                radioDatoErrorFlags.lettura_id = lettura.lettura_id;
                radioDatoErrorFlags.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                radioDatoErrorFlags.chiave = key;
                radioDatoErrorFlags.valore = value+"";
                radioDatoErrorFlags.uuid = UUID.randomUUID().toString();
                radioDatoErrorFlags.descrizione = cummulativeDesc;
                radioDatoErrorFlags.fabbricante = decrypted.get("manufacturer");
                radioDatoErrorFlags.save();

                LogHelper.logRadioDato(radioDatoErrorFlags);
            } else {
                // Other keys are stored with their raw value only, without descrizione or
                // fabbricante, unlike the error rows.
                radioDato = new RadioDato();
                radioDato.matricola_radio = decrypted.get("matricola_radio");
                radioDato.ente_id = lettura.ente_id;
                radioDato.lettura_id = lettura.lettura_id;
                radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                radioDato.chiave = key;
                radioDato.valore = value+"";
                radioDato.uuid = UUID.randomUUID().toString();
                radioDato.save();

                LogHelper.logRadioDato(radioDato);
            }
        }
    }


    /**
     * The turning-on and turning-off transitions leave the label unchanged; only the final on and
     * off states update it.
     */
    @Override
    public void onBluetoothTurningOn() {

    }

    @Override
    public void onBluetoothTurningOff() {

    }

    /**
     * Reports the adapter state; the connection label replaces it once a device connects or
     * disconnects.
     */
    @Override
    public void onBluetoothOn() {
        runOnUiThread(() -> ((Button) findViewById(R.id.walk_by)).setText(String.format(getString(R.string.walk_by), "BLUETOOTH ON")));
    }

    @Override
    public void onBluetoothOff() {
        runOnUiThread(() -> ((Button) findViewById(R.id.walk_by)).setText(String.format(getString(R.string.walk_by), "BLUETOOTH OFF")));
    }

    /**
     * A refused activation changes nothing; the label still shows the last state reported.
     */
    @Override
    public void onUserDeniedActivation() {

    }

    /**
     * Connected, disconnected and error states share the walk_by format string used in onResume.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        runOnUiThread(() -> ((Button) findViewById(R.id.walk_by)).setText(String.format(getString(R.string.walk_by), "CONNESSO")));
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, String reason) {
        runOnUiThread(() -> ((Button) findViewById(R.id.walk_by)).setText(String.format(getString(R.string.walk_by), "DISCONNESSO")));
    }

    /**
     * A connection error shows the same DISCONNESSO label as a normal disconnect; the reason text
     * is not displayed.
     */
    @Override
    public void onConnectionError(BluetoothDevice bluetoothDevice, String reason) {
        runOnUiThread(() -> ((Button) findViewById(R.id.walk_by)).setText(String.format(getString(R.string.walk_by), "DISCONNESSO")));
    }

}
