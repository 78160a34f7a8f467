/*
 * Tests the RetrofitUtils call helpers without a network, using an OkHttp interceptor that answers
 * every request itself with queued status codes. doCall must fail on an error status or on a
 * bodiless 204, while doCallVoid accepts the 204. The overload taking a login action must call it
 * once after a 401 and then return the retried body.
 */
package io.github.torbeno.tom.retrofit;

import io.github.torbeno.tom.generic.exception.MigrationConnectionException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RetrofitUtilsTest {

    interface Api {
        @GET("item")
        Call<ResponseBody> get();
    }

    /** An api whose server answers the given status codes in turn, with body "ok". */
    private static Api answering(Integer... codes) {
        // Each request pops the next code; a request beyond the given codes makes pop throw
        // NoSuchElementException inside the interceptor.
        Deque<Integer> answers = new ArrayDeque<>(List.of(codes));
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> new Response.Builder()
                        .request(chain.request())
                        .protocol(Protocol.HTTP_1_1)
                        .code(answers.pop())
                        .message("answer")
                        .body(ResponseBody.create("ok", MediaType.get("text/plain")))
                        .build())
                .build();
        return new Retrofit.Builder().baseUrl("http://localhost/").client(client).build().create(Api.class);
    }

    @Test
    void failsOnErrorStatusAndEmptyBody() {
        MigrationConnectionException error = assertThrows(MigrationConnectionException.class,
                () -> RetrofitUtils.doCall(answering(500).get()));
        assertEquals("response status code 500", error.getMessage());

        // 204 has no body
        assertThrows(MigrationConnectionException.class, () -> RetrofitUtils.doCall(answering(204).get()));
        RetrofitUtils.doCallVoid(answering(204).get());
    }

    @Test
    void logsInAgainOnceOn401() throws Exception {
        AtomicInteger logins = new AtomicInteger();
        Api api = answering(401, 200);
        // The first request gets 401, the login lambda increments the counter, and the retry gets
        // 200 with body ok. With only two codes queued, a third request would throw.
        assertEquals("ok", RetrofitUtils.doCall(api.get(), a -> logins.incrementAndGet(), api).string());
        assertEquals(1, logins.get());
    }
}
