/*
 * Runs Retrofit calls synchronously and turns I/O errors, non-2xx statuses and null bodies into
 * MigrationConnectionException through send, successful and body in that order. The doCall
 * overloads add an optional conversion function and an optional single re-login on 401 on top of
 * these steps. retrofitError formats a response's status and error body into a message.
 */
package io.github.torbeno.tom.retrofit;

import io.github.torbeno.tom.generic.exception.MigrationConnectionException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.function.Consumer;
import java.util.function.Function;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public final class RetrofitUtils {

    private RetrofitUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Executes the call and returns its body.
     *
     * @throws MigrationConnectionException when the call fails, the status is not 2xx or the body is empty
     */
    public static <T> T doCall(Call<T> call) {
        return body(execute(call));
    }

    /**
     * The conversion runs only after a successful call with a non-null body, and receives that
     * body.
     */
    public static <T, R> R doCall(Call<T> call, Function<T, R> convert) {
        return convert.apply(doCall(call));
    }

    /**
     * As {@link #doCall(Call)}, but on 401 logs in again with {@code reLogin} and repeats the call once.
     */
    public static <T, A> T doCall(Call<T> call, Consumer<A> reLogin, A api) {
        Response<T> response = send(call);
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            reLogin.accept(api);
            // A Retrofit call can execute only once, so the repeat runs a clone; a second 401 then
            // fails in successful.
            response = send(call.clone());
        }
        return body(successful(response));
    }

    public static <T, R, A> R doCall(Call<T> call, Function<T, R> convert, Consumer<A> reLogin, A api) {
        return convert.apply(doCall(call, reLogin, api));
    }

    /**
     * Executes a call whose body is not needed; fails as {@link #doCall(Call)} does, except on an empty body.
     */
    public static void doCallVoid(Call<?> call) {
        // Only the status is checked, so a successful response with no body, such as 204, passes.
        execute(call);
    }

    public static String retrofitError(Response<?> response) {
        return retrofitError("request", response);
    }

    public static String retrofitError(String operation, Response<?> response) {
        // A 404 Not Found with error body {} gives "Could not execute request: 404 Not Found: {}".
        return String.format("Could not execute %s: %s %s%s", operation, response.code(), response.message(),
                errorBody(response));
    }

    private static <T> Response<T> execute(Call<T> call) {
        return successful(send(call));
    }

    private static <T> Response<T> send(Call<T> call) {
        try {
            // Only IOException is wrapped, with the request url in the message; runtime exceptions
            // pass through unchanged.
            return call.execute();
        } catch (IOException e) {
            throw new MigrationConnectionException(
                    String.format("Could not execute request %s: %s", call.request().url(), e.getMessage()), e);
        }
    }

    private static <T> Response<T> successful(Response<T> response) {
        if (!response.isSuccessful()) {
            throw MigrationConnectionException.unsuccessfulResponse(response);
        }
        return response;
    }

    private static <T> T body(Response<T> response) {
        final T body = response.body();
        if (body == null) {
            throw MigrationConnectionException.empty();
        }
        return body;
    }

    private static String errorBody(Response<?> response) {
        // Reading consumes and closes the error body; a missing or unreadable body adds nothing to
        // the message.
        try (ResponseBody errorBody = response.errorBody()) {
            return errorBody == null ? "" : ": " + errorBody.string();
        } catch (IOException e) {
            return "";
        }
    }
}
