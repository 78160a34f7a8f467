/*
 * Pulls out the text between the first " do" line followed by an indented "call" and the first
 * "end" line, then trims it. Null input stays null.
 */
package io.github.torbeno.tom.cucumberstudio;

import io.github.torbeno.tom.generic.formatter.Formatter;

public class CucumberStudioCleanScenarioFormatter implements Formatter {

    private static final String START_SCENARIO = String.format(" do%n  call");
    private static final String END_SCENARIO = String.format("%nend");

    @Override
    public String format(String from) {
        if (from == null) {
            return null;
        }

        var startScenario = from.indexOf(START_SCENARIO) + START_SCENARIO.length();
        var endScenario = from.indexOf(END_SCENARIO);

        // If the start marker is missing, indexOf gives -1 and the sum falls below the marker
        // length. An end marker that is missing (-1) or placed before the start makes
        // startScenario exceed endScenario. Both cases yield "".
        if (startScenario < START_SCENARIO.length() || startScenario > endScenario) {
            return "";
        }

        return from.substring(startScenario, endScenario).trim();
    }
}
