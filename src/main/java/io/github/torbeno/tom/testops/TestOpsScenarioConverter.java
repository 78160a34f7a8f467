/*
 * Converts TestOps scenarios into lists of ScenarioStep objects, translating attachment and
 * shared-step ids through maps supplied by the caller. The deprecated path walks a tree of Step
 * objects, where each step carries its own sub-steps and attachments. The newer path receives step
 * ids and resolves each one in the ScenarioNormalized step map, following child and
 * expected-result ids to build the nested output. The converter keeps no state, so both paths
 * depend only on their arguments.
 */
package io.github.torbeno.tom.testops;

import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.Scenario;
import io.github.torbeno.tom.testops.dto.ScenarioNormalized;
import io.github.torbeno.tom.testops.dto.ScenarioNormalizedStep;
import io.github.torbeno.tom.testops.dto.Step;
import io.github.torbeno.tom.testops.dto.scenario.AttachmentStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ExpectedBodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.dto.scenario.SharedStepStep;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestOpsScenarioConverter {

    @Deprecated
    private List<ScenarioStep> convertSteps(List<Step> steps, Map<Long, Long> attachMapping) {
        return steps.stream()
                .map(s -> getScenarioStep(attachMapping, s))
                .toList();
    }

    @Deprecated
    private ScenarioStep getScenarioStep(Map<Long, Long> attachMapping, Step s) {
        BodyStep newStep = new BodyStep().setBody(s.getName());

        // Blank or whitespace-only expected text produces no ExpectedBodyStep, leaving the
        // expected-result list unset.
        if (StringUtils.isNotBlank(s.getExpectedResult())) {
            newStep.setExpectedResultSteps(List.of(new ExpectedBodyStep().setBody(s.getExpectedResult())));
        }

        List<ScenarioStep> subSteps = convertSteps(s.getSteps(), attachMapping);
        List<ScenarioStep> attachments = convertAttachments(s.getAttachments(), attachMapping);
        // Nested steps come first and attachment steps after them, so attachments always follow
        // the sub-steps in the output.
        List<ScenarioStep> tcSubSteps = Stream.concat(subSteps.stream(), attachments.stream()).toList();

        // When there are neither sub-steps nor mapped attachments, steps stays unset rather than
        // being set to an empty list.
        if (CollectionUtils.isNotEmpty(tcSubSteps)) {
            newStep.setSteps(tcSubSteps);
        }

        return newStep;
    }

    private List<ScenarioStep> convertAttachments(List<Attachment> oldAttachments,
                                                  Map<Long, Long> attachMapping) {
        if (CollectionUtils.isEmpty(oldAttachments)) {
            return List.of();
        }

        // Attachments whose id has no mapping entry are skipped; for example, ids 5 and 6 with
        // mapping {5→50} yield one AttachmentStep with id 50.
        return oldAttachments.stream()
                .map(old -> attachMapping.get(old.getId()))
                .filter(Objects::nonNull)
                .map(this::convertAttachmentStep)
                .toList();
    }

    private ScenarioStep convertAttachmentStep(Long attachmentId) {
        return new AttachmentStep()
                .setAttachmentId(attachmentId);
    }

    @Deprecated
    public List<ScenarioStep> convert(Scenario scenario,
                                      Map<Long, Long> attachMapping) {
        // A scenario whose step list is null or empty converts to an empty list.
        if (CollectionUtils.isNotEmpty(scenario.getSteps())) {
            return convertSteps(scenario.getSteps(), attachMapping);
        }
        return List.of();
    }

    public List<ScenarioStep> convert(List<Long> steps,
                                      ScenarioNormalized normalized,
                                      Map<Long, Long> attachMapping,
                                      Map<Long, Long> sharedStepsMapping) {
        // Preserves the order of the given ids; a null result means a shared step without a
        // mapping, and the filter drops it from the output.
        return steps.stream()
                .map(s -> convert(s, normalized, attachMapping, sharedStepsMapping))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convert(Long stepId,
                                 ScenarioNormalized normalized,
                                 Map<Long, Long> attachMapping,
                                 Map<Long, Long> sharedStepsMapping) {
        // The id must exist in the step map, because the looked-up node is dereferenced without a
        // check.
        ScenarioNormalizedStep normalizedStep = normalized.getScenarioSteps().get(stepId);
        // The step kind is chosen in a fixed order: attachment first, then shared step, otherwise
        // a body step. A node carrying both an attachment id and a shared-step id therefore
        // becomes an attachment.
        if (normalizedStep.getAttachmentId() != null) {
            return new AttachmentStep().setAttachmentId(attachMapping.get(normalizedStep.getAttachmentId()));
        }
        if (normalizedStep.getSharedStepId() != null) {
            Long sharedStepId = sharedStepsMapping.get(normalizedStep.getSharedStepId());
            return sharedStepId == null ? null : new SharedStepStep().setSharedStepId(sharedStepId);
        }
        return getBodyStep(normalized, normalizedStep, attachMapping, sharedStepsMapping);
    }

    private BodyStep getBodyStep(ScenarioNormalized normalized,
                                 ScenarioNormalizedStep normalizedStep,
                                 Map<Long, Long> attachMapping,
                                 Map<Long, Long> sharedStepsMapping) {
        BodyStep bodyStep = new BodyStep()
                .setBody(normalizedStep.getBody())
                .setBodyJson(normalizedStep.getBodyJson());

        if (CollectionUtils.isNotEmpty(normalizedStep.getChildren())) {
            // Children go back through the public list convert, so unmapped shared steps nested at
            // any depth are dropped in the same way.
            bodyStep.setSteps(convert(normalizedStep.getChildren(), normalized, attachMapping, sharedStepsMapping));
        }

        if (normalizedStep.getExpectedResultId() != null) {
            // The expected result is stored as a separate node referenced by id.
            bodyStep.setExpectedResultSteps(convertExpected(normalizedStep.getExpectedResultId(), normalized, attachMapping));
        }

        return bodyStep;
    }

    private List<ScenarioStep> convertExpected(Long expectedResultId,
                                               ScenarioNormalized normalized,
                                               Map<Long, Long> attachMapping) {
        ScenarioNormalizedStep normalizedExpectedStep = normalized.getScenarioSteps().get(expectedResultId);

        // Only the children of the expected-result node are used, never its own body; a missing or
        // childless node gives an empty list.
        if (normalizedExpectedStep == null || CollectionUtils.isEmpty(normalizedExpectedStep.getChildren())) {
            return List.of();
        }

        return normalizedExpectedStep.getChildren().stream()
                .map(es -> convertExpectedStep(es, normalized, attachMapping))
                .toList();
    }

    /**
     * Expected-result entries are either attachments or plain text; shared-step ids and deeper
     * children of these entries are not followed.
     */
    public ScenarioStep convertExpectedStep(Long stepId,
                                            ScenarioNormalized normalized,
                                            Map<Long, Long> attachMapping) {
        ScenarioNormalizedStep normalizedStep = normalized.getScenarioSteps().get(stepId);

        if (normalizedStep.getAttachmentId() != null) {
            return new AttachmentStep().setAttachmentId(attachMapping.get(normalizedStep.getAttachmentId()));
        }

        return new ExpectedBodyStep()
                .setBody(normalizedStep.getBody())
                .setBodyJson(normalizedStep.getBodyJson());
    }

}
