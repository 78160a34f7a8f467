/*
 * Turns one migrated ALM step into a target Step. Each text part is converted from HTML to
 * Markdown and cleaned, and any Markdown table in it is uploaded as an attachment and replaced by
 * an include. Attachments whose includes appear in a text are then attached to the step or
 * sub-step that shows that text. A description becomes a single sub-step that carries the expected
 * result, and the step's own ALM files are appended last. stepsAttachments is shared state: every
 * table uploaded by this instance is stored there by name and later looked up from the formatted
 * texts.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.ScenarioConverter;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownArtifactsCleaningFormatter;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.Step;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.MdTableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AlmScenarioConverter implements ScenarioConverter {
    private final AlmOperations operations;
    private final TestCase testCase;
    private final TestCaseService testCaseService;
    private final MigrationLogger logger;

    @Override
    public Step convertStep(StepMigration customStep) {
        // A blank step name skips all formatting and table conversion and becomes "step".
        Formatter mdArtifactsCleaner = new AlmArtifactsCleaningFormatter();
        FormattersChain formatters = new FormattersChain();
        formatters.add(new HtmlToMarkdownFormatter());
        formatters.add(new MarkdownArtifactsCleaningFormatter());
        String formattedName = StringUtils.isBlank(customStep.getName())
                ? "step"
                : mdArtifactsCleaner.format(convertTables("step", formatters.format(customStep.getName())));
        // Collects the uploaded table attachments that the formatted name refers to.
        List<Attachment> stepAttachments = AttachmentUtils.getAttachmentsFromStep(
                formattedName, stepsAttachments);
        // Fall back to a placeholder name when the formatted name is blank
        Step toCreate = new Step()
                .setName(StringUtils.isNotBlank(formattedName) ? formattedName : "With attachment")
                .setAttachments(stepAttachments);
        // If alm description is not empty, add substep with name = description and expected result = expected result
        if (StringUtils.isNotBlank(customStep.getDescription())) {
            String formattedDescription = mdArtifactsCleaner.format(convertTables("description", formatters.format(customStep.getDescription())));
            List<Attachment> descriptionAttachments = AttachmentUtils.getAttachmentsFromStep(
                    formattedDescription, stepsAttachments);
            // Copied so that expected-result attachments can be added without changing the
            // description's list.
            List<Attachment> subStepAttachment = new ArrayList<>(descriptionAttachments);
            Step subStep = new Step()
                    .setName(StringUtils.isNotBlank(formattedDescription) ? formattedDescription : "With attachment");
            // Attachments can be in both description and expected result
            if (StringUtils.isNotBlank(customStep.getExpected())) {
                String formattedExpected = mdArtifactsCleaner.format(convertTables("expected", formatters.format(customStep.getExpected())));
                List<Attachment> expectedAttachments = AttachmentUtils.getAttachmentsFromStep(
                        formattedExpected, stepsAttachments);
                subStepAttachment.addAll(expectedAttachments);
                subStep.setExpectedResult(StringUtils.isNotBlank(formattedExpected) ? formattedExpected : "With attachment");
            }
            subStep.setAttachments(subStepAttachment);
            toCreate.setSteps(Collections.singletonList(subStep));
        } else if (StringUtils.isNotBlank(customStep.getExpected())) {
            // Without a description the expected result and its attachments go to the step itself
            String formattedExpected = mdArtifactsCleaner.format(convertTables("expected", formatters.format(customStep.getExpected())));
            // With no sub-step, the expected-result attachments are appended to the step's own
            // list.
            stepAttachments.addAll(AttachmentUtils.getAttachmentsFromStep(formattedExpected, stepsAttachments));
            toCreate.setExpectedResult(StringUtils.isNotBlank(formattedExpected) ? formattedExpected : "With attachment");
        }
        // Each ALM file is fetched and tagged with entity "test_case". An exception from any file
        // drops the whole list for this step, but the step is still returned.
        if (CollectionUtils.isNotEmpty(customStep.getAttachments())) {
            try {
                List<Attachment> attachmentList = new ArrayList<>();
                for (AttachmentMigration am : customStep.getAttachments()) {
                    Attachment almAttachment = AlmAttachmentUtils.getAlmStepAttachment(operations, testCase, testCaseService, customStep.getId(), am);
                    if (almAttachment != null) {
                        almAttachment.setEntity("test_case");
                        attachmentList.add(almAttachment);
                    }
                }
                // Appends rather than replaces, so table attachments already on the step are kept.
                if (CollectionUtils.isNotEmpty(toCreate.getAttachments())) {
                    toCreate.getAttachments().addAll(attachmentList);
                } else {
                    toCreate.setAttachments(attachmentList);
                }
            } catch (Exception ex) {
                logger.error("Could not add attachments for test case step", ex);
            }
        }
        return toCreate;
    }

    /**
     * Copies the text between table matches and replaces each table with an include of its
     * uploaded attachment. If the upload returns null, the table text is kept as is. index counts
     * tables within this text from 0 and goes with the prefix to tableToAttachment.
     */
    private String convertTables(String namePrefix, String step) {
        Matcher matcher = MdTableUtils.TABLE_PATTERN.matcher(step);
        StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            Attachment attachment = AttachmentUtils.tableToAttachment(testCase, testCaseService, logger,
                    MdTableUtils.tableInlineToTableDto(matcher.group(0)), namePrefix, index);
            if (attachment != null) {
                stepsAttachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            } else {
                result.append(matcher.group(0));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }
        // Appends the tail after the last table. With no match the offset stays 0, so the whole
        // text is copied; a table that ends the text leaves no tail.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * Keyed by attachment name, so a later table with the same name replaces the earlier entry.
     */
    private final Map<String, Attachment> stepsAttachments = new HashMap<>();

    public AlmScenarioConverter(AlmOperations operations, TestCase testCase, TestCaseService testCaseService, MigrationLogger logger) {
        this.operations = operations;
        this.testCase = testCase;
        this.testCaseService = testCaseService;
        this.logger = logger;
    }
}
