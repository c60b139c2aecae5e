package it.fenletec.gea5.rest;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the OAuth2 access token to every request as "Authorization: Bearer <token>", the header
 * TokenAuthenticator sets on the retry after a refresh. With no token stored nothing is added, so
 * the server's 401 leads to that refresh.
 */
public class AuthenticationInterceptor implements Interceptor {

    private final String accessToken;

    public AuthenticationInterceptor(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (accessToken == null || accessToken.isEmpty()) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder()
                .header("Authorization", "Bearer " + accessToken)
                .build());
    }
}
