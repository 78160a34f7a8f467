/*
 * Turns migrated Xray test steps into TestOps scenario steps. For each step, the name, expected
 * result and data text go through three stages in order: attachment placeholders are swapped for
 * includes, a formatter chain turns Xray markup into Markdown, and Markdown tables are uploaded as
 * attachments and replaced by includes. Every attachment resolved or created along the way goes
 * into one name-keyed map. That map lives for the whole instance, so later lookups of includes in
 * formatted text can also find attachments gathered from earlier steps.
 */
package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.CleanEmptyLinksFormatter;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownArtifactsCleaningFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownAttachmentCorrectionFormatter;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.dto.scenario.AttachmentStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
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

public class XrayScenarioConverter {
    private final XrayOperations operations;
    private final TestCase testCase;
    private final TestCaseScenarioService scenarioService;
    private final MigrationConfig config;
    private final MigrationLogger logger;
    /**
     * Keyed by attachment name, so a later attachment with the same name replaces the earlier
     * entry. Filled by formatUnsafeAttachments and convertTables, and passed whole to every
     * getAttachmentsFromScenarioStep call.
     */
    private final Map<String, TestCaseAttachment> attachments = new HashMap<>();

    public List<ScenarioStep> convert(List<StepMigration> steps) {
        // Step numbers start at 1, so the third step is converted with index 3 and its tables get
        // the prefix "step3".
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }
    public ScenarioStep convertStep(StepMigration step, int index) {
        // A fresh chain is built for each step. Its order matters: Xray markup becomes HTML, empty
        // links are cleaned, HTML becomes Markdown, and only then are attachment references
        // corrected and leftover artifacts removed.
        FormattersChain formatter = new FormattersChain();
        formatter.add(new XrayMarkupToHtmlFormatter(operations));
        formatter.add(new CleanEmptyLinksFormatter());
        formatter.add(new HtmlToMarkdownFormatter());
        formatter.add(new MarkdownAttachmentCorrectionFormatter());
        formatter.add(new MarkdownArtifactsCleaningFormatter());

        // Placeholders are replaced before formatting, so the include text also passes through the
        // formatter chain. Table extraction then runs on the finished Markdown.
        String formattedName = convertTables(String.format("step%d", index),
                formatter.format(convertAttachments(step.getName())));
        List<TestCaseAttachment> stepAttachments =
                AttachmentUtils.getAttachmentsFromScenarioStep(formattedName, attachments);

        // A mutable list, because the step's own attached files are appended to it below.
        List<ScenarioStep> sAttachments = new ArrayList<>(
                ConvertUtils.convertList(stepAttachments, attachment ->
                        new AttachmentStep().setAttachmentId(attachment.getId())));

        // If any attachment fetch throws, the error is logged and the step is still built. The
        // files already fetched in this loop are dropped too, because attachmentList is only added
        // after the loop completes.
        if (CollectionUtils.isNotEmpty(step.getAttachments())) {
            try {
                List<TestCaseAttachment> attachmentList = new ArrayList<>();
                for (AttachmentMigration am : step.getAttachments()) {
                    TestCaseAttachment attachment = XrayAttachmentUtils.getAttachment(testCase, scenarioService,
                            am, config.getXrayConfig().getUsername(), config.getXrayConfig().getPassword());
                    if (attachment != null) {
                        // Every fetched attachment is marked with the "test_case" entity before
                        // its id is used.
                        attachment.setEntity("test_case");
                        attachmentList.add(attachment);
                    }
                }

                sAttachments.addAll(
                        ConvertUtils.convertList(attachmentList, attachment ->
                                new AttachmentStep().setAttachmentId(attachment.getId())));
            } catch (Exception ex) {
                logger.error("Could not add attachments for test case step", ex);
            }
        }

        String body = ScenarioConverterUtils.handleBody(formattedName);

        List<ScenarioStep> erSteps = new ArrayList<>();

        // Blank or null expected text adds no expected-result steps. The same chain instance is
        // reused, and table names use the "expected" prefix.
        if (StringUtils.isNotBlank(step.getExpected())) {
            String formattedExpected = convertTables(String.format("expected%d", index),
                    formatter.format(convertAttachments(step.getExpected())));
            List<TestCaseAttachment> expectedAttachments =
                    AttachmentUtils.getAttachmentsFromScenarioStep(formattedExpected, attachments);
            String expectedResult = ScenarioConverterUtils.handleBody(formattedExpected);

            ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedResult);

            List<ScenarioStep> erStepAttachments =
                    ConvertUtils.convertList(expectedAttachments, attachment ->
                            new AttachmentStep().setAttachmentId(attachment.getId()));

            // The converted expected-result step, when convertEr returns one, comes before the
            // attachments found in the expected text.
            erSteps.addAll(
                    Stream
                            .concat(erStep == null ? Stream.empty() : Stream.of(erStep), erStepAttachments.stream())
                            .toList());
        }

