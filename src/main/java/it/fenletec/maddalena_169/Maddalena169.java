/*
 * Drives a USB serial radio receiver on Android. It gets USB permission through a broadcast, opens
 * the first attached device at 115200 baud 8N1, and steps through a command handshake: the walk-by
 * data command, then the RF mode command, each confirmed by an acknowledgement marker in the
 * incoming bytes. The flags walkByDataCommandOK, rfModeCommandOK and rfModeCommandStop record how
 * far the handshake has got, and both connectUsb169 and the read callback share them. While RF
 * mode is active, received hex is put back together into length-prefixed frames and decoded into
 * telegrams; a frame is decrypted into a field map when a key exists for its device id, and
 * otherwise its payload is passed on raw. Registered callbacks hear about connection, channel open
 * and close, raw payloads and parsed readings.
 */
package it.fenletec.maddalena_169;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import it.fenletec.wmbus.DecodingException;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;
import it.fenletec.wmbus.utils.LoggerWalkBy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class Maddalena169 implements DecryptionLogCallback {
    public static String TAG = "MESSAGE RADIO 169";


    /**
     * The same action string feeds the IntentFilter in connectUsb169 and the PendingIntent in
     * requestPermission, so the system's permission answer reaches usbPermissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "it.fenletec.USB_PERMISSION";
    /**
     * Commands are strings of '0' and '1' characters that stringToBits packs eight to a byte; a
     * trailing partial byte would be padded with zero bits on the right.
     */
    private static final String WALK_BY_DATA_COMMAND = "1111111100010101000000100101000111110110010010110010110000000000011010100000000100000001000001010000000011111111111111111111111111111111111111111111111111111111111111111111111111000011";
    private static final String RF_MODE_COMMAND = "111111110000010000000010010100000000011010100100";
    private static final String RF_MODE_COMMAND_STOP = "111111110000010000000010010100000000000010101010";


    /**
     * Keyed by the device id string built in startDecode; when null or empty, every telegram is
     * reported raw through snifferMaddalena169.
     */
    private Map<String, byte[]> encryptionKey;

    public static final String DATETIMEFORMAT_SNIFFER = "dd/MM/yyyy-HH:mm:ss";

    /**
     * The read callback thread writes these handshake flags and connectUsb169 reads them, hence
     * volatile; rfModeCommandStop starts true, meaning there is no RF mode to stop yet.
     */
    public volatile boolean walkByDataCommandOK = false;
    public volatile boolean rfModeCommandOK = false;
    public volatile boolean rfModeCommandStop = true;

    /**
     * Listeners are weak keys, so one no longer referenced elsewhere drops out without being
     * unregistered; the values are always null.
     */
    private WeakHashMap<Maddalena169Callback, Object> maddalena169CallbackObjectWeakHashMap;
    RadioModel radioModel;
    UsbDeviceConnection connection;
    UsbManager usbManager;
    UsbSerialDevice serialDevice;

    Context context;


    public Maddalena169(Context context, RadioModel radioModel) {

        this.context = context;
        this.radioModel = radioModel;
        maddalena169CallbackObjectWeakHashMap = new WeakHashMap<>();
    }

    /**
     * Works in two phases. Until the walk-by command is acknowledged it starts discovery and the
     * permission request; after that it sends the RF mode command when RF mode is off, or the stop
     * command when RF mode is on. Repeated calls therefore alternate starting and stopping RF
     * mode, each step finished by the acknowledgement handled in mCallback.
     */
    public void connectUsb169() {
        if (!walkByDataCommandOK) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(usbPermissionReceiver, filter);
            discoverDevices();
        } else {
            if (!rfModeCommandOK) {
                Log.d(TAG, ">>> RF Mode Command");
                LoggerWalkBy.appendTextToFile(context, ">>> RF Mode Command", LoggerWalkBy.MADDALENA_169_LOG);

                writeDataStart(RF_MODE_COMMAND);
            }

            if (!rfModeCommandStop) {
                Log.d(TAG, ">>> RF Mode STOP");
                LoggerWalkBy.appendTextToFile(context, ">>> RF Mode STOP", LoggerWalkBy.MADDALENA_169_LOG);

                writeDataStart(RF_MODE_COMMAND_STOP);
            }

        }
    }

    /**
     * Handles the answer to the USB permission dialog; a granted answer connects to the device, a
     * denied one only unregisters the receiver.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "Connection to radio 169...");
            LoggerWalkBy.appendTextToFile(context, "Connection to radio 169...", LoggerWalkBy.MADDALENA_169_LOG);

            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Unregistered at the first matching broadcast, so each connectUsb169 call in the
                // first phase handles one permission answer.
                Maddalena169.this.context.unregisterReceiver(this);
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        connectToDevice(device);
                    }
                }
            }
        }
    };

    private void discoverDevices() {
        // HashMap iteration order is not defined, so with several devices attached, which one is
        // picked is not predictable.
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            // only the first device found is used
            for (UsbDevice device : usbDevices.values()) {

                requestPermission(device);
                break;
            }
        } else {
            Log.d(TAG, "Nessun device connesso");
            LoggerWalkBy.appendTextToFile(context, "Nessun device connesso", LoggerWalkBy.MADDALENA_169_LOG);
        }
    }

    private void requestPermission(UsbDevice device) {
        PendingIntent permissionIntent;
        // From Android 12 a PendingIntent must state its mutability; FLAG_MUTABLE lets the system
        // add the device and grant extras, and setPackage makes the broadcast explicit as that
        // flag requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        usbManager.requestPermission(device, permissionIntent);
    }

    /**
     * Opens and configures the port, starts reading, then sends the walk-by command. If the port
     * cannot be created or opened, the connection is closed and serialDevice is left unusable, so
     * later writes in connectUsb169 depend on this having succeeded.
     */
    private void connectToDevice(UsbDevice device) {
        connection = usbManager.openDevice(device);
        serialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection);
        if (serialDevice != null) {
            if (serialDevice.open()) {
                serialDevice.setBaudRate(115200);
                serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                // The reader is registered before the first write, so the acknowledgement of the
                // walk-by command cannot be missed.
                serialDevice.read(mCallback);
                Log.d(TAG, "Pronto a ricevere");
                LoggerWalkBy.appendTextToFile(context, "Pronto a ricevere", LoggerWalkBy.MADDALENA_169_LOG);

                // usbConnected fires once the port is open, before any command has been
                // acknowledged.
                notifyMaddalena169usbConnected();

                // WALK BY DATA COMMAND
                Log.d(TAG, ">>> WalkBy Data Command");
                LoggerWalkBy.appendTextToFile(context, ">>> WalkBy Data Command", LoggerWalkBy.MADDALENA_169_LOG);

                writeDataStart(WALK_BY_DATA_COMMAND);
            } else {
                Log.d(TAG, "Device non raggiungibile");
                LoggerWalkBy.appendTextToFile(context, "Device non raggiungibile", LoggerWalkBy.MADDALENA_169_LOG);
                if (connection != null) {
                    connection.close();
                }
            }
        } else {
            Log.d(TAG, "Connessione fallita");
            LoggerWalkBy.appendTextToFile(context, "Connessione fallita", LoggerWalkBy.MADDALENA_169_LOG);
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Packs the bit string into bytes and writes them raw; serialDevice must already be open.
     */
    private void writeDataStart(String command) {
        byte[] bytesToSend = stringToBits(command);
        serialDevice.write(bytesToSend);
    }

    /**
     * Holds two buffers: messageConcat collects hex to look for acknowledgements, and
     * buildMessageString holds a partial data frame between reads.
     */
    UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        String messageConcat = "";
        String buildMessageString = "";

        @Override
        public void onReceivedData(byte[] data) {

            LogHelper logger = new LogHelper(context.getApplicationContext());
            logger.writeLog("onReceivedData <<< " + bytesToHex(data));
            Log.d(TAG, "<<< " + bytesToHex(data));
            LoggerWalkBy.appendTextToFile(context, "<<< " + bytesToHex(data), LoggerWalkBy.MADDALENA_169_LOG);

            // Hex keeps accumulating until an acknowledgement clears it, so a marker split across
            // two reads is still found.
            messageConcat = messageConcat + bytesToHex(data);

            // Each acknowledgement moves the handshake one step: the first sends the RF mode
            // command, the next marks RF mode on and reports the channel open, and one after that
            // marks the stop done and reports the channel closed.
            if (checkStartMessage()) {
                if (!walkByDataCommandOK) {
                    messageConcat = "";
                    walkByDataCommandOK = true;
                    Log.d(TAG, ">>> RF Mode Command");
                    logger.writeLog(">>> RF Mode Command " + bytesToHex(data));
                    LoggerWalkBy.appendTextToFile(context, ">>> RF Mode Command", LoggerWalkBy.MADDALENA_169_LOG);

                    writeDataStart(RF_MODE_COMMAND);
                } else if (!rfModeCommandOK) {
                    messageConcat = "";

                    rfModeCommandOK = true;
                    // Clearing rfModeCommandStop lets the next connectUsb169 call send the stop
                    // command.
                    rfModeCommandStop = false;
                    notifyMaddalena169usbChannelOpen();

                } else if (!rfModeCommandStop) {
                    messageConcat = "";

                    rfModeCommandStop = true;
                    rfModeCommandOK = false;
                    notifyMaddalena169usbChannelClosed();
                }
            } else {
                // Data that is not an acknowledgement is framed only while RF mode is active; any
                // exception from framing or decoding is printed and the chunk is dropped.
                if (rfModeCommandOK) {
                    try {
                        buildMessage(bytesToHex(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        // Searches the whole accumulated text rather than only the latest chunk.
        boolean checkStartMessage() {
            if (messageConcat.contains("FF030206F5")) {
                Log.d(TAG, "Command completed");
                LoggerWalkBy.appendTextToFile(context, "Command completed", LoggerWalkBy.MADDALENA_169_LOG);
                return true;
            } else {
                Log.d(TAG, "Command NOT completed");
                LoggerWalkBy.appendTextToFile(context, "Command NOT completed", LoggerWalkBy.MADDALENA_169_LOG);
                return false;
            }
        }

        // Frames can arrive split across reads. With nothing pending, a chunk of at least 8 hex
        // characters (a full header) is checked at once and a shorter one is held; with something
        // pending, the new chunk is appended and the whole buffer is checked again.
        void buildMessage(String message) {
            if (buildMessageString.isEmpty()) {
                if (message.length() >= 8) {
                    checkIfMaddalenaMessage(message);
                } else {
                    Log.d(TAG, "troppo corto");
                    LoggerWalkBy.appendTextToFile(context, "troppo corto", LoggerWalkBy.MADDALENA_169_LOG);
                    buildMessageString = message;
                }
            } else {
                buildMessageString = buildMessageString + message;
                checkIfMaddalenaMessage(buildMessageString);
            }
        }

        // The header is four bytes in hex: sync, length, device type and command. The length
        // counts the bytes after the first two, so a frame is (length + 2) * 2 hex characters; for
        // example a length byte "0A" gives 10 and a 24-character frame.
        void checkIfMaddalenaMessage(String message) {
            String syncChar = message.substring(0, 2);
            int messageLength = Integer.parseInt(message.substring(2, 4), 16);
            String deviceType = message.substring(4, 6);
            String cmd = message.substring(6, 8);

            if (syncChar.equals("FF") && deviceType.equals("02") && cmd.equals("30")) {
                int totalLength = (messageLength + 2) * 2;
                // On an exact fit the header, body and two-byte trailer are logged separately, the
                // buffer is cleared, and the frame is decoded.
                if (message.length() == totalLength) {
                    Log.d(TAG, "--------");
                    LoggerWalkBy.appendTextToFile(context, "--------", LoggerWalkBy.MADDALENA_169_LOG);

                    Log.d(TAG, message.substring(0, 8));
                    LoggerWalkBy.appendTextToFile(context, message.substring(0, 8), LoggerWalkBy.MADDALENA_169_LOG);

                    Log.d(TAG, message.substring(8, totalLength - 4));
                    LoggerWalkBy.appendTextToFile(context, message.substring(8, totalLength - 4), LoggerWalkBy.MADDALENA_169_LOG);

                    Log.d(TAG, message.substring(totalLength - 4, totalLength));
                    LoggerWalkBy.appendTextToFile(context, message.substring(totalLength - 4, totalLength), LoggerWalkBy.MADDALENA_169_LOG);

                    Log.d(TAG, "--------");
                    LoggerWalkBy.appendTextToFile(context, "--------", LoggerWalkBy.MADDALENA_169_LOG);

                    buildMessageString = "";

                    try {
                        startDecode(message);
                    } catch (DecodingException e) {
                        e.printStackTrace();
                    }
                } else if (message.length() > totalLength) {
                    Log.d(TAG, "non compatibile");
                    LoggerWalkBy.appendTextToFile(context, "non compatibile", LoggerWalkBy.MADDALENA_169_LOG);
                    String rest = message.substring(totalLength);
                    checkIfMaddalenaMessage(message.substring(0, totalLength));
                    buildMessageString = "";
                    buildMessage(rest);
                } else {
                    Log.d(TAG, "non completo");
                    LoggerWalkBy.appendTextToFile(context, "non completo", LoggerWalkBy.MADDALENA_169_LOG);

                    buildMessageString = message;
                }
            } else {
                Log.d(TAG, "non è un messaggio maddalena");
                LoggerWalkBy.appendTextToFile(context, "non è un messaggio maddalena", LoggerWalkBy.MADDALENA_169_LOG);
                buildMessageString = "";
            }
        }
    };

    /**
     * Character.forDigit yields lowercase digits; uppercasing lets the comparisons with "FF",
     * "02", "30" and the acknowledgement marker match. For example byte -1 gives v = 255 and "FF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = Character.forDigit(v >>> 4, 16);
            hexChars[j * 2 + 1] = Character.forDigit(v & 0x0F, 16);
        }
        return new String(hexChars).toUpperCase();
    }

    /**
     * The first character becomes the most significant bit of the first byte: "10000001" packs to
     * 0x81, and the nine characters "100000001" give two bytes, 0x80 and 0x80.
     */
    private static byte[] stringToBits(String bitString) {
        byte[] byteArray = new byte[(bitString.length() + 7) / 8];

        for (int i = 0; i < bitString.length(); i++) {
            if (bitString.charAt(i) == '1') {
                byteArray[i / 8] |= 1 << (7 - i % 8);
            }
        }
        return byteArray;
    }


    /**
     * Drops the 8-character header and the 4-character trailer; a 24-character frame yields
     * characters 8 to 19. Input of 10 characters or fewer gives an empty string.
     */
    private String substringMessage(String message) {
        String completeMessage = "";
        if (message != null && message.length() > 10) {
            completeMessage = message.substring(8, message.length() - 4);
            Log.d(TAG, "Substring :" + completeMessage);
            LoggerWalkBy.appendTextToFile(context, "Substring : " + completeMessage, LoggerWalkBy.MADDALENA_169_LOG);
        }
        return completeMessage;
    }

    // DECRIPTA IL MESSAGGIO.
    private void startDecode(String message) throws DecodingException {

        // Decodes the stripped payload to read the device id, then either reports the payload raw
        // (no keys, or no key for this id) or decrypts it into a field map.
        LogHelper logger = new LogHelper(context.getApplicationContext());
        logger.writeLog("Avvio decode");

        logger.writeLog("Original message");
        logger.writeLog(message);

        String originalMessage = message;
        message = substringMessage(message);

        logger.writeLog("Substringed message");
        logger.writeLog(message);


        final WMBusMessage telegram = WMBusMessage.decode169(HexUtils.hexToBytes(message));

        DecodeMaddalena169 decodeMaddalena169 = new DecodeMaddalena169();

        String matricolaRadio;

        // Converted to a String so it can be looked up in encryptionKey.
        matricolaRadio = "" + telegram.getSecondaryAddress().getDeviceId();

        if (encryptionKey == null || encryptionKey.size() <= 0) {
            logger.writeLog("encryptionKey è vuoto");
            // The raw path passes the stripped payload, not the full frame.
            notifyMaddalena169snifferMaddalena169(new Date(), message, matricolaRadio);
        } else {
            if (!encryptionKey.containsKey(matricolaRadio)) {
                logger.writeLog("no matricola radio");

                notifyMaddalena169snifferMaddalena169(new Date(), message, matricolaRadio);
            } else {
                // The parsed path runs only on Android 8.0 and later; on older versions a telegram
                // with a known key produces no callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    logger.writeLog("C'è tutto");
                    logger.writeLog(HexUtils.bytesToHex(encryptionKey.get(matricolaRadio)));

                    Map<String, String> map = decodeMaddalena169.decodeMessage(message, HexUtils.bytesToHex(encryptionKey.get(matricolaRadio)));
                    map.put("matricola_radio", matricolaRadio);
                    map.put("manufacturer", telegram.getSecondaryAddress().getManufacturerId());
                    // Formatted with the default locale and time zone, as dd/MM/yyyy-HH:mm:ss.
                    SimpleDateFormat DATA_SNIFFER_FORMAT = new SimpleDateFormat(DATETIMEFORMAT_SNIFFER);

                    map.put("rilevazione_date", DATA_SNIFFER_FORMAT.format(new Date()));
                    // raw_message keeps the full frame, header and trailer included.
                    map.put("raw_message", originalMessage);

                    notifyMaddalena169saveReadingParsed(map);
                }
            }
        }
    }


    @Override
    public void onDecryptionError(String string) {
    }

    public void registerMaddalena169Callback(Maddalena169Callback callback) {
        // Re-registering the same callback has no effect, since it is a map key.
        maddalena169CallbackObjectWeakHashMap.put(callback, null);
    }

    public void unregisterMaddalena169BTCallback(Maddalena169Callback callback) {
        maddalena169CallbackObjectWeakHashMap.remove(callback);
    }

    /**
     * Iterates a copy so that listeners may register or unregister while being notified; it.remove
     * empties only the copy and leaves registrations in place. The null check covers keys cleared
     * by garbage collection.
     */
    void notifyMaddalena169usbConnected() {
        @SuppressWarnings("unchecked")
        WeakHashMap<Maddalena169Callback, Object> tempMap = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<Maddalena169Callback, Object>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Maddalena169Callback, Object> item = it.next();
            if (item.getKey() != null) {
                item.getKey().usbConnected();
            }
            it.remove();
        }
    }

    /**
     * Reports that RF mode was acknowledged and frames will now be decoded.
     */
    void notifyMaddalena169usbChannelOpen() {
        @SuppressWarnings("unchecked")
        WeakHashMap<Maddalena169Callback, Object> tempMap = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<Maddalena169Callback, Object>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Maddalena169Callback, Object> item = it.next();
            if (item.getKey() != null) {
                item.getKey().usbChannelOpen();
            }
            it.remove();
        }
    }

    /**
     * Reports that the stop command was acknowledged.
     */
    void notifyMaddalena169usbChannelClosed() {
        @SuppressWarnings("unchecked")
        WeakHashMap<Maddalena169Callback, Object> tempMap = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<Maddalena169Callback, Object>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Maddalena169Callback, Object> item = it.next();
            if (item.getKey() != null) {
                item.getKey().usbChannelClosed();
            }
            it.remove();
        }
    }

    /**
     * Receives the stripped payload and the device id when no key applies.
     */
    void notifyMaddalena169snifferMaddalena169(Date data, String message, String matricolaRadio) {
        @SuppressWarnings("unchecked")
        WeakHashMap<Maddalena169Callback, Object> tempMap = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<Maddalena169Callback, Object>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Maddalena169Callback, Object> item = it.next();
            if (item.getKey() != null) {
                item.getKey().snifferMaddalena169(data, message, matricolaRadio);
            }
            it.remove();
        }
    }

    /**
     * Receives the decrypted fields plus device id, manufacturer, timestamp and full frame.
     */
    void notifyMaddalena169saveReadingParsed(Map<String, String> map) {
        @SuppressWarnings("unchecked")
        WeakHashMap<Maddalena169Callback, Object> tempMap = new WeakHashMap<>(maddalena169CallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<Maddalena169Callback, Object>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Maddalena169Callback, Object> item = it.next();
            if (item.getKey() != null) {
                item.getKey().saveReadingParsed(map);
            }
            it.remove();
        }
    }

    /**
     * Stores the map by reference, so later changes by the caller affect the following decodes.
     */
    public void setEncryptionKeys(Map<String, byte[]> encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
}
