/*
 * Sends lists of text lines to a paired Bluetooth label printer, picking the wire format from the
 * system_id of the GeaSystem loaded at construction. print reuses the RFCOMM socket when it is
 * still connected. Otherwise it closes the old link and waits for the reader thread, finds the
 * bonded device whose name matches the user setting, then either opens a socket and writes (ids 0,
 * 1, 2, 4) or hands the lines to PrintTask (id 3), which connects through the LabelPrinter SDK.
 * While a socket is open, a worker thread splits incoming bytes into newline-terminated lines and
 * posts them to the listener.
 */
package it.fenletec.gea5.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.honeywell.mobility.print.LabelPrinter;
import com.honeywell.mobility.print.LabelPrinterException;
import com.honeywell.mobility.print.PrintProgressEvent;
import com.honeywell.mobility.print.PrintProgressListener;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

// classe che gestisce le stampanti
public class PrinterHelper {

    /**
     * Receives status strings, lines read back from the printer and the PrintTask result; the
     * helper's own methods check it for null before each call.
     */
    private PrinterListener mListener;
    /**
     * Read once in the constructor; its system_id selects the protocol, and when it is null both
     * print and sendData do nothing.
     */
    private GeaSystem mSystem;

    /**
     * Set by findBT only when a bonded device's name matches; if none matches it keeps whatever
     * value it had before.
     */
    private BluetoothDevice mmDevice;
    private BluetoothSocket mSocket;

    private InputStream mmInputStream;
    private OutputStream mmOutputStream;
    private Thread workerThread;
    /**
     * Holds the bytes of the current unfinished line; it and readBufferPosition are reset in
     * beginListenForData and then written only by the worker thread.
     */
    private byte[] readBuffer;
    private int readBufferPosition;
    /**
     * Volatile so that a true value written by closeBT on the caller's thread is seen by the
     * worker loop.
     */
    private volatile boolean stopWorker;

    /**
     * Must be an Activity whenever Bluetooth is off, because findBT casts it to launch the enable
     * request; it is also passed to the SDK and to the asset reader.
     */
    private Context mCtx;

    public interface PrinterListener {
        public void receivedText(String text);
    }

    public PrinterHelper(Context ctx, PrinterListener listener) {
        mCtx = ctx;
        mListener = listener;
        mSystem = CommonsDAO.getGeaSystem();
    }

