/*
 * Refreshes the OAuth2 access token when OkHttp receives an authentication challenge, then retries
 * the original request with the new bearer token. authenticate reads the stored refresh token and
 * posts a refresh_token grant to the server's oauth/token endpoint through a separate pinned
 * client. On success it writes both returned tokens back to the shared preferences storage.
 * Returning null makes OkHttp give up and pass the 401 on to the caller.
 */
package it.fenletec.gea5.rest;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

class TokenAuthenticator implements Authenticator {

    private SharedPreferencesStorage sharedPreferences;
    private OkHttpClient client;

    public TokenAuthenticator(SharedPreferencesStorage sharedPreferences, CertificatePinner certificatePinner) {
        this.sharedPreferences = sharedPreferences;
        // This client has no authenticator, so a 401 on the token call itself does not
        // re-enter this method.
        client = new OkHttpClient.Builder().certificatePinner(certificatePinner).build();
    }

    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, Response response) throws IOException {
        // The empty-string default means a missing token and a blank token are handled the same
        // way: no refresh call is made and null is returned.
        String refreshToken = sharedPreferences.get("refreshToken", "");
        if( refreshToken != null && !refreshToken.isEmpty() ) {
            RequestBody body = new FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("refresh_token", refreshToken)
                    .add("client_id", AppContext.Dispositivo.oauth2_client_id)
                    .add("client_secret",AppContext.Dispositivo.oauth2_client_secret)
                    .build();

            Request request = new Request.Builder()
                    .url(AppContext.Dispositivo.rest_server+"oauth/token")
                    .post(body)
                    .build();

            // The call runs synchronously on the thread that received the challenge, wrapped by
            // Firebase Performance monitoring, so the retried request waits until the token call
            // finishes.
            Response tokenResponse = FirebasePerfOkHttpClient.execute(client.newCall(request));

            if (tokenResponse.isSuccessful()) {
                // string() reads the whole body and closes it, so this branch needs no explicit
                // close.
                String responseBody = tokenResponse.body().string();
                try {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // getString throws JSONException if either key is missing, and that exception
                    // is rethrown unchecked below. Nothing is stored unless both tokens are
                    // present.
                    String accessToken = jsonResponse.getString("access_token");
                    String refreshTokenNew = jsonResponse.getString("refresh_token");
                    sharedPreferences.set("accessToken", accessToken);
                    sharedPreferences.set("refreshToken", refreshTokenNew);
                    // header() replaces any Authorization header already on the failed request
                    // instead of adding a second one.
                    return response.request().newBuilder().header("Authorization", "Bearer " + accessToken).build();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            // Only an unsuccessful token response reaches this close, because a successful one has
            // either returned or thrown above.
            tokenResponse.close();
        }
        // Null tells OkHttp not to retry, so the original 401 response goes back to the caller.
        return null;
    }
}
