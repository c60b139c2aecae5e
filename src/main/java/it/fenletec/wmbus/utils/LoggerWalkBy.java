/*
 * Appends a timestamped line of text to a per-day log file in the app's external Documents
 * directory, preferring the second storage volume when one exists and is readable.
 */
package it.fenletec.wmbus.utils;

import android.content.Context;
import android.os.Environment;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggerWalkBy {
    public static String MADDALENA_169_LOG = "maddalena169";


    public static void appendTextToFile(Context ctx, String text, String fileName) {
        //get date
        String s = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The file name is the given prefix followed by the current day and .log, so each day gets
        // a new file.
        String fileNameDate = fileName + s + ".log";
        try {

            File[] dirStorageArray = ctx.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
            File root;


            if (dirStorageArray.length == 1) {
                //exist only inner memory

                root = dirStorageArray[0];

            } else {
                root = dirStorageArray[1];
            }


            // Fall back to the first storage if the chosen one is not readable
            if (root == null || !root.canRead()) {
                root = dirStorageArray[0];


            }
            File file = new File(root, fileNameDate);

            if (!file.exists()) {
                file.createNewFile();
            }
            // Each entry starts a new line with epoch milliseconds, then the local time, then the
            // text; any exception, including an empty storage array, is printed and swallowed.
            Files.append("\n" + System.currentTimeMillis() + "->" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + "--->" + text, file,
                    Charset.defaultCharset());
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


}
