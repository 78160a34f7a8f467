/*
 * Turns the migrated steps of a shared step into scenario step trees, with the attachments
 * uploaded against that shared step. Each step's name, expected result and data go through a
 * formatter chain. Attachment links in the text are then replaced with includes and markdown
 * tables are turned into attachments, both recorded in the shared attachments map.
 * AttachmentUtils.getAttachmentsFromSharedStep then reads that map to emit AttachmentStep
 * children, so text conversion must come first. Nested steps recurse through convert with a
 * dash-joined index path, and a shared step reference inside a shared step becomes a plain body
 * step holding a message.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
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
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MdTableUtils;
import io.github.torbeno.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Tm4jSharedStepStepsConverter {
    public static final String STEP = "step%d";
    private final SharedStep sharedStep;
    private final Map<String, String> scenarioParameters;
    private final Tm4jOperations operations;
    private final SharedStepScenarioService scenarioService;
    private final MigrationConfig config;
    private final MigrationLogger logger;
    /**
     * Attachments keyed by name and kept across every step this instance converts; a later
     * attachment with the same name replaces the earlier entry.
     */
    private final Map<String, SharedStepAttachment> attachments = new HashMap<>();

    public List<ScenarioStep> convert(List<StepMigration> steps) {
        // Top-level steps use "1" as their parent path, so the first step's tables get the prefix
        // "step1-1".
        return convert(steps, "1");
    }

    public List<ScenarioStep> convert(List<StepMigration> steps, String parentIndex) {
        // Step positions are 1-based: the second step under parent "1" is converted with index 2.
        return IntStream.range(0, steps.size()).mapToObj(i -> convertStep(steps.get(i), parentIndex, i + 1)).filter(Objects::nonNull).toList();
    }

    private ScenarioStep convertStep(StepMigration step, String parentIndex, int index) {
        if (Objects.nonNull(step.getSharedStepId())) {
            // The step is not converted; its name goes into a visible body text so the gap shows
            // in the migrated scenario.
            String body = "Cannot migrate shared step inside shared step " + step.getName();
            // Shared steps inside a shared step are not supported
            ScenarioStep sss = new BodyStep().setBody(body);
            // The message is logged at debug level only, so the migration carries on without an
            // error.
            logger.debug(body);
            return sss;
        }

        return convertSimpleStep(step, parentIndex, index);
    }

    private ScenarioStep convertSimpleStep(StepMigration step, String parentIndex, int index) {
        // One chain per step, reused for the name, the expected result and the data; it has no
        // code-cleaning formatter, and parameter substitution runs last.
        FormattersChain formatter = new FormattersChain();
        formatter.add(new HtmlToMarkdownFormatter());
        formatter.add(new MarkdownArtifactsCleaningFormatter());
        formatter.add(new Tm4jScenarioParametersFormatter(scenarioParameters));
        // Links are replaced before tables are extracted, and the prefix for the first step under
        // "1" is "step1-1".
        String formattedName =
                convertTables(String.format("step%s-%d", parentIndex, index),
                        convertAttachments(formatter.format(step.getName())));
        // Finds which of the collected attachments the name refers to; these become AttachmentStep
        // children placed before the data and nested steps.
        List<SharedStepAttachment> stepAttachmentsFromText = AttachmentUtils.getAttachmentsFromSharedStep(formattedName, attachments);
        List<ScenarioStep> sAttachments = ConvertUtils.convertList(stepAttachmentsFromText,
                attachment -> new AttachmentStep().setAttachmentId(attachment.getId()));
        // A name that is blank after formatting falls back to the configured Allure step name
        // prefix as the body.
        String body = StringUtils.isBlank(formattedName) ? config.getAllureConfig().getStepNamePrefix() :
                ScenarioConverterUtils.handleBody(formattedName);

        List<ScenarioStep> erSteps = new ArrayList<>();
        String formattedExpectedString = formatter.format(step.getExpected());
        // Blank expected text adds no expected-result steps, and the returned step then gets null
        // rather than an empty list.
        if (StringUtils.isNotBlank(formattedExpectedString)) {
            String formattedExpected = convertTables(String.format("expected%s-%d", parentIndex, index), convertAttachments(formattedExpectedString));
            List<SharedStepAttachment> expectedAttachments = AttachmentUtils.getAttachmentsFromSharedStep(formattedExpected, attachments);
            String expectedResult =
                    ScenarioConverterUtils.handleBody(formattedExpected);
            // convertEr may return null; then only the attachment steps from the expected text
            // remain.
            ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedResult);
            List<ScenarioStep> erStepAttachments = ConvertUtils.convertList(expectedAttachments,
                    attachment -> new AttachmentStep().setAttachmentId(attachment.getId()));
            erSteps.addAll(Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep),
                    erStepAttachments.stream()).toList());
        }

        List<ScenarioStep> subSteps = new ArrayList<>();
        String formattedDataString = formatter.format(step.getData());
        // Non-blank data becomes one child BodyStep, and attachments found in the data hang under
        // that child.
        if (StringUtils.isNotBlank(formattedDataString)) {
            String formattedData = convertTables(String.format("data%s-%d", parentIndex, index), convertAttachments(formattedDataString));
            List<SharedStepAttachment> dataAttachments = AttachmentUtils.getAttachmentsFromSharedStep(formattedData, attachments);
            List<ScenarioStep> subStepAttachments = ConvertUtils.convertList(dataAttachments,
                    attachment -> new AttachmentStep().setAttachmentId(attachment.getId()));
            String subStepBody =
                    ScenarioConverterUtils.handleBody(formattedData);
            // An empty attachment list is stored as null instead of an empty list.
            subSteps.add(new BodyStep().setBody(subStepBody).setSteps(CollectionUtils.isNotEmpty(subStepAttachments) ? subStepAttachments : null));
        }

        if (CollectionUtils.isNotEmpty(step.getSteps())) {
            // Children use the path parent-index, so under "1" the second step's children get
            // "1-2" and their tables are prefixed like "step1-2-1".
            subSteps.addAll(convert(step.getSteps(), parentIndex + "-" + index));
        }

        // Explicit step attachments are fetched against the shared step; an exception in the loop
        // is logged and none of them are added, but the step is still returned.
        if (CollectionUtils.isNotEmpty(step.getAttachments())) {
            try {
                List<SharedStepAttachment> stepAttachments = new ArrayList<>();
                for (AttachmentMigration attachmentMigration : step.getAttachments()) {
                    SharedStepAttachment attachment =
                            Tm4jAttachmentUtils.getAttachment(
                                    operations,
                                    sharedStep,
                                    scenarioService, attachmentMigration);
                    if (attachment != null) {
                        // Attachments found here are also marked with the "test_case" entity.
                        attachment.setEntity("test_case");
                        stepAttachments.add(attachment);
                    }
                }
                sAttachments.addAll(ConvertUtils.convertList(stepAttachments,
                        attachment -> new AttachmentStep().setAttachmentId(attachment.getId())));
            } catch (Exception ex) {
                logger.error("Could not add attachments for test case step", ex);
            }
        }

        // Child order is: attachment steps from the name, then explicit attachments, then the data
        // step, then nested steps; an empty result collapses to null.
        List<ScenarioStep> subStepsWithAttachments = Stream.concat(sAttachments.stream(), subSteps.stream()).toList();
        return new BodyStep().setBody(body).setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null)
                .setSteps(CollectionUtils.isNotEmpty(subStepsWithAttachments) ? subStepsWithAttachments : null);
    }

    /**
     * Any failure while resolving links is rethrown unchecked, which stops the conversion of the
     * whole step list.
     */
    public String convertAttachments(String text) {
        try {
            return formatUnsafeAttachments(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String formatUnsafeAttachments(String value) {
        // Links are resolved through the operations and the shared step; those that resolve to
        // null are left in the text.
        List<String> links = Tm4jAttachmentUtils.getAttachmentLinks(value);
        String content = value;
        for (String link : links) {
            SharedStepAttachment attachment =
                    Tm4jAttachmentUtils.getAttachment(
                            operations,
                            sharedStep,
                            scenarioService, link);
            if (attachment == null) {
                continue;
            }
            // Registered by name so the reference lookup in convertSimpleStep can find the
            // include; String.replace then swaps every occurrence of the link.
            attachments.put(attachment.getName(), attachment);
            content = content.replace(link, AttachmentUtils.getAttachmentInclude(attachment));
        }
        return content;
    }

    /**
     * Copies the text between table matches and puts an attachment include where each table was,
     * numbering the tables from 0 within one text.
     */
    private String convertTables(String namePrefix, String step) {
        if (StringUtils.isBlank(step)) {
            return step;
        }
        Matcher matcher = MdTableUtils.TABLE_PATTERN.matcher(step);
        StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            SharedStepAttachment attachment = AttachmentUtils.tableToAttachment(sharedStep, scenarioService, logger,
                    MdTableUtils.tableInlineToTableDto(matcher.group(0)), namePrefix, index);
            // A null attachment appends nothing, so that table's text is dropped.
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }
        // Copies the text after the last table; with no match lastMatchedIndexEnd stays 0 and the
        // whole text is kept.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * Stores the collaborators; the attachments map starts empty for each instance.
     */
    public Tm4jSharedStepStepsConverter(
            SharedStep sharedStep,
            Map<String, String> scenarioParameters,
            Tm4jOperations operations,
            SharedStepScenarioService scenarioService,
            MigrationConfig config,
            MigrationLogger logger) {
        this.sharedStep = sharedStep;
        this.scenarioParameters = scenarioParameters;
        this.operations = operations;
        this.scenarioService = scenarioService;
        this.config = config;
        this.logger = logger;
    }
}
