/*
 * Unchecked exception for general migration failures. The no-argument constructor delegates to the
 * message constructor with a generic text.
 */
package io.github.torbeno.tom.generic.exception;

public class MigrationException extends RuntimeException {

    public MigrationException() {
        this("Some problem during migration.");
    }

    public MigrationException(String messame) {
        super(messame);
    }

    public MigrationException(String messame, Throwable throwable) {
        super(messame, throwable);
    }
}
