package it.fenletec.gea5.activities.reading.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.BarcodeHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;
import it.fenletec.gea5.db.entities.Lettura;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Attività gestione Stampa
 */

public class PrinterActivity  extends BaseActivity {

    /*
    Costanti
     */
    public static final String PARAM_TITLE = "title";
    public static final String ARG_CONFIG_PRINT = "print_config";
    /* ************************************************************************
     * Campi privati
     */
    private static final String TAG = PrinterActivity.class.getName();
    private static final int REQ_CODE_ENABLE_BT = 10005;
    private static final Charset PRINTER_CHARSET = Charset.forName("ISO-8859-1");

    /**
     * Variabili per la gestione della stampante Bluetooth
     *
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket printerSocket;
    private BluetoothDevice printerDevice;
    private OutputStream printerOutputStream;
    private InputStream printerInputStream;
    private Thread workerThread;
    /**
     * readBuffer and readBufferPosition are used only by the worker thread once beginListenForData
     * has started it.
     */
    private byte[] readBuffer;
    private int readBufferPosition;
    /**
     * Volatile because closeBTPrinter writes it on the UI thread while the worker loop reads it.
     */
    private volatile boolean stopWorker;

    /**
     * Log
     */
    private TextView txtLog;

    /**
     * Lettura
     */
    protected Lettura lettura;

    /**
     * Titolo finestra
     */
    private String title;

    /**
     * Configurazione dell'attivita di stampa
     */
    private ReadingConfigViewPrinter config;

    /**
     * Valore da stampare per la stampante termica
     */
    private String printContent;
    private String displayContent;

    /**
     * Maps each full placeholder text to its keyword; filled by getLetturaValueContent.
     */
    private HashMap<String, String> letturaValueContents;

    /**
     * Column name read from "{barcode:...}" while scanning the template.
     */
    private String barcodeString;

    private String[] dataMatrixStrings;


    /* ************************************************************************
     * Eventi
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_printer);

        //carica il titolo della finestra
        loadActivityParam();

        //Prepara il valori da stampare
        preparePreviewPrinterContent();

        //Imposta la vista
        initView();

        LogHelper.logActivityNavigation(PrinterActivity.class);
    }

    @Override
    protected void onDestroy() {
        disconnectPrinter();
        super.onDestroy();
    }


    /**
     * Effettua la preview della stampa
     */
    private void preparePreviewPrinterContent() {
        //recupera la scheda lettura che viene utilizzato per la stampa della ricevuta
        lettura = ReadingContext.letture.get(ReadingContext.currentLetturaIdx);

        // Both strings start from the same template: printContent gets the encoded images for the
        // printer, displayContent gets the "<BARCODE>" and "<DATAMATRIX>" markers for the
        // on-screen preview.
        printContent = new String(config.PrintContent.getBytes(), PRINTER_CHARSET);
        displayContent = config.PrintContent;

        //prepara la lista dei contenuti da stampare
        letturaValueContents = getLetturaValueContent(config.PrintContent);

        //sostituisce le parole chiave solo se presenti
        if (letturaValueContents != null && letturaValueContents.size() > 0) {
            //<Parola chiave, Nome proprietà del campo>
            for (Map.Entry<String, String> letturaValueContent : letturaValueContents.entrySet()) {
                // Each branch rewrites both strings from their current value, so substitutions
                // accumulate entry by entry; HashMap order does not matter because every key is
                // distinct text.
                switch (letturaValueContent.getValue()) {
                    case "currentdatetime":
                        printContent = replaceValueFromSpecialTag(letturaValueContent, false);
                        displayContent = replaceValueFromSpecialTag(letturaValueContent, true);
                        break;
                    case "barcode":
                        printContent = replaceValueFromBarcode(letturaValueContent, barcodeString, false);
                        displayContent = replaceValueFromBarcode(letturaValueContent, barcodeString, true);
                        break;
                    case "datamatrix":
                        printContent = replaceValueFromDataMatrix(letturaValueContent, dataMatrixStrings, false);
                        displayContent = replaceValueFromDataMatrix(letturaValueContent, dataMatrixStrings, true);
                        break;
                    default:
                        printContent = replaceValueFromText(letturaValueContent, false);
                        displayContent = replaceValueFromText(letturaValueContent, true);
                        break;
                }
            }
        }

        //rimuove il doppio spazio
        printContent = printContent.replace("  ", "");
        displayContent = displayContent.replace("  ", "");
    }

