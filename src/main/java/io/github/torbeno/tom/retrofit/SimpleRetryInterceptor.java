/*
 * Holds one status code and a fixed wait in seconds; pause is shared with TestOpsRetryInterceptor.
 */
package io.github.torbeno.tom.retrofit;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Repeats a request, after a pause, while the server answers with the given status code (e.g. a rate limit).
 */
public class SimpleRetryInterceptor implements Interceptor {

    private static final int MAX_RETRIES = 3;

    private final int httpCode;
    private final int waitSeconds;

    public SimpleRetryInterceptor(int httpCode, int waitSeconds) {
        this.httpCode = httpCode;
        this.waitSeconds = waitSeconds;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // At most MAX_RETRIES repeats, so four requests in all; with waitSeconds 5 the waits add
        // up to 15 seconds, and the last response is returned even if it still carries the code.
        for (int retry = 0; retry < MAX_RETRIES && response.code() == httpCode; retry++) {
            // OkHttp refuses a new proceed while the previous response is still open, so it is
            // closed first.
            response.close();
            pause(TimeUnit.SECONDS.toMillis(waitSeconds));
            response = chain.proceed(chain.request());
        }
        return response;
    }

    static void pause(long millis) throws InterruptedIOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the interruption as an I/O failure, which
            // fits the throws clause of Interceptor.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting to retry");
        }
    }
}
