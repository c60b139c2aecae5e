/*
 * Rebuilds whole messages from a stream of hex chunks. Chunks pile up in totalMessage until a
 * start marker is found and stripped. After that, the buffer is cut at each "1668" separator. A
 * piece whose length matches its own leading length byte goes to decryptMessage, and one that does
 * not stays in totalMessage, to be completed by later chunks.
 */
package it.fenletec.walk_by.bluetooth.maddalena_unico;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTCallback;
import it.fenletec.walk_by.bluetooth.BTReading;
import it.fenletec.walk_by.bluetooth.BTService;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.config.RadioModel;

public class MaddalenaUnicoReading extends BTReading {

    private boolean isStreamingStarted = false;
    private String totalMessage = "";

    public MaddalenaUnicoReading(BTCallback btCallback, RadioModel model, Context context) {
        super(model, btCallback, context);
    }

    private String checkStartStream(String readHex) {
        try {
            // The marker is only tested once there are more than 24 hex characters, so a start
            // sequence split across chunks is retried as more text arrives. replace strips every
            // occurrence, not just the leading one.
            if (readHex.length() > 24 && readHex.startsWith("")) {
                Log.i("UNICO", "Stream started");
                readHex = readHex.replace("", "");
                isStreamingStarted = true;
                return readHex;
            } else {
                return readHex;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return readHex;
        }
    }

    @Override
    protected String removeSuffix(String readHex) {
        return readHex;
    }

    @Override
    public void hexArrived(String readHex) {
        Log.i("DATA", readHex);
        totalMessage = totalMessage + readHex;
        if (!isStreamingStarted) {
            totalMessage = checkStartStream(totalMessage);
        }
        if (isStreamingStarted) {
            try {
                // split drops the separators. totalMessage ends up holding the last piece that
                // failed the length check.
                String[] messages = totalMessage.split("1668");
                totalMessage = "";
                for (String msg : messages) {
                    int totalLength = getMessageLength(msg);
                    // Pieces longer than expected are kept too. For example, a piece starting "03"
                    // must be exactly 8 characters to be decoded.
                    if (msg.length() == totalLength) {
                        decryptMessage(msg);
                    } else {
                        totalMessage = msg;
                    }
                }
            } catch (Exception e) {
                errorLog(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void resetCommunications() {

    }

    // The first byte holds the payload length; result is in hex characters
    private int getMessageLength(String msg) {
        int msgLengthInt = 0;
        if (msg != null && msg.length() >= 2) {
            byte[] bytes = HexUtils.hexToBytes(msg);
            byte msgLengthByte = bytes[0];
            byte[] lengthArray = new byte[]{msgLengthByte};
            String length = HexUtils.bytesToHex(lengthArray);
            // Reading the byte back from its hex text gives its value, and adding 1 counts the
            // length byte itself. For example, a first byte of 05 gives 6 bytes, returned as 12
            // characters. Null or one-character input gives 0.
            msgLengthInt = Integer.parseInt(length, 16) + 1;
        }
        return msgLengthInt * 2;
    }

    @Override
    protected BTService createBtService(BluetoothDevice device, RadioModel model) {
        return new MaddalenaUnicoBTService(device, model.name());
    }

}
