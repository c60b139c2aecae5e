/*
 * Tests Bluetooth printing from a reading through PrinterActivity2. setUp seeds the office, sets
 * the print label of notice '01' to a template, and pairs one enabled device whose name matches
 * the user's printer setting. print() presses Print, captures the bytes written to the socket,
 * feeds back a status line, then saves and confirms. back() ends the printer screen and delivers
 * its result to the reading. One test saves a reading with a notice and checks the preview and the
 * bytes sent. The other prints the printer section's card with system_id 2 and checks its
 * formatted output and the card mark.
 */
package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingForm.*;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.content.ReadingContentPrinterFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentSegnalazioneFragment;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.reading.ReadingContext;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivity2Test {
    private Office office;

    @Before
    public void setUp() throws Exception {
        office = seed();
        // a regular reading leaves a notice; the paired printer is a Sewoo (system_id 0 of the sample)
        ActiveAndroid.getDatabase().execSQL("UPDATE segnalazioni SET print_label = ? WHERE codice = '01'",
                new Object[]{"Cliente [utente]\nMatricola [matricola]"});
        // Must equal the bonded device's name set just below, so the app picks that device.
        AppContext.UserSettings.deviceName = "SEWOO LK-P30";
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        Shadows.shadowOf(printer).setName("SEWOO LK-P30");
        // The adapter is enabled, and the single paired device is the only bonded one.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
    }

    @After
    public void tearDown() {
        close();
        office.server.stop();
    }

    /** The printer screen the reading started: its preview, and what the printer got on Print. */
    private static String print(ActivityController<PrinterActivity2> controller) throws Exception {
        PrinterActivity2 screen = controller.get();
        screen.findViewById(R.id.printer_button_print).performClick();
        // Reaches the private "helper" field of the screen and then its "mSocket" field by name,
        // so renaming either field breaks this step.
        BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "helper"), "mSocket");
        InputStream printed = Shadows.shadowOf(socket).getOutputStreamSink();
        // Reads only what has been written to the socket by the time Print returns.
        String bytes = new String(printed.readNBytes(printed.available()), StandardCharsets.US_ASCII);
        // the printer answers a status line
        Shadows.shadowOf(socket).getInputStreamFeeder().write("PRONTA\n".getBytes(StandardCharsets.US_ASCII));
        TextView status = screen.findViewById(R.id.status_value);
        // The screen shows the printer's reply in the status field, so the test idles until that
        // reply appears.
        Hub.waitFor(() -> status.getText().toString().equals("PRONTA"));
        screen.findViewById(R.id.printer_button_save).performClick();
        // Confirms the dialog that the save button opens.
        press(DialogInterface.BUTTON_POSITIVE);
        return bytes;
    }

    private static void back(ReadingActivity activity, ShadowActivity.IntentForResult request, ActivityController<PrinterActivity2> controller) {
        // The printer screen is torn down before its result reaches the reading, as when Android
        // returns to the caller.
        controller.pause().stop().destroy();
        Shadows.shadowOf(activity).receiveResult(request.intent, Shadows.shadowOf(controller.get()).getResultCode(),
                Shadows.shadowOf(controller.get()).getResultIntent());
        idle();
    }

    @Test
    public void noticeIsPrintedOnThePairedPrinterAndTheSaveGoesOn() throws Exception {
        ReadingActivity activity = open(1001);
        fill("1302");
        ((Spinner) section(ReadingContentSegnalazioneFragment.class, 0).getView().findViewById(R.id.contentReadSegnalazione)).setSelection(1);
        save(activity);
        // The save starts the printer screen for a result instead of finishing at once.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49001, request.requestCode);
        ActivityController<PrinterActivity2> controller = Robolectric.buildActivity(PrinterActivity2.class, request.intent).setup();
        assertEquals("Cliente Bianchi Giuseppe\nMatricola 16MA045123\n",
                ((TextView) controller.get().findViewById(R.id.printer_text)).getText().toString());
        // The preview's "\n" line breaks reach the printer as "\r\n".
        assertEquals("Cliente Bianchi Giuseppe\r\nMatricola 16MA045123\r\n", print(controller));
        back(activity, request, controller);
        // Once the result is back, the reading is stored as read, so the save went on after
        // printing.
        assertEquals("LET", stored(1001).stato);
    }

    @Test
    public void printerSectionPrintsTheCardInArgoxFormatAndMarksIt() throws Exception {
        // Every system row gets system_id 2 before the reading opens, which switches the output to
        // the format asserted below.
        ActiveAndroid.getDatabase().execSQL("UPDATE gea_system SET system_id = 2");
        ReadingActivity activity = open(1001);
        section(ReadingContentPrinterFragment.class, 0).getView().findViewById(R.id.contentReadPrintButton).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<PrinterActivity2> controller = Robolectric.buildActivity(PrinterActivity2.class, request.intent).setup();
        // the section's template: customer, full address, date and time
        String[] lines = ((TextView) controller.get().findViewById(R.id.printer_text)).getText().toString().split("\n");
        assertEquals("Bianchi Giuseppe", lines[0]);
        // Each preview line becomes its own field, and its first coordinate falls by 30 per line
        // (260, 230, 200). The label ends with "^PQ1,0,1,Y", then "^XZ" and "^XA" on new lines.
        assertEquals("^FO260,20^A0R,30,30^FD" + lines[0] + "^FS^FO230,20^A0R,30,30^FD" + lines[1]
                + "^FS^FO200,20^A0R,30,30^FD" + lines[2] + "^FS^PQ1,0,1,Y\n^XZ\n^XA", print(controller));
        back(activity, request, controller);
        // The reading that sent the card is marked with cartolina set to 1.
        assertEquals(1, ReadingContext.getCurrentLettura().cartolina);
    }
}
