/*
 * Runs a three-stage handshake on incoming hex replies. The first reply of the expected size gives
 * the firmware version and device type, sets gen3 here and in the service, and triggers the
 * receiver-mode command. The next 14-character reply starts the periodic data requests. After
 * that, only replies with the exact size and command byte for the device generation are decoded.
 */
package it.fenletec.walk_by.bluetooth.mbwblue;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTCallback;
import it.fenletec.walk_by.bluetooth.BTReading;
import it.fenletec.walk_by.bluetooth.BTService;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.config.RadioModel;

public class MbwblueReading extends BTReading {

    /**
     * gen3 keeps its earlier value when the type byte matches none of the switch cases, since
     * there is no default.
     */
    public boolean gen3;
    public String fwVersion, devType;
    private boolean fwInfoReceived = false;
    private boolean receiverModeSent = false;

    public MbwblueReading(BTCallback btCallback, RadioModel model, Context context) {
        super(model, btCallback, context);
    }

    @Override
    protected String removeSuffix(String readHex) {
        return readHex.replace("", "");
    }

    @Override
    public void hexArrived(String readHex) {
        Log.i("DATA", readHex);
        // The flags only move forward, so each reply is tested against the current stage alone. A
        // failed test logs an error and leaves the stage as it was.
        if (!fwInfoReceived) {
            if (!checkFWInfoReceived(readHex)) {
                errorLog("Unexpected or corrupted message");
            }
        } else if (!receiverModeSent) {
            if (!checkReceiverModeReceived(readHex)) {
                errorLog("Unexpected or corrupted message");
            }
        } else {
            receiveData(readHex);
        }
    }

    private void receiveData(String readHex) {
        try {
            if (gen3) {
                // 592 hex characters is a 296-byte frame. "4000" at character 6 means byte 3 is
                // 0x40, the gen3 request byte, and byte 4 is 0x00.
                if (readHex.length() == 592 && readHex.startsWith("") &&
                        readHex.startsWith("4000", 6)) {
                    decryptMessage(readHex);
                }
            } else {
                // 510 characters is a 255-byte frame. Byte 3 must be 0x10 and byte 4 must not be
                // 0xFF. Frames that fail these checks are dropped without a log.
                if (readHex.length() == 510 && readHex.startsWith("")
                        && readHex.startsWith("10", 6)
                        && !readHex.startsWith("FF", 8)) {
                    decryptMessage(readHex);
                }
            }
        } catch (Exception e) {
            errorLog(e.getMessage());
            e.printStackTrace();
        }
    }

    private boolean checkFWInfoReceived(String readHex) {
        try {
            // 22 hex characters is an 11-byte reply. Bytes 4 to 7 are ASCII firmware digits with a
            // dot inserted after the first. For example, 0x31 0x30 0x32 0x33 gives "1.023".
            if (readHex.length() == 22 && readHex.startsWith("")) {
                char[] fwChar = new char[5];
                byte[] byteArray = HexUtils.hexToBytes(readHex);
                fwChar[0] = (char) byteArray[4];
                fwChar[1] = (char) 0x2e;
                fwChar[2] = (char) byteArray[5];
                fwChar[3] = (char) byteArray[6];
                fwChar[4] = (char) byteArray[7];
                fwVersion = String.valueOf(fwChar);
                // Byte 8 is the type code. 0x58 and 0x59 mark gen3, and the other listed codes do
                // not.
                switch (byteArray[8]) {
                    case (byte) 0x50:
                        devType = "";
                        gen3 = false;
                        break;
                    case (byte) 0x51:
                        devType = "";
                        gen3 = false;
                        break;
                    case (byte) 0x54:
                        devType = "";
                        gen3 = false;
                        break;
                    case (byte) 0x55:
                        devType = "";
                        gen3 = false;
                        break;
                    case (byte) 0x58:
                        devType = "";
                        gen3 = true;
                        break;
                    case (byte) 0x59:
                        devType = "";
                        gen3 = true;
                        break;
                }
                ((MbwblueBTService) btService).setupGen3(gen3);
                Log.i("", "Device Type: " + devType
                        + "; Gen 3: " + (gen3 ? "yes" : "") + "; FW version: " + fwVersion + ";");
                // The service learns gen3 before receiver mode is requested. Setting the flag here
                // sends the reply to that command to checkReceiverModeReceived.
                fwInfoReceived = true;
                ((MbwblueBTService) btService).sendReceiverMode();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception while parsing is printed and treated as a reply that was not received.
            e.printStackTrace();
        }
        return false;
    }

    private boolean checkReceiverModeReceived(String readHex) {
        // Only the length is checked, so any 14-character (7-byte) reply counts as the
        // acknowledgement and starts data requests.
        if (readHex.length() == 14) {
            receiverModeSent = true;
            ((MbwblueBTService) btService).beginDataRead();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void resetCommunications() {
        // Restarts the handshake at the firmware-info stage. gen3, fwVersion and devType keep
        // their values until the next info reply.
        fwInfoReceived = false;
        receiverModeSent = false;
    }

    @Override
    protected BTService createBtService(BluetoothDevice device, RadioModel model) {
        return new MbwblueBTService(device, model.name());
    }
}
