/*
 * Declares listener methods only, with no default bodies, so any implementer must supply all
 * eight; the disconnection and error events carry the device together with a text message.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth adapter state changes and the radio's connection events.
 */
public interface WalkByBluetoothConnectionCallBack {
    void onBluetoothTurningOn();

    void onBluetoothOn();

    void onBluetoothTurningOff();

    void onBluetoothOff();

    void onUserDeniedActivation();

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device, String message);

    void onConnectionError(BluetoothDevice device, String message);
}
