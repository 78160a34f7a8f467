/*
 * Turns raw CucumberStudio scenario text into ScenarioStep bodies. It first strips the wrapper
 * with the cleaning formatter, then splits what is left into one BodyStep per "call" line.
 */
package io.github.torbeno.tom.cucumberstudio;

import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class CucumberStudioScenarioConverter {

    private static final String SPLITTER_SCENARIO = String.format("%n  call ");

    public List<ScenarioStep> convertText(String scenario) {
        var formatter = new FormattersChain();
        formatter.add(new CucumberStudioCleanScenarioFormatter());

        var formattedSteps = formatter.format(scenario);
        // The cleaner already removed the first "call", so only later lines carry the "  call "
        // prefix. Example: "x do⏎  call A⏎  call B⏎end" cleans to "A⏎  call B" and splits into "A"
        // and "B".
        var stepsString = formattedSteps.split(SPLITTER_SCENARIO);

        List<ScenarioStep> steps = new ArrayList<>();
        // Blank pieces are dropped. An empty cleaned text therefore gives an empty list rather
        // than one empty step.
        Arrays.stream(stepsString)
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .map(s -> new BodyStep().setBody(s))
                .forEach(steps::add);

        return steps;
    }
}
