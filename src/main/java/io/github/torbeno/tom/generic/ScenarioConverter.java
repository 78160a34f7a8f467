/*
 * Deprecated default methods that convert source step trees into Step trees. convert maps the
 * top-level list and convertStep recurses into child steps. A step with a blank name yields null
 * and is filtered out, and its children go with it. convertText always returns an empty list
 * unless an implementation overrides it.
 */
package io.github.torbeno.tom.generic;

import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.testops.dto.Step;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Deprecated
public interface ScenarioConverter {

    default List<Step> convertText(String steps) {
        return List.of();
    }

    default List<Step> convert(List<StepMigration> steps) {
        // Null or empty input gives an immutable empty list, not a null.
        if (CollectionUtils.isEmpty(steps)) {
            return Collections.emptyList();
        }
        return steps.stream()
                .map(this::convertStep)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    default Step convertStep(StepMigration stepMigration) {
        // Returning null here drops the entire subtree, because the children below are never
        // visited.
        if (StringUtils.isBlank(stepMigration.getName())) {
            return null;
        }
        var step = new Step()
                .setName(stepMigration.getName())
                .setKeyword(stepMigration.getKeyword());
        // Steps without children keep whatever default the Step's children field has, because
        // setSteps is never called for them.
        if (CollectionUtils.isNotEmpty(stepMigration.getSteps())) {
            step.setSteps(
                    stepMigration.getSteps().stream()
                            .map(this::convertStep)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList())
            );
        }
        return step;
    }

    /**
     * Returns a new placeholder step with a fixed keyword and the name "Untitled" on each call.
     */
    default Step getUntitledStep() {
        return new Step()
                .setKeyword("Attachments steps")
                .setName("Untitled");
    }
}
