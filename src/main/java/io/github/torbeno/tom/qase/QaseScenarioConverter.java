/*
 * Converts a tree of migrated steps into scenario steps, one body step per input step with its
 * children nested under it. For each step, the name, expected result and data texts go through the
 * same pipeline: markdown tables become uploaded attachments, links become migrated attachments,
 * and formatters clean the text. Every attachment made this way goes into a map shared across all
 * steps of the instance, and that map is searched to find which attachments a formatted text
 * refers to. Nested steps are converted recursively, and their file-name prefixes carry the
 * parent's index.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.MarkdownArtifactsCleaningFormatter;
import io.github.torbeno.tom.qasejson.QaseBrCleanFormatter;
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

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class QaseScenarioConverter {

    private final TestCase testCase;
    private final TestCaseScenarioService scenarioService;
    private final MigrationLogger logger;
    /**
     * Keyed by attachment name, so a later attachment with the same name replaces the earlier one;
     * it keeps growing for as long as this converter is used.
     */
    private final Map<String, TestCaseAttachment> attachments = new HashMap<>();

    /**
     * Top-level steps use 1 as the parent index, so the third top-level step's tables are named
     * with the prefix "step1-3".
     */
    public List<ScenarioStep> convert(List<StepMigration> steps) {
        return convert(steps, 1);
    }

    private List<ScenarioStep> convert(List<StepMigration> steps, int parentIndex) {
        // A null or empty list yields an empty immutable list, which also ends the recursion.
        if (CollectionUtils.isEmpty(steps)) {
            return List.of();
        }

        // Indexes passed on are one-based, and each step is converted in order so the shared map
        // fills in step order.
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), parentIndex, i + 1))
                .filter(Objects::nonNull).toList();
    }

    private ScenarioStep convertStep(StepMigration step, int parentIndex, int index) {
        FormattersChain formatters = new FormattersChain();
        formatters.add(new MarkdownArtifactsCleaningFormatter());
        formatters.add(new QaseBrCleanFormatter());

        // Tables are replaced first, then attachment links, and formatting runs last, so the
        // include markup is already part of the text being formatted.
        String formattedName = formatters.format(
                convertAttachments(convertTables(String.format("step%d-%d", parentIndex, index), step.getName())));
        // Looks up the attachments the formatted name refers to in the shared map, so tables and
        // links found above become attachment sub-steps.
        List<TestCaseAttachment> stepAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedName, attachments)
                .stream()
                .filter(Objects::nonNull)
                .toList();

        List<ScenarioStep> sAttachments = new ArrayList<>(
                ConvertUtils.convertList(stepAttachments, attachment -> new AttachmentStep()
                        .setAttachmentId(attachment.getId()))
        );
        // Explicit step attachments are migrated one by one and tagged with the test-case entity.
        if (CollectionUtils.isNotEmpty(step.getAttachments())) {
            try {
                List<TestCaseAttachment> attachmentList = new ArrayList<>();
                for (AttachmentMigration am : step.getAttachments()) {
                    TestCaseAttachment a = QaseAttachmentUtils.migrateAttachment(testCase, scenarioService, am);
                    if (a != null) {
                        a.setEntity("test_case");
                        attachmentList.add(a);
                    }
                }

                sAttachments.addAll(ConvertUtils.convertList(attachmentList, attachment -> new AttachmentStep()
                        .setAttachmentId(attachment.getId())));
            } catch (Exception ex) {
                logger.error("Could not add attachments for test case step", ex);
            }
        }

        String body = ScenarioConverterUtils.handleBody(formattedName);

        List<ScenarioStep> erSteps = new ArrayList<>();
        if (StringUtils.isNotBlank(step.getExpected())) {
            String formattedExpected =
                    formatters.format(convertAttachments(convertTables(String.format("expected%d-%d", parentIndex, index), step.getExpected())));
            List<TestCaseAttachment> expectedAttachments = AttachmentUtils
                    .getAttachmentsFromScenarioStep(formattedExpected, attachments)
                    .stream()
                    .filter(Objects::nonNull)
                    .toList();
            String expectedResult = ScenarioConverterUtils.handleBody(formattedExpected);
            // The expected-result step may be null, in which case only its attachment steps are
            // kept.
            ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedResult);

            List<ScenarioStep> erStepAttachments = ConvertUtils.convertList(expectedAttachments,
                    attachment -> new AttachmentStep().setAttachmentId(attachment.getId()));

            erSteps.addAll(
                    Stream.concat(
                            erStep == null
                                    ? Stream.empty()
                                    : Stream.of(erStep),
                            erStepAttachments.stream()
                    ).toList()
            );
        }

        List<ScenarioStep> subSteps = new ArrayList<>();
        if (StringUtils.isNotBlank(step.getData())) {
            String formattedData = formatters.format(convertAttachments(convertTables(String.format("data%d-%d", parentIndex, index), step.getData())));
            List<TestCaseAttachment> dataAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedData, attachments);

            String dataBody = ScenarioConverterUtils.handleBody(formattedData);

            List<ScenarioStep> dataAttachmentsSteps = ConvertUtils.convertList(dataAttachments,
                    attachment -> new AttachmentStep().setAttachmentId(attachment.getId()));

            // The data text becomes a body sub-step, with its own attachment steps nested under
            // it.
            ScenarioStep dataSubStep = new BodyStep().setBody(dataBody).setSteps(dataAttachmentsSteps);
            subSteps.add(dataSubStep);
        }

        if (CollectionUtils.isNotEmpty(step.getSteps())) {
            // Children get this step's index as their parent index, so the first child of
            // top-level step 3 uses the prefix "step3-1".
            subSteps.addAll(convert(step.getSteps(), index));
        }

        // Sub-step order: attachments from the name, then explicit attachments, then the data
        // step, then child steps.
        List<ScenarioStep> subStepsWithAttachments = Stream.concat(sAttachments.stream(), subSteps.stream()).toList();

        // Empty lists are set as null rather than as empty lists.
        return new BodyStep().setBody(body)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null)
                .setSteps(CollectionUtils.isNotEmpty(subStepsWithAttachments) ? subStepsWithAttachments : null);
    }

    /**
     * Any failure is rethrown as a MigrationException, so it aborts the conversion instead of
     * being logged like explicit attachments.
     */
    private String convertAttachments(String text) {
        try {
            return formatUnsafeAttachments(text);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    /**
     * Each link is migrated and every occurrence of it is replaced by an include. Links that fail
     * to migrate (null) stay in the text unchanged.
     */
    private String formatUnsafeAttachments(String value) {
        List<String> links = QaseAttachmentUtils.getAttachmentLinks(value);

        String content = value;
        for (String link : links) {
            TestCaseAttachment attachment = QaseAttachmentUtils.migrateAttachment(testCase, scenarioService, link, List.of());
            if (attachment == null) {
                continue;
            }

            attachments.put(attachment.getName(), attachment);
            content = content.replace(link, AttachmentUtils.getAttachmentInclude(attachment));
        }
        return content;
    }

    /**
     * Replaces each markdown table with an include of an attachment built from it. Tables are
     * numbered from 0 in text order, so two tables under "step1-2" get indexes 0 and 1.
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
            // Copies the text between the previous table and this one unchanged.
            result.append(step, lastMatchedIndexEnd, matcher.start());

            TestCaseAttachment attachment = AttachmentUtils.tableToAttachment(testCase, scenarioService, logger,
                    MdTableUtils.tableInlineToTableDto(matcher.group(0)), namePrefix, index);
            // If the table can't be turned into an attachment, nothing is appended, so the table
            // is removed from the text.
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            }

            lastMatchedIndexEnd = matcher.end();
            index++;
        }

        // Appends the text after the last table, or the whole text when no table matched.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }

        return result.toString();
    }
}
