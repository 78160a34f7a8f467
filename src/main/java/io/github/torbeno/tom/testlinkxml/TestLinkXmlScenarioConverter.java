/*
 * Turns migration steps into scenario steps for one test case. The action and expected texts are
 * converted from HTML to Markdown, and Markdown tables inside them are uploaded as attachments and
 * replaced by includes. Attachments referenced in the text become attachment steps under the body
 * step or among its expected-result steps. The attachments map is shared by all steps of an
 * instance: convertTables fills it and AttachmentUtils reads it, so tables must be converted
 * before a text's attachments are collected.
 */
package io.github.torbeno.tom.testlinkxml;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownArtifactsCleaningFormatter;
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestLinkXmlScenarioConverter {
    private final TestCase testCase;
    private final TestCaseScenarioService scenarioService;
    private final MigrationLogger logger;
    /**
     * Maps attachment name to uploaded attachment, accumulated over all steps of this converter's
     * test case.
     */
    private final Map<String, TestCaseAttachment> attachments = new HashMap<>();

    public List<ScenarioStep> convert(List<StepMigration> steps) {
        if (CollectionUtils.isEmpty(steps)) {
            return List.of();
        }
        // The index feeds the attachment name prefixes, so tables from different steps get
        // distinct names.
        return IntStream.range(0, steps.size()).mapToObj(i -> convertStep(steps.get(i), i))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public ScenarioStep convertStep(StepMigration step, int index) {
        FormattersChain formatters = new FormattersChain();
        formatters.add(new HtmlToMarkdownFormatter());
        formatters.add(new MarkdownArtifactsCleaningFormatter());
        // A blank name becomes the plain text "step" and is not formatted. Otherwise tables are
        // converted after Markdown formatting with the prefix "step" plus index, for example
        // "step2" for the third step.
        String formattedName = StringUtils.isBlank(step.getName()) ? "step" : convertTables(
                String.format("step%d", index),
                formatters.format(step.getName()));
        // Must follow convertTables, because the lookup relies on the includes it wrote and the
        // map entries it added.
        List<TestCaseAttachment> stepAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedName, attachments);
        List<ScenarioStep> sAttachments = new ArrayList<>(ConvertUtils.convertList(stepAttachments,
                a -> new AttachmentStep().setAttachmentId(a.getId())));
        String body = ScenarioConverterUtils.handleBody(formattedName);
        List<ScenarioStep> erSteps = new ArrayList<>();
        // A blank expected text leaves the expected-result list empty.
        if (StringUtils.isNotBlank(step.getExpected())) {
            String formattedExpected = convertTables(
                    String.format("expected%d", index),
                    formatters.format(step.getExpected()));
            List<TestCaseAttachment> expectedAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedExpected, attachments);
            String expectedResult = ScenarioConverterUtils.handleBody(formattedExpected);
            ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedResult);
            List<ScenarioStep> erStepAttachments = ConvertUtils.convertList(expectedAttachments,
                    a -> new AttachmentStep().setAttachmentId(a.getId()));
            // The expected-result text step comes first and its attachments follow; when convertEr
            // returns null, only the attachments remain.
            erSteps.addAll(Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep),
                    erStepAttachments.stream()).toList());
        }
        return new BodyStep().setBody(body).setExpectedResultSteps(erSteps).setSteps(sAttachments);
    }

    /**
     * Copies the text around each table match. Each table is parsed into a DTO and uploaded under
     * the name prefix and a running index (0, 1, …) within this text. A successful upload is
     * replaced by its include, and a failed one keeps the original Markdown.
     */
    private String convertTables(String namePrefix, String step) {
        Matcher matcher = MdTableUtils.TABLE_PATTERN.matcher(step);
        StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            TestCaseAttachment attachment = AttachmentUtils.tableToAttachment(testCase, scenarioService, logger,
                    MdTableUtils.tableInlineToTableDto(matcher.group(0)), namePrefix, index);
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            } else {
                result.append(matcher.group(0));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }
        // Appends the text after the last table. With no match, lastMatchedIndexEnd stays 0 and
        // the whole input is returned; when a table ends the string, nothing more is added.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    public TestLinkXmlScenarioConverter(TestCase testCase, TestCaseScenarioService scenarioService, MigrationLogger logger) {
        this.testCase = testCase;
        this.scenarioService = scenarioService;
        this.logger = logger;
    }
}
