package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the felhr UsbSerial library (not served by any registry). The serial radio is a
 * device: bytes the app writes go to the peer that plays the radio, and what the peer sends
 * reaches the app's read callback.
 */
public class UsbSerialDevice implements UsbSerialInterface {

    /** The other end of the cable: sees every write and answers with {@link #receive}. */
    public interface Peer {
        void onWrite(UsbSerialDevice device, byte[] data);
    }

    public static Peer peer;

    private UsbReadCallback callback;
    private boolean open;

    /** Null when the device was not opened, as for a chip the library doesn't support. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return connection == null ? null : new UsbSerialDevice();
    }

    @Override
    public boolean open() {
        open = true;
        return true;
    }

    @Override
    public void write(byte[] buffer) {
        if (open && peer != null) {
            peer.onWrite(this, buffer.clone());
        }
    }

    @Override
    public int read(UsbReadCallback callback) {
        this.callback = callback;
        return 0;
    }

    /** Bytes arriving from the radio. */
    public void receive(byte[] data) {
        if (open && callback != null) {
            callback.onReceivedData(data);
        }
    }

    @Override
    public void setBaudRate(int baudRate) {
    }

    @Override
    public void setDataBits(int dataBits) {
    }

    @Override
    public void setStopBits(int stopBits) {
    }

    @Override
    public void setParity(int parity) {
    }

    @Override
    public void setFlowControl(int flowControl) {
    }
}