        List<ScenarioStep> subSteps = new ArrayList<>();

        // Data text becomes exactly one sub-step, with its own attachments nested under it rather
        // than in the step's top-level children.
        if (StringUtils.isNotBlank(step.getData())) {
            String formattedData = convertTables(String.format("data%d", index),
                    formatter.format(convertAttachments(step.getData())));
            List<TestCaseAttachment> dataAttachments =
                    AttachmentUtils.getAttachmentsFromScenarioStep(formattedData, attachments);
            String dataBody = ScenarioConverterUtils.handleBody(formattedData);

            List<ScenarioStep> dataAttachmentsSteps =
                    ConvertUtils.convertList(dataAttachments, attachment ->
                            new AttachmentStep().setAttachmentId(attachment.getId()));

            ScenarioStep dataSubStep = new BodyStep()
                    .setBody(dataBody)
                    .setSteps(dataAttachmentsSteps);
            subSteps.add(dataSubStep);
        }

        // Children are ordered as: attachments found in the name, then the step's own attached
        // files, then the data sub-step. An empty list is stored as null rather than as an empty
        // list.
        List<ScenarioStep> subStepsWithAttachments = Stream.concat(sAttachments.stream(), subSteps.stream()).toList();
        return new BodyStep()
                .setBody(body)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null)
                .setSteps(CollectionUtils.isNotEmpty(subStepsWithAttachments) ? subStepsWithAttachments : null);
    }

    /**
     * Rethrows any failure as MigrationException. This compiles without a throws clause, so that
     * type is unchecked, and a failure stops the stream in convert.
     */
    private String convertAttachments(String text) {
        try {
            return formatUnsafeAttachments(text);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    /**
     * A placeholder whose attachment cannot be resolved stays as it is in the text. String.replace
     * swaps every occurrence of a placeholder at once, but a repeated placeholder is still looked
     * up again on its next pass through the loop.
     */
    private String formatUnsafeAttachments(String value) throws Exception {
        List<String> placeholders = XrayAttachmentUtils.getAttachmentPlaceholders(value);
        String content = value;

        for (String placeholder : placeholders) {
            String name = XrayAttachmentUtils.getAttachmentName(placeholder);
            TestCaseAttachment attachment = XrayAttachmentUtils.getAttachment(testCase, scenarioService, name);

            if (attachment == null) {
                continue;
            }

            attachments.put(attachment.getName(), attachment);
            content = content.replace(placeholder, AttachmentUtils.getAttachmentInclude(attachment));
        }

        return content;
    }

    /**
     * Copies the text between matches and replaces each table with an include when
     * tableToAttachment returns an attachment. Otherwise the original table text is kept. The
     * index counts every matched table, even those not converted, so the second table in step 2 is
     * passed as ("step2", 1).
     */
    private String convertTables(String namePrefix, String step) {
        Matcher matcher = MdTableUtils.TABLE_PATTERN.matcher(step);

        StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;

        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            TestCaseAttachment attachment = AttachmentUtils.tableToAttachment(
                    testCase, scenarioService, logger, MdTableUtils.tableInlineToTableDto(matcher.group(0)),
                    namePrefix, index);
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            } else {
                result.append(matcher.group(0));
            }

            lastMatchedIndexEnd = matcher.end();
            index++;
        }

        // Copies the tail after the last table. With no match, lastMatchedIndexEnd is 0 and the
        // whole text is copied; for "abc" that is substring(0). When a table ends exactly at the
        // end of the text, the length equals lastMatchedIndexEnd and nothing more is appended.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }

        return result.toString();
    }

    /**
     * Only stores the collaborators; the attachment map starts empty and is filled during
     * conversion.
     */
    public XrayScenarioConverter(XrayOperations operations,
                                 TestCase testCase,
                                 TestCaseScenarioService scenarioService,
                                 MigrationConfig config,
                                 MigrationLogger logger) {
        this.operations = operations;
        this.testCase = testCase;
        this.scenarioService = scenarioService;
        this.config = config;
        this.logger = logger;
    }
}
