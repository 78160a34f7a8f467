/*
 * Unchecked exception for failed remote calls. Two factory methods build the standard messages,
 * one for an empty body and one for a Retrofit response that was not successful.
 */
package io.github.torbeno.tom.generic.exception;

import retrofit2.Response;

public class MigrationConnectionException extends RuntimeException {

    public MigrationConnectionException(String message) {
        super(message);
    }

    public MigrationConnectionException(String message, final Throwable throwable) {
        super(message, throwable);
    }

    public static MigrationConnectionException empty() {
        return new MigrationConnectionException("empty response body");
    }

    /**
     * Only the status code goes into the message, and neither the body nor the headers are kept.
     * For example, a 404 response yields "response status code 404".
     */
    public static MigrationConnectionException unsuccessfulResponse(final Response<?> response) {
        return new MigrationConnectionException("response status code " + response.code());
    }
}
