/*
 * Drives a Honeywell imager through the AIDC library behind GenericDevice. The manager is created
 * asynchronously, and only its callback creates the reader and calls initBarcode. initBarcode
 * claims the reader, registers this object for barcode and trigger events, hands trigger control
 * to the app and applies the symbology settings. Until that callback runs, mBarcodeReader is null
 * and every method that touches it does nothing. Scan keys toggle scanning through isScanning. A
 * successful read stops scanning before its aim id, code id and data are forwarded, while a failed
 * read forwards three nulls. onPause releases the claim, onResume takes it again, and onDestroy
 * unregisters the listeners and closes the reader and the manager.
 */
package it.fenletec.gea5.imager.device_honeywell;

import android.content.Context;
import android.view.KeyEvent;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import it.fenletec.gea5.imager.GenericDevice;

import java.util.HashMap;
import java.util.Map;

public class HoneyImageScanner implements GenericDevice, BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

    private AidcManager mManager;
    private BarcodeReader mBarcodeReader;
    private GenericDevice.GenericScannerListener mListener;

    private boolean isScanning = false;

    public HoneyImageScanner(GenericDevice.GenericScannerListener listener, Context ctx) {

        mListener = listener;

        // create returns before the callback runs, so mManager and mBarcodeReader are set some
        // time after the constructor finishes.
        AidcManager.create(ctx, new AidcManager.CreatedCallback() {

            @Override
            public void onCreated(AidcManager aidcManager) {
                mManager = aidcManager;
                mBarcodeReader = mManager.createBarcodeReader();

                initBarcode();
            }
        });
    }

    public void initBarcode() {

        if (mBarcodeReader != null) {

            // register bar code event
            try {
                // A failed claim is only printed and setup continues, so a later startScanner can
                // hit ScannerNotClaimedException and return false.
                mBarcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
            }

            mBarcodeReader.addBarcodeListener(this);
            try {
                // In client control mode the app, not the reader, decides when to scan, which is
                // why startScanner and stopScanner call decode themselves; an unsupported property
                // is silently ignored.
                mBarcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");

            } catch (UnsupportedPropertyException e) {
            }
            mBarcodeReader.addTriggerListener(this);

            setBarcodeProperties();
        }

    }

    /**
     * Sets the barcode symbology configuration
     */
    private void setBarcodeProperties() {
        // All settings are collected in one map and applied with a single setProperties call once
        // the reader exists and has been claimed.
        Map<String, Object> properties = new HashMap<String, Object>();

        // Set Symbologies On/Off
        properties.put("DEC_DATAMATRIX_ENABLED", true);
        properties.put("DEC_EAN13_ENABLED", false);
        properties.put("DEC_CODE128_ENABLED", true);
        properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_WINDOW_MODE", true);

        properties.put("NTF_BAD_READ_ENABLED", true);

        // Apply the settings
        if (mBarcodeReader != null) {
            mBarcodeReader.setProperties(properties);
        }
    }


    @Override
    public boolean startScanner() {

        try {

            // With no reader yet, the method returns true without scanning and isScanning stays
            // false.
            if (mBarcodeReader != null) {

                mBarcodeReader.aim(true);
                try {
                    mBarcodeReader.setProperty("NTF_VIBRATE_ENABLED", true);
                    // The reader is told to time out automatic triggering after 3000 ms, and to
                    // vibrate on a read.
                    mBarcodeReader.setProperty("TRIG_AUTO_MODE_TIMEOUT", 3000);
                } catch (UnsupportedPropertyException e) {
                    e.printStackTrace();
                }
                // Decoding starts only after aiming is on and the properties are set, and the LED
                // is switched on after decoding starts.
                mBarcodeReader.decode(true);

                // turn on the LED
                mBarcodeReader.light(true);
                isScanning = true;

            }
        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
            return false;
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean stopScanner() {
        try {
            // If decode, light or aim throws, control jumps past the line that clears isScanning,
            // so the flag keeps its old value; the method still returns true.
            if (mBarcodeReader != null) {
                mBarcodeReader.decode(false);
                mBarcodeReader.light(false);
                mBarcodeReader.aim(false);
            }

            isScanning = false;
        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
        }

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
        if (mBarcodeReader != null) {
            try {
                // This takes back the claim that onPause released, so barcode events resume.
                mBarcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        if (mBarcodeReader != null) {

            // release the scanner claim so we don't get any scanner
            // notifications while paused.
            mBarcodeReader.release();
        }
    }

    @Override
    public void onDestroy() {

        if (mBarcodeReader != null) {

            // unregister barcode event listener honeywell interface
            mBarcodeReader.removeBarcodeListener(this);

            // unregister trigger state change listener
            mBarcodeReader.removeTriggerListener(this);

            mBarcodeReader.close();
            // Setting the reader to null makes every later call a no-op; mManager is closed but
            // keeps its reference.
            mBarcodeReader = null;
        }

        if (mManager != null) {
            mManager.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {


        // These key codes all toggle scanning, and the method always returns false, so the key
        // event is never consumed.
        switch (keyCode) {
            case 0:
            case 87:
            case 88:

                try {

                    //when scanning button is pressed
                    if (mBarcodeReader != null && isScanning) {

                        isScanning = false;
                        stopScanner();

                        mListener.stoppedScanner();

                    } else {
                        // startScanner's result is ignored, so the listener is notified even when
                        // no reader exists yet.
                        startScanner();
                        mListener.startScannerFromTrigger(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        return false;
    }

    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
        if (mListener != null) {
            // Scanning is stopped before the result is delivered, which clears isScanning so the
            // next key press starts a fresh scan.
            stopScanner();
            mListener.resultGenericScanner(barcodeReadEvent.getAimId(), barcodeReadEvent.getCodeId(), barcodeReadEvent.getBarcodeData());
        }
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        if (mListener != null) {
            // A failed read is reported as three nulls, and scanning is not stopped here.
            mListener.resultGenericScanner(null, null, null);
        }
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
    }

}