    /**
     * recupera i campi parzolachiavi della stampa
     * @param printContent Testo da stampare
     * @return
     */
    private HashMap<String, String> getLetturaValueContent(String printContent) {
        HashMap<String, String> letturaValueContentsList = new HashMap<>();

        //identifica nel contenuto l'inizio e il fine della parola chiave campo
        Pattern mPattern = Pattern.compile("\\{([^}]+)\\}");
        Matcher mMatcher = mPattern.matcher(printContent);

        //ricerca i campi parola chiave della stampa
        while (mMatcher.find()) {
            //nel caso di record duplicati non inserisce la chiave in lista
            if (letturaValueContentsList.containsValue(mMatcher.group(1))) {
                continue;
            }

            //trova la parola chiave nel caso di record complessi
            if (mMatcher.group(1).contains(":")) {
                if (mMatcher.group(1).split(":")[0].equals("barcode")){
                    // One field holds the barcode source, so with several barcode placeholders the
                    // last one found is used for all of them.
                    barcodeString = mMatcher.group(1).split(":")[1];
                }

                if (mMatcher.group(1).split(":")[0].equals("datamatrix")){
                    // Field names follow the colon, comma separated, e.g. "{datamatrix:a,b}" gives
                    // ["a","b"].
                    dataMatrixStrings = mMatcher.group(1).split(":")[1].split(",");
                }
                // The key is the whole placeholder with braces, e.g. "{barcode:pdr}", which is the
                // exact text replaced later; the value is only the part before the first colon,
                // which picks the switch branch in preparePreviewPrinterContent.
                letturaValueContentsList.put(mMatcher.group(), mMatcher.group(1).split(":")[0]);
            } else {
                letturaValueContentsList.put(mMatcher.group(), mMatcher.group(1));
            }
        }

        return letturaValueContentsList;
    }

    /**
     * Sostituisce il contenuto dei campi testuali della lettura
     * @param letturaValueContent valore composto da <chiave, parolaChiaveDacercare>
     * @param forPreview specifica se il testo da restituire serve per la stampa termica o per la preview a video
     * @return
     */
    private String replaceValueFromText(Map.Entry<String, String> letturaValueContent, boolean forPreview) {
        //stampa
        if (!forPreview) {
            return printContent.replace(letturaValueContent.getKey(), new String(getLetturaColumnValue(letturaValueContent.getValue()).getBytes(), PRINTER_CHARSET));
        }
        //preview
        return displayContent.replace(letturaValueContent.getKey(), getLetturaColumnValue(letturaValueContent.getValue()));
    }

    /**
     * restituisce il valore di una determinata colonna della scheda lettura
     * @param columnName
     * @return
     */
    private String getLetturaColumnValue(String columnName) {
        try {
            // This column goes through DecimalFormat("#"), so a number is written as plain digits
            // with no grouping, decimals or exponent.
            if (columnName.equals("pdr")) {
                //trasformo il long in stringa
                return (new DecimalFormat("#").format((JavaHelper.get(lettura, columnName))));
            } else {
                return String.valueOf(JavaHelper.get(lettura, columnName));
            }
        } catch (Exception ex) {
            logException(ex);
            // A failed lookup puts "???" in the text instead of aborting the whole print.
            return "???";
        }
    }

