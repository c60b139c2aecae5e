package it.fenletec.gea5.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.rest.RestClient;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads photo N (1-6) of a reading from the REST server, for a reading whose photo is no
 * longer on the device, and hands the decoded bitmap to the listener on the main thread; null
 * when the reading is missing, the server refuses or the bytes are not an image.
 * The request is GET {rest_server}api/mobile/v2/letture/{lettura_id}/foto/{index} with the OAuth2
 * access token as Bearer, like the SyncDownService calls.
 */
public class LetturaPhotoDownloader extends AsyncTask<Void, Void, Bitmap> {

    public static final String PHOTO_PATH = "api/mobile/v2/letture/%d/foto/%d";

    private static final String LOG_TAG = "GEA_TOP_LOG_PHOTO";

    private final Lettura lettura;
    private final int photoIndex;
    private final String accessToken;
    private final PrimitiveListener<Bitmap> listener;

    public LetturaPhotoDownloader(Lettura lettura, int photoIndex, String accessToken, PrimitiveListener<Bitmap> listener) {
        this.lettura = lettura;
        this.photoIndex = photoIndex;
        this.accessToken = accessToken;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        if (lettura == null) {
            return null;
        }
        try {
            String server = ServerAddress.Rest.getServerAddress();
            if (JavaHelper.isNullOrEmpty(server)) {
                return null;
            }
            String url = (server.endsWith("/") ? server : server + "/")
                    + String.format(Locale.US, PHOTO_PATH, lettura.lettura_id, photoIndex);

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS);
            if (AppContext.mainActivity != null) {
                builder.certificatePinner(RestClient.getCertificatePinner(AppContext.mainActivity));
            }
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + (accessToken != null ? accessToken : ""))
                    .get()
                    .build();
            try (Response response = builder.build().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Log.d(LOG_TAG, "Foto non scaricata " + url + " HTTP " + response.code());
                    return null;
                }
                byte[] bytes = body.bytes();
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Foto non scaricata: " + ex.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (listener != null) {
            listener.listen(bitmap);
        }
    }
}
