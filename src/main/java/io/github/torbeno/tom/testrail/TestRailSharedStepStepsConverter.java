/*
 * Turns the steps of one migrated shared step into scenario step trees for the target shared step.
 * convert numbers the steps from one and passes each through convertStep. A nested shared-step
 * reference becomes a placeholder body. Every other step has its name, expected result and data
 * text rewritten by three passes in order: tables become attachments, TestRail attachment links
 * become attachments, and links matching the configured pattern become attachments. Each pass
 * records its attachments in one name-keyed map shared by every step of this converter, and the
 * rewritten text is then split into a body plus attachment child steps.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.SharedStepAttachment;
import io.github.torbeno.tom.testops.dto.scenario.AttachmentStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testrail.util.TestRailAttachmentUtils;
import io.github.torbeno.tom.testrail.util.TestRailTableUtils;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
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

public class TestRailSharedStepStepsConverter {

    private final TestRailOperations operations;
    private final SharedStep sharedStep;
    private final SharedStepScenarioService sharedStepScenarioService;
    private final MigrationConfig config;
    private final MigrationLogger logger;
    /**
     * Keyed by attachment name and filled by all three passes for every step this instance
     * converts; a later attachment with the same name replaces the earlier one, and the whole map
     * goes to getAttachmentsFromSharedStep each time.
     */
    private final Map<String, SharedStepAttachment> attachments = new HashMap<>();

    /**
     * Indices are one-based, so the third step gets the name prefixes "step3", "expected3" and
     * "data3".
     */
    public List<ScenarioStep> convert(List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(StepMigration step, int index) {
        if (Objects.nonNull(step.getSharedStepId())) {
            // SharedSteps inside SharedSteps are not supported; a placeholder body step is logged and returned
            String body = "Cannot migrate shared step inside shared step " + step.getName();
            ScenarioStep sss = new BodyStep().setBody(body);
            logger.debug(body);
            return sss;
        }
        return convertSimpleStep(step, index);
    }

    /**
     * Builds one BodyStep. Its body is the rewritten name, its child steps are the name's
     * attachment steps followed by at most one data step, and its expected-result steps are the
     * converted expected text followed by that text's attachment steps. Each pass works on the
     * previous pass's output, so the two link passes see the include text the table pass inserted.
     */
    private ScenarioStep convertSimpleStep(StepMigration step, int index) {
        String formattedName = convertAttachmentsAsLink(convertAttachments(
                convertTables(String.format("step%d", index), step.getName()), String.format("step%d", index)));
        List<SharedStepAttachment> stepAttachments = AttachmentUtils.getAttachmentsFromSharedStep(formattedName, attachments);
        String body = ScenarioConverterUtils.handleBody(formattedName);

        List<ScenarioStep> sAttachments =
                ConvertUtils.convertList(stepAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));

        List<ScenarioStep> erSteps = new ArrayList<>();

        if (StringUtils.isNotBlank(step.getExpected())) {
            String formattedExpected = convertAttachmentsAsLink(convertAttachments(
                    convertTables(String.format("expected%d", index), step.getExpected()),
                    String.format("expected%d", index)));
            List<SharedStepAttachment> expectedAttachments = AttachmentUtils.getAttachmentsFromSharedStep(formattedExpected, attachments);
            String expectedBody = ScenarioConverterUtils.handleBody(formattedExpected);

            ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedBody);

            List<ScenarioStep> erStepAttachments =
                    ConvertUtils.convertList(expectedAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));

            // convertEr may return null, in which case only the expected text's attachment steps
            // are kept.
            erSteps.addAll(Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep), erStepAttachments.stream()).toList());
        }

        List<ScenarioStep> subSteps = new ArrayList<>();

        if (StringUtils.isNotBlank(step.getData())) {
            String formattedData = convertAttachmentsAsLink(convertAttachments(
                    convertTables(String.format("data%d", index), step.getData()),
                    String.format("data%d", index)));
            List<SharedStepAttachment> dataAttachments = AttachmentUtils.getAttachmentsFromSharedStep(formattedData, attachments);

            List<ScenarioStep> subStepAttachments =
                    ConvertUtils.convertList(dataAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));

            String subStepBody = ScenarioConverterUtils.handleBody(formattedData);

            // The data text becomes a single child body step nested under the main step, and it
            // carries its own attachment steps as children rather than placing them beside it.
            subSteps.add(new BodyStep()
                    .setBody(subStepBody)
                    .setSteps(CollectionUtils.isNotEmpty(subStepAttachments) ? subStepAttachments : null));
        }

        List<ScenarioStep> subStepsWithAttachments = Stream.concat(sAttachments.stream(), subSteps.stream()).toList();

        // Empty child and expected-result lists are set as null rather than as empty lists.
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(subStepsWithAttachments) ? subStepsWithAttachments : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }

    /**
     * Returns the text unchanged when no link pattern is configured. The pattern is compiled on
     * every call and must define groups named link and name, because matcher.group with an unknown
     * group name throws IllegalArgumentException.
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
            SharedStepAttachment attachment =
                    AttachmentUtils.imageLinkAttachment(this.sharedStep, this.sharedStepScenarioService, logger,
                            matcher.group("link"), matcher.group("name"));
            // A match whose attachment cannot be created is dropped from the text, unlike in
            // convertTables, which keeps the original table text.
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            }
            lastMatchedIndexEnd = matcher.end();
        }
        // With no match, lastMatchedIndexEnd stays 0 and the whole input is copied; after a match
        // that ends at the end of the text, nothing more is appended.
        if ((step.length() > lastMatchedIndexEnd) || (0 == lastMatchedIndexEnd)) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    private String convertTables(String namePrefix, String step) {
        Matcher matcher = TestRailTableUtils.TABLE_PATTERN.matcher(step);
        StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        // Counts every matched table, including ones that fail to convert, so for prefix "data2"
        // the third table in the text is always passed index 2.
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            SharedStepAttachment attachment =
                    AttachmentUtils.tableToAttachment(this.sharedStep, this.sharedStepScenarioService, logger,
                            TestRailTableUtils.testrailInlineToTableDto(matcher.group(0)), namePrefix, index);
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            } else {
                result.append(matcher.group(0));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }
        if ((step.length() > lastMatchedIndexEnd) || (0 == lastMatchedIndexEnd)) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * Wraps any failure in MigrationException, which must be unchecked since no throws clause is
     * declared, so it propagates out of convert and stops conversion of the whole list.
     */
    private String convertAttachments(String testrailSteps, String postfix) {
        try {
            return formatUnsafeAttachments(testrailSteps, postfix);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    /**
     * The index rises only after an attachment is created, so with postfix "step1" and three links
     * of which the first fails, the other two are named "step1-0" and "step1-1". String.replace
     * swaps every occurrence of the link in the text at once.
     */
    private String formatUnsafeAttachments(String value, String postfix) {
        List<String> links = TestRailAttachmentUtils.getAttachmentLinks(value);
        String content = value;
        int index = 0;
        for (String link : links) {
            SharedStepAttachment attachment =
                    TestRailAttachmentUtils.getAttachment(this.operations, this.sharedStep, this.sharedStepScenarioService, link, String.format("%s-%d", postfix, index));
            if (attachment == null) continue;
            attachments.put(attachment.getName(), attachment);
            content = content.replace(link, AttachmentUtils.getAttachmentInclude(attachment));
            index++;
        }
        return content;
    }

    public TestRailSharedStepStepsConverter(TestRailOperations operations, SharedStep sharedStep, SharedStepScenarioService sharedStepScenarioService, MigrationConfig config, MigrationLogger logger) {
        this.operations = operations;
        this.sharedStep = sharedStep;
        this.sharedStepScenarioService = sharedStepScenarioService;
        this.config = config;
        this.logger = logger;
    }
}
