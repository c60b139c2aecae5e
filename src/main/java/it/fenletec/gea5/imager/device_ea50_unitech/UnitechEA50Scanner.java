/*
 * Wraps the device ScanManager behind GenericDevice so that a key press starts decoding and each
 * decoded result, delivered as a broadcast, reaches the listener as a string. onResume registers
 * the inner receiver for the action name read from the scanner's parameters, or for a default
 * action when none is set. onPause unregisters that receiver and stops the scanner, so each
 * onPause must follow an onResume. Every result also triggers a short vibration.
 */
package it.fenletec.gea5.imager.device_ea50_unitech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import it.fenletec.gea5.imager.GenericDevice;

public class UnitechEA50Scanner implements GenericDevice {

    private final ScanManager scanManager;
    private boolean isScaning = false;

    private Context context;

    private GenericDevice.GenericScannerListener listener = null;

    public UnitechEA50Scanner(GenericDevice.GenericScannerListener listener, Context context) {
        this.listener = listener;
        this.context = context;

        // The vibrator is looked up by its service name here and used only by the receiver, which
        // buzzes for 100 ms on every result.
        mVibrator = (Vibrator) context.getSystemService("vibrator");
        scanManager = new ScanManager();
    }


    public GenericDevice.GenericScannerListener getListener() {
        return listener;
    }

    public void setListener(GenericDevice.GenericScannerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean startScanner() {
        // Any decode still running is stopped before a new one starts; the scanner is then opened
        // and switched to output mode 0. The method always returns true because no ScanManager
        // status is checked.
        scanManager.stopDecode();
        scanManager.startDecode();
        scanManager.openScanner();
        scanManager.switchOutputMode( 0);
        isScaning = true;
        return true;
    }

    @Override
    public boolean stopScanner() {
        scanManager.stopDecode();
        scanManager.closeScanner();

        isScaning = false;
        return true;
    }

    @Override
    public void setScannerMode(int mode) {

    }

    @Override
    public void setSoundMode(int mode) {

    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        // parameter ids of the broadcast action name and of the data tag
        int[] idbuf = new int[]{200000, 200002};
        // Only value_buf[0], the value for the first id, is used; the receiver reads its data from
        // fixed extra keys.
        String[] value_buf = scanManager.getParameterString(idbuf);
        // A null array, a null first entry or an empty name all fall back to the default decode
        // action.
        if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
            filter.addAction(value_buf[0]);
        } else {
            filter.addAction("android.intent.ACTION_DECODE_DATA");
        }
        context.registerReceiver(scanReciever, filter);
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // this relies on onResume having run first.
        context.unregisterReceiver(scanReciever);
        stopScanner();
    }

    @Override
    public void onDestroy() {

    }

    //gestione dei tasti nei terminali unitech
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        Log.i("UNITECH", "onKeyDown: keycode:" + keyCode + " keyEvent: " + keyEvent.toString());

        // Only these two key codes start a scan, and the method then returns startScanner's
        // result, which is always true; every other key returns false and is not consumed.
        switch (keyCode) {
            case 520:
            case 521:
                return startScanner();
        }


        return false;
    }

    private final BroadcastReceiver scanReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            isScaning = false;

            mVibrator.vibrate(100);

            byte[] barcode = intent.getByteArrayExtra("barcode");
            int barcodeLen = intent.getIntExtra("length", 0);
            // The string is built from the first length bytes using the platform default charset,
            // so length 8 keeps bytes 0 to 7; a missing length extra defaults to 0 and gives an
            // empty string.
            String barcodeStr = new String(barcode, 0, barcodeLen);


            // The first two arguments are empty strings because no symbology identifiers are read
            // from the broadcast.
            if (listener != null)
                listener.resultGenericScanner("", "", barcodeStr);
        }

    };


    private final Vibrator mVibrator;


}
