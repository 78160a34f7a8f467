/*
 * Supplies the authorization header value for AuthInterceptor as PrivateToken followed by the
 * token given at construction.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.retrofit.AuthInterceptor;

public class TestItAuthInterceptor extends AuthInterceptor {
    private final String token;

    @Override
    protected String getAuthHeaderValue() {
        return String.format("PrivateToken %s", token);
    }

    public TestItAuthInterceptor(String token) {
        this.token = token;
    }
}
