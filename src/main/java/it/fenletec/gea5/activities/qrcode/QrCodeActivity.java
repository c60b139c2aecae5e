/*
 * Scans a barcode with the camera and returns its decoded text to the calling activity in the
 * "result" extra with RESULT_OK, then closes. onCreate starts continuous decoding and wires the
 * flash button to toggleFlash. onResume and onPause start and stop the scanner view with the
 * activity lifecycle. isFlashOn records the torch state that toggleFlash last set.
 */
package it.fenletec.gea5.activities.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;

import java.util.List;

public class QrCodeActivity extends BaseActivity {
    private DecoratedBarcodeView barcodeView;
    /**
     * Starts false, so the first tap turns the torch on; each tap inverts it.
     */
    private boolean isFlashOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        LogHelper.logActivityNavigation(QrCodeActivity.class);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        ImageButton flashButton = (ImageButton) findViewById(R.id.flash_button);

        // Continuous decoding can report more than one result, but finish() after the first
        // non-null one means the caller receives only the first scanned text.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (result != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("result", result.getText());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
    }

    private void toggleFlash() {
        isFlashOn = !isFlashOn;

        if (isFlashOn)
            barcodeView.setTorchOn();
        else
            barcodeView.setTorchOff();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner runs only between resume and pause, so it is started again each time the
        // activity returns to the foreground.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
