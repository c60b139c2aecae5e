/*
 * Puts a device-specific barcode imager behind one listener interface. The constructor picks the
 * driver from the build manufacturer and model. Start, stop, mode, lifecycle and key calls are
 * forwarded to that driver, which reports back through the GenericScannerListener callbacks; these
 * update mIsScanning and relay to the ImagerScannerListener. On unrecognized hardware there is no
 * driver: the forwarding methods do nothing and onKeyDown returns false.
 */
package it.fenletec.gea5.imager;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import it.fenletec.gea5.imager.device_ea50_unitech.UnitechEA50Scanner;
import it.fenletec.gea5.imager.device_honeywell.HoneyImageScanner;

public class ImagerScanner implements GenericDevice.GenericScannerListener {

    private Context mContext;
    /**
     * True while a scan is active. It is set from the start and stop results and from the driver
     * callbacks.
     */
    public boolean mIsScanning = false;
    public ImagerScannerListener mListener;
    private final GenericDevice mDevice;

    public interface ImagerScannerListener
    {
        void scannerStarted(boolean success);
        void scannerStopped(boolean success);
        void scannerResult(String source, String codeType, String code);
    }

    public ImagerScanner(Context context, ImagerScannerListener listener) {
        this.mContext = context;
        this.mListener = listener;

        int device = -1;
        // The key is MANUFACTURER.MODEL. Only the two exact strings below select a driver; any
        // other device leaves device at -1 and mDevice null.
        String manufacturer = Build.MANUFACTURER + "." + Build.MODEL;
        switch (manufacturer) {
            case "Honeywell.EDA70":
                device = 0;
                break;
            case "QUALCOMM.EA500":
                device = 1;
                break;
        }

        switch (device) {
            case 0:
                mDevice = new HoneyImageScanner(this, mContext);
                break;
            case 1:
                mDevice = new UnitechEA50Scanner(this, mContext);
                break;
            default:
                mDevice = null;
                break;
        }
    }

    /**
     * The listener hears the driver's start result. With no driver it is not notified at all.
     */
    public void startScanner() {
        if (mDevice != null) {
            mIsScanning = mDevice.startScanner();

            if (mListener != null)
                mListener.scannerStarted(mIsScanning);
        } else {
            if (mDevice != null) {
                mIsScanning = mDevice.startScanner();

                if (mListener != null)
                    mListener.scannerStarted(mIsScanning);
            }
        }
    }

    public void stopScanner() {
        if (mDevice != null) {
            // The stop result is passed on as the listener's success flag. True clears
            // mIsScanning; false leaves it true.
            mIsScanning = !mDevice.stopScanner();

            if (mListener != null)
                mListener.scannerStopped(!mIsScanning);
        }
    }

    public void setScannerMode(int mode)
    {
        if (mDevice != null)
            mDevice.setScannerMode(mode);
    }

    @Override
    public void resultGenericScanner(String source, String codeType, String code) {
        if (mListener != null)
            mListener.scannerResult(source, codeType, code);
    }

    @Override
    public void startScannerFromTrigger(boolean success) {
        // A hardware-trigger start always marks scanning active, whatever success value the driver
        // passes on to the listener.
        mIsScanning = true;
        if (mListener != null)
            mListener.scannerStarted(success);
    }

    @Override
    public void stoppedScanner() {
        mIsScanning = false;
        if (mListener != null)
            mListener.scannerStopped(true);
    }

    public void onDestroy() {
        if (mDevice != null) {
            mDevice.onDestroy();
        }
    }

    public void onPause() {
        if (mDevice != null) {
            mDevice.onPause();
        }
    }

    public void onResume() {
        if (mDevice != null) {
            mDevice.onResume();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns false without a driver, so the key event is left for normal handling.
        return mDevice != null && mDevice.onKeyDown(keyCode, event);
    }
}
