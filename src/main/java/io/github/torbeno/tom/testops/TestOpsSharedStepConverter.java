/*
 * Turns the normalized scenario of a shared step into a tree of scenario steps. Each id in a list
 * of root step ids is looked up in the normalized step map. Steps with an attachment id become
 * attachment steps. Other steps become body steps: their children are converted recursively, and
 * their expected result node supplies expected steps. Attachments are resolved through
 * TestOpsAttachmentUtils using the two scenario services, the shared step and the logger held in
 * the fields, and an attachment that cannot be resolved aborts the conversion with a
 * MigrationException.
 */
package io.github.torbeno.tom.testops;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.testops.dto.ScenarioNormalized;
import io.github.torbeno.tom.testops.dto.ScenarioNormalizedStep;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.SharedStepAttachment;
import io.github.torbeno.tom.testops.dto.scenario.AttachmentStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ExpectedBodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TestOpsSharedStepConverter {

    /**
     * The shared step that owns the converted steps; it is passed through to attachment resolution
     * and used nowhere else here.
     */
    private final SharedStep sharedStep;
    /**
     * Both services are handed unchanged to TestOpsAttachmentUtils.getAttachment; this class makes
     * no calls on them itself.
     */
    private final SharedStepScenarioService oldSsScenarioService;
    private final SharedStepScenarioService newSsScenarioService;
    private final MigrationLogger logger;

    public TestOpsSharedStepConverter(SharedStep sharedStep,
                                      SharedStepScenarioService oldSsScenarioService,
                                      SharedStepScenarioService newSsScenarioService,
                                      MigrationLogger logger) {
        this.sharedStep = sharedStep;
        this.oldSsScenarioService = oldSsScenarioService;
        this.newSsScenarioService = newSsScenarioService;
        this.logger = logger;
    }

    /**
     * Maps each child id to a step, keeping input order; a null or empty list gives an empty
     * immutable list, and toList() also returns an unmodifiable list.
     */
    public List<ScenarioStep> convert(List<Long> children,
                                      ScenarioNormalized normalized) {
        if (CollectionUtils.isEmpty(children)) {
            return List.of();
        }

        return children.stream()
                .map(s -> convert(s, normalized))
                .toList();
    }

    /**
     * The attachment id takes precedence: a step that carries one becomes an AttachmentStep, and
     * its body and children are not converted.
     */
    public ScenarioStep convert(Long stepId,
                                ScenarioNormalized normalized) {
        ScenarioNormalizedStep normalizedStep = normalized.getSharedStepScenarioSteps().get(stepId);

        if (normalizedStep.getAttachmentId() != null) {
            return getAttachmentStep(stepId, normalized, normalizedStep);
        }
        return getBodyStep(normalized, normalizedStep);
    }

    private BodyStep getBodyStep(ScenarioNormalized normalized,
                                 ScenarioNormalizedStep normalizedStep) {
        BodyStep bodyStep = new BodyStep()
                .setBody(normalizedStep.getBody())
                .setBodyJson(normalizedStep.getBodyJson());

        // Nested steps go back through convert(List), so the output depth follows the nesting of
        // children ids in the normalized map.
        if (CollectionUtils.isNotEmpty(normalizedStep.getChildren())) {
            bodyStep.setSteps(convert(normalizedStep.getChildren(), normalized));
        }

        // The expected result id names a container node in the same step map; only that node's
        // children become expected steps.
        if (normalizedStep.getExpectedResultId() != null) {
            bodyStep.setExpectedResultSteps(convertExpected(normalizedStep.getExpectedResultId(), normalized));
        }

        return bodyStep;
    }

    private List<ScenarioStep> convertExpected(Long expectedResultId,
                                               ScenarioNormalized normalized) {
        ScenarioNormalizedStep normalizedExpectedStep = normalized.getSharedStepScenarioSteps().get(expectedResultId);

        // A container node that is missing or has no children yields an empty list of expected
        // steps rather than an error.
        if (normalizedExpectedStep == null || CollectionUtils.isEmpty(normalizedExpectedStep.getChildren())) {
            return List.of();
        }

        return normalizedExpectedStep.getChildren().stream()
                .map(es -> convertExpectedStep(es, normalized))
                .toList();
    }

    /**
     * Expected steps are flat: an ExpectedBodyStep carries only the body and body JSON, and any
     * children of the node are not converted.
     */
    public ScenarioStep convertExpectedStep(Long stepId,
                                            ScenarioNormalized normalized) {
        ScenarioNormalizedStep normalizedStep = normalized.getSharedStepScenarioSteps().get(stepId);

        if (normalizedStep.getAttachmentId() != null) {
            return getAttachmentStep(stepId, normalized, normalizedStep);
        }

        return new ExpectedBodyStep()
                .setBody(normalizedStep.getBody())
                .setBodyJson(normalizedStep.getBodyJson());
    }

    private AttachmentStep getAttachmentStep(Long stepId,
                                             ScenarioNormalized normalized,
                                             ScenarioNormalizedStep normalizedStep) {
        // The attachment record is found in the normalized attachment map by the step's attachment
        // id and resolved together with the shared step; the new step refers to the id of the
        // attachment that comes back.
        SharedStepAttachment attachment = TestOpsAttachmentUtils.getAttachment(
                oldSsScenarioService,
                normalized.getSharedStepAttachments().get(normalizedStep.getAttachmentId()),
                sharedStep,
                newSsScenarioService,
                logger
        );

        // A null result is logged with the step id and then raised as MigrationException, so no
        // AttachmentStep is built without an attachment id.
        if (attachment == null) {
            logger.error("Cannot create shared step attachment for step id: {}.", stepId);
            throw new MigrationException("Cannot create shared step attachment");
        }

        return new AttachmentStep()
                .setAttachmentId(attachment.getId());
    }

}
