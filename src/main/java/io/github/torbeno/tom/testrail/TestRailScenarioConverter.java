/*
 * Converts TestRail step text into a tree of TestOps scenario steps for one test case. Each text
 * goes through a pipeline: inline tables are uploaded as attachments, TestRail attachment links
 * are downloaded through TestRailOperations, and matches of an optional configured link pattern
 * become image attachments. In each case the matched text is replaced by include markup, and step
 * names and expected results also go through a TestRail-links formatter. Every attachment created
 * is stored by name in a map that lives as long as the instance;
 * AttachmentUtils.getAttachmentsFromScenarioStep reads that map to find which attachments a
 * formatted text refers to. convertText handles one free-text field, and convert handles a list of
 * structured steps.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.dto.scenario.AttachmentStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.dto.scenario.SharedStepStep;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.testrail.formatter.TestRailLinksFormatter;
import io.github.torbeno.tom.testrail.util.TestRailAttachmentUtils;
import io.github.torbeno.tom.testrail.util.TestRailTableUtils;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestRailScenarioConverter {

    /**
     * Prefix used to name expected-result attachments, giving names such as "expected2" for step
     * index 2.
     */
    private static final String EXPECTED = "expected";
    private final TestRailOperations operations;
    private final TestCase testCase;
    private final TestCaseService testCaseService;
    private final TestCaseScenarioService scenarioService;
    private final MigrationConfig config;
    private final MigrationLogger logger;
    /**
     * Passed unchanged to TestRailAttachmentUtils.getAttachment for every TestRail attachment
     * link.
     */
    private final Map<AttachmentMigration, Attachment> attachmentMap;

    /**
     * Keyed by attachment name; a later attachment with the same name replaces the earlier entry.
     */
    private final Map<String, TestCaseAttachment> attachments = new HashMap<>();

    /**
     * Attachments found on a line become children of the nearest preceding body step, and any that
     * come before the first body line go to an untitled step. For example, lines L1 (body,
     * attachment A), L2 (blank body, attachment B) and L3 (body) give step L1 with children A and
     * B, followed by step L3.
     */
    public List<ScenarioStep> convertText(String testRailSteps) {
        if (StringUtils.isBlank(StringUtils.trimToNull(testRailSteps))) {
            return List.of();
        }
        // Order matters: tables are replaced first, then TestRail attachment links named with
        // postfix "steps", then the configured link pattern. TestRail link formatting is not
        // applied here.
        String formattedSteps = convertAttachmentsAsLink(convertAttachments(convertTables("text_scenario", testRailSteps), "steps"));
        List<ScenarioStep> steps = new ArrayList<>();
        List<String> stepsString = new ArrayList<>();
        if (config.getTestrailConfig().isStepsFieldAsSingleStep()) {
            stepsString.add(formattedSteps);
        } else {
            stepsString.addAll(Arrays.asList(formattedSteps.split("\n")));
        }

        BodyStep beforeStep = null;
        List<TestCaseAttachment> beforeAttachments = new ArrayList<>();
        for (String stepTr : stepsString) {
            List<TestCaseAttachment> newAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(stepTr, attachments);
            List<ScenarioStep> sAttachments = ConvertUtils.convertList(beforeAttachments, a ->
                    new AttachmentStep().setAttachmentId(a.getId()));
            String body = ScenarioConverterUtils.handleBody(stepTr);

            if (StringUtils.isNotBlank(StringUtils.trimToNull(body))) {
                BodyStep newStep = new BodyStep().setBody(body);
                if (CollectionUtils.isNotEmpty(sAttachments)) {
                    // Setting children replaces any existing ones, and pending attachments are
                    // cleared right after, so each step receives its attachments only once.
                    if (Objects.isNull(beforeStep)) {
                        beforeStep = ScenarioConverterUtils.getUntitledStep();
                        steps.add(beforeStep);
                    }
                    beforeStep.setSteps(sAttachments);
                    beforeAttachments = new ArrayList<>();
                }

                steps.add(newStep);
                beforeStep = newStep;
            }
            beforeAttachments.addAll(newAttachments);
        }

        // Attachments left after the last line are attached to the final body step, or to a new
        // untitled step if no line had a body.
        if (CollectionUtils.isNotEmpty(beforeAttachments)) {
            if (Objects.isNull(beforeStep)) {
                beforeStep = ScenarioConverterUtils.getUntitledStep();
                steps.add(beforeStep);
            }

            List<ScenarioStep> sAttachments = ConvertUtils.convertList(beforeAttachments, a ->
                    new AttachmentStep().setAttachmentId(a.getId()));
            beforeStep.setSteps(sAttachments);
        }

        return steps;
    }

    /**
     * The step's position is passed on so that attachment names differ per step. Stream.toList
     * returns an unmodifiable list.
     */
    public List<ScenarioStep> convert(List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i))
                .filter(Objects::nonNull).toList();
    }

    /**
     * A shared-step reference takes precedence, and the step's name, expected result and data are
     * ignored.
     */
    private ScenarioStep convertStep(StepMigration step, int index) {
        if (Objects.nonNull(step.getSharedStepId())) {
            return new SharedStepStep().setSharedStepId(step.getSharedStepId());
        }
        return convertSimpleStep(step, index);
    }

    /**
     * The index names both tables and links: at index 0, tables are named with prefix "step0" and
     * links get "step0-0", "step0-1", and so on.
     */
    private ScenarioStep convertSimpleStep(StepMigration step, int index) {
        String formattedName = convertTrLinks(convertAttachmentsAsLink(
                convertAttachments(convertTables(String.format("step%d", index), step.getName()), String.format("step%d", index))));

        List<TestCaseAttachment> stepAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedName, attachments);
        String body = ScenarioConverterUtils.handleBody(formattedName);

        List<ScenarioStep> sAttachments = ConvertUtils.convertList(stepAttachments, a ->
                new AttachmentStep().setAttachmentId(a.getId()));
        List<ScenarioStep> erSteps = new ArrayList<>();
        // The expected result is converted like the name. If convertEr returns null, only its
        // attachments remain among the expected-result steps.
        if (StringUtils.isNotBlank(step.getExpected())) {
            String formattedExpected = convertTrLinks(convertAttachmentsAsLink(
                    convertAttachments(convertTables(String.format("%s%d", EXPECTED, index), step.getExpected()), String.format("%s%d", EXPECTED, index))));
            List<TestCaseAttachment> expectedAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedExpected, attachments);
            String expectedBody = ScenarioConverterUtils.handleBody(formattedExpected);
            ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedBody);
            List<ScenarioStep> erStepAttachments = ConvertUtils.convertList(expectedAttachments, a ->
                    new AttachmentStep().setAttachmentId(a.getId()));
            erSteps.addAll(Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep), erStepAttachments.stream()).toList());
        }

        List<ScenarioStep> subSteps = new ArrayList<>();
        // Data skips TestRail link formatting and becomes a single child body step, with its own
        // attachments as grandchildren.
        if (StringUtils.isNotBlank(step.getData())) {
            String formattedData = convertAttachmentsAsLink(
                    convertAttachments(convertTables(String.format("data%d", index), step.getData()), String.format("data%d", index)));
            List<TestCaseAttachment> dataAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedData, attachments);
            List<ScenarioStep> subStepAttachments = ConvertUtils.convertList(dataAttachments, a ->
                    new AttachmentStep().setAttachmentId(a.getId()));
            String subStepBody = ScenarioConverterUtils.handleBody(formattedData);
            subSteps.add(new BodyStep().setBody(subStepBody)
                    .setSteps(CollectionUtils.isNotEmpty(subStepAttachments) ? subStepAttachments : null));
        }

        // Children are ordered with the name's attachments first and then the data step. Empty
        // lists are set as null rather than as empty lists.
        List<ScenarioStep> subStepsWithAttachments = Stream.concat(sAttachments.stream(), subSteps.stream()).toList();

        return new BodyStep().setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(subStepsWithAttachments) ? subStepsWithAttachments : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }

    /**
     * The configured pattern must define named groups "link" and "name", or Matcher.group throws
     * IllegalArgumentException. The pattern is compiled again on every call.
     */
    private String convertAttachmentsAsLink(String step) {
        if (StringUtils.isBlank(config.getTestrailConfig().getAttachmentsLinkPattern())) {
            return step;
        }
        Pattern linksPattern = Pattern.compile(config.getTestrailConfig().getAttachmentsLinkPattern());
        Matcher matcher = linksPattern.matcher(step);
        StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            TestCaseAttachment attachment = AttachmentUtils.imageLinkAttachment(testCase, scenarioService, logger, matcher.group("link"), matcher.group("name"));
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            }

            lastMatchedIndexEnd = matcher.end();
        }
        // Copies the text after the last match. When nothing matched, lastMatchedIndexEnd is still
        // 0 and the whole text is copied.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * Builds a new chain holding only TestRailLinksFormatter on each call.
     */
    private String convertTrLinks(String value) {
        FormattersChain formatter = new FormattersChain();
        formatter.add(new TestRailLinksFormatter(testCaseService, config, logger));
        return formatter.format(value);
    }

    /**
     * Tables are numbered from 0 within one text, so the second table of "step1" is uploaded with
     * prefix "step1" and index 1. If the upload returns null, the original table text is kept.
     */
    private String convertTables(String namePrefix, String step) {
        Matcher matcher = TestRailTableUtils.TABLE_PATTERN.matcher(step);
        StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            TestCaseAttachment attachment = AttachmentUtils.tableToAttachment(testCase, scenarioService, logger, TestRailTableUtils.testrailInlineToTableDto(matcher.group(0)), namePrefix, index);
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            } else {
                result.append(matcher.group(0));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }

        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * Any failure is turned into MigrationException, so a broken attachment link stops the whole
     * conversion, unlike a failed table or pattern link.
     */
    private String convertAttachments(String testrailSteps, String postfix) {
        try {
            return formatUnsafeAttachments(testrailSteps, postfix);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    private String formatUnsafeAttachments(String value, String postfix) {
        List<String> links = TestRailAttachmentUtils.getAttachmentLinks(value);
        String content = value;
        int index = 0;
        // The index advances only for links that produced an attachment, so if the first link
        // fails the second is named "steps-0". String.replace swaps every occurrence of the link
        // text.
        for (String link : links) {
            TestCaseAttachment attachment = TestRailAttachmentUtils.getAttachment(operations, testCase, scenarioService, link, String.format("%s-%d", postfix, index), attachmentMap);
            if (attachment == null) {
                continue;
            }
            attachments.put(attachment.getName(), attachment);
            content = content.replace(link, AttachmentUtils.getAttachmentInclude(attachment));
            index += 1;
        }
        return content;
    }

    /**
     * Each instance starts with an empty attachments map, so names are collected for one test case
     * only.
     */
    public TestRailScenarioConverter(TestRailOperations operations, TestCase testCase, TestCaseService testCaseService, TestCaseScenarioService scenarioService,
                                     MigrationConfig config, MigrationLogger logger, Map<AttachmentMigration, Attachment> attachmentMap) {
        this.operations = operations;
        this.testCase = testCase;
        this.testCaseService = testCaseService;
        this.scenarioService = scenarioService;
        this.config = config;
        this.logger = logger;
        this.attachmentMap = attachmentMap;
    }
}
