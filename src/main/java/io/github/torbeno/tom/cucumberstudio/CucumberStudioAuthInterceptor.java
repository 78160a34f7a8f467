/*
 * OkHttp interceptor that adds the three CucumberStudio credential headers, access-token, client
 * and uid, to every outgoing request. It copies the request through newBuilder and then proceeds
 * down the chain. header replaces any existing value of the same name, so a request never carries
 * two values for one of these headers.
 */
package io.github.torbeno.tom.cucumberstudio;

import io.github.torbeno.tom.retrofit.AuthInterceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class CucumberStudioAuthInterceptor extends AuthInterceptor {

    private final String accessToken;
    private final String client;
    private final String uid;

    public CucumberStudioAuthInterceptor(String accessToken, String client, String uid) {
        this.accessToken = accessToken;
        this.client = client;
        this.uid = uid;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header(getAuthHeaderName(), getAuthHeaderValue())
                .header("client", client)
                .header("uid", uid)
                .build());
    }

    @Override
    protected String getAuthHeaderName() {
        return "access-token";
    }

    @Override
    protected String getAuthHeaderValue() {
        return accessToken;
    }
}
