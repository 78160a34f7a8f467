/*
 * Gives the AuthInterceptor base the header name "Token" and the token passed in at construction
 * as that header's value.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.retrofit.AuthInterceptor;

public class QaseAuthInterceptor extends AuthInterceptor {

    private final String token;

    @Override
    protected String getAuthHeaderName() {
        return "Token";
    }

    @Override
    protected String getAuthHeaderValue() {
        return token;
    }

    public QaseAuthInterceptor(String token) {
        this.token = token;
    }

}
