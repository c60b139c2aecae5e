/*
 * Drives the Maddalena 169 radio driver over a fake USB serial link. connectedRadio grants the USB
 * permission, checks the two setup commands written and answers each with ACK. The tests then feed
 * received bytes and check the readings, sniffer messages and channel events reported through the
 * callback. UsbSerialDevice.peer captures the device and each write, and it is cleared after every
 * test.
 */
package it.fenletec.maddalena_169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.felhr.usbserial.UsbSerialDevice;

import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.config.RadioModel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class Maddalena169Test {
    private static final String ACK = "FF030206F5";
    // Payload: serial 12345678, "MAD", CI 7B, mode 8, encrypted with KEY (see the decoded fields below).
    private static final String PAYLOAD = "424424347856341201077B010010000500621F4A3F4FB8EF8A3D4F0A85104672CD6BFABC6EAC9F8903409E01B1B46E14173C71E8C87C204405BF31D5FE697EAABBCCDD";
    /**
     * Wraps PAYLOAD in the header and trailer the radio sends around it on the serial line.
     */
    private static final String FRAME = "FF470230" + PAYLOAD + "007A";
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";

    /**
     * Hex of every write to the serial port, in order.
     */
    private final List<String> written = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, String>> readings = new ArrayList<>();
    private final List<String> sniffed = new ArrayList<>();
    /**
     * The serial device the driver opened, caught on its first write; the tests push received
     * bytes into it.
     */
    private UsbSerialDevice serial;

    private final Maddalena169Callback callback = new Maddalena169Callback() {
        public void usbConnected() { events.add("connected"); }
        public void usbChannelOpen() { events.add("open"); }
        public void usbChannelClosed() { events.add("closed"); }
        public void snifferMaddalena169(Date data, String message, String matricolaRadio) { sniffed.add(matricolaRadio + ":" + message); }
        public void saveReadingParsed(Map<String, String> map) { readings.add(map); }
    };

    /** The devices' time zone, where June is summer time. */
    @BeforeClass
    public static void italianTime() {
        // Set once for the class, so the decoded real_date is given in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
    }

    @After
    public void tearDown() {
        // peer is static, so it is cleared to keep one test's hook out of the next.
        UsbSerialDevice.peer = null;
    }

    private Maddalena169 connectedRadio() {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // Gives the shadow device the path the USB manager lists it under.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // Installed before connectUsb169 so that the first command written is captured.
        UsbSerialDevice.peer = (dev, data) -> { serial = dev; written.add(HexUtils.bytesToHex(data)); };

        Maddalena169 radio = new Maddalena169(context, RadioModel.MADDALENA_169);
        radio.registerMaddalena169Callback(callback);
        radio.connectUsb169();
        // the system's answer to the permission request
        context.sendBroadcast(new Intent("it.fenletec.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the permission receiver, which leads to the first setup command being written.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("connected"), events);
        // Only the first setup command is written; the second comes after the ACK below, so
        // commands go out one at a time.
        assertEquals(List.of("FF150251F64B2C006A01010500FFFFFFFFFFFFFFFFFFC3"), written);
        serial.receive(HexUtils.hexToBytes(ACK));
        assertEquals("FF04025006A4", written.get(1));
        serial.receive(HexUtils.hexToBytes(ACK));
        // The channel is reported open only after the second ACK.
        assertEquals(List.of("connected", "open"), events);
        return radio;
    }

    @Test
    public void frameWithKeyIsDecryptedAndDecoded() {
        Maddalena169 radio = connectedRadio();
        radio.setEncryptionKeys(new HashMap<>(Map.of("12345678", HexUtils.hexToBytes(KEY))));

        // the frame arrives in two chunks
        serial.receive(HexUtils.hexToBytes(FRAME.substring(0, 40)));
        // The driver must hold the first 40 hex characters (20 bytes) until the rest arrives, and
        // decode once the frame is whole.
        serial.receive(HexUtils.hexToBytes(FRAME.substring(40)));

        assertEquals(1, readings.size());
        Map<String, String> map = readings.get(0);
        assertEquals("12345678", map.get("matricola_radio"));
        assertEquals("MAD", map.get("manufacturer"));
        // This expected time depends on the default zone set in italianTime.
        assertEquals("15/06/2024-10:30:00", map.get("real_date"));
        assertEquals("5", map.get("error_flags"));
        assertEquals("123456", map.get("matricola"));
        assertEquals("1000", map.get("battery_life"));
        assertEquals("181", map.get("rsi"));
        assertEquals("12345", map.get("portata_base"));
        assertEquals("9", map.get("prec_error_flags"));
        assertEquals(FRAME, map.get("raw_message"));
        // A decoded frame goes only to saveReadingParsed, never to the sniffer.
        assertTrue(sniffed.isEmpty());

        // the next press closes the channel
        radio.connectUsb169();
        assertEquals("FF04025000AA", written.get(2));
        serial.receive(HexUtils.hexToBytes(ACK));
        assertEquals(List.of("connected", "open", "closed"), events);
    }

    @Test
    public void framesSharingAChunkAreBothDecoded() {
        Maddalena169 radio = connectedRadio();
        radio.setEncryptionKeys(new HashMap<>(Map.of("12345678", HexUtils.hexToBytes(KEY))));

        // one chunk ends a frame and starts the next
        serial.receive(HexUtils.hexToBytes(FRAME + FRAME.substring(0, 40)));
        serial.receive(HexUtils.hexToBytes(FRAME.substring(40)));

        assertEquals(2, readings.size());
    }

    @Test
    public void summerTimeDateKeepsItsHour() {
        // the acquisition date's summer-time bit set (CTR mode: the same bit of the cipher text)
        Map<String, String> map = new DecodeMaddalena169().decodeMessage(PAYLOAD.replace("4FB8EF", "4F38EF"), KEY);
        assertEquals("15/06/2024-10:30:00", map.get("real_date"));
    }

    @Test
    public void frameWithoutKeyGoesToSniffer() {
        Maddalena169 radio = connectedRadio();
        // Only another serial has a key, so the frame can't be decrypted. It goes to the sniffer
        // as the radio's serial and the bare payload.
        radio.setEncryptionKeys(Collections.singletonMap("87654321", HexUtils.hexToBytes(KEY)));

        serial.receive(HexUtils.hexToBytes(FRAME));

        assertTrue(readings.isEmpty());
        assertEquals(List.of("12345678:" + PAYLOAD), sniffed);
    }
}
