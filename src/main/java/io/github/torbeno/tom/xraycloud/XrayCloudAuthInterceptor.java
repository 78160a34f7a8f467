/*
 * Adds a bearer token from the Xray Cloud authenticate endpoint to outgoing requests. Each call to
 * intercept fetches a new token, stores it in the token field, and then hands the request to the
 * parent AuthInterceptor. getAuthHeaderValue reads that field, so the fetch has to happen first.
 */
package io.github.torbeno.tom.xraycloud;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.retrofit.AuthInterceptor;
import io.github.torbeno.tom.xraycloud.dto.XrayCloudAuthCredentials;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XrayCloudAuthInterceptor extends AuthInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(XrayCloudAuthInterceptor.class);

    private final String endpoint;
    private final String clientId;
    private final String clientSecret;

    /**
     * Mutable and overwritten on every intercepted request; null when the last fetch failed.
     */
    private String token;

    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        // The token is fetched again for every request and is never cached.
        this.token = getAuthToken();
        return super.intercept(chain);
    }

    public String getAuthToken() {
        try {
            // Only the endpoint is set on this config, for a separate client used just to
            // authenticate.
            final var config = new IntegrationConfig().setEndpoint(endpoint);
            final var xray = new XrayCloudClientBuilder().build(config);

            final var credentials = new XrayCloudAuthCredentials()
                    .setClientId(clientId)
                    .setClientSecret(clientSecret);
            final retrofit2.Response<ResponseBody> tokenResponse = xray.getApiToken(credentials).execute();
            if (tokenResponse.isSuccessful() && tokenResponse.body() != null) {
                final var token = tokenResponse.body().string();
                // The body is a JSON string literal, so surrounding quotes are stripped, e.g.
                // "\"abc\"" becomes abc; a blank body yields null.
                return StringUtils.isNotBlank(token) ? StringUtils.strip(token, "\"") : null;
            }
        } catch (Exception e) {
            LOGGER.error("Could not execute getAuthToken request", e);
        }
        return null;
    }

    @Override
    protected String getAuthHeaderValue() {
        // Example: token abc gives "Bearer abc".
        return String.format("Bearer %s", this.token);
    }

    public XrayCloudAuthInterceptor(final String endpoint,
                                    final String clientId,
                                    final String clientSecret) {
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