    // metodo che prova a stampare
    public void print(List<String> textPrint) {
        // Fast path: mmOutputStream is only assigned after a successful connect in openBT, so a
        // non-null stream on a connected socket can be reused without a new lookup.
        if (mmOutputStream != null && mSocket.isConnected()) {
            sendData(textPrint);
        } else {
            try {
                // A stale link is torn down first; join waits until the worker has left its loop
                // (closeBT sets stopWorker and interrupts it), so two reader threads never share
                // one stream.
                if (mmOutputStream != null) {
                    closeBT();
                    if (workerThread != null)
                        workerThread.join();
                }
                findBT();
                if (mSystem != null) {
                    switch (mSystem.system_id) {
                        case 0:
                        case 1:
                            openBT(textPrint);
                            break;
                        case 2:
                            openBT(textPrint);
                            break;
                        case 3:
                            // Id 3 opens no socket here, because PrintTask makes and closes its
                            // own SDK connection for each label.
                            sendData(textPrint);
                            break;
                        case 4:
                            openBT(textPrint);
                            break;
                        default:
                            break;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // invio dati alla stampante
    private void sendData(List<String> textPrint) {
        // Ids 0 and 1 share one format; any other id, or a missing GeaSystem, sends nothing and
        // reports nothing.
        if (mSystem != null) {
            switch (mSystem.system_id) {
                case 0:
                case 1:
                    try {
                        sendDataSewoo(textPrint);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        sendDataArgox(textPrint);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        // For id 3 the caller must pass an ArrayList, since the list is cast
                        // before being handed to PrintTask.
                        sendDataIntermec((ArrayList<String>) textPrint);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        sendDataZebra(textPrint);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // chiusura della stampante
    public void closePrinter() {
        try {
            closeBT();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // ricerca del bluetooth
    private void findBT() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                if (mListener != null)
                    mListener.receivedText("No bluetooth adapter available");
                return;
            }

            if (!mBluetoothAdapter.isEnabled()) {
                // The enable request only starts an Activity and does not wait, so the
                // bonded-device search below runs against the adapter's current state.
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) mCtx).startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // The first bonded device whose name equals AppContext.UserSettings.deviceName
                    // wins; later matches are ignored.
                    if (device.getName().equals(AppContext.UserSettings.deviceName)) {
                        mmDevice = device;
                        break;
                    }
                }
            }

            if (mListener != null)
                mListener.receivedText("Bluetooth Device Found");
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openBT(List<String> textPrint) throws IOException {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            // The insecure variant connects without requiring an authenticated link key; mmDevice
            // must already be set by findBT.
            mSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(uuid);
            mSocket.connect();
            mmOutputStream = mSocket.getOutputStream();
            mmInputStream = mSocket.getInputStream();

            // The reader starts before the first write, so any reply the printer sends to this job
            // is captured.
            beginListenForData();

            if (mListener != null)
                mListener.receivedText("Bluetooth Opened");

            sendData(textPrint);

        } catch (NullPointerException ex) {
            Log.d("INTERMEC", "NullPointerException: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            Log.d("INTERMEC", "Exception: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void beginListenForData() {
        try {
            // Created on the thread that called print, so listener callbacks for received lines
            // run on that thread, which must have a Looper.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Polls until closeBT sets stopWorker, the thread is interrupted, or a read
                    // fails.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // Only LF ends a line: the reply bytes "OK\r\n" reach the
                                    // listener as "OK\r" because a CR is stored like any other
                                    // byte.
                                    if (b == delimiter) {
                                        // The line is copied out before readBufferPosition is
                                        // reset, so the posted string is not overwritten by the
                                        // next bytes read.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "UTF-8");
                                        readBufferPosition = 0;
                                        Log.d("INTERMEC", "received: " + data);
                                        handler.post(new Runnable() {
                                            public void run() {
                                                if (mListener != null)
                                                    mListener.receivedText(data);
                                            }
                                        });
                                    } else if (readBufferPosition < readBuffer.length) {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read error ends the loop permanently; the next print goes through
                            // the reconnect path.
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // invio dati a stampante Zebra
    private void sendDataZebra(List<String> statements) throws IOException {
        // Each string is written unchanged in the platform default charset with no separator, so
        // the caller must supply every command terminator.
        int iteration = 0;
        try {
            for (String s : statements) {
                mmOutputStream.write(s.getBytes());
                iteration++;
            }
            mmOutputStream.flush();

            if (mListener != null)
                mListener.receivedText("Data Sent");

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // invio dati a stampante Sewoo
    private void sendDataSewoo(List<String> statements) throws IOException {
        try {
            // Each string is followed by CR LF, so the caller passes plain lines.
            for (String s : statements)
                mmOutputStream.write((s + "\r\n").getBytes());

            mmOutputStream.flush();

            if (mListener != null)
                mListener.receivedText("Data Sent");

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // invio dati a stampante Argox
    private void sendDataArgox(List<String> statements) throws IOException {
        int iteration = 0;
        // Written once, after all the fields.
        String footer2 = "^PQ1,0,1,Y\n^XZ\n^XA";
        try {
            for (String s : statements) {
                // The first coordinate falls by 30 for each line: iteration 0 gives 260, iteration
                // 1 gives 230 and iteration 2 gives 200, so the ninth line reaches 20 and the
                // tenth would go negative.
                String header = "^FO" + (290 - ((iteration + 1) * 30)) + ",20^A0R,30,30^FD";
                String interval = "^FS";
                mmOutputStream.write(header.getBytes());
                mmOutputStream.write((s).getBytes());
                mmOutputStream.write(interval.getBytes());
                iteration++;
            }
            mmOutputStream.write(footer2.getBytes());

            mmOutputStream.flush();

            if (mListener != null)
                mListener.receivedText("Data Sent");

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // invio dati a stampante intermec
    private void sendDataIntermec(ArrayList<String> statements) throws IOException {
        // Returns before printing starts; the outcome arrives later through the listener from the
        // task callbacks.
        PrintTask pt = new PrintTask(statements);

        pt.execute(mmDevice.getName(), mmDevice.getAddress());
    }

    // chiusura stampante
    private void closeBT() throws IOException {
        try {
            // The flag is set first so the worker stops even if one of the closes below throws; an
            // exception skips the remaining closes and the interrupt.
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mSocket.close();
            if (mListener != null)
                mListener.receivedText("Bluetooth Closed");
            workerThread.interrupt();

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prints one label through the LabelPrinter SDK on a background thread: onPreExecute collects
     * the settings on the UI thread, doInBackground connects, fills the label and disconnects, and
     * progress codes and the final text reach mListener on the UI thread.
     */
    public class PrintTask extends AsyncTask<String, Integer, String> {

        private static final String PROGRESS_CANCEL_MSG = "Printing cancelled\n";
        private static final String PROGRESS_COMPLETE_MSG = "Printing completed\n";
        private static final String PROGRESS_ENDDOC_MSG = "End of label printing\n";
        private static final String PROGRESS_STARTDOC_MSG = "Start printing label\n";
        private static final String PROGRESS_FINISHED_MSG = "Printer connection closed\n";
        private static final String PROGRESS_NONE_MSG = "Unknown progress message\n";
        ArrayList<String> mStatements;

        public PrintTask(ArrayList<String> statements) {
            mStatements = statements;
        }

        LabelPrinter lp;
        LabelPrinter.ExtraSettings exSettings;
        String sPrinterID;
        String sPrinterURI;
        String sPrinterProfile;
        String sResult;

        @Override
        protected void onPreExecute() {
            lp = null;
            sResult = null;

            // Name associated with the printer
            sPrinterID = "PB32_Fingerprint";

            // Address of the printer
            sPrinterURI = "bt://" + mmDevice.getAddress ();
            // The printer profile is read from the app assets and must define the label written in
            // doInBackground.
            sPrinterProfile = UtilityHelper.readFromAssetsFile("printer_intermec.JSON",
                    mCtx);

            // Context passed to the printer SDK
            exSettings = new LabelPrinter.ExtraSettings();
            exSettings.setContext (mCtx);
        }

        @Override
        protected String doInBackground(String... mBluetoothAdress) {
            try
            {
                // Create a printer object
                lp = new LabelPrinter(sPrinterProfile, sPrinterID, sPrinterURI, exSettings);

                // Add a listener to capture the status
                // for the SDK. Note that this is not required
                // to print a label. Here we pass the object
                // that will be notified of important status
                // when printing a label.
                lp.addPrintProgressListener(new PrintProgressListener() {
                    @Override
                    public void receivedStatus(PrintProgressEvent aEvent) {
                        // this will publish the integer
                        // aEvent to the onProgressUpdate method
                        publishProgress(aEvent.getMessageType());
                    }
                });

                // Try to connect to the printer
                int numtries = 0;
                // Up to two attempts 1 s apart swallow LabelPrinterException; after two failures a
                // third connect runs unguarded, so at most three attempts with 2 s of sleep are
                // made before the error becomes sResult.
                int maxretry = 2;
                while (numtries < maxretry) {
                    try {
                        lp.connect();
                    }
                    catch (LabelPrinterException e) {
                        numtries++;
                        Thread.sleep (1000);
                        continue;
                    }
                    // gone through loop without error, we connect is successful
                    break;
                }

                if (numtries == maxretry) {
                    // failed to connect after several attempts
                    // try once more, but this time we let the exception be propagated to the catch blocks below
                    lp.connect();
                }

                LabelPrinter.VarDictionary varDataDict = new LabelPrinter.VarDictionary();
                // Positions map to label variables in the order 0 ItemAgency, 1 ItemCity, 2
                // ItemNp, 3 ItemNa, 4 ItemNu, 5 ItemNt, 6 ItemNo; a three-line list fills the
                // first three and leaves the rest empty.
                varDataDict.put("ItemAgency", mStatements.size() > 0 ? mStatements.get(0) : "");
                varDataDict.put("ItemCity", mStatements.size() > 1 ? mStatements.get(1) : "");
                varDataDict.put("ItemNo", mStatements.size() > 6 ? mStatements.get(6) : "");
                varDataDict.put("ItemNp", mStatements.size() > 2 ? mStatements.get(2) : "");
                varDataDict.put("ItemNa", mStatements.size() > 3 ? mStatements.get(3) : "");
                varDataDict.put("ItemNu", mStatements.size() > 4 ? mStatements.get(4) : "");
                varDataDict.put("ItemNt", mStatements.size() > 5 ? mStatements.get(5) : "");

                // Also used as the label name in the asset profile.
                lp.writeLabel("ItemLabel", varDataDict);

                lp.flush();

                // Only reached when the connect, write and flush all succeed; each failure path
                // puts an error text in sResult instead.
                sResult = "Number of bytes sent to printer: " + lp.getBytesWritten();

            } catch (LabelPrinterException ex) {
                // Couldn't connect or there was a problem
                // printing to the printer
                sResult = "LabelPrinterException: " + ex.getMessage();
            } catch (Exception ex) {
                if (ex.getMessage() != null)
                    sResult = "Unexpected exception: " + ex.getMessage();
                else
                    sResult = "Unexpected exception.";
            } finally {
                // Always disconnect and close
                // to release any connections you
                // have made.
                if (lp != null) {
                    try {
                        // Runs on success and on failure; errors during disconnect or close are
                        // dropped so that they cannot replace sResult.
                        lp.disconnect();
                        lp.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }

            return sResult;
        }

        @Override
        protected void onProgressUpdate(Integer... aProgress) {
            // Notifica al listener lo stato della stampa
            int progressStatus = aProgress[0];
            // Maps the SDK message types 6, 8, 1, 4 and 7 to fixed texts; any other value is
            // reported as unknown.
            switch (progressStatus) {
                case 6:
                    mListener.receivedText (PROGRESS_CANCEL_MSG);
                    break;

                case 8:
                    mListener.receivedText (PROGRESS_COMPLETE_MSG);
                    break;

                case 1:
                    mListener.receivedText (PROGRESS_STARTDOC_MSG);
                    break;

                case 4:
                    mListener.receivedText (PROGRESS_ENDDOC_MSG);
                    break;

                case 7:
                    mListener.receivedText (PROGRESS_FINISHED_MSG);
                    break;

                default:
                    mListener.receivedText (PROGRESS_NONE_MSG);
            }
        }


        @Override
        protected void onPostExecute(String result) {
            // Passa al listener il risultato del thread
            if (result != null) {
                // sResult is set on every path through doInBackground except when the exception
                // message is null, which still gives a fixed text, so a result is normally
                // delivered.
                mListener.receivedText (result);
            }
        }
    }
}