    /**
     * Sostituisce il caratter {} definito nella stampa con il valore desiderato
     * @param letturaValueContent
     * @param forPreview
     * @return
     */
    private String replaceValueFromSpecialTag(Map.Entry<String, String> letturaValueContent, boolean forPreview) {
        //stampa
        if (!forPreview) {
            //stampa variabile currentdatetime {currentdatetime} dalla stampa con data e ora corrente
            if (letturaValueContent.getValue().equals("currentdatetime")) {
                return printContent.replace(letturaValueContent.getKey(), JavaHelper.getCurrentDateTimeString());
            }
            //preview
        } else if (letturaValueContent.getValue().equals("currentdatetime")) {
            return displayContent.replace(letturaValueContent.getKey(), JavaHelper.getCurrentDateTimeString());
        }

        // Only reached if the value is not "currentdatetime"; the caller invokes this method only
        // for that value.
        return null;
    }

    /**
     * sostituisce il valore del barcode dalla stampa per la stampa termica
     * @param letturaValueContent
     * @param barcodeString
     * @param forPreview
     * @return
     */
    private String replaceValueFromBarcode(Map.Entry<String, String> letturaValueContent, String barcodeString, boolean forPreview) {
        if (!forPreview) {
            String letturaColumnValue = getLetturaColumnValue(barcodeString);
            byte[] barcodeFromStringBytes = getBinaryBarcodeFromString(letturaColumnValue);
            // printContent holds one char per byte to send: the text as getBytes() encodes it and
            // the PNG bytes as they are. sendDataToPrinter turns them back into those bytes.
            String txtDecryted = new String(barcodeFromStringBytes, PRINTER_CHARSET);
            return printContent.replace(letturaValueContent.getKey(), txtDecryted);
            //preview
        }else{
           String txtDecryted = "<BARCODE>";
           return displayContent.replace(letturaValueContent.getKey(), txtDecryted);
        }
    }

    /**
     * prepara l'immagine del barcode da stampare
     * @param barcodeString
     * @return
     */
    private byte[] getBinaryBarcodeFromString(String barcodeString){
        BarcodeHelper encoder = new BarcodeHelper(barcodeString,  BarcodeFormat.CODE_39, 2);

        try {
            Bitmap bitmap = encoder.encodeAsBitmap();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            return  byteArray;


        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }

        // On failure the placeholder is replaced by empty text, after the error has been shown as
        // an alert.
        return new byte[0];
    }

    /**
     * Sostituisce il datamatrix dal valore della stampa
     * @param letturaValueContent
     * @param dataMatrixStrings
     * @param forPreview
     * @return
     */
    private String replaceValueFromDataMatrix(Map.Entry<String, String> letturaValueContent, String[] dataMatrixStrings, boolean forPreview) {
        if(!forPreview){
            String dataMatrixString = prepareStringDataMatrix(dataMatrixStrings);
            byte[] DataMatrixFromStringBytes = getBinaryDataMatrixFromString(dataMatrixString);
            String txtDecryted = new String(DataMatrixFromStringBytes, PRINTER_CHARSET);
            return printContent.replace(letturaValueContent.getKey(), txtDecryted);
        }else {
            String txtDecryted = "<DATAMATRIX>";
            return displayContent.replace(letturaValueContent.getKey(), txtDecryted);
        }
    }

    /**
     * prepara l'immagine del datamatrix da stampare
     * @param barcodeString
     * @return
     */
    private byte[] getBinaryDataMatrixFromString(String barcodeString){

        int smallerDimension = getSmallerDimension();

        BarcodeHelper encoder = new BarcodeHelper(barcodeString,  BarcodeFormat.DATA_MATRIX, smallerDimension);

        try {
            Bitmap bitmap = encoder.encodeDataMatrixAsBitmap();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            return  byteArray;
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }

        // As for the barcode, a failure leaves empty text in place of the data matrix.
        return new byte[0];
    }

    /**
     * concatena la lista di valori da stampare per formare il datamatrix
     * @param dataMatrixStrings
     * @return
     */
    private String prepareStringDataMatrix(String[] dataMatrixStrings) {
        StringBuilder data = new StringBuilder();

        for (String dataMatrixString: dataMatrixStrings) {
            // Empty names, e.g. from "a,,b", are skipped.
            if (dataMatrixStrings != null && dataMatrixString.length() > 0) {
                String letturaColumnValue = getLetturaColumnValue(dataMatrixString);
                // Each value is followed by a space, so fields "a" and "b" give "va vb " including
                // the trailing space.
                data.append(letturaColumnValue + " ");
            }
        }
        return data.toString();
    }

