/*
 * Shows a printable label for the current reading and sends it to a printer. It returns RESULT_OK
 * when the user saves and RESULT_CANCELED when the user cancels. onCreate builds the list of label
 * lines, either from a configuration string in the intent or from prepareLabel, and shows them as
 * a preview. Print goes through printAction, which hands the joined lines to an installed print
 * service by intent or otherwise to PrinterHelper. Save stays disabled until Print is pressed.
 * PrinterHelper reports messages back through receivedText, and onDestroy closes the helper and
 * the Bluetooth streams.
 */
package it.fenletec.gea5.activities.reading.printer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.primitives.Doubles;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.PrinterHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrinterActivity2 extends Activity implements PrinterHelper.PrinterListener {
    public static final String ARG_CONFIG_PRINT = "ARG_CONFIG_PRINT";
    public static final String PARAM_TITLE = "PARAM_TITLE";
    private static final String TAG = PrinterActivity2.class.getName();

    /**
     * Bluetooth input stream polled by the worker thread from beginListenForData and closed in
     * closeBT.
     */
    InputStream mmInputStream;
    /**
     * Volatile so that the flag set by closeBT, or by the worker on an IOException, is seen by the
     * polling loop on the other thread.
     */
    volatile boolean stopWorker;
    /**
     * Next free index in readBuffer; it is reset to 0 each time a newline completes a line.
     */
    int readBufferPosition;

    byte[] readBuffer;
    private GeaSystem mSystem;
    private Button mButtonPrint;
    private Button mButtonCancel;
    private Button mButtonSave;
    private TextView mTextViewStatus;
    private TextView mTextViewText;
    /**
     * Set by printAction; onCreate checks it to leave Save disabled until Print has been pressed.
     */
    private boolean mHasPrntClick;
    /**
     * Label lines built in onCreate; printAction sends these, while the preview shows a cleaned
     * copy.
     */
    List<String> statements;
    PrinterHelper helper;
    byte FONT_TYPE;
    OutputStream mmOutputStream;
    Thread workerThread;

    /**
     * Dispatches clicks by view id. Save asks for confirmation, and only on Yes does it close the
     * printer, return RESULT_OK and finish; an error from closePrinter is ignored so the result is
     * still delivered.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view.getId() == R.id.printer_button_print) {
                printAction();
            } else if (view.getId() == R.id.printer_button_save) {
                UtilityHelper.createAlertDialogOk(PrinterActivity2.this,
                        R.string.alert_save_print, R.string.alert_print_message, true, false)
                        .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            helper.closePrinter();
                        } catch (Exception e) {

                        }
                        Intent resultIntent = new Intent();
                        setResult(Activity.RESULT_OK, resultIntent);
                        PrinterActivity2.this.finish();
                    }
                }).show();

            } else if (view.getId() == R.id.printer_button_cancel) {
                // The result is set before closePrinter, and finish() runs even if closePrinter
                // throws.
                try {
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    helper.closePrinter();
                } catch (Exception e) {

                }
                PrinterActivity2.this.finish();
            }
        }
    };

    private void printAction() {

        // Records that printing was attempted and unlocks Save, so the user can only confirm after
        // a print.
        mHasPrntClick = true;
        mButtonSave.setEnabled(true);

        //Qui provo ad usare l'intent per comunicare con la stampante verificando
        //se il servizio di print è installato, in caso negativo si usa
        //la stampante BT
        if (UtilityHelper.isPrinterServiceInstalled(this)) {
            Intent i = new Intent();
            i.setAction("org.escpos.intent.action.PRINT");

            // The lines are concatenated with no separator, so any line breaks must already be
            // inside the statements.
            StringBuilder sb = new StringBuilder();
            for (String sts : statements) {
                sb.append(sts);
            }

            // getBytes() without an argument encodes with the platform default charset.
            byte[] bt = sb.toString().getBytes();


            // The raw label bytes travel to the print service activity in the PRINT_DATA extra.
            i.putExtra("PRINT_DATA", bt);
            startActivity(i);
        } else {
            // Without the service, PrinterHelper prints the list itself and reports progress
            // through receivedText.
            helper.print(statements);
        }
    }

    /**
     * Creo l'activity e le varie properties
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.print_act);

        mSystem = CommonsDAO.getGeaSystem();
        // The activity is passed as the context and as the PrinterListener that receives
        // receivedText callbacks.
        helper = new PrinterHelper(this, this);

        mButtonPrint = (Button) this.findViewById(R.id.printer_button_print);
        mButtonCancel = (Button) this.findViewById(R.id.printer_button_cancel);
        mButtonSave = (Button) this.findViewById(R.id.printer_button_save);

        mTextViewStatus = (TextView) this.findViewById(R.id.status_value);
        mTextViewText = (TextView) this.findViewById(R.id.printer_text);

        mButtonSave.setOnClickListener(mClickListener);
        mButtonCancel.setOnClickListener(mClickListener);
        // mHasPrntClick is false on a new instance, so Save always starts disabled here.
        if (!mHasPrntClick) {
            mButtonSave.setEnabled(false);
        }

        // The Print listener is attached only after the label is built. If building throws, the
        // exception is only printed and Print gets no listener.
        try {

            if (getIntent().hasExtra(ARG_CONFIG_PRINT)) {

                // A configuration string in the intent takes precedence over prepareLabel and is
                // expanded against the current reading.
                statements = UtilityHelper.getPrinterLabel(getIntent().getStringExtra(ARG_CONFIG_PRINT), ReadingContext.getCurrentLettura());
            } else {
                statements = prepareLabel();
            }
            StringBuilder sbf = new StringBuilder();
            for (String s : statements) {

                // For the preview, each line loses every "^FS", is trimmed and ends with a
                // newline; statements keeps the original lines for printing.
                sbf.append(s.replace("^FS", "").trim() + "\n");

            }

            mTextViewText.setText(sbf.toString());
            mButtonPrint.setOnClickListener(mClickListener);

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "onCreate");



    }

    /**
     * Crea la label da stampare
     */
    private ArrayList<String> prepareLabel() {
        // Rilevazioni and mActivities of the current reading are loaded from the DAO only when
        // they are null or empty, so the label can use them.
        mSystem = CommonsDAO.getGeaSystem();
        if (ReadingContext.getCurrentLettura().Rilevazioni == null || ReadingContext.getCurrentLettura().Rilevazioni.size() == 0)
            ReadingContext.getCurrentLettura().Rilevazioni = (ArrayList) ReadingsDAO.getRilevazioniForReading(ReadingContext.getCurrentLettura().lettura_id);
        if (ReadingContext.getCurrentLettura().mActivities == null || ReadingContext.getCurrentLettura().mActivities.size() == 0)
            ReadingContext.getCurrentLettura().mActivities = ReadingsDAO.getReadingActivityByNumber(ReadingContext.getCurrentLettura().lettura_id, -1);
        ArrayList<String> statements = new ArrayList<String>();
        Appalto mAppalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
        StringBuilder sb = new StringBuilder("");
        // The print_label texts of segn1, segn2 and segn3 are appended in that order with no
        // separator; an empty code adds nothing.
        addPrinterLabelFromSegnalazione(sb, mAppalto, ReadingContext.getCurrentLettura().segn1);
        addPrinterLabelFromSegnalazione(sb, mAppalto, ReadingContext.getCurrentLettura().segn2);
        addPrinterLabelFromSegnalazione(sb, mAppalto, ReadingContext.getCurrentLettura().segn3);

        // system_id selects the layout. Ids 0, 1 and 4 replace the list with the joined signal
        // labels expanded by getPrinterLabel, and 2 and 3 build fixed lines from reading fields.
        // Any other id, or a null system, returns an empty list.
        if (mSystem != null) {
            switch (mSystem.system_id) {
                case 0:
                case 1:
                case 4:
                    statements = (ArrayList<String>) UtilityHelper.getPrinterLabel(sb.toString(), ReadingContext.getCurrentLettura());
                    break;
                case 2:
                    // codice_utente is shown when it is positive; otherwise, for example at 0, the
                    // pdr is printed instead.
                    statements.add("Contr. " + (ReadingContext.getCurrentLettura().codice_utente > 0 ? ReadingContext.getCurrentLettura().codice_utente : ReadingContext.getCurrentLettura().pdr));
                    statements.add("******************");

                    statements.add(ReadingContext.getCurrentLettura().utente);
                    statements.add(ReadingContext.getCurrentLettura().indirizzo);
                    statements.add(ReadingContext.getCurrentLettura().localita);
                    statements.add("Matricola. " + ReadingContext.getCurrentLettura().matricola);
                    if (ReadingContext.getCurrentLettura().Rilevazioni.size() > 0)
                        statements.add(ReadingContext.getCurrentLettura().data_lettura + " " + ReadingContext.getCurrentLettura().Rilevazioni.get(0).ora_lettura);
                    if (ReadingContext.getCurrentLettura().Rilevazioni.size() > 0) {
                        // tryParse returns null for text that is not a number, and the reading
                        // line is then omitted. A parsed value prints in Double form, so "123"
                        // appears as "Lettura 123.0".
                        Double dd = Doubles.tryParse(ReadingContext.getCurrentLettura().Rilevazioni.get(0).lettura);
                        if (dd != null)
                            statements.add("Lettura " + dd);
                    }
                    break;
                case 3:
                    statements.add(AppContext.Dispositivo.azienda_desc);
                    statements.add("Citta': " + ReadingContext.getCurrentLettura().localita);
                    statements.add("PDR " + ReadingContext.getCurrentLettura().pdr + " Cod. Giro " + ReadingContext.getCurrentLettura().toponomastica);
                    statements.add("Ind.: " + ReadingContext.getCurrentLettura().indirizzo);
                    statements.add("Ut.: " + ReadingContext.getCurrentLettura().utente + " Matr." + ReadingContext.getCurrentLettura().matricola);
                    statements.add(ReadingContext.getCurrentLettura().data_lettura + " " + ReadingContext.getCurrentLettura().Rilevazioni.get(0).ora_lettura + " Term. " + ReadingContext.getCurrentLettura().terminale);
                    // The last line joins pdr, data_lettura with every "-" removed, and the time
                    // of the first rilevazione.
                    statements.add(ReadingContext.getCurrentLettura().pdr + " " + ReadingContext.getCurrentLettura().data_lettura.replace("-", "") + " " + ReadingContext.getCurrentLettura().Rilevazioni.get(0).ora_lettura);
                    break;
            }
        }
        return statements;
    }

    /**
     * Appends the print_label of the signal found by code segn and the contract's ente_id; nothing
     * is appended when segn or the label is null or empty.
     */
    private void addPrinterLabelFromSegnalazione(StringBuilder sb, Appalto mAppalto, String segn) {
        if (!JavaHelper.isNullOrEmpty(segn)) {
            Segnalazione sgn = ReadingsDAO.getSegnalazioniByCode(segn, "" + mAppalto.ente_id);
            if (!JavaHelper.isNullOrEmpty(sgn.print_label))
                sb.append(sgn.print_label);

        }


    }

    /**
     * Quando l'activity viene chiusa
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Each close runs in its own try, so a failure in closePrinter does not prevent closeBT.
        try {
            helper.closePrinter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a thread that polls mmInputStream, gathers bytes up to each newline into readBuffer
     * and posts each complete line to the status view. The loop ends on interruption, when
     * stopWorker is set, or on an IOException.
     */
    void beginListenForData() {
        try {
            // The Handler binds to the calling thread's Looper, and the posted setText calls run
            // there.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // Polling available() keeps read from blocking; when nothing is
                            // available the loop immediately checks again.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        // A newline closes the current line: the gathered bytes
                                        // are decoded as ASCII, the newline is dropped and the
                                        // buffer restarts. For example, bytes 'O', 'K', 10 post
                                        // "OK".
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        //The variable data now contains our full command
                                        handler.post(new Runnable() {
                                            public void run() {
                                                mTextViewStatus.setText(data);
                                            }
                                        });

                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // An IOException stops the loop by setting stopWorker rather than by
                            // throwing.
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets stopWorker first so the reader loop ends, then closes the output stream before the
     * input stream. Every exception, including one from a null stream, is printed and swallowed,
     * so the declared IOException does not leave this method.
     */
    void closeBT() throws IOException {
        try {
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mTextViewStatus.setText("Bluetooth Closed");
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void receivedText(String currentMsg) {
        // PrinterListener callback: shows the latest printer message in the status view.
        mTextViewStatus.setText(currentMsg);
    }
}
