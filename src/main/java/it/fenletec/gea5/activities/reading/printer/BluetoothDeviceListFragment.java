/*
 * Builds a printer picker in code: a title, a status line, a device list and Search and Close
 * buttons. When the view is created, a receiver is registered for found devices, bond changes and
 * the end of discovery, and a scan starts. The receiver adds found devices, finishes a pending
 * pairing and updates the status line; onDestroyView unregisters it and cancels the scan. The
 * click handler and the receiver share pairingDevice. A pick goes through select, which writes it
 * into the activity's spinner, and then through close, which dismisses the dialog or pops the back
 * stack.
 */
package it.fenletec.gea5.activities.reading.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.R;

/**
 * Lists the paired Bluetooth devices and those found by a scan, to choose the printer. Tapping a
 * paired device picks it; tapping another one pairs it first and picks it once paired. The pick is
 * selected in the settings' printer spinner (R.id.userSettingCombo, added to it if missing), which
 * is what the settings screen saves, and the fragment then closes.
 */
public class BluetoothDeviceListFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView; stays null on hardware without Bluetooth, and every use below either
     * checks it or follows a check.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created in onCreateView; the receiver is registered later, in onViewCreated, so the adapter
     * exists before any broadcast arrives.
     */
    private ArrayAdapter<BluetoothDevice> adapter;
    private TextView statusText;
    /**
     * The device being paired; its pick waits for the bond to complete.
     */
    private BluetoothDevice pairingDevice;

    /**
     * Registered without a Handler, so onReceive runs on the main thread and can touch the views
     * and the list directly.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // BluetoothDevice equality is by address, so a device found again is not repeated.
                if (device != null && adapter.getPosition(device) < 0) {
                    adapter.add(device);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Only the device this fragment asked to pair counts. BOND_BONDING is ignored, so
                // the wait goes on until the bond is BONDED or NONE.
                if (device != null && device.equals(pairingDevice)) {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    if (state == BluetoothDevice.BOND_BONDED) {
                        pairingDevice = null;
                        select(device);
                    } else if (state == BluetoothDevice.BOND_NONE) {
                        pairingDevice = null;
                        statusText.setText("Associazione non riuscita");
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                statusText.setText("Ricerca terminata");
            }
        }
    };

    public static BluetoothDeviceListFragment newInstance() {
        return new BluetoothDeviceListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TypedValue background = new TypedValue();
        // Uses the theme's colorBackground, or white if the theme has none, so the root is opaque.
        root.setBackgroundColor(context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)
                ? background.data : Color.WHITE);
        // Touches must not reach the settings screen underneath.
        root.setClickable(true);

        TextView title = new TextView(context);
        title.setText("Seleziona la stampante");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        root.addView(title);

        statusText = new TextView(context);
        root.addView(statusText);

        ListView listView = new ListView(context);
        // Height 0 with weight 1 gives the list all the space left between the status line and the
        // buttons.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        Button searchButton = new Button(context);
        searchButton.setText("Cerca");
        searchButton.setOnClickListener(v -> startDiscovery());
        buttons.addView(searchButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button closeButton = new Button(context);
        closeButton.setText("Chiudi");
        closeButton.setOnClickListener(v -> close());
        buttons.addView(closeButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        adapter = new DeviceAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // getDefaultAdapter returns null when the device has no Bluetooth. The list then stays
        // empty and startDiscovery does nothing.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            statusText.setText(R.string.no_bt_adapter_available);
        } else if (bluetoothAdapter.getBondedDevices() != null) {
            // Paired devices first; found devices are appended by the receiver.
            adapter.addAll(bluetoothAdapter.getBondedDevices());
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered after onCreateView has created adapter and statusText, which the receiver
        // uses.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Each registration is matched by the unregisterReceiver in onDestroyView, so a view
        // created again registers the receiver again without a leak.
        requireContext().registerReceiver(receiver, filter);
        startDiscovery();
    }

    @Override
    public void onDestroyView() {
        requireContext().unregisterReceiver(receiver);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        super.onDestroyView();
    }

    private void startDiscovery() {
        if (bluetoothAdapter == null)
            return;
        if (!bluetoothAdapter.isEnabled()) {
            statusText.setText("Bluetooth non attivo");
            return;
        }
        // Cancelling first means that Search restarts a scan already running instead of being
        // refused.
        bluetoothAdapter.cancelDiscovery();
        // startDiscovery returns false when the scan cannot start; the status line says so.
        statusText.setText(bluetoothAdapter.startDiscovery() ? "Ricerca dispositivi in corso…" : "Ricerca non avviata");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = adapter.getItem(position);
        // Discovery slows pairing down, so it is stopped first.
        bluetoothAdapter.cancelDiscovery();
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            select(device);
        } else {
            pairingDevice = device;
            // createBond only starts the pairing. The outcome arrives later as
            // ACTION_BOND_STATE_CHANGED, and the receiver matches it against pairingDevice.
            statusText.setText(device.createBond() ? "Associazione in corso…" : "Associazione non riuscita");
        }
    }

    /**
     * The settings screen lists and saves printers by name, so a device without a name cannot be
     * chosen.
     */
    private void select(BluetoothDevice device) {
        String name = device.getName();
        if (name == null || name.isEmpty()) {
            statusText.setText("Dispositivo senza nome, non selezionabile");
            return;
        }
        // Looked up in the host activity's views. If the spinner is missing or has no
        // ArrayAdapter, nothing is set, but the fragment still closes.
        Spinner spinner = requireActivity().findViewById(R.id.userSettingCombo);
        if (spinner != null && spinner.getAdapter() instanceof ArrayAdapter) {
            @SuppressWarnings("unchecked")
            ArrayAdapter<String> names = (ArrayAdapter<String>) spinner.getAdapter();
            // Example: the spinner lists "A" and "B"; picking "C" adds it at index 2 and selects
            // index 2, while picking "B" selects index 1.
            int index = names.getPosition(name);
            if (index < 0) {
                names.add(name);
                index = names.getCount() - 1;
            }
            spinner.setSelection(index);
        }
        close();
    }

    private void close() {
        // getShowsDialog is true when the fragment was shown with show(); when it was added as an
        // ordinary fragment, it removes itself by popping the back stack.
        if (getShowsDialog()) {
            dismiss();
        } else {
            getParentFragmentManager().popBackStack();
        }
    }

    /**
     * Rows read "name (address)", with a mark on paired devices.
     */
    private static class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

        DeviceAdapter(Context context) {
            // The base adapter inflates bluetooth_list_item and writes the item's toString into
            // labelTextView; getView then replaces that text.
            super(context, R.layout.bluetooth_list_item, R.id.labelTextView);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            BluetoothDevice device = getItem(position);
            // Unnamed devices still appear, shown as "?", but select refuses them.
            String name = device.getName() != null ? device.getName() : "?";
            ((TextView) row.findViewById(R.id.labelTextView)).setText(name + " (" + device.getAddress() + ")"
                    + (device.getBondState() == BluetoothDevice.BOND_BONDED ? " - associato" : ""));
            return row;
        }
    }
}
