/*
 * Sends request frames to a Bluetooth radio through the inherited write. initCommunication resets
 * the radio cache once. beginDataRead sends one request right away and then one every second on
 * the Android main thread, keeping the timer subscription in the inherited compositeDisposable.
 */
package it.fenletec.walk_by.bluetooth.maddalena_arrow;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.walk_by.bluetooth.BTService;

import java.util.concurrent.TimeUnit;

public class MaddalenaArrowCollectBTService extends BTService {

    public MaddalenaArrowCollectBTService(BluetoothDevice device, String originMessageReadableName) {
        super(device, originMessageReadableName);
    }

    @Override
    protected void initCommunication() {
        resetRadioCache();
    }

    private void resetRadioCache() {
        sendMessage(new byte[]{});
        Log.i(TAG, "RESET CACHE");
    }

    public void beginDataRead() {
        askWMBusMessages();
        // The subscription goes into the inherited field so the base class can reach it. Each call
        // replaces that field with a fresh container.
        compositeDisposable = new CompositeDisposable();
        // interval first fires after one second, so with the direct call above, requests go out at
        // 0 s, 1 s, 2 s and so on. timeInterval only wraps each tick, and the lambda ignores its
        // value.
        compositeDisposable.add(Observable.interval(1, TimeUnit.SECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(num -> askWMBusMessages())
        );
    }

    private void askWMBusMessages() {
        sendMessage(new byte[]{});
        Log.i(TAG, "REQUEST INFO MADDALENA");
    }

    public void sendMessage(byte[] data) {

        // Builds a lowercase hex dump with spaces, padding each byte to two digits, before the raw
        // bytes are written unchanged.
        StringBuilder messageHex = new StringBuilder();
        for (byte dataByte : data) {
            // Masking with 0xFF turns the signed byte into 0..255, so -1 gives "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(0xFF & dataByte);
            if (hex.length() == 1) {
                // could use a for loop, but we're only dealing with a single byte
                messageHex.append('0');
            }
            messageHex.append(hex).append(" ");
        }

        write(data);
    }

    /**
     * Gives the value that brings the unsigned byte sum of messageType and dataField up to 256.
     * For example, bytes 0x01 and 0x02 sum to 3 and give 253. No modulo is taken, so sums above
     * 256 give negative results.
     */
    private static int calculateCRC(byte[] messageType, byte[] dataField) {
        int checkSum = 0;
        for (byte b : messageType) {
            checkSum += b & 0xFF;
        }
        for (byte b : dataField) {
            checkSum += b & 0xFF;
        }
        return 256 - checkSum;
    }
}
