/*
 * Builds the Retrofit XrayCloudClient through the shared ClientBuilder. It supplies a lenient JSON
 * mapper and adds token authentication only when credentials are configured.
 */
package io.github.torbeno.tom.xraycloud;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.retrofit.AuthInterceptor;
import io.github.torbeno.tom.retrofit.ClientBuilder;

import java.util.Optional;

public class XrayCloudClientBuilder extends ClientBuilder<XrayCloudClient> {

    @Override
    public XrayCloudClient build(final IntegrationConfig config) {
        return getRetrofit(config).create(XrayCloudClient.class);
    }

    @Override
    protected ObjectMapper createObjectMapper() {
        // Unknown response fields are ignored, and null fields are left out of request bodies.
        return new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    protected Optional<AuthInterceptor> getAuthInterceptor(final IntegrationConfig config) {
        // Both clientId and clientSecret must be non-null; if either is missing, the client is
        // built with no auth interceptor.
        if (config.getClientId() != null && config.getClientSecret() != null) {
            return Optional.of(new XrayCloudAuthInterceptor(config.getEndpoint(), config.getClientId(), config.getClientSecret()));
        }
        return Optional.empty();
    }
}
