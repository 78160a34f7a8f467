/*
 * Subclasses supply the header value and may override its name; intercept sends a copy of each
 * request with that header set.
 */
package io.github.torbeno.tom.retrofit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds one authorization header to every request.
 */
public abstract class AuthInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // header replaces any existing header of the same name instead of adding a second one, and
        // the value is fetched anew for each request.
        return chain.proceed(
                chain.request().newBuilder()
                        .header(getAuthHeaderName(), getAuthHeaderValue())
                        .build()
        );
    }

    protected String getAuthHeaderName() {
        return "Authorization";
    }

    protected abstract String getAuthHeaderValue();
}
