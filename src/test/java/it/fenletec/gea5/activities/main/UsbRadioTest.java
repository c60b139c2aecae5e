package it.fenletec.gea5.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Button;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.felhr.usbserial.UsbSerialDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.rest.tasks.SnifferTask;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.wmbus.HexUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** The 169 MHz USB radio from the main menu's USB button. */
@RunWith(RobolectricTestRunner.class)
public class UsbRadioTest extends MenuWithReadings {
    private static final String ACK = "FF030206F5";
    // serial 12345678 (reading 1003), mode 8 with its key: error_flags 5, portata_base 12345 l
    private static final String FRAME = "FF4202303D4424347856341201077B010010000500621F4A3F4FB8EF8A3D4F0A85104672CD6BFABC6EAC9F8903409E01B1B46E14173C71E8C87C204405BFAABBCCDD007A";
    // serial 07654321 (reading 1004 keeps it as 7654321, same key): no volume record
    private static final String NO_VOLUME = "FF3B0230364424342143650701077B01001000050030876799AB4CCC677CCD123DF2C4C44E9CA1A1B5AA11E38B9EF19DD882B41A379321AABBCCDD007A";
    // the same with portata_base 6200000 l and the previous month-end total 6000000 l
    private static final String WITH_TOTAL = "FF490230444424342143650701077B01001000050030876799AB4CCC677CCD123DF2C4C44E9CA1A1B5AA11E38B9EF19DD882B41A37932140D21C9892F1D26633EA79D4D78EAABBCCDD007A";
    private UsbSerialDevice serial;

    /**
     * Reading 1004 gets a 7-digit radio serial; the office has closed the work, so each sync
     * starts the readings afresh.
     */
    @Override
    protected void beforeSync() throws Exception {
        Path letture = office.data.resolve("letture.json");
        Files.writeString(letture, Files.readString(letture).replace("\"id\": 1004,",
                "\"id\": 1004, \"matricola_radio\": \"7654321\", \"chiave_decriptazione\": \"000102030405060708090A0B0C0D0E0F\","));
        Path letturisti = office.data.resolve("letturisti.json");
        Files.writeString(letturisti, Files.readString(letturisti).replace("\"fine_lavorazione\": 0", "\"fine_lavorazione\": 1"));
    }

    /** The 169 MHz radio needs none: the main menu starts with no Remote Config value set. */
    @Override
    protected Map<String, Object> remoteConfig() {
        return Map.of();
    }

    @After
    public void unplug() {
        UsbSerialDevice.peer = null;
    }

