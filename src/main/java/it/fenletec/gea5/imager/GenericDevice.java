package it.fenletec.gea5.imager;

import android.view.KeyEvent;

/**
 * A vendor barcode scanner, as ImagerScanner drives it; the device reports through its
 * GenericScannerListener.
 */
public interface GenericDevice {

    interface GenericScannerListener {
        void resultGenericScanner(String source, String codeType, String code);

        void startScannerFromTrigger(boolean success);

        void stoppedScanner();
    }

    boolean startScanner();

    boolean stopScanner();

    void setScannerMode(int mode);

    void setSoundMode(int mode);

    void onResume();

    void onPause();

    void onDestroy();

    boolean onKeyDown(int keyCode, KeyEvent event);
}
