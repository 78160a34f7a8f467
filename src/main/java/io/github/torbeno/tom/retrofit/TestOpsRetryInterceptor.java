/*
 * Attempts run in a loop with a fixed delay between them; the final attempt returns its response
 * or rethrows its exception unchanged.
 */
package io.github.torbeno.tom.retrofit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Repeats a request up to {@code retryCount} times when it fails with an IOException or a 5xx status.
 */
public class TestOpsRetryInterceptor implements Interceptor {

    private final int retryCount;
    private final long delayMillis;

    public TestOpsRetryInterceptor(int retryCount, long delayMillis) {
        this.retryCount = retryCount;
        this.delayMillis = delayMillis;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        for (int attempt = 0; ; attempt++) {
            // With retryCount 2, attempts 0, 1 and 2 run, three requests in all; a retryCount of 0
            // or less makes the first attempt the last.
            final boolean last = attempt >= retryCount;
            try {
                final Response response = chain.proceed(chain.request());
                // Codes below 500, including 4xx, return at once without a retry.
                if (response.code() < 500 || last) {
                    return response;
                }
                response.close();
            } catch (IOException e) {
                if (last) {
                    throw e;
                }
            }
            // Reached only when another attempt follows, so there is no wait after the last one.
            SimpleRetryInterceptor.pause(delayMillis);
        }
    }
}
