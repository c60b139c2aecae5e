/*
 * Robolectric tests for the QR scan screen, opened the way the census list opens it to search by
 * code. The setup starts the scan from the pager and keeps both the pager and the scan intent.
 * Each test drives the scan screen and then passes its result back to the pager by hand through
 * receiveResult, checking what ends up in the search field. The decoder and torch are reached
 * through the barcode view, so no camera is needed.
 */
package it.fenletec.gea5.activities.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.puntiprese.Census;
import it.fenletec.gea5.activities.puntiprese.PuntiPagerActivity;

@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {
    /**
     * The pager that asked for the scan; results are delivered back to it.
     */
    private PuntiPagerActivity caller;
    /**
     * The intent the pager started, needed to match the result to its request.
     */
    private Intent scan;
    private ActivityController<QrCodeActivity> controller;

    /** The census list asks for a scan to search by code. */
    @Before
    public void setUp() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        Census.water();
        caller = Robolectric.buildActivity(PuntiPagerActivity.class).setup().get();
        caller.onSearchPresaOrErogazioneButtonClicked(null);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The pager asks for the scan with request code 40001, the code its result is matched
        // against.
        assertEquals(40001, started.requestCode);
        scan = started.intent;
        controller = Robolectric.buildActivity(QrCodeActivity.class, scan).setup();
    }

    @Test
    public void decodedCodeGoesBackToTheCaller() {
        DecoratedBarcodeView view = controller.get().findViewById(R.id.zxing_barcode_scanner);
        // The private callback field of the inner barcode view is read so a decoded result can be
        // injected without a camera frame.
        BarcodeCallback decoded = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        decoded.barcodeResult(new BarcodeResult(new Result("100001", null, null, BarcodeFormat.QR_CODE), null));

        ShadowActivity qr = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, qr.getResultCode());
        assertEquals("100001", qr.getResultIntent().getStringExtra("result"));
        // Forwarding the scan result to the pager puts the decoded code into its search field.
        shadowOf(caller).receiveResult(scan, qr.getResultCode(), qr.getResultIntent());
        assertEquals("100001", ((EditText) caller.findViewById(R.id.searchText)).getText().toString());
    }

    @Test
    public void firstFlashTapTurnsTheTorchOn() {
        DecoratedBarcodeView view = controller.get().findViewById(R.id.zxing_barcode_scanner);
        // The listener appends each torch event in order, so a single tap must yield exactly "on"
        // and not "onoff".
        final StringBuilder torch = new StringBuilder();
        view.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                torch.append("on");
            }

            @Override
            public void onTorchOff() {
                torch.append("off");
            }
        });
        controller.get().findViewById(R.id.flash_button).performClick();
        assertEquals("on", torch.toString());
    }

    @Test
    public void backWithoutACodeLeavesTheSearchAsItWas() {
        ((EditText) caller.findViewById(R.id.searchText)).setText("1000");
        // Leaving with back returns RESULT_CANCELED, and the pager keeps the "1000" already typed
        // rather than clearing it.
        controller.get().onBackPressed();
        ShadowActivity qr = shadowOf(controller.get());
        assertEquals(Activity.RESULT_CANCELED, qr.getResultCode());
        shadowOf(caller).receiveResult(scan, qr.getResultCode(), qr.getResultIntent());
        assertEquals("1000", ((EditText) caller.findViewById(R.id.searchText)).getText().toString());
    }
}