    /** Plugs the radio in (it acknowledges every command) and presses the USB button. */
    private Button openChannel() {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        shadowOf((UsbManager) menu.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbSerialDevice.peer = (dev, data) -> {
            serial = dev;
            dev.receive(HexUtils.hexToBytes(ACK));
        };
        Button usb = menu.findViewById(R.id.usb_button);
        usb.performClick();
        // the user allows the app to use the device
        menu.sendBroadcast(new Intent("it.fenletec.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals("RICEZIONE USB ATTIVA, CLICCA PER DISATTIVARE", usb.getText().toString());
        return usb;
    }

    @Test
    public void frameWithKnownKeyBecomesASavedReading() {
        Button usb = openChannel();
        serial.receive(HexUtils.hexToBytes(FRAME.substring(0, 60)));
        serial.receive(HexUtils.hexToBytes(FRAME.substring(60)));

        assertEquals("LET", reading(1003).stato);
        LetturaRilevazione rilevazione = new Select().from(LetturaRilevazione.class).where("let_lettura_id = ?", 1003).executeSingle();
        assertEquals("12", rilevazione.lettura);
        RadioDato flags = new Select().from(RadioDato.class).where("chiave = ?", "error_flags").executeSingle();
        assertEquals(1003, flags.lettura_id);
        assertEquals("Battery low, Backflow", flags.descrizione);
        assertEquals(2, new Select().from(RadioDato.class).where("chiave = ?", "ERROR_APP").count());
        assertEquals("12345", ((RadioDato) new Select().from(RadioDato.class).where("chiave = ?", "portata_base").executeSingle()).valore);

        usb.performClick();
        assertEquals("RICEZIONE USB SPENTA, CLICCA PER ATTIVARE", usb.getText().toString());
    }

    @Test
    public void frameReachingTheOpenReadingsHubIsSaved() {
        openChannel();
        // the reader goes to the readings (the menu's button starts the hub with no extras)
        controller.pause().stop();
        Robolectric.buildActivity(ViewPagerActivity.class).setup();
        idle();
        serial.receive(HexUtils.hexToBytes(FRAME));

        assertEquals("LET", reading(1003).stato);
    }

    @Test
    public void frameWithoutKeyIsSniffedAndCounted() {
        openChannel();
        // the same frame from meter 87654321, which no reading has (kept: the default limit applies)
        String unknown = FRAME.replace("78563412", "21436587");
        serial.receive(HexUtils.hexToBytes(unknown));

        Sniffer sniffed = new Select().from(Sniffer.class).executeSingle();
        assertEquals("87654321", sniffed.matricola_radio);
        assertEquals(unknown.substring(8, unknown.length() - 4), sniffed.raw_message);
        assertNull(new Select().from(RadioDato.class).executeSingle());
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        assertEquals("1", ((TextView) statistics.findViewById(R.id.statisticSnifferTodayValueTxt)).getText().toString());
    }

    @Test
    public void sevenDigitSerialTakesTheBaseReadingAndAFrameWithoutItChangesNothing() {
        openChannel();
        Lettura done = reading(1004);
        done.stato = "SPE";
        done.save();
        serial.receive(HexUtils.hexToBytes(NO_VOLUME));
        // a reading already done takes no radio data either
        assertNull(new Select().from(RadioDato.class).executeSingle());
        done.stato = "ASS";
        done.save();

        serial.receive(HexUtils.hexToBytes(NO_VOLUME));
        assertEquals("ASS", reading(1004).stato);
        assertEquals("", rilevazione(1004).lettura);

        serial.receive(HexUtils.hexToBytes(WITH_TOTAL));
        assertEquals("LET", reading(1004).stato);
        LetturaRilevazione rilevazione = rilevazione(1004);
        assertEquals("6200", rilevazione.lettura);
        // above limite_massimo 6100
        assertEquals(100, rilevazione.oltre_al_max);
        assertEquals("A", rilevazione.flag);
    }

    @Test
    public void frameForAReadingGoneFromTheDeviceTakesTheNotFoundPath() throws Exception {
        openChannel();
        // the next sync wipes the readings (the office has none left to give); the radio keeps its keys
        Office.syncAll(menu);
        while (shadowOf(menu).getNextStartedService() != null) {
        }
        serial.receive(HexUtils.hexToBytes(FRAME));

        Intent log = shadowOf(menu).getNextStartedService();
        assertEquals("Lettura ignorata per matricola non trovata.", log.getStringExtra("it.fenletec.gea5.services.extra.TEXT"));
    }

    private static LetturaRilevazione rilevazione(long id) {
        return new Select().from(LetturaRilevazione.class).where("let_lettura_id = ?", id).executeSingle();
    }

    @Test
    public void frameArrivingDuringTheSnifferUploadStaysUnsent() throws Exception {
        openChannel();
        String unknown = FRAME.replace("78563412", "21436587");
        serial.receive(HexUtils.hexToBytes(unknown));
        SnifferTask upload = new SnifferTask(menu, "sniffer-upload", "Invio Sniffer...");
        upload.doWork();
        // the office's answer waits for the main thread: the next frame comes in meanwhile
        serial.receive(HexUtils.hexToBytes(unknown));
        waitFor(() -> upload.getStatus() instanceof SuccessfulStatus);

        List<Sniffer> rows = new Select().from(Sniffer.class).orderBy("id").execute();
        assertEquals(1, rows.get(0).inviato);
        assertEquals(0, rows.get(1).inviato);
    }
}
