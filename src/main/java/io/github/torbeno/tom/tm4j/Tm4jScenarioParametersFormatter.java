/*
 * Replaces {name} placeholders in step text with values from a parameter map, acting as one
 * formatter in a chain. Null input is returned as null, and any failure during substitution is
 * rethrown as a MigrationException.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.Formatter;

import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class Tm4jScenarioParametersFormatter implements Formatter {

    private final Map<String, String> parameters;

    @Override
    public String format(String value) {
        if (value == null) {
            return null;
        }
        try {
            return formatUnsafe(value);

        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    private String formatUnsafe(String value) {
        // With no parameters or blank text there is nothing to substitute, so the value is
        // returned as given.
        if (MapUtils.isEmpty(parameters) || StringUtils.isBlank(value)) {
            return value;
        }
        String formatted = value;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // a parameter without a value is left out, its placeholder kept
            if (entry.getValue() == null) {
                continue;
            }
            // parameter values are inserted literally, not as regex replacement patterns
            String replacement = Matcher.quoteReplacement(entry.getValue());
            // The key is put between escaped braces to form the pattern: with parameters user=bob,
            // "Log in as {user}" becomes "Log in as bob", and every occurrence is replaced.
            formatted = formatted.replaceAll(String.format("\\{%s\\}", entry.getKey()), replacement);
        }
        return formatted;
    }

    public Tm4jScenarioParametersFormatter(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
