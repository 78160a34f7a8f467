/*
 * Turns migrated step records into scenario steps, keeping their order. A step that carries a
 * shared step id becomes a reference to that shared step. Any other step becomes a body step: its
 * name and expected result pass through a formatter chain, and its attachments are resolved
 * through AzureAttachmentUtils for this test case and attached as child steps.
 */
package io.github.torbeno.tom.azure;

import io.github.torbeno.tom.azure.util.AzureAttachmentUtils;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownArtifactsCleaningFormatter;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.dto.scenario.AttachmentStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.dto.scenario.SharedStepStep;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AzureScenarioConverter {
    /**
     * Fallback body for a step whose formatted name is blank, filled with the 1-based position, so
     * the third step becomes "step3".
     */
    public static final String STEP = "step%d";

    private final AzureOperations operations;
    private final TestCase testCase;
    private final TestCaseScenarioService testCaseScenarioService;
    private final MigrationConfig config;

    public AzureScenarioConverter(AzureOperations operations, TestCase testCase,
            TestCaseScenarioService testCaseScenarioService, MigrationConfig config) {
        this.operations = operations;
        this.testCase = testCase;
        this.testCaseScenarioService = testCaseScenarioService;
        this.config = config;
    }

    /**
     * Positions are passed as i + 1 so fallback names count from one; Stream.toList returns an
     * unmodifiable list.
     */
    public List<ScenarioStep> convert(List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(StepMigration step, int index) {
        // A shared step id takes precedence, so the step's name, expected text and attachments are
        // not used for such steps.
        if (Objects.nonNull(step.getSharedStepId())) {
            return new SharedStepStep().setSharedStepId(step.getSharedStepId());
        }
        return convertSimpleStep(step, index);
    }

    private ScenarioStep convertSimpleStep(StepMigration step, int index) {
        // A new chain is built for each step; HTML is converted to Markdown first, and the
        // cleaning formatter then works on that Markdown.
        FormattersChain formatters = new FormattersChain();
        formatters.add(new HtmlToMarkdownFormatter());
        formatters.add(new MarkdownArtifactsCleaningFormatter());

        String formattedName = formatters.format(step.getName());
        // The blank check runs on the formatted text, so a name that only becomes blank after
        // formatting also gets the positional fallback.
        String body = StringUtils.isBlank(formattedName) ? String.format(STEP, index) : formattedName;

        // Each attachment is resolved through AzureAttachmentUtils together with the test case,
        // the scenario service and the useIdInFilename setting; the resulting ids become
        // AttachmentStep children.
        List<TestCaseAttachment> stepAttachments =
                ConvertUtils.convertList(step.getAttachments(), am -> AzureAttachmentUtils.getAttachment(operations,
                        testCase, testCaseScenarioService, am, config.getAllureConfig().isUseIdInFilename()));
        List<ScenarioStep> sAttachments =
                ConvertUtils.convertList(stepAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));

        List<ScenarioStep> erSteps = new ArrayList<>();
        String formattedExpected = formatters.format(step.getExpected());
        if (StringUtils.isNotBlank(formattedExpected)) {
            erSteps.add(ScenarioConverterUtils.convertEr(formattedExpected));
        }
        // Empty child lists are replaced by null, so a step with no attachments or expected result
        // gets no child list at all rather than an empty one.
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(sAttachments) ? sAttachments : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }
}
