/*
 * Chooses the authorization interceptor for a source from its config.
 */
package io.github.torbeno.tom.retrofit;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class AuthInterceptorUtils {

    private AuthInterceptorUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Basic authorization when the config holds a username and a password, else none.
     */
    public static Optional<AuthInterceptor> getAuthInterceptor(IntegrationConfig config) {
        // Blank means null, empty or whitespace only; if either value is blank, no interceptor is
        // returned and requests go out without an authorization header.
        if (StringUtils.isNotBlank(config.getUsername()) && StringUtils.isNotBlank(config.getPassword())) {
            return Optional.of(new BasicAuthInterceptor(config.getUsername(), config.getPassword()));
        }
        return Optional.empty();
    }
}
