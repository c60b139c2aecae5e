/*
 * Connects walk-by meter readers to the app. For the three Bluetooth radio models it wraps an
 * aflak Bluetooth instance and a model-specific BTReading, and for the MADDALENA_169 USB model it
 * wraps a Maddalena169 instance. Readers pass decoded wM-Bus messages back through messageSaving,
 * which splits them into readings and extra info for the context callback and an optional fragment
 * callback. Bluetooth state, discovery and connection events fan out to the registered listeners,
 * and USB events fan out to weakly held Maddalena169Callback listeners. Hex keys given to
 * setEncryptionKeys are decoded once and shared with both readers.
 */
package it.fenletec.walk_by.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import it.fenletec.maddalena_169.Maddalena169;
import it.fenletec.maddalena_169.Maddalena169Callback;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.walk_by.bluetooth.maddalena_arrow.MaddalenaArrowCollectReading;
import it.fenletec.walk_by.bluetooth.maddalena_unico.MaddalenaUnicoReading;
import it.fenletec.walk_by.bluetooth.mbwblue.MbwblueReading;
import it.fenletec.walk_by.bluetooth.utils.DelimiterReader;
import it.fenletec.wmbus.DataRecord;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;
import it.fenletec.wmbus.config.UsbModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;

public class WalkByBluetooth implements DecryptionLogCallback,BTCallback,SnifferCallback, Maddalena169Callback {
    /**
     * Maps a serial number to its decoded key bytes. It stays null until setEncryptionKeys runs
     * and goes back to null in deleteEncryptionKeys.
     */
    private Map<String, byte[]> encryptionKey = null;
    protected RadioModel radioModel;
    /**
     * Holds the model-specific Bluetooth reader. It is only created for MADDALENA_ARROW_COLLECT,
     * MADDALENA_UNICO or MBWBLUE, so connect, disconnect, bluetoothConnected and notifyError need
     * one of those models.
     */
    private BTReading btReading;
    /**
     * Only created in initLib, so enable, start, stop, scanning, pairing and bluetoothOn need a
     * Bluetooth radio model.
     */
    private Bluetooth bluetooth;
    protected Context context;
    private WalkByBluetoothCallBack fragment3LettureCallback;
    private SnifferCallback statisticsActivityCallback = null;
    private WalkByBluetoothConnectionCallBack btConnectionCallBack = null;
    private WalkByBluetoothConnectionCallBack uiConnectionCallBack = null;
    private WalkByBluetoothDiscoveringCallBack discoveringCallBack = null;
    /**
     * This is the context cast in the constructor. It receives every error log, every reading and
     * all additional info, whether or not other listeners are registered.
     */
    private final WalkByBluetoothCallBack btCallback;


    private Maddalena169 maddalena169;
    /**
     * Holds listeners as weak keys with null values, so a listener that nothing else references
     * can drop out without being unregistered. The map is created by initLib or initLibUSB, so
     * registering before either has run fails.
     */
    private WeakHashMap<Maddalena169Callback, Object> maddalena169CallbackObjectWeakHashMap;



    /**
     * The Context must implement WalkByBluetoothCallBack or the cast below throws
     * ClassCastException. A Bluetooth model together with MADDALENA_169 sets up both paths;
     * initLibUSB then replaces the listener map from initLib with a new empty one.
     */
    public WalkByBluetooth(Context c, RadioModel model,UsbModel usbModel) {
        context = c;
        radioModel = model;
        btCallback = (WalkByBluetoothCallBack) c;

        // Any other radio model skips Bluetooth setup entirely, which leaves bluetooth and
        // btReading null.
        if (model.equals(RadioModel.MADDALENA_ARROW_COLLECT) || model.equals(RadioModel.MADDALENA_UNICO) || model.equals(RadioModel.MBWBLUE)) {
            initLib();
            // Each reader gets this object as its callback, so its decoded messages, errors and
            // connection events come back through messageSaving, errorLog and the device methods
            // below.
            switch (model) {
                case MADDALENA_ARROW_COLLECT:
                    btReading = new MaddalenaArrowCollectReading(this, RadioModel.MADDALENA_ARROW_COLLECT, c);
                    break;
                case MADDALENA_UNICO:
                    btReading = new MaddalenaUnicoReading(this,RadioModel.MADDALENA_UNICO, c);
                    break;
                case MBWBLUE:
                    btReading = new MbwblueReading(this,RadioModel.MBWBLUE, c);
                    break;
            }
        }
        if(usbModel==UsbModel.MADDALENA_169) {
            initLibMaddalena169(c, model);

        }
    }
    /**
     * Does the setup the USB path needs without touching Bluetooth: it records the model and
     * creates an empty listener map.
     */
    void initLibUSB(Context c, RadioModel model) {
        radioModel = model;
        maddalena169CallbackObjectWeakHashMap = new WeakHashMap<>();

    }

