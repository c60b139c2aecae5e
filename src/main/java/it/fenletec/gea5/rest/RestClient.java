/*
 * Builds Retrofit service proxies over OkHttp clients whose TLS connections are pinned to
 * host/hash pairs read from app resources. Every proxy decodes JSON through the shared lenient
 * GSON instance. When a service needs auth, the client gets header and token interceptors plus a
 * TokenAuthenticator, all fed from the app's shared preferences. authenticate() runs the OAuth2
 * password grant and writes "accessToken" and "refreshToken" to that same store. It therefore has
 * to succeed before an authenticated service is built, or the token interceptor starts with an
 * empty token. getServiceLog differs from getService only in how much it logs.
 */
package it.fenletec.gea5.rest;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.ServerAddress;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.rest.deserializer.DateDeserializer;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//Supporta token Oauth2

public class RestClient {

    public static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .serializeNulls()
            .registerTypeAdapter(Double.class, new TypeAdapter<Double>() {
                @Override
                public void write(JsonWriter out, Double value) throws IOException {
                    // A null Double is sent as 0.0, so the server receives a number instead of
                    // null for this field.
                    if (value == null) {
                        out.value(0d);
                        return;
                    }
                    out.value(value);
                }

                @Override
                public Double read(JsonReader in) throws IOException {
                    // The null token must be consumed with nextNull(), otherwise the reader stays
                    // on it and the next read fails.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return 0d;
                    }
                    // nextString() accepts both a JSON string and a JSON number, so "2.5" and 2.5
                    // both arrive here as the text 2.5. A boolean or object token throws here,
                    // before the try below.
                    String stringValue = in.nextString();
                    Log.d("TRASMISSIONE", "STRING TO BE DOUBLE =" + stringValue);
                    // Example: "2.5" gives 2.5, while "" or "abc" throws NumberFormatException and
                    // yields 0.0.
                    try {
                        return Double.parseDouble(stringValue);
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "Double NUMBER FORMAT EXCEPTIOn " + in.getPath());
                        return 0d;
                    }
                }
            })
            .registerTypeAdapter(double.class, new TypeAdapter<Double>() {
                // Same logic as the Double adapter, registered a second time because Gson looks up
                // primitive double fields separately from boxed Double.
                @Override
                public void write(JsonWriter out, Double value) throws IOException {
                    if (value == null) {
                        out.value(0d);
                        return;
                    }
                    out.value(value);
                }

                @Override
                public Double read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return 0d;
                    }
                    String stringValue = in.nextString();
                    Log.d("TRASMISSIONE", "STRING TO BE DOUBLE =" + stringValue);

                    try {
                        return Double.parseDouble(stringValue);
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "Double NUMBER FORMAT EXCEPTIOn " + in.getPath());
                        return 0d;
                    }
                }
            })
            .registerTypeAdapter(Long.class, new TypeAdapter<Long>() {
                // Long adapter with the same null and fallback rules; parseLong rejects decimals,
                // so "12" gives 12 while "12.0" gives 0.
                @Override
                public void write(JsonWriter out, Long value) throws IOException {
                    if (value == null) {
                        out.value(0L);
                        return;
                    }
                    out.value(value);
                }

                @Override
                public Long read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return 0l;
                    }
                    String stringValue = in.nextString();
                    Log.d("TRASMISSIONE", "STRING TO BE LONG =" + stringValue);

                    try {
                        return Long.parseLong(stringValue);
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "Long NUMBER FORMAT EXCEPTIOn " + in.getPath());
                        return 0l;
                    }
                }
            })
            .registerTypeAdapter(Integer.class, new TypeAdapter<Integer>() {
                // Integer adapter. A value above Integer.MAX_VALUE, such as "3000000000", makes
                // parseInt throw and reads as 0, and so does "7.0".
                @Override
                public void write(JsonWriter out, Integer value) throws IOException {
                    // A null Integer is written as the number 0.
                    if (value == null) {
                        out.value(0L);
                        return;
                    }
                    out.value(value);
                }

                @Override
                public Integer read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return 0;
                    }
                    String stringValue = in.nextString();
                    try {
                        return Integer.parseInt(stringValue);
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "Integer NUMBER FORMAT EXCEPTIOn " + in.getPath());

                        return 0;
                    }
                }
            })
            .registerTypeAdapter(int.class, new TypeAdapter<Integer>() {
                // Same as the Integer adapter, for primitive int fields.
                @Override
                public void write(JsonWriter out, Integer value) throws IOException {
                    if (value == null) {
                        out.value(0L);
                        return;
                    }
                    out.value(value);
                }

                @Override
                public Integer read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return 0;
                    }
                    String stringValue = in.nextString();
                    try {
                        return Integer.parseInt(stringValue);
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "integer NUMBER FORMAT EXCEPTIOn " + in.getPath());
                        return 0;
                    }
                }
            })
            .registerTypeAdapter(Float.class, new TypeAdapter<Float>() {
                // Float adapter with the same null handling; "1.5" reads as 1.5f, and only
                // NumberFormatException is caught here.
                @Override
                public void write(JsonWriter out, Float value) throws IOException {
                    if (value == null) {
                        out.value(0d);
                        return;
                    }
                    out.value(value);
                }

                @Override
                public Float read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return 0F;
                    }
                    String stringValue = in.nextString();
                    try {
                        return Float.parseFloat(stringValue);
                    } catch (NumberFormatException e) {
                        Log.d("TRASMISSIONE", "Float NUMBER FORMAT EXCEPTIOn " + in.getPath());

                        return 0F;
                    }
                }
            })
            .registerTypeAdapter(String.class, new TypeAdapter<String>() {
                // String adapter: null becomes the empty string in both directions, so a String
                // field whose key is present in the JSON is never decoded as null.
                @Override
                public void write(JsonWriter out, String value) throws IOException {
                    if (value == null) {
                        out.value("");
                        return;
                    }
                    out.value(value);
                }

                @Override
                public String read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return "";
                    }
                    // Here nextString() sits inside the try, so an exception from it, such as one
                    // for a boolean token, is caught and the method returns "".
                    try {
                        return in.nextString();
                    } catch (Exception e) {
                        Log.d("TRASMISSIONE", "String NUMBER FORMAT EXCEPTIOn " + in.getPath() + "Are we beign serious?");

                        return "";
                    }
                }
            })
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .create();

    /**
     * Default entry point: an authenticated service against the REST address from
     * ServerAddress.Rest.
     */
    public static <T> T getService(Context context, Class<T> clazz) {
        return getService(context, ServerAddress.Rest.getServerAddress(), clazz, true);
    }

    /**
     * Same defaults as getService, but the client also logs every request.
     */
    public static <T> T getServiceLog(Context context, Class<T> clazz) {
        return getServiceLog(context, ServerAddress.Rest.getServerAddress(), clazz, true);
    }

    /**
     * Variant of getService that always logs full request and response bodies through
     * HttpLoggingInterceptor. In debug builds it also writes the method, URL, Cookie header and
     * request payload to LogService with the given context.
     */
    public static <T> T getServiceLog(Context context, String serverAddress, Class<T> clazz, boolean needsAuth) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Connect, read and write each time out after 300 seconds. The pinner rejects a
        // certificate for a host listed in R.array.certificates unless the certificate matches one
        // of that host's hashes.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .certificatePinner(getCertificatePinner(context))
                .addInterceptor(interceptor)
                .readTimeout(300, TimeUnit.SECONDS)
                .connectTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS);

        // Retrofit on Android delivers enqueue() callbacks on the main thread by default; this
        // single-thread executor makes them run off the UI thread, one at a time. Each call to
        // this method creates a new executor and a new client.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Application interceptors run in the order they are added, so this one sees the request
        // after HttpLoggingInterceptor.
        okHttpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                if (BuildConfig.DEBUG) {
                    LogService.geaLog( context,"TRASMISSIONE", request.method() + " " + request.url());

                    // Concatenating with "" logs the text "null" when the request has no Cookie
                    // header.
                    LogService.geaLog( context,"TRASMISSIONE", request.header("Cookie") + "");

                    // The body is copied into a buffer so it can be read as UTF-8; a request
                    // without a body logs an empty payload.
                    RequestBody rb = request.body();
                    Buffer buffer = new Buffer();

                    if (rb != null) {
                        rb.writeTo(buffer);
                    }

                    LogService.geaLog( context,"TRASMISSIONE", "Payload request: " + buffer.readUtf8());
                }
                // The request is passed on unchanged.
                return chain.proceed(request);
            }
        });

        // With needsAuth false there are no auth headers and no authenticator, so a 401 response
        // reaches the caller as it is.
        if (needsAuth) {
            // The access token is read once, here, and passed as a value. A token stored after
            // this point does not reach this service's AuthenticationInterceptor, and "" is used
            // when none is stored. TokenAuthenticator receives the storage itself, and OkHttp
            // calls it on 401 responses.
            SharedPreferencesStorage preferencesStorage = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));
            okHttpClientBuilder.addInterceptor(new HttpHeadersInterceptor())
                    .addInterceptor(new AuthenticationInterceptor(preferencesStorage.get("accessToken", "")))
                    .authenticator(new TokenAuthenticator(preferencesStorage, getCertificatePinner(context)));
        }

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(serverAddress.endsWith("/") ? serverAddress : serverAddress + "/")
                .client(okHttpClientBuilder.build())
                .callbackExecutor(executor)
                .addConverterFactory(GsonConverterFactory.create(GSON));

        // Returns a proxy whose methods build Call objects for the annotated endpoints of clazz.
        return builder.build().create(clazz);
    }

    /**
     * Main factory: like getServiceLog, but body logging is attached only in debug builds and the
     * extra LogService interceptor is absent.
     */
    public static <T> T getService(Context context, String serverAddress, Class<T> clazz, boolean needsAuth) {

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .certificatePinner(getCertificatePinner(context))
                .readTimeout(300, TimeUnit.SECONDS)
                .connectTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS);

        ExecutorService executor = Executors.newSingleThreadExecutor();

        if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            okHttpClientBuilder.addInterceptor(interceptor);
        }

        if (needsAuth) {
            SharedPreferencesStorage preferencesStorage = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));
            okHttpClientBuilder.addInterceptor(new HttpHeadersInterceptor())
                    .addInterceptor(new AuthenticationInterceptor(preferencesStorage.get("accessToken", "")))
                    .authenticator(new TokenAuthenticator(preferencesStorage, getCertificatePinner(context)));
        }

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(serverAddress.endsWith("/") ? serverAddress : serverAddress + "/")
                .client(okHttpClientBuilder.build())
                .callbackExecutor(executor)
                .addConverterFactory(GsonConverterFactory.create(GSON));

        return builder.build().create(clazz);
    }

    /**
     * Synchronous OAuth2 password grant. It blocks on the network, so it must not run on the main
     * thread. It returns true only for a 2xx response whose JSON has both access_token and
     * refresh_token. An HTTP error, an I/O error or a missing key returns false.
     */
    public static boolean authenticate(Context context, String username, String password) {
        // Client id, secret and token server come from the activated device. If
        // AppContext.Dispositivo is null, a NullPointerException is thrown and not caught below.
        // rest_server gets "oauth/token" appended directly, so it must end with "/".
        Dispositivo dispositivo = AppContext.Dispositivo; // Ottieni l'istanza del dispositivo
        // Plain pinned client without the auth interceptors, so this request carries no bearer
        // header.
        OkHttpClient client = new OkHttpClient.Builder().certificatePinner(getCertificatePinner(context)).build();

        // Costruisci il corpo della richiesta
        RequestBody formBody = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password)
                .add("client_id", dispositivo.oauth2_client_id)
                .add("client_secret", dispositivo.oauth2_client_secret)
                .build();

        // Costruisci la richiesta con l'URL e i parametri POST
        Request request = new Request.Builder()
                .url(dispositivo.rest_server + "oauth/token")
                .post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();

        // FirebasePerfOkHttpClient.execute runs the call like call.execute() while recording it
        // for Firebase Performance Monitoring.
        try {
            // Esegui la richiesta instrumentata
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

            if (response.isSuccessful()) {
                // Leggi il corpo della risposta
                String responseBody = response.body().string();
                // A body that is not JSON throws JSONException, which is caught below and returns
                // false.
                JSONObject jsonResponse = new JSONObject(responseBody);

                // Estrai i token
                String accessToken = jsonResponse.getString("access_token");
                // getString throws JSONException if either key is missing, so nothing is stored
                // unless both tokens are present.
                String refreshToken = jsonResponse.getString("refresh_token");

                // Salva i token nei preferenze condivise
                SharedPreferencesStorage preferencesStorage = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));
                // These are the keys that getService and getServiceLog read when building
                // authenticated clients.
                preferencesStorage.set("accessToken", accessToken);
                preferencesStorage.set("refreshToken", refreshToken);

                Log.d("AuthDebug", "Token salvati correttamente.");
                return true;
            } else {
                Log.e("AuthDebug", "Richiesta non riuscita. Codice: " + response.code() + ", Messaggio: " + response.message());
                // Closes the response to release its connection before returning false.
                response.close();
                return false;
            }
        } catch (IOException e) {
            Log.e("AuthDebug", "Errore durante l'esecuzione della richiesta", e);
            return false;
        } catch (JSONException e) {
            Log.e("AuthDebug", "Errore durante il parsing del JSON", e);
            return false;
        }
    }

    /**
     * Each entry's hash is stored without the "sha256/" prefix, which is added here, and several
     * entries for one host add alternative pins. The split limit of 2 keeps any further "|" inside
     * the hash part. An entry without "|" leaves data with a single element, and data[1] then
     * throws ArrayIndexOutOfBoundsException.
     */
    public static CertificatePinner getCertificatePinner(Context context) {
        CertificatePinner.Builder builder = new CertificatePinner.Builder();

        String[] certificatesData = context.getResources().getStringArray(R.array.certificates);

        // Ogni voce ha la forma "host|hash"
        for (String certificateData : certificatesData) {
            String[] data = certificateData.split("\\|", 2);
            builder.add(data[0], "sha256/" + data[1]);
        }

        return builder.build();
    }
}
