/*
 * Manages one RFCOMM connection to a device using two threads. ConnectThread blocks on connect and
 * then hands the socket to connected(), which starts ConnectedThread and calls the subclass's
 * initCommunication. ConnectedThread reads the input stream and forwards each chunk as hex to
 * btCallback, and write() sends bytes out through it. Thread fields are changed under the instance
 * monitor. registerBTCallback must run before connect(), since every thread reports through
 * btCallback.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.wmbus.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public abstract class BTService {

    protected BluetoothDevice device;
    protected BTCallback btCallback;
    protected String TAG;
    protected ConnectThread connectThread;
    protected ConnectedThread connectedThread;
    /**
     * Disposed together with the connected thread, so subscriptions kept here end with the
     * connection.
     */
    protected CompositeDisposable compositeDisposable;

    public BTService(BluetoothDevice device, String tag) {
        this.device = device;
        this.TAG = tag;
    }

    protected abstract void initCommunication();

    public final synchronized void connected(BluetoothSocket socket) {
        // Cancel the thread that completed the connecting
        cancelConnectThread();

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket);
        // The reader starts and deviceConnected is sent before initCommunication, so the subclass
        // can already use write() there.
        connectedThread.start();

        btCallback.deviceConnected(this.device);

        initCommunication();
    }

    public final synchronized void connect() {
        // Start the thread to connect with the given device
        connectThread = new ConnectThread(device);
        // Returns at once; the result arrives later as deviceConnected or connectionError.
        connectThread.start();
    }

    public final boolean isConnected() {
        if (this.connectedThread != null) {
            // True only while the connected thread's socket reports connected; false before a
            // connection and after cancel.
            return this.connectedThread.isConnected();
        }
        return false;
    }

    /**
     * Stop thread that play the part of client trying to connect with a device during connection stage;
     */
    private final void cancelConnectThread() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private final void cancelConnectedThread() {
        if (compositeDisposable != null) {
            // Subscriptions are disposed before the socket is closed.
            compositeDisposable.dispose();
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    protected final void connectionFailed() {
        // Reports the failure, then closes the connecting socket if a connect thread is still
        // referenced.
        btCallback.connectionError(device, "Unable to connect");
        cancelConnectThread();
    }

    public final synchronized void stop() {
        cancelConnectThread();
        cancelConnectedThread();
        // Reports deviceDisconnected with reason "stop" even if no connection was ever made.
        btCallback.deviceDisconnected(device, "stop");
    }

    public final void write(byte[] out) {
        ConnectedThread r;
        // Take a local copy of the ConnectedThread
        r = connectedThread;
        // Perform the write unsynchronized
        try {
            // With no connection, r is null; the resulting exception is caught and printed, and
            // the bytes are dropped.
            r.write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void registerBTCallback(BTCallback callback) {
        this.btCallback = callback;
    }

    public final void unregisterBTCallback() {
        this.btCallback = null;
    }

    private final class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;

            try {
                // Fixed service UUID used for the RFCOMM socket.
                final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                tmp = device.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                Log.e(TAG, "Create RFcomm socket failed", e);
            }
            // Null if socket creation failed; run() then reports the failure immediately.
            mmSocket = tmp;
        }

        public void run() {
            if (mmSocket == null) {
                connectionFailed();
                return;
            }
            // Connect to the BluetoothDevice through the socket. This will block
            // until it succeeds or throws an exception
            try {
                mmSocket.connect();
            } catch (IOException e) {
                Log.w(TAG, "Socket closed or timeout occurred", e);
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    Log.e(TAG, "Unable to close() socket during connection failure", closeException);
                }
                connectionFailed();
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BTService.this) {
                // Cleared under the lock before connected(), so its cancelConnectThread() does not
                // close the socket just opened.
                connectThread = null;
            }

            // Start the connected thread to attempt BT transmission
            connected(mmSocket);
        }

        public void cancel() {
            if (mmSocket == null) {
                return;
            }
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Close() socket failed", e);
            }
        }
    }

    public class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the Bluetooth socket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            Log.i(TAG, "Begin connectedThread ");
            // Each read takes at most 1024 bytes.
            byte[] buffer = new byte[1024];
            int byteRead;
            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Waits 100 ms before each blocking read. An interrupt here ends the loop like
                    // a lost connection.
                    Thread.sleep(100);
                    byteRead = mmInStream.read(buffer);
                    if (byteRead < 0) {
                        throw new IOException("End of stream");
                    }
                    // Converts the whole buffer, and the substring keeps two hex characters per
                    // byte read: 5 bytes read keep the first 10 characters.
                    String hexArrived =
                            HexUtils.bytesToHex(buffer);

                    btCallback.hexArrived(hexArrived.substring(0, byteRead * 2));
                    buffer = new byte[1024];
                } catch (IOException | InterruptedException e) {
                    Log.w(TAG, "Connection Lost", e);
                    connectionLost();
                    return;
                }

            }
        }

        private void connectionLost() {
            synchronized (BTService.this) {
                // Only the current connected thread reports. After stop() has cleared the field,
                // the closed socket's read error returns here silently instead of sending a second
                // disconnect.
                if (connectedThread != this) {
                    return;
                }
                btCallback.deviceDisconnected(device, "Connection Lost");
                cancelConnectedThread();
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param bytes The bytes to write
         */
        public void write(byte[] bytes) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) {
                Log.w(TAG, "Exception during write", e);
                // Write failures are reported through errorLog, not rethrown.
                btCallback.errorLog("Exception during write");
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                btCallback.errorLog("close() of connect socket failed");
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        public boolean isConnected() {
            return mmSocket.isConnected();
        }
    }
}
