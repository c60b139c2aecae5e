/*
 * Listener contract through which the Bluetooth layer reports raw hex input, connection events,
 * errors and decoded M-Bus messages.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

import it.fenletec.wmbus.WMBusMessage;

public interface BTCallback {
    /**
     * Receives each chunk read from the socket as a hex string.
     */
    void hexArrived(String hexArrived);

    void notifyError(int error);

    void connectionError(BluetoothDevice device, String errorMessage);

    void deviceConnected(BluetoothDevice device);

    void deviceDisconnected(BluetoothDevice device, String errorMessage);

    void errorLog(String message);

    void messageSaving(WMBusMessage wmBusMessage, String mHexArrived);
}
