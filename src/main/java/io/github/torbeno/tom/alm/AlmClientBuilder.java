/*
 * Builds the Retrofit AlmClient on an OkHttp client with a cookie jar, so cookies from the
 * authentication and session calls are sent with later requests of the same client.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.retrofit.ClientBuilder;

import java.net.CookieManager;
import java.net.CookiePolicy;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class AlmClientBuilder extends ClientBuilder<AlmClient> {

    @Override
    public AlmClient build(IntegrationConfig config) {
        return getRetrofit(config)
                .create(AlmClient.class);
    }

    @Override
    protected OkHttpClient.Builder getClientBuilder(IntegrationConfig config) {
        // A null store selects CookieManager's in-memory default store, and ACCEPT_ALL keeps
        // cookies from any host.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);

        return new OkHttpClient.Builder()
                .cookieJar(cookieJar);
    }
}
