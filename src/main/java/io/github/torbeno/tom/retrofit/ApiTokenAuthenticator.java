/*
 * Keeps the header name inherited from AuthInterceptor and only builds the value, prefixing the
 * stored token on each request.
 */
package io.github.torbeno.tom.retrofit;

/**
 * Allure TestOps authorization: {@code Authorization: Api-Token <token>}.
 */
public class ApiTokenAuthenticator extends AuthInterceptor {

    private final String token;

    public ApiTokenAuthenticator(String token) {
        this.token = token;
    }

    @Override
    protected String getAuthHeaderValue() {
        return "Api-Token " + token;
    }
}