    private int getSmallerDimension() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int smallerDimension = width < height ? width : height;
        // Data matrix size is three quarters of the shorter screen side, e.g. 1080x1920 gives 810
        // pixels.
        smallerDimension = smallerDimension * 3 / 4;
        return smallerDimension;
    }

    private void loadActivityParam() {
        try {
            title = null;
            if (getIntent().getExtras() != null) {
                title = getIntent().getExtras().getString(PARAM_TITLE);
                // Callers must pass ARG_CONFIG_PRINT, because preparePreviewPrinterContent reads
                // config.PrintContent right after this.
                config = (ReadingConfigViewPrinter)getIntent().getSerializableExtra(ARG_CONFIG_PRINT);
            }
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
    }

    private void initView() {
        //link controlli a layout
        if (title != null && title.length() > 0) {
            ((TextView) findViewById(R.id.printerLabelTile)).setText(title);
        }

        //associa la lista di log al listbox di log e gli assegna il puntatore
        this.txtLog = (TextView)findViewById(R.id.printerTxtLog);

        txtLog.setText(displayContent);
    }

    /* ************************************************************************
     * Gestori pulsanti
     */

    /**
     * Stampa la ricevuta
     * @param view
     */
    public void printerBtnPrintClick(View view) {
        // Connection and sending run one after the other on the UI thread; if Bluetooth was off,
        // connectToPrinter only requests enabling and print sends nothing.
        connectToPrinter();
        print();
    }

    /**
     * gestisce il ritorno dall'accensione del bluetooth
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Esce dalla procedura di stampa
     * @param view
     */
    public void printerBtnCancelClick(View view) {
        disconnectPrinter();
        finish();
    }

    /* ************************************************************************
     * bluetooth
     */

    /**
     * Connette alla stampante
     */
    private void connectToPrinter(){
        try{
            //scansiona i device bluetooth alla ricerca della stampate
            Boolean hasBTPrinter = findBTPrinter();

            //apre la porta verso la stampante se la stampante e' stata trovata
            if (hasBTPrinter && bluetoothAdapter.isEnabled()) {
                openBTPrinter();
            }
        } catch(Exception e){
            // Any exception from the search or the connection shows the same paired-devices
            // message.
            showMessage(getString(R.string.printer_connection), getString(R.string.no_connect_message_paired_devices));
        }
    }

    /**
     * Disconnette la stampante
     */
    private void disconnectPrinter(){
        try {
            // closeBTPrinter logs its own errors; this catch covers anything else it throws.
            closeBTPrinter();
        } catch(Exception ex){
            logException(ex);
        }
    }

    /**
     * Stampa la pagina
     */
    private void print(){
        try {
            if (bluetoothAdapter.isEnabled()) {
                sendDataToPrinter();
            }
        } catch(Exception ex){
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Scansiona i dispositivi bluetooth alla ricerca della stampate per farlo
     * bisogna riattivare il bluetooth
     */
    private Boolean findBTPrinter(){
        //recupera il bluetooth dal tablet
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //se non ci sono dispositivi bluetooth
        if(bluetoothAdapter == null) {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this, R.string.no_bt_adapter_available, 0).show();

            //se ci sono device bluetooth e sono disabilitati
        } else {
            if(!bluetoothAdapter.isEnabled())
            {
                //richiede la riattivazione del bluetooth
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result is not awaited and onActivityResult only forwards to super, so the
                // print button must be pressed again once Bluetooth is on.
                startActivityForResult(enableBluetooth, REQ_CODE_ENABLE_BT);
            }

            //recupera l'elenco di tutti i dispositivi bluetooth gia configurati sul tablet
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if(pairedDevices.size() > 0)
            {
                for (BluetoothDevice device : pairedDevices) {
                    //se trova il device della stampante
                    if(device.getName().equals(AppContext.UserSettings.deviceName)) {
                        printerDevice = device;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Apre la connessione con la stampante
     * @throws IOException
     */
    private void openBTPrinter() throws IOException {
        //UUID del servizio per la connessione RFCOMM
        UUID uuid = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

        //imposta la comunicazione con la stampante
        closeBTPrinter();
        printerSocket = printerDevice.createRfcommSocketToServiceRecord(uuid);
        printerSocket.connect();

        //apre la connessione per comunicare con la stampante
        printerOutputStream = printerSocket.getOutputStream();
        printerInputStream = printerSocket.getInputStream();

        //avvia il controllo delle comunicazioni in entrata dalla stampante
        beginListenForData();
    }

    /**
     * Controlla se ci sono dati in arrivo dalla stampante
     */
    private void beginListenForData() {
        final Handler handler = new Handler();
        // 10 is the line feed byte; each complete line received from the printer replaces the log
        // text.
        final byte delimiter = 10; //assegna il carattere di nuova riga per arrivo della riga completa

        stopWorker = false; //inizializza la richiesta di chiusura a falso
        readBufferPosition = 0; //inizializza la posizione iniziale del buffer
        readBuffer = new byte[1024]; //crea un nuovo buffer per i dati da leggere

        //crea un nuovo thread di esecuzione
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //controlla se e' stato richiesto di interrompere la lettura
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                    try{
                        //recupera le informazioni (in bytes) dal buffer della stampante
                        int bytesAvailable = printerInputStream.available();

                        //prosegue solo se ha dati da leggere
                        if (bytesAvailable > 0) {
                            //crea un array di bytes
                            byte[] packetBytes = new byte[bytesAvailable];

                            //legge i bytes dal buffer della stampante del PC di lettura
                            printerInputStream.read(packetBytes);

                            //scorre i bytes di informazione
                            for(int i = 0; i < bytesAvailable; i++)
                            {
                                byte b = packetBytes[i];
                                if(b == delimiter)
                                {
                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                    final String data = new String(encodedBytes, "US-ASCII");
                                    // Reset so the next line starts at the beginning of
                                    // readBuffer.
                                    readBufferPosition = 0;

                                    // The handler was created on the UI thread in
                                    // beginListenForData, so the TextView is updated there and not
                                    // from the worker.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //visualizza a video l'informazioni
                                            txtLog.setText(data);
                                        }
                                    });
                                }
                                else if (readBufferPosition < readBuffer.length)
                                {
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }
                    }
                    catch (IOException ex) {
                        // A read error ends the loop; listening resumes only when openBTPrinter
                        // runs again.
                        stopWorker = true;
                    }
                }
            }
        });

        workerThread.start(); //avvia il thread di lettura
    }

    /**
     * Invia i dati da stampare alla stampante
     */
    private void sendDataToPrinter() throws IOException {
        //trasmette la stringa alla stampante
        if (printerOutputStream != null) {
            // Without an open stream nothing is written and no confirmation is shown.
            printerOutputStream.write(printContent.getBytes(PRINTER_CHARSET));
            Toast.makeText(this, R.string.bt_printer_data_sent, 0).show();        //Toast Confirmation
        }
    }

    /**
     * Chiude la connessione con la stampante
     * @throws IOException
     */
    private void closeBTPrinter() throws IOException {
        try {
            // Set before closing the streams so the worker loop exits at its next check.
            stopWorker = true;
            if (workerThread != null) {
                workerThread.interrupt();
            }

            //chiude la connessione per la comunicazione con la stampante
            if (printerOutputStream != null) {
                printerOutputStream.close();
            }
            if (printerInputStream != null) {
                printerInputStream.close();
            }
            if (printerSocket != null) {
                printerSocket.close();
            }
            if (workerThread != null) {
                workerThread.join();
            }

        } catch(Exception e){
            logException(e, UIHelper.MessageTypes.Alert);
        }
    }
}
