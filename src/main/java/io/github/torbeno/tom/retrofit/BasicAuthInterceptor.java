/*
 * Basic authorization whose encoded credentials are built once at construction; a null username or
 * password is encoded as an empty string.
 */
package io.github.torbeno.tom.retrofit;

import okhttp3.Credentials;

import org.apache.commons.lang3.StringUtils;

public class BasicAuthInterceptor extends AuthInterceptor {

    private final String credentials;

    public BasicAuthInterceptor(String username, String password) {
        this.credentials = Credentials.basic(StringUtils.defaultString(username), StringUtils.defaultString(password));
    }

    @Override
    protected String getAuthHeaderValue() {
        return credentials;
    }
}
