/*
 * Builds fixed-format command frames, fills their last two bytes with a table-driven CRC, and
 * writes them. MbwblueReading drives the order: requestDeviceInfo through initCommunication, then
 * setupGen3 and sendReceiverMode, then beginDataRead. After that, a data request goes out at once
 * and then every second on the main thread, and gen3 picks its command byte.
 */
package it.fenletec.walk_by.bluetooth.mbwblue;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.walk_by.bluetooth.BTService;

import java.util.concurrent.TimeUnit;

public class MbwblueBTService extends BTService {

    /**
     * Set through setupGen3 before beginDataRead, and read by requestData on every tick.
     */
    private boolean gen3 = false;

    private static final int[] crcTable = {};

    public MbwblueBTService(BluetoothDevice device, String originMessageReadableName) {
        super(device, originMessageReadableName);
    }

    public void setupGen3(boolean gen3) {
        this.gen3 = gen3;
    }

    @Override
    protected void initCommunication() {
        requestDeviceInfo();
    }

    public void requestDeviceInfo() {
        // The two trailing zeros are slots that addCRC overwrites. The third byte equals the frame
        // length: 6 here and 7 in sendReceiverMode.
        byte[] mes = new byte[]{1, (byte) 0xfe, 6, 9, 0, 0};
        bufferWrite(mes);
        Log.i(TAG, "INIT COMMUNICATIONS");
    }

    public void sendReceiverMode() {
        byte[] mes = new byte[]{1, (byte) 0xfe, 7, 21, 0, 0, 0};
        bufferWrite(mes);
        Log.i(TAG, "SEND RECEIVER MODE");
    }

    public void beginDataRead() {
        requestData();
        compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(Observable.interval(1, TimeUnit.SECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(num -> requestData()));
    }

    public void requestData() {
        // MbwblueReading checks the same value as byte 3 of data replies.
        byte dataByte = gen3 ? (byte) 0x40 : (byte) 0x10;
        byte[] mes = new byte[]{1, (byte) 0xfe, 6, dataByte, 0, 0};
        bufferWrite(mes);
        Log.i(TAG, "REQUEST INFO");
    }

    private void bufferWrite(byte[] message) {
        // addCRC changes the array in place, so the CRC has to be filled in before the write.
        addCRC(message);
        write(message);
    }

    // Table-driven CRC over all but the last two bytes, stored big-endian in those two bytes
    private static void addCRC(byte[] message) {
        int CRCSum = 0;
        int DummyInt;
        for (int i = 0; i < message.length - 2; i++) {
            DummyInt = ((int) message[i]);
            // A negative signed byte becomes 0..255; for example, (byte) 0xfe, read as -2, becomes
            // 254. This keeps the table index within 0..255.
            if (DummyInt < 0) DummyInt += 256;
            // Shifts the running value left one byte, keeping 16 bits. It then XORs in the table
            // entry chosen by the old high byte XOR the new byte.
            CRCSum = (CRCSum << 8 & 0xff00) ^ crcTable[((CRCSum >> 8) & 0xff) ^ DummyInt];
        }
        message[message.length - 2] = (byte) ((CRCSum >> 8) & 0xff);
        message[message.length - 1] = (byte) (CRCSum & 0xff);
    }
}
