/*
 * Wraps one shared SLF4J logger so each message gets a "[Allure Migration]" prefix, with arguments
 * filled in by String.format instead of SLF4J placeholders.
 */
package io.github.torbeno.tom.generic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MigrationLogger {

    private static final Logger log = LoggerFactory.getLogger(MigrationLogger.class);
    private final boolean debugEnabled;

    public void info(String message, Object... args) {
        log.info(getMessage(message, args));
    }

    public void infoDirect(String message) {
        // Uses an SLF4J placeholder, so percent signs in the message are never read as format
        // specifiers.
        log.info("[Allure Migration] {}", message);
    }

    public void debug(String message, Object... args) {
        // The flag is checked before formatting, so disabled debug calls do no String.format work.
        if (!debugEnabled) {
            return;
        }
        log.debug(getMessage(message, args));
    }

    public void warn(String message, Object... args) {
        log.warn(getMessage(message, args));
    }

    public void error(String message, Object... args) {
        log.error(getMessage(message, args));
    }

    /**
     * A single Throwable argument selects this overload over varargs, so the stack trace is
     * logged.
     */
    public void error(String message, Throwable exception) {
        log.error(getMessage(message), exception);
    }

    private String getMessage(String message, Object... args) {
        // With no arguments the message is used verbatim, so a lone "%" only matters when
        // arguments are passed.
        var messageData = args.length == 0 ? message : String.format(message, args);
        return String.format("[Allure Migration] %s", messageData);
    }

    public MigrationLogger(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

}
