/*
 * Turns migrated test steps into scenario steps for a test case. Each step becomes a body step
 * with its name, its expected result, and sub-steps: the step data first, then any attachments.
 * Attachments are fetched through the shared operations, test case and scenario service. A failure
 * while fetching them is logged and leaves the step without attachments.
 */
package io.github.torbeno.tom.zephyr;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.dto.scenario.AttachmentStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ZephyrScenarioConverter {

    private final ZephyrOperations operations;
    private final TestCase testCase;
    private final TestCaseScenarioService scenarioService;
    private final MigrationLogger logger;

    /**
     * Positions start at 1, so an unnamed third step is named "step3".
     */
    public List<ScenarioStep> convert(List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    public ScenarioStep convertStep(StepMigration step, int index) {
        // A blank or missing name falls back to the position-based name.
        String body = StringUtils.isNotBlank(step.getName()) ? step.getName()
                : String.format("step%d", index);
        var erSteps = new ArrayList<ScenarioStep>();
        // A blank expected result adds nothing, so the step's expected-result list ends up null
        // rather than empty.
        if (StringUtils.isNotBlank(step.getExpected())) {
            erSteps.add(ScenarioConverterUtils.convertEr(step.getExpected()));
        }
        var subSteps = new ArrayList<ScenarioStep>();
        if (StringUtils.isNotBlank(step.getData())) {
            subSteps.add(new BodyStep().setBody(step.getData()));
        }
        var sAttachments = new ArrayList<ScenarioStep>();
        if (CollectionUtils.isNotEmpty(step.getAttachments())) {
            // The step list only gains attachments after the loop ends. An exception for any one
            // attachment therefore drops all of that step's attachments, but the step is still
            // returned.
            try {
                var attachmentList = new ArrayList<TestCaseAttachment>();
                for (AttachmentMigration am : step.getAttachments()) {

                    TestCaseAttachment a = ZephyrAttachmentUtils.getAttachment(operations, testCase, scenarioService, am);
                    // An attachment that resolves to null is skipped silently.
                    if (a != null) {
                        a.setEntity("test_case");
                        attachmentList.add(a);
                    }
                }
                sAttachments.addAll(ConvertUtils.convertList(attachmentList,
                        a -> new AttachmentStep().setAttachmentId(a.getId())));
            } catch (Exception ex) {
                logger.error("Could not add attachments for test case step", ex);
            }
        }
        // Order matters here: the data body step always comes before the attachment steps.
        var subStepsWithAttachments = Stream.concat(subSteps.stream(), sAttachments.stream())
                .toList();
        // Empty lists are passed as null, so a step with no data and no attachments has null
        // sub-steps.
        return new BodyStep()
                .setBody(body)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null)
                .setSteps(CollectionUtils.isNotEmpty(subStepsWithAttachments) ? subStepsWithAttachments : null);
    }

    public ZephyrScenarioConverter(ZephyrOperations operations, TestCase testCase,
                                   TestCaseScenarioService scenarioService, MigrationLogger logger) {
        this.operations = operations;
        this.testCase = testCase;
        this.scenarioService = scenarioService;
        this.logger = logger;
    }
}
