/*
 * Base class for a radio-specific reader. It asks a subclass for a BTService, registers itself as
 * that service's callback and forwards every event to the app's BTCallback. Subclasses pass
 * received frames to decryptMessage, which strips a suffix and decodes the M-Bus frame with the
 * current keys and DIF/VIF scheme map. It then reports either the decoded message or a sniffer
 * record. The scheme map is built from stored settings at construction and rebuilt whenever
 * Firebase Remote Config activates new values.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import it.fenletec.wmbus.DecodingException;
import it.fenletec.wmbus.DifVifKamstrup;
import it.fenletec.wmbus.FirebaseSettingsWMBus;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BTReading implements BTCallback, DecryptionLogCallback, SnifferCallback {

    /**
     * Passed to every new BTService and to the frame decoder.
     */
    private final RadioModel radioModel;
    protected BTCallback btCallback;
    protected BTService btService;
    protected FirebaseSettingsWMBus firebaseSettingsWMBus;
    /**
     * Handed to the decoder as is; the setters below replace it or set it to null.
     */
    protected Map<String, byte[]> keys = new HashMap<>();

    /**
     * Volatile because remote config callbacks swap in a new map, possibly while another thread is
     * decoding.
     */
    private volatile Map<String, List<DifVifKamstrup>> kamstrupSchemeMap;

    protected abstract void resetCommunications();

    protected abstract String removeSuffix(String hex);

    protected abstract BTService createBtService(BluetoothDevice device, RadioModel radioModel);

    public BTReading(RadioModel radioModel, BTCallback btCallback, Context ctx) {
        this.radioModel = radioModel;
        this.btCallback = btCallback;
        // Created before the next two calls, since both read these settings. The initial map comes
        // from stored values, so decoding works before any fetch completes.
        this.firebaseSettingsWMBus = new FirebaseSettingsWMBus(ctx);
        initRemoteConfig();
        convertToObject(firebaseSettingsWMBus.getKamstrupSchemeKey());
    }

    public final void connect(BluetoothDevice device) {
        // Clears subclass state first. The callback is registered before connect(), so events from
        // the connecting thread reach this object.
        resetCommunications();
        this.btService = createBtService(device, radioModel);
        this.btService.registerBTCallback(this);
        this.btService.connect();
    }

    public final void disconnect() {
        // Requires a prior connect(). stop() reports deviceDisconnected, so the callback must
        // still be registered when it runs, which is why unregistering comes second.
        this.btService.stop();
        this.btService.unregisterBTCallback();
    }

    public final boolean isConnected() {
        if (this.btService != null) {
            return this.btService.isConnected();
        }
        return false;
    }

    private void initRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Limits fetches to at most one per 3600 seconds, that is one hour.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Activates values pushed by real-time updates as they arrive.
        remoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate(ConfigUpdate configUpdate) {
                remoteConfigActivate(remoteConfig);
            }

            @Override
            public void onError(FirebaseRemoteConfigException error) {
                error.printStackTrace();
            }
        });

        // Activation runs when the initial fetch completes, whether or not it succeeded.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener( task -> remoteConfigActivate(remoteConfig));
    }

    private void convertToObject(String kamstrupScheme) {
        // The old map is replaced once parsing ends. A parse failure leaves an empty map, or the
        // entries added before the failing one.
        final Map<String, List<DifVifKamstrup>> schemeMap = new HashMap<>();
        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            // Expects a JSON object mapping each scheme code to an array of objects with string
            // fields skipBytes, dif and vif. For example,
            // {"A":[{"skipBytes":"1","dif":"02","vif":"03"}]} yields key "A" with one
            // DifVifKamstrup.
            HashMap<String,List<HashMap<String,String>>> mapSchema= objectMapper.readValue(kamstrupScheme, HashMap.class);

            for (Map.Entry<String,List<HashMap<String,String>>> pair : mapSchema.entrySet()) {
                String schemaCode = pair.getKey();
                List<HashMap<String,String>> difVifArray = pair.getValue();

                List<DifVifKamstrup> listDifVif = new ArrayList<>();
                for (HashMap<String,String> difVif :difVifArray) {
                    // A missing field is passed to the constructor as null.
                    DifVifKamstrup difVifKamstrup = new DifVifKamstrup(difVif.get("skipBytes"), difVif.get("dif"), difVif.get("vif"));
                    listDifVif.add(difVifKamstrup);
                }
                schemeMap.put(schemaCode, listDifVif);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.kamstrupSchemeMap = schemeMap;
    }
    private void remoteConfigActivate(FirebaseRemoteConfig remoteConfig) {
        remoteConfig.activate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Saves the activated values first, so the map is rebuilt from the newly stored
                // scheme string.
                firebaseSettingsWMBus.save(remoteConfig);
                convertToObject(firebaseSettingsWMBus.getKamstrupSchemeKey());
            } else {
                Log.w("Firebase", "Firebase remote config fetch failed");
            }
        });

    }

    protected final void decryptMessage(String message) {
        String messNoSuffix = removeSuffix(message);
        // Stays empty if decoding fails before the device id is read.
        String radioSerialNumber = "";
        try {
            // Keys may be null after deleteEncryptionKeys().
            final WMBusMessage decodedMessage = WMBusMessage.decode(HexUtils.hexToBytes(messNoSuffix), null, keys, radioModel, this);
            radioSerialNumber = decodedMessage.getSecondaryAddress().getDeviceId().toString();
            decodedMessage.getVariableDataResponse().decode(kamstrupSchemeMap);
            messageSaving(decodedMessage,messNoSuffix);
        } catch (DecodingException e) {
            // Only DecodingException is caught here. The failed frame goes to sniffer(), which
            // casts btCallback to SnifferCallback, so the app's callback must implement both
            // interfaces.
            sniffer(new Date(), messNoSuffix, radioSerialNumber);
            errorLog(e.getMessage());
            e.printStackTrace();
        }
    }

    public final void setEncryptionKeys(Map<String, byte[]> eKey) {
        // Stores the caller's map itself, so later changes the caller makes are seen by the
        // decoder.
        this.keys = eKey;
    }

    public final void deleteEncryptionKeys() {
        this.keys = null;
    }

    // region onDecryptionError
    @Override
    public final void onDecryptionError(String message) {
        // Errors reported by the decoder are forwarded through the app's errorLog.
        btCallback.errorLog(message);
    }
    //endregion onDecryptionError

    // region BTCallback
    @Override
    public final void errorLog(String message) {
       btCallback.errorLog(message);
    }
    @Override
    public final void connectionError(BluetoothDevice device, String reason) {
       btCallback.connectionError(device, reason);
    }

    @Override
    public final void deviceConnected(BluetoothDevice device) {
        btCallback.deviceConnected(device);
    }

    @Override
    public final void deviceDisconnected(BluetoothDevice device, String reason) {
        btCallback.deviceDisconnected(device, reason);
    }

    @Override
    public final void messageSaving(WMBusMessage message, String hexArrived) {
        btCallback.messageSaving(message,hexArrived);
    }

    @Override
    public final void notifyError(int error) {
        btCallback.notifyError(error);
    }
    //endregion BTCallback
    @Override
    public void sniffer(Date when, String hexArrived, String radioSerialNumber) {
        ((SnifferCallback)btCallback).sniffer(when,hexArrived, radioSerialNumber);
    }

}
