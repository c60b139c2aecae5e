/*
 * Downloads one URL to a file on a worker thread. doInBackground builds a client pinned with
 * RestClient's certificates and streams the body into the target path plus ".part". It then
 * deletes any old target and renames the part file into place. Any exception or unsuccessful reply
 * is logged through LogService.geaLog and gives false, and onPostExecute then notifies the
 * listener on the main thread.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.os.AsyncTask;

import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.services.LogService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into a file in the background, then calls the listener on the main thread
 * whatever the outcome. The file is written to a temporary name first and replaces the target
 * only when the download is complete, so a failed download leaves no partial file behind.
 */
public class FileDownloaderAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String LOG_TAG = "DOWNLOAD";

    private final Context context;
    private final String url;
    private final File target;
    private final PrimitiveListener<Void> listener;

    public FileDownloaderAsyncTask(Context context, String url, File target, PrimitiveListener<Void> listener) {
        // Only the application context is kept, so a task that lives through a long download does
        // not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.url = url;
        this.target = target;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The part file sits in the target's own folder, so the final renameTo stays in one
        // directory; for example, a target maps.zip downloads as maps.zip.part.
        File temp = new File(target.getPath() + ".part");
        try {
            // The 300 s read timeout leaves room for large files on slow links; the pinner makes
            // downloads accept the same certificates as the REST calls.
            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(RestClient.getCertificatePinner(context))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(url).get().build();
            // try-with-resources closes the response and releases the connection, including on the
            // early return below.
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    LogService.geaLog(context, LOG_TAG, "Download fallito " + url + " HTTP " + response.code());
                    return false;
                }
                File dir = target.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            // renameTo may not overwrite an existing file, so the old target is removed first; a
            // failed delete goes to the catch as an IOException.
            if (target.exists() && !target.delete()) {
                throw new IOException("Impossibile sostituire " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Impossibile rinominare " + temp);
            }
            return true;
        } catch (Exception ex) {
            LogService.geaLog(context, LOG_TAG, "Download fallito " + url + ": " + ex.getMessage());
            // Removes whatever part of the file was written; when nothing was written, delete just
            // returns false.
            temp.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener receives null whatever success holds, so it only learns that the task has
        // ended.
        if (listener != null) {
            listener.listen(null);
        }
    }
}
