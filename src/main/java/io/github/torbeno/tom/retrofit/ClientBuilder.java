/*
 * Subclasses implement build; getRetrofit feeds the config's endpoint, SSL, timeout, authorization
 * and logging settings into a RetrofitBuilder. The protected hooks for the client builder, object
 * mapper and auth interceptor let a subclass swap in its own pieces.
 */
package io.github.torbeno.tom.retrofit;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Optional;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Base of the source API client builders: a Retrofit client on the config's endpoint, with its authorization,
 * SSL, timeout and logging settings.
 */
public abstract class ClientBuilder<T> {

    public abstract T build(IntegrationConfig config);

    protected Retrofit getRetrofit(IntegrationConfig config) {
        // Timeouts come from the config in whole minutes: a value of 2 gives 120 seconds.
        final RetrofitBuilder builder = new RetrofitBuilder(getClientBuilder(config), createObjectMapper())
                .withEndpoint(config.getEndpoint())
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
        getAuthInterceptor(config).ifPresent(builder::withAuthInterceptor);
        // If both logging flags are on, body logging wins in either call order, since withLogger
        // never lowers BODY.
        if (config.isRequestLog()) {
            builder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            builder.withBodyLogger();
        }
        return builder.built();
    }

    protected ObjectMapper createObjectMapper() {
        return RetrofitBuilder.createDefaultObjectMapper();
    }

    protected Optional<AuthInterceptor> getAuthInterceptor(IntegrationConfig config) {
        return AuthInterceptorUtils.getAuthInterceptor(config);
    }

    protected OkHttpClient.Builder getClientBuilder(IntegrationConfig config) {
        // The default ignores config; an overriding subclass can return a preconfigured client
        // builder, for example one with extra interceptors.
        return new OkHttpClient.Builder();
    }
}
