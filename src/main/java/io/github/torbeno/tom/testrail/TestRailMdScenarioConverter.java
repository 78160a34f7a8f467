/*
 * Turns TestRail step text into TestOps steps whose content lives in markdown attachments rather
 * than in the step itself. Each text runs through a formatter chain of table, attachment, link and
 * markdown-correction formatters, and the result is uploaded through mdStepAttachment for the test
 * case given at construction. Steps linked to another test case skip formatting and get a
 * shared-step attachment instead. The test case, services, config and logger are fixed per
 * instance, so one converter works for one test case.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.ScenarioConverter;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.MarkdownCorrectionFormatter;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.Step;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.testrail.formatter.TestRailAttachmentFormatter;
import io.github.torbeno.tom.testrail.formatter.TestRailLinksFormatter;
import io.github.torbeno.tom.testrail.formatter.TestRailTableFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

import static io.github.torbeno.tom.util.AttachmentUtils.mdStepAttachment;
import static io.github.torbeno.tom.util.AttachmentUtils.sharedStepAttachment;
import static java.lang.String.format;

@Deprecated
public class TestRailMdScenarioConverter implements ScenarioConverter {

    private final TestCase testCase;
    private final TestRailOperations operations;
    private final TestCaseService testCaseService;
    private final MigrationConfig config;
    private final MigrationLogger logger;
    private final Map<String, Attachment> attachments = new HashMap<>();

    @Override
    public List<Step> convertText(String customSteps) {
        // Builds the same four formatters in the same order as for single steps, so a
        // whole-scenario text and separate steps are formatted alike.
        var formatter = new FormattersChain();
        formatter.add(new TestRailTableFormatter());
        formatter.add(new TestRailAttachmentFormatter(List.of(), testCase, operations, testCaseService, logger));
        formatter.add(new TestRailLinksFormatter(testCaseService, config, logger));
        formatter.add(new MarkdownCorrectionFormatter());
        var formattedSteps = formatter.format(customSteps);
        // Collapses the whole text into one step named Scenario; if no attachment comes back, the
        // step is returned without attachments.
        Step step = new Step().setName("Scenario");
        Attachment customStepsFile = mdStepAttachment(testCase, testCaseService, logger,
                formattedSteps, "customSteps");
        if (customStepsFile != null) {
            step.setAttachments(List.of(customStepsFile));
        }
        return List.of(step);
    }

    @Override
    public List<Step> convert(List<StepMigration> steps) {
        // Passes each step's zero-based position along so attachment file names and step names
        // stay distinct, e.g. the third step gets index 2.
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convert(steps.get(i), i))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private Step convert(StepMigration step, int index) {
        // A linked test case takes precedence: the step's own name and expected text are then
        // neither formatted nor uploaded.
        if (StringUtils.isNotBlank(step.getLinkedTestCase())) {
            return convertSharedStep(step);
        }
        var formatter = new FormattersChain();
        formatter.add(new TestRailTableFormatter());
        formatter.add(new TestRailAttachmentFormatter(List.of(), testCase, operations, testCaseService, logger));
        formatter.add(new TestRailLinksFormatter(testCaseService, config, logger));
        formatter.add(new MarkdownCorrectionFormatter());
        // The description is formatted even when blank; mdStepAttachment can return null, in which
        // case no description file is added.
        var formattedDescription = formatter.format(step.getName());
        var descriptionFile = mdStepAttachment(testCase, testCaseService, logger,
                formattedDescription, format("description_%d", index));
        var mdSteps = new ArrayList<Attachment>();
        if (descriptionFile != null) {
            mdSteps.add(descriptionFile);
        }

        // Expected text is only uploaded when non-blank, so a step may carry just the description
        // file, or no files if both uploads come back null.
        if (StringUtils.isNotBlank(step.getExpected())) {
            var formattedExpected = formatter.format(step.getExpected());
            var expectedFile = mdStepAttachment(testCase, testCaseService, logger,
                    formattedExpected, format("expected_%d", index));
            if (expectedFile != null) {
                mdSteps.add(expectedFile);
            }
        }
        // Names are the configured prefix plus the index, so with a prefix of Step the first step
        // is named Step 0; the TestRail text survives only in the attachments.
        return new Step()
                .setName(format("%s %d", config.getAllureConfig().getStepNamePrefix(), index))
                .setAttachments(mdSteps);
    }

    private Step convertSharedStep(StepMigration step) {
        // Keeps the TestRail name and attaches the linked case only when sharedStepAttachment
        // returns one; otherwise no attachments are set.
        Step toCreate = new Step().setName(step.getName());
        Optional.ofNullable(sharedStepAttachment(testCase, testCaseService, logger,
                        step.getLinkedTestCase()))
                .map(List::of)
                .ifPresent(toCreate::setAttachments);
        return toCreate;
    }

    public TestRailMdScenarioConverter(TestCase testCase, TestRailOperations operations, TestCaseService testCaseService, MigrationConfig config, MigrationLogger logger) {
        this.testCase = testCase;
        this.operations = operations;
        this.testCaseService = testCaseService;
        this.config = config;
        this.logger = logger;
    }
}
