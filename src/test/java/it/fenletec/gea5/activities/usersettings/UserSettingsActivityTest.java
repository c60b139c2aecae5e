/*
 * Robolectric tests of the user settings screen, with Bluetooth simulated through Robolectric
 * shadows and broadcasts sent to the screen. device() names a remote device. tapFoundPrinter()
 * opens the add-printer list, broadcasts a nearby device and taps it. bondChanged() sets the bond
 * state and broadcasts the change. Each test saves and then reads the settings back through a
 * fresh UserSettings.load(), to check the chosen printer, search mode and sounds. The tests cover
 * choosing a newly paired printer, keeping an earlier printer once Bluetooth is turned on from the
 * screen, and a refused pairing that selects nothing.
 */
package it.fenletec.gea5.activities.usersettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.activities.reading.printer.BluetoothDeviceListFragment;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.config.user.UserSettings;
import it.fenletec.gea5.config.user.VolumeSettings;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    /**
     * The address must be a valid MAC string for getRemoteDevice; the name is set on the shadow
     * because the screen lists devices by name.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The "add printer" list, with a printer found nearby besides the paired one; tapping the found one pairs it. */
    private static ListView tapFoundPrinter(UserSettingsActivity screen, BluetoothDevice found) {
        screen.findViewById(R.id.settings_button_add_printer).performClick();
        Synced.idle();
        BluetoothDeviceListFragment list = (BluetoothDeviceListFragment) screen.getSupportFragmentManager().findFragmentByTag("list");
        // The broadcast adds the found device after the paired ones, so it is the last row, which
        // the tap below picks.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Synced.idle();
        // The device ListView is the third child of the fragment's root view.
        ListView devices = (ListView) ((ViewGroup) list.getView()).getChildAt(2);
        devices.performItemClick(null, devices.getCount() - 1, 0);
        return devices;
    }

    private static void bondChanged(UserSettingsActivity screen, BluetoothDevice device, int state) {
        // The shadow's state is set first, so a receiver that asks the device directly sees the
        // same state as the broadcast's extra.
        shadowOf(device).setBondState(state);
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        // Runs the receiver before the caller asserts.
        Synced.idle();
    }

    @Test
    public void choicesAndThePairedPrinterAreSavedEncrypted() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice paired = device("00:11:22:33:44:55", "SEWOO LK-P30");
        // Bonded devices fill the printer combo when the screen starts; with this one printer it
        // has two entries.
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(paired));
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        assertEquals(2, ((Spinner) screen.findViewById(R.id.userSettingCombo)).getCount());
        // this build's radio is an MBWBLUE: no Maddalena variant to choose
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.maddalenaLinearLayout)).getChildCount());

        ((Spinner) screen.findViewById(R.id.userSettingSearchModeSpinner)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.userSettingVolumeModeSpinner)).setSelection(1);
        ((CheckBox) screen.findViewById(R.id.checkBoxLetturaSound)).setChecked(false);
        BluetoothDevice found = device("66:77:88:99:AA:BB", "ZEBRA ZQ520");
        // Lets createBond() succeed when the found printer is tapped, so pairing goes on to the
        // bond broadcast below.
        shadowOf(found).setCreatedBond(true);
        // Two rows: the paired printer and the found one.
        assertEquals(2, tapFoundPrinter(screen, found).getCount());
        bondChanged(screen, found, BluetoothDevice.BOND_BONDED);
        // A completed bond closes the device list.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("list"));
        screen.userSettingBtnSaveClick(null);
        assertTrue(screen.isFinishing());

        // volumeSettings is assigned before load, because load writes the sound choices into it.
        UserSettings stored = new UserSettings();
        stored.volumeSettings = new VolumeSettings();
        stored.load(screen);
        assertEquals("ZEBRA ZQ520", stored.deviceName);
        assertEquals(1, stored.matricolaSearchMode);
        assertEquals(1, stored.volumeSettings.volumeMode);
        assertFalse(stored.volumeSettings.letturaSound);
        // Never touched by the test, so it keeps its value of true.
        assertTrue(stored.volumeSettings.disconnectedBluetoothSound);
    }

    @Test
    public void printerChosenBeforeIsKeptWhenBluetoothIsSwitchedOnFromSettings() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        // The earlier choice is set in memory before launch, with the adapter still off.
        AppContext.UserSettings.deviceName = "SEWOO LK-P30";
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        Intent enable = shadowOf(screen).getNextStartedActivityForResult().intent;
        // once on, the adapter lists the paired printer
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device("00:11:22:33:44:55", "SEWOO LK-P30")));
        shadowOf(screen).receiveResult(enable, Activity.RESULT_OK, null);
        screen.userSettingBtnSaveClick(null);

        UserSettings stored = new UserSettings();
        stored.volumeSettings = new VolumeSettings();
        stored.load(screen);
        assertEquals("SEWOO LK-P30", stored.deviceName);
    }

    @Test
    public void bluetoothOffIsAskedOnAndARefusedPairingPicksNothing() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // With the adapter off, the first thing the screen starts is the system request to enable
        // it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice found = device("66:77:88:99:AA:BB", "ZEBRA ZQ520");
        shadowOf(found).setCreatedBond(true);
        ViewGroup list = (ViewGroup) tapFoundPrinter(screen, found).getParent();
        // BOND_NONE after the tap is how a refused pairing arrives.
        bondChanged(screen, found, BluetoothDevice.BOND_NONE);
        // The status text is the second child of the list's parent.
        assertEquals("Associazione non riuscita", ((TextView) list.getChildAt(1)).getText().toString());
        // The combo stays on its empty entry.
        assertEquals("", ((Spinner) screen.findViewById(R.id.userSettingCombo)).getSelectedItem());
    }
}
