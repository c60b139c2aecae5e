/*
 * Keeps one daily text log in the app's external-files "Documents" directory and appends
 * timestamped lines to it. The constructor fixes the file name from the current date and creates
 * the file if it is missing, so an instance kept past midnight goes on writing to the previous
 * day's file. On every call writeLog opens the file in append mode, writes one line and closes it.
 * I/O errors go to the Android log and are not thrown.
 */
package it.fenletec.maddalena_169;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogHelper {
    private final File logFile;

    public LogHelper(Context context) {
        File dir = context.getExternalFilesDir("Documents");
        // Crea il file di log
        System.out.println("log_169_" + (new SimpleDateFormat("yyyy-MM-dd").format(new Date())) + ".txt");
        logFile = new File(dir, "log_169_"  + (new SimpleDateFormat("yyyy-MM-dd").format(new Date())) + ".txt");

        try {
            if (!logFile.exists()) {
                boolean created = logFile.createNewFile();
                if (created) {
                    // Il file è stato creato con successo
                    Log.d("FileLogger", "File creato: " + logFile.getAbsolutePath());
                } else {
                    // Il file esiste già
                    Log.d("FileLogger", "File già esistente: " + logFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            Log.e("FileLogger", "Errore nella creazione del file di log", e);
        }
    }

    // Metodo per scrivere nel file di log
    public void writeLog(String message) {
        try (FileWriter writer = new FileWriter(logFile, true)) {


            writer
                    .append((new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(new Date()) + " ---> ")
                    .append(message)
                    .append('\n');

        } catch (IOException e) {
            Log.e("FileLogger", "Errore durante la scrittura nel file di log", e);
        }
    }
}
