/*
 * Handles the hex text from the radio in two phases. Until a start reply is seen, each chunk is
 * only tested for it. Once it is seen, the service begins its periodic requests, and each later
 * chunk is either logged as empty or passed to decryptMessage. resetCommunications goes back to
 * the first phase. createBtService supplies the service type that the cast in
 * checkCommunicationStarted relies on.
 */
package it.fenletec.walk_by.bluetooth.maddalena_arrow;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTCallback;
import it.fenletec.walk_by.bluetooth.BTReading;
import it.fenletec.walk_by.bluetooth.BTService;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.config.RadioModel;

public class MaddalenaArrowCollectReading extends BTReading {

    private boolean communicationStarted = false;

    public MaddalenaArrowCollectReading(BTCallback btCallback, RadioModel model, Context context) {
        super(model, btCallback, context);
    }

    @Override
    protected String removeSuffix(String readHex) {
        // Undoes byte stuffing: a 10 followed by 82, 83 or 90 becomes 02, 03 or 10. The
        // replacements work on the form with spaces, so a match always lines up with whole bytes.
        // For example, "10 82 05" becomes "02 05" and then "0205".
        return HexUtils.bytesToHexWithSpaces(HexUtils.hexToBytes(readHex))
                .replaceAll("10 82", "02")
                .replaceAll("10 83", "03")
                .replaceAll("10 90", "10")
                .replace(" ", "").replaceAll("", "");
    }

    @Override
    public void hexArrived(String readHex) {
        Log.i("DATA", readHex);
        // Once communicationStarted is set, it stays true until resetCommunications. Failed start
        // checks only log an error and leave the phase unchanged.
        if (!communicationStarted) {
            if (!checkCommunicationStarted(readHex)) {
                errorLog("Unexpected or corrupted message");
            }
        } else {
            if (isEmptyData(readHex)) {
                errorLog("No data from radio to process");
            } else {
                decryptMessage(readHex);
            }
        }
    }

    private boolean isEmptyData(String readHex) {
        return readHex.contains("");
    }

    private boolean checkCommunicationStarted(String readHex) {
        if (readHex.contains("")) {
            Log.i("ARROW", "Communication started");
            // The flag is set before beginDataRead, so replies to the periodic requests reach the
            // data branch. The cast needs btService to be the MaddalenaArrowCollectBTService built
            // by createBtService.
            communicationStarted = true;
            ((MaddalenaArrowCollectBTService) btService).beginDataRead();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void resetCommunications() {
        // Only the phase flag is cleared, so the next chunk is tested as a start reply again.
        communicationStarted = false;
    }

    @Override
    protected BTService createBtService(BluetoothDevice device, RadioModel model) {
        return new MaddalenaArrowCollectBTService(device, model.name());
    }
}