    void initLib() {
        maddalena169CallbackObjectWeakHashMap = new WeakHashMap<>();
        bluetooth = new Bluetooth(context);
        // DelimiterReader is the reader class passed to the aflak library for incoming socket
        // data.
        bluetooth.setReader(DelimiterReader.class);
        // Each adapter state change is forwarded to the connection listener first and then to the
        // UI listener; a listener slot left null is skipped.
        bluetooth.setBluetoothCallback(new BluetoothCallback() {
            @Override
            public void onBluetoothTurningOn() {
                if(btConnectionCallBack != null)
                    btConnectionCallBack.onBluetoothTurningOn();
                if(uiConnectionCallBack != null)
                    uiConnectionCallBack.onBluetoothTurningOn();
            }
            @Override
            public void onBluetoothOn() {
                if(btConnectionCallBack != null)
                    btConnectionCallBack.onBluetoothOn();
                if(uiConnectionCallBack != null)
                    uiConnectionCallBack.onBluetoothOn();
            }
            @Override
            public void onBluetoothTurningOff() {
                if(btConnectionCallBack != null)
                    btConnectionCallBack.onBluetoothTurningOff();
                if(uiConnectionCallBack != null)
                    uiConnectionCallBack.onBluetoothTurningOff();
            }
            @Override
            public void onBluetoothOff() {
                if(btConnectionCallBack != null)
                    btConnectionCallBack.onBluetoothOff();
                if(uiConnectionCallBack != null)
                    uiConnectionCallBack.onBluetoothOff();
            }
            @Override
            public void onUserDeniedActivation() {
                if(btConnectionCallBack != null)
                    btConnectionCallBack.onUserDeniedActivation();
                if(uiConnectionCallBack != null)
                    uiConnectionCallBack.onUserDeniedActivation();
            }
        });
        bluetooth.setDiscoveryCallback(new DiscoveryCallback() {
            @Override
            public void onDiscoveryStarted() {
                if(discoveringCallBack != null)
                    discoveringCallBack.onDiscoveryStarted();
            }
            @Override
            public void onDiscoveryFinished() {
                if(discoveringCallBack != null)
                    discoveringCallBack.onDiscoveryFinished();
            }
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                if(discoveringCallBack != null)
                    discoveringCallBack.onDeviceFound(device);
            }
            @Override
            public void onDevicePaired(BluetoothDevice device) {
                if(discoveringCallBack != null)
                    discoveringCallBack.onDevicePaired(device);
            }
            @Override
            public void onDeviceUnpaired(BluetoothDevice device) {
                if(discoveringCallBack != null)
                    discoveringCallBack.onDeviceUnpaired(device);
            }
            // Discovery errors are not sent to discoveringCallBack; they go through notifyError to
            // the active BTReading.
            @Override
            public void onError(int errorCode) {
                notifyError(errorCode);
            }
        });
    }
    /**
     * Creates the listener map before Maddalena169 so that registerMaddalena169Callback can run
     * straight after construction. This object registers itself so that USB events pass through
     * the notify methods below.
     */
    void initLibMaddalena169(Context c, RadioModel model){
        initLibUSB(c, model);
        maddalena169 = new Maddalena169(c,model);
        maddalena169.registerMaddalena169Callback(this);

    }
    /**
     * Decodes two hex digits per byte, in either case. For example, "0A1f" gives hi=0, lo=10 and
     * then 10; then hi=1, lo=15 and then 31; the result is {10, 31}.
     */
    public byte[] hexStringToByteArray(String s) {
        byte[] b=null;
        try {
            int len = s.length();
            // An odd length makes charAt(i + 1) throw on the last pair; that exception is caught
            // below, so the method returns null.
            b = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // Convert each character into a integer (base-16), then bit-shift
                // into place
                int hi = Character.digit(s.charAt(i), 16);
                int lo = Character.digit(s.charAt(i + 1), 16);
                if (hi < 0 || lo < 0)
                    throw new IllegalArgumentException("Invalid hex character in key");
                b[i / 2] = (byte) ((hi << 4) + lo);
            }
        }catch (Exception e){
            notifyErrorLog(e.getMessage());
            e.printStackTrace();
            b = null;
        }
        return b;
    }

    // GESTIONE EVENTI
    private void notifyErrorLog(String message) {
        btCallback.onErrorLog(message);
    }
    /**
     * The context callback always gets the list; the fragment callback gets the same list and
     * payload only while it is registered.
     */
    private void notifyMessageReceived(List<WalkByModel> walkByModelList, String originalPayload) {
        btCallback.onMessageReceived(walkByModelList, originalPayload);
        if(fragment3LettureCallback!=null) {
            fragment3LettureCallback.onMessageReceived(walkByModelList, originalPayload);
        }

    }
    private void notifyAdditionalInfoReceived(String deviceId, HashMap<String,String> additionalInfo,String lettura, String lora_packet, int ACC) {
        btCallback.onAdditionalInfoReceived(deviceId,additionalInfo,lettura,lora_packet, ACC );
    }
    public void registerMaddalena169Callback(Maddalena169Callback maddaleena169Callback){
        // Because the map is weak, the caller must keep its own reference or the listener may stop
        // receiving events.
        maddalena169CallbackObjectWeakHashMap.put(maddaleena169Callback,null);
    }

    public void unregisterMaddalena169Callback(Maddalena169Callback maddaleena169Callback){
        maddalena169CallbackObjectWeakHashMap.remove(maddaleena169Callback);
    }
    public void registerBtConnectionCallback(WalkByBluetoothConnectionCallBack callback) {
        this.btConnectionCallBack = callback;
    }
    public void unregisterBtConnectionCallback() {
        this.btConnectionCallBack = null;
    }
    public void registerUiConnectionCallback(WalkByBluetoothConnectionCallBack callback) {
        this.uiConnectionCallBack = callback;
    }

    public void unregisterUiConnectionCallback() {
        this.uiConnectionCallBack = null;
    }

    public void registerDiscoveringCallBack(WalkByBluetoothDiscoveringCallBack callBack) {
        this.discoveringCallBack = callBack;
    }

    public void unregisterDiscoveringCallback() {
        this.discoveringCallBack = null;
    }
    // AVVIO BT
    public boolean enable(Activity activity) {


        if (bluetooth.isEnabled()) {
            startScanning();
            return true;
        } else {
            bluetooth.showEnableDialog(activity);
            return false;
        }
    }
    public void start() {
        bluetooth.onStart();
    }
    public void stop(){
        bluetooth.onStop();
        Log.i("BT_TEST","Bluetooth onStop()");
    }
    public void connectUsb169(){
        maddalena169.connectUsb169();
    }
    /**
     * Works as a toggle: while a device is connected, the call disconnects and ignores the device
     * passed in; it only connects when nothing is connected.
     */
    public void connect(BluetoothDevice bluetoothDevice) {
        if(btReading.isConnected())
            btReading.disconnect();
        else
            btReading.connect(bluetoothDevice);
    }
    public void startScanning() {
            bluetooth.startScanning();
    }
    public void pairDevice(BluetoothDevice bluetoothDevice) {
        bluetooth.pair(bluetoothDevice);
    }
    public void stopScanning() {
        bluetooth.stopScanning();
    }
    public List<BluetoothDevice> getPairedDevices() {
        return bluetooth.getPairedDevices();
    }
    /**
     * Exceptions from the reader, such as when no socket exists yet, are turned into an error log
     * message instead of being thrown.
     */
    public void disconnect() {
        try {
            btReading.disconnect();
        } catch (Exception e) {
            notifyErrorLog("Bluetooth or Socket NULL on device disconnect");
        }
    }
    /**
     * Decodes every hex key and stores it under its serial number. A key that fails to decode is
     * stored as null for that serial.
     */
    public void setEncryptionKeys(Map<String, String> eKey) {
        // A new map replaces the old one, so serials missing from eKey lose their keys.
        encryptionKey = new HashMap<>();
        Iterator it = eKey.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String serialNumber = (String) pair.getKey();
            String decryptionKey = (String) pair.getValue();
            encryptionKey.put(serialNumber, hexStringToByteArray(decryptionKey));
            try {
                // An odd-length serial is also stored with one leading zero, so a lookup with an
                // even-length serial still matches. For example, "12345" is stored as both "12345"
                // and "012345" with the same key bytes.
                if (serialNumber.length() % 2 != 0) {
                    String serialNumber_leadingZero = "0" + serialNumber;
                    encryptionKey.put(serialNumber_leadingZero, hexStringToByteArray(decryptionKey));
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyErrorLog(e.getMessage());
            }
        }
        // Both readers receive this same map instance, not separate copies.
        if(btReading!=null)
            btReading.setEncryptionKeys(encryptionKey);
        if(maddalena169!=null){
            maddalena169.setEncryptionKeys(encryptionKey);
        }
    }
    public void deleteEncryptionKeys() {
        encryptionKey = null;
        if(btReading!=null)
            btReading.deleteEncryptionKeys();

    }
    public boolean bluetoothConnected(){
        return btReading.isConnected();
    }
    public boolean bluetoothOn(){
        return bluetooth.isEnabled();
    }


    @Override
    public void onDecryptionError(String message) {
        notifyErrorLog(message);
    }
    @Override
    public void messageSaving(WMBusMessage wmBusMessage, String originalPayload) {
            Log.i(radioModel.name(),wmBusMessage.toString());
            // Computed before the try block, so a message without a secondary address throws out
            // of this method instead of being logged below.
            String _id = wmBusMessage.getSecondaryAddress().getDeviceId().toString();
            try {
                List<WalkByModel> walkByModelList = new ArrayList<>();
                HashMap<String, String> additionalInfo = new HashMap();
                for (DataRecord dataRecord : wmBusMessage.getVariableDataResponse().getDataRecords()) {
                    if (dataRecord.getDescription() == DataRecord.Description.VOLUME || dataRecord.getDescription() == DataRecord.Description.ENERGY) {
                        if(wmBusMessage.getSecondaryAddress().getManufacturerId().equals("KAW") || wmBusMessage.getSecondaryAddress().getManufacturerId().equals("DME")){
                            walkByModelList.add(new WalkByModel(wmBusMessage.getSecondaryAddress().getManufacturerId(), wmBusMessage.getSecondaryAddress().getDeviceId().toString(), dataRecord.getScaledDataValue() + "", dataRecord.getTariff(), dataRecord.getDescription()));
                        } else {
                            walkByModelList.add(new WalkByModel(wmBusMessage.getSecondaryAddress().getManufacturerId(), _id, dataRecord.getScaledDataValue() + "", dataRecord.getTariff(), dataRecord.getDescription()));
                        }
                    } else {
                        // A null data value is stored as the text "NULL". Two records with the
                        // same description share one key, so the later record wins.
                        if (dataRecord.getDataValue() != null)
                            additionalInfo.put(dataRecord.getDescription().name(), dataRecord.getDataValue().toString());
                        else
                            additionalInfo.put(dataRecord.getDescription().name(), "NULL");
                    }

                }
                // Nothing is sent for a message with no VOLUME or ENERGY record, even if it
                // carries extra info. Extra info is only sent after the readings and when it is
                // non-empty, together with the manufacturer id and the response status.
                if(!walkByModelList.isEmpty()) {
                    notifyMessageReceived(walkByModelList, originalPayload);
                    if (!additionalInfo.isEmpty()) {
                        if(wmBusMessage.getSecondaryAddress().getManufacturerId().equals("KAW") || wmBusMessage.getSecondaryAddress().getManufacturerId().equals("DME")){
                            notifyAdditionalInfoReceived(wmBusMessage.getSecondaryAddress().getDeviceId().toString(),additionalInfo,wmBusMessage.getSecondaryAddress().getManufacturerId(), originalPayload, wmBusMessage.getVariableDataResponse().getStatus());
                        } else {
                            notifyAdditionalInfoReceived(_id,additionalInfo,wmBusMessage.getSecondaryAddress().getManufacturerId(), originalPayload, wmBusMessage.getVariableDataResponse().getStatus());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyErrorLog("Device ID: " + _id + " Error: " + e.getMessage());
            }
    }
    @Override
    public void errorLog(String errorLog) {
        notifyErrorLog(errorLog);
    }

    /**
     * Reader connection events fan out to both connection listeners in the same order as the
     * adapter state events.
     */
    @Override
    public void deviceDisconnected(BluetoothDevice btDevice, String errorLog) {
        if(btConnectionCallBack != null)
            btConnectionCallBack.onDeviceDisconnected(btDevice, errorLog);
        if(uiConnectionCallBack != null)
            uiConnectionCallBack.onDeviceDisconnected(btDevice, errorLog);
    }
    @Override
    public void deviceConnected(BluetoothDevice btDevice) {
        if(btConnectionCallBack != null)
            btConnectionCallBack.onDeviceConnected(btDevice);
        if(uiConnectionCallBack != null)
            uiConnectionCallBack.onDeviceConnected(btDevice);
    }
    @Override
    public void connectionError(BluetoothDevice btDevice, String message) {
        if(btConnectionCallBack != null)
            btConnectionCallBack.onConnectionError(btDevice, message);
        if(uiConnectionCallBack != null)
            uiConnectionCallBack.onConnectionError(btDevice, message);
    }

    @Override
    public void notifyError(int errorCode) {
        // Needs btReading, so a discovery error on a USB-only setup cannot be delivered.
        btReading.notifyError(errorCode);
    }

    @Override
    public void hexArrived(String hex) {

    }

    /**
     * The registered connection listener must also implement SnifferCallback, otherwise the cast
     * throws ClassCastException.
     */
    @Override
    public void sniffer(Date date, String model, String lora_packet) {
        if(btConnectionCallBack != null)
            ((SnifferCallback)btConnectionCallBack).sniffer(date, model, lora_packet);
        if(statisticsActivityCallback != null)
            statisticsActivityCallback.sniffer(date, model, lora_packet);
    }

    /**
     * Iterates a copy of the listener map, so a listener can register or unregister during the
     * callback without disturbing the loop. Removing entries from the copy leaves the registered
     * listeners in place. The null check covers keys whose listeners have already been collected.
     */
    void notifyMaddalena169usbConnected(){
        WeakHashMap<Maddalena169Callback, Object> listClone = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        Iterator<Map.Entry<Maddalena169Callback,Object>> it = listClone.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Maddalena169Callback,Object> pair = it.next();
            if(pair.getKey()!=null) {
                pair.getKey().usbConnected();
            }
            it.remove();
        }
    }
    void notifyMaddalena169usbChannelOpen(){
        WeakHashMap<Maddalena169Callback, Object> listClone = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        Iterator<Map.Entry<Maddalena169Callback,Object>> it = listClone.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Maddalena169Callback,Object> pair = it.next();
            if(pair.getKey()!=null) {
                pair.getKey().usbChannelOpen();
            }
            it.remove();
        }
    }
    void notifyMaddalena169usbChannelClosed(){
        WeakHashMap<Maddalena169Callback, Object> listClone = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        Iterator<Map.Entry<Maddalena169Callback,Object>> it = listClone.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Maddalena169Callback,Object> pair = it.next();
            if(pair.getKey()!=null) {
                pair.getKey().usbChannelClosed();
            }
            it.remove();
        }
    }
    /**
     * Raw frames from the USB receiver go out with their receive time, signal strength text and
     * hex payload, using the same copy-and-iterate pattern.
     */
    void notifyMaddalena169snifferMaddalena169(Date date, String rssi, String hex){
        WeakHashMap<Maddalena169Callback, Object> listClone = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        Iterator<Map.Entry<Maddalena169Callback,Object>> it = listClone.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Maddalena169Callback,Object> pair = it.next();
            if(pair.getKey()!=null) {
                pair.getKey().snifferMaddalena169(date,rssi,hex);
            }
            it.remove();
        }
    }
    /**
     * Passes the map of parsed fields from Maddalena169 on to each listener unchanged.
     */
    void notifyMaddalena169saveReadingParsed(Map<String,String> keyValue){
        WeakHashMap<Maddalena169Callback, Object> listClone = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        Iterator<Map.Entry<Maddalena169Callback,Object>> it = listClone.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Maddalena169Callback,Object> pair = it.next();
            if(pair.getKey()!=null) {
                pair.getKey().saveReadingParsed(keyValue);
            }
            it.remove();
        }
    }

    /**
     * Maddalena169 calls these five overrides because this object registered itself in
     * initLibMaddalena169; each one forwards the event to the weakly held listeners.
     */
    @Override
    public void usbConnected() {
        notifyMaddalena169usbConnected();
    }

    @Override
    public void usbChannelOpen() {
        notifyMaddalena169usbChannelOpen();

    }

    @Override
    public void usbChannelClosed() {
        notifyMaddalena169usbChannelClosed();

    }

    @Override
    public void snifferMaddalena169(Date date, String rssi, String hex) {
        notifyMaddalena169snifferMaddalena169(date,rssi,hex);
    }

    @Override
    public void saveReadingParsed(Map<String, String> keyValue) {
            notifyMaddalena169saveReadingParsed(keyValue);
    }
    /**
     * Only one fragment listener is held at a time; registering a new one replaces the previous
     * one.
     */
    public void registerCallbackFragment3Letture(WalkByBluetoothCallBack Fragment3Callback){
        this.fragment3LettureCallback = Fragment3Callback;
    }
    public void unregisterCallbackFragment3Letture(){
        this.fragment3LettureCallback = null;
    }
    /**
     * Only one statistics listener is held at a time; it receives sniffer events after the
     * connection listener.
     */
    public void registerCallbackStatisticsActivity(SnifferCallback statisticsActivityCallback){
        this.statisticsActivityCallback = statisticsActivityCallback;
    }
    public void unregisterCallbackStatisticsActivity(){
        this.statisticsActivityCallback = null;
    }

}
