package it.fenletec.gea5.activities.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import it.fenletec.gea5.R;
import it.fenletec.gea5.custom_view.DiscoveringDialog;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.maddalena_unico.MaddalenaUnicoReading;
import it.fenletec.wmbus.FirebaseSettingsWMBus;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.config.RadioModel;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * The Bluetooth walk-by radio (MBWBLUE) from the main menu's walk-by button, over Robolectric's
 * Bluetooth shadows; the test plays the radio on the other end of the RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkByRadioTest extends MenuWithReadings {
    // meter 12345678 (reading 1003), plain: VOLUME 12345.678 m3, ERROR_FLAGS 5
    private static final String TELEGRAM = "184424347856341201077A2A0000000C137856341201FD1705";

    private Button walkBy;

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Presses the walk-by button: the dialog's list of radios. */
    private ListView pressWalkBy() {
        walkBy = menu.findViewById(R.id.walk_by);
        walkBy.performClick();
        idle();
        DiscoveringDialog dialog = (DiscoveringDialog) menu.getSupportFragmentManager().findFragmentByTag("discoveringDialog");
        return dialog.getView().findViewById(R.id.tasksListView);
    }

    /** Presses the walk-by button and picks the paired radio (the only one listed). */
    private void choose(BluetoothDevice radio) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(radio));
        ListView list = pressWalkBy();
        assertEquals(radio, list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        idle();
    }

    private BluetoothSocket socket(BluetoothDevice radio) throws IOException {
        return radio.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    /** The radio's data reply: 01 FE LEN 10, the telegram, padding to its fixed 255 bytes. */
    private static byte[] reply(String telegram) {
        StringBuilder hex = new StringBuilder("01FEFF10").append(telegram);
        while (hex.length() < 510) {
            hex.append("00");
        }
        return HexUtils.hexToBytes(hex.toString());
    }

    /**
     * Connects to the paired radio. Its handshake can't be sent (MbwblueBTService.crcTable is
     * empty in the code as it came: the first write throws), so the reader is put where the
     * radio's device-info and receiver-mode replies would put it.
     */
    private BluetoothSocket connectedRadio() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice radio = device("00:11:22:33:44:55", "MBWBLUE 01");
        choose(radio);
        waitFor(() -> walkBy.getText().toString().equals("Walk-by: CONNESSO"));
        Object reading = ReflectionHelpers.getField(WalkBySdk.Bluetooth(), "btReading");
        ReflectionHelpers.setField(reading, "fwInfoReceived", true);
        ReflectionHelpers.setField(reading, "receiverModeSent", true);
        return socket(radio);
    }

    @Test
    public void dialogPairsTheRadioAndTheButtonTogglesTheConnection() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(device("00:11:22:33:44:01", "Cuffie"), device("00:11:22:33:44:02", "MBWBLUE 02")));
        ListView list = pressWalkBy();
        assertEquals(1, list.getCount());

        // the scan finds a new radio; the user picks it and the system pairs it
        BluetoothDevice radio = device("00:11:22:33:44:55", "MBWBLUE 01");
        menu.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, radio));
        idle();
        assertEquals(radio, list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        menu.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, radio)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        idle();
        waitFor(() -> walkBy.getText().toString().equals("Walk-by: CONNESSO"));
        // where the job stops: the device-info request throws before it is written
        Thread.sleep(300);
        assertEquals(0, shadowOf(socket(radio)).getOutputStreamSink().available());

        choose(radio);
        assertEquals("Walk-by: DISCONNESSO", walkBy.getText().toString());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Dispositivo Bluetooth disconnesso", message.getText().toString());
    }

    @Test
    public void radioEndingTheLinkDisconnects() throws Exception {
        BluetoothSocket socket = connectedRadio();
        // the radio is switched off: its end of the link closes
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> walkBy.getText().toString().equals("Walk-by: DISCONNESSO"));
    }

    @Test
    public void telegramBecomesASavedReading() throws Exception {
        BluetoothSocket socket = connectedRadio();
        shadowOf(socket).getInputStreamFeeder().write(reply(TELEGRAM));

        waitFor(() -> new Select().from(RadioDato.class).where("chiave = ?", "ERROR_FLAGS").exists());
        assertEquals("LET", reading(1003).stato);
        LetturaRilevazione rilevazione = new Select().from(LetturaRilevazione.class).where("let_lettura_id = ?", 1003).executeSingle();
        assertEquals("12345,678", rilevazione.lettura);
        RadioDato flags = new Select().from(RadioDato.class).where("chiave = ?", "ERROR_FLAGS").executeSingle();
        assertEquals("5", flags.valore);
        assertEquals("Suspected Leakage IS, Mechanical Fraud IS", flags.descrizione);
        assertEquals(2, new Select().from(RadioDato.class).where("chiave = ?", "ERROR_APP").count());
    }

    @Test
    public void compactTelegramIsReadWithTheRemoteSchemeAndAnUnknownOneIsSniffed() throws Exception {
        waitFor(() -> SCHEME.equals(new FirebaseSettingsWMBus(menu).getKamstrupSchemeKey()));
        BluetoothSocket socket = connectedRadio();
        // CI 79, format signature ABCD, CRC, then only the data: 12345.678 m3 and flags 5
        shadowOf(socket).getInputStreamFeeder().write(reply("1344243478563412010779ABCD00007856341205"));
        waitFor(() -> "LET".equals(reading(1003).stato));
        LetturaRilevazione rilevazione = new Select().from(LetturaRilevazione.class).where("let_lettura_id = ?", 1003).executeSingle();
        assertEquals("12345,678", rilevazione.lettura);

        // signature 1234: no scheme for it
        byte[] unknown = reply("1344243478563412010779123400007856341205");
        shadowOf(socket).getInputStreamFeeder().write(unknown);
        waitFor(() -> new Select().from(Sniffer.class).exists());
        Sniffer sniffed = new Select().from(Sniffer.class).executeSingle();
        assertEquals("12345678", sniffed.matricola_radio);
        assertEquals(HexUtils.bytesToHex(unknown), sniffed.raw_message);
    }

    @Test
    public void telegramWithTwoVolumesIsSavedAsARadioReading() throws Exception {
        BluetoothSocket socket = connectedRadio();
        // the volume and the storage-1 volume: the multi-record path
        shadowOf(socket).getInputStreamFeeder().write(reply("1E442434785634120107" + "7A2A000000" + "0C1378563412" + "4C1300000010" + "01FD1705"));
        waitFor(() -> "LET".equals(reading(1003).stato));
        // the reading keeps its own position (a manual save would take the GPS fix)
        assertEquals("45.5214100", reading(1003).latitudine);
    }

    @Test
    public void unicoRadioDecodesEachTelegramOfTheStreamOnce() throws Exception {
        MaddalenaUnicoReading unico = new MaddalenaUnicoReading(WalkBySdk.Bluetooth(), RadioModel.MADDALENA_UNICO, menu);
        // two chunks, each a whole telegram and its 1668 separator; signature 1234 has no scheme, so
        // each telegram decoded leaves one sniffer record
        String unknown = "1344243478563412010779123400007856341205";
        unico.hexArrived(unknown + "1668");
        unico.hexArrived(unknown + "1668");
        idle();
        assertEquals(2, new Select().from(Sniffer.class).count());
    }
}
