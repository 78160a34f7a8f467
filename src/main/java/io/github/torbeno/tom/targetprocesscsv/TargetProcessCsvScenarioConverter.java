/*
 * Turns migrated steps into scenario body steps. Each step's position, counted from one, gives
 * unnamed steps a fallback label. The name goes through the shared body handler, and any non-blank
 * expected text becomes a single nested expected-result step.
 */
package io.github.torbeno.tom.targetprocesscsv;

import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TargetProcessCsvScenarioConverter {

    /**
     * A null list fails on size(); an empty list gives an empty list, and Stream.toList() makes
     * the result unmodifiable.
     */
    public List<ScenarioStep> convert(List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
            .mapToObj(i -> convertStep(steps.get(i), i + 1))
            .filter(Objects::nonNull)
            .toList();
    }

    private ScenarioStep convertStep(StepMigration step, int index) {
        // A null or blank name falls back to the position, so the third step becomes "step 3".
        String name = StringUtils.isBlank(step.getName())
            ? String.format("%s %d", "step", index)
            : step.getName();
        String body = ScenarioConverterUtils.handleBody(name);

        List<ScenarioStep> erSteps = new ArrayList<>();
        if (StringUtils.isNotBlank(step.getExpected())) {
            erSteps.add(ScenarioConverterUtils.convertEr(step.getExpected()));
        }

        // Steps without expected text get null, not an empty list, for their expected results.
        return new BodyStep()
            .setBody(body)
            .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }
}
