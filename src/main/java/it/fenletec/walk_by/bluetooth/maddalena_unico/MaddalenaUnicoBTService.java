/*
 * Opens communication by logging and writing one fixed command, converted from hex text by
 * HexUtils, when the inherited service starts it.
 */
package it.fenletec.walk_by.bluetooth.maddalena_unico;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTService;
import it.fenletec.wmbus.HexUtils;

public class MaddalenaUnicoBTService extends BTService {

    public MaddalenaUnicoBTService(BluetoothDevice device, String originMessageReadableName) {
        super(device, originMessageReadableName);
    }

    @Override
    protected void initCommunication() {
        Log.i(TAG, "INIT COMMUNICATIONS");
        write(HexUtils.hexToBytes(""));
    }
}
