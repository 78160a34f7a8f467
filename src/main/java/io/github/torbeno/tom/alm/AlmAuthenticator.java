/*
 * OkHttp authenticator for ALM. When a response asks for authentication, it logs in again, opens a
 * new session, stores the cookies from the session response in the shared cookie jar under the
 * failed request's URL, and returns an unchanged copy of that request so it is retried with those
 * cookies.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.retrofit.RetrofitUtils;

import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.jetbrains.annotations.Nullable;

@AllArgsConstructor
public class AlmAuthenticator implements Authenticator {

    private final AlmClient api;

    private final JavaNetCookieJar cookieJar;

    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, Response response) throws IOException {
        Request request = response.request();
        HttpUrl url = request.url();

        List<Cookie> cookies = getLoginCookies(url);
        cookieJar.saveFromResponse(url, cookies);
        return request.newBuilder().build();
    }

    private List<Cookie> getLoginCookies(HttpUrl url) throws IOException {
        // Login must succeed first; doCall is expected to raise on failure before openSession
        // runs. The cookies are parsed from the openSession response headers and scoped to the
        // original request's URL.
        RetrofitUtils.doCall(api.authenticate());
        retrofit2.Response<ResponseBody> response = api.openSession().execute();
        return Cookie.parseAll(url, response.headers());
    }

}
