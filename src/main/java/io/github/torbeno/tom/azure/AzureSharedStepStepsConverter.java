/*
 * Turns the steps of an Azure shared step into TestOps scenario steps, one output step per input
 * step, numbered by its 1-based position. Each simple step's name and expected result go through
 * an HTML-to-Markdown formatter followed by a Markdown cleanup formatter. Its attachments are
 * resolved through AzureAttachmentUtils and then referenced only by id. A step that itself points
 * to another shared step becomes a placeholder body step instead of being expanded.
 */
package io.github.torbeno.tom.azure;

import io.github.torbeno.tom.azure.util.AzureAttachmentUtils;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownArtifactsCleaningFormatter;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.SharedStepAttachment;
import io.github.torbeno.tom.testops.dto.scenario.AttachmentStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AzureSharedStepStepsConverter {
    /**
     * Format for the fallback body when a step name formats to blank; for index 3 it yields
     * "step3".
     */
    public static final String STEP = "step%d";

    private final AzureOperations operations;
    private final SharedStep sharedStep;
    private final SharedStepScenarioService sharedStepScenarioService;
    private final MigrationLogger logger;
    private final MigrationConfig config;

    public AzureSharedStepStepsConverter(AzureOperations operations, SharedStep sharedStep,
            SharedStepScenarioService sharedStepScenarioService, MigrationLogger logger, MigrationConfig config) {
        this.operations = operations;
        this.sharedStep = sharedStep;
        this.sharedStepScenarioService = sharedStepScenarioService;
        this.logger = logger;
        this.config = config;
    }

    public List<ScenarioStep> convert(List<StepMigration> steps) {
        // The index passed on is the position in the full input list plus one, so placeholder
        // steps still use up a number and later fallback names keep matching their source
        // positions.
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(StepMigration step, int index) {
        // Nested shared steps are not expanded; a body step with an explanatory message keeps the
        // position in the output, and the same text goes to the debug log.
        if (Objects.nonNull(step.getSharedStepId())) {
            String body = "Cannot migrate shared step inside shared step " + step.getName();
            ScenarioStep sss = new BodyStep().setBody(body);
            logger.debug(body);
            return sss;
        }
        return convertSimpleStep(step, index);
    }

    private ScenarioStep convertSimpleStep(StepMigration step, int index) {
        // Formatters run in the order they are added, so HTML is converted to Markdown before
        // leftover artifacts are cleaned.
        FormattersChain formatters = new FormattersChain();
        formatters.add(new HtmlToMarkdownFormatter());
        formatters.add(new MarkdownArtifactsCleaningFormatter());

        String formattedName = formatters.format(step.getName());
        String body = StringUtils.isBlank(formattedName) ? String.format(STEP, index) : formattedName;

        List<SharedStepAttachment> stepAttachments =
                ConvertUtils.convertList(step.getAttachments(), am -> AzureAttachmentUtils.getAttachment(operations,
                        sharedStep, sharedStepScenarioService, am, config.getAllureConfig().isUseIdInFilename()));
        List<ScenarioStep> sAttachments =
                ConvertUtils.convertList(stepAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));

        // An expected-result step is added only when the formatted expected text is non-blank.
        List<ScenarioStep> erSteps = new ArrayList<>();
        String formattedExpected = formatters.format(step.getExpected());
        if (StringUtils.isNotBlank(formattedExpected)) {
            erSteps.add(ScenarioConverterUtils.convertEr(formattedExpected));
        }

        // Empty attachment or expected-result lists are passed as null rather than as empty lists.
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(sAttachments) ? sAttachments : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }
}
