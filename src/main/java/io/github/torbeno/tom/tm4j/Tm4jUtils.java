/*
 * Builds a test query string that limits tests to a project key and optionally appends an extra
 * filter.
 */
package io.github.torbeno.tom.tm4j;

import org.apache.commons.lang3.StringUtils;

public final class Tm4jUtils {

    private Tm4jUtils() {
    }

    public static String getTestsQuery(String projectKey, String testFilter) {
        String query = String.format("projectKey = \"%s\"", projectKey);
        // A null, empty or whitespace-only filter leaves only the project clause.
        if (StringUtils.isBlank(testFilter)) {
            return query;
        }
        // The filter is appended unchanged after one space, e.g. "ABC" and "x" give projectKey =
        // "ABC" x.
        return String.format("%s %s", query, testFilter);
    }
}
