/*
 * Turns the migrated steps of one ALM test case into a tree of steps for the target service. Each
 * step's text runs through a chain of HTML-to-Markdown and cleaning formatters. Inline Markdown
 * tables are uploaded as attachments and replaced by include markers, and files listed for the
 * case and step number are attached as well. An action becomes a child step with the expected
 * result nested under it, while an action of "LINK" instead yields a child naming another migrated
 * case. Table attachments collect in a map shared by every step this instance converts, and each
 * step's attachments are looked up from that map using its formatted text.
 */
package io.github.torbeno.tom.almjson;

import io.github.torbeno.tom.alm.AlmArtifactsCleaningFormatter;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownArtifactsCleaningFormatter;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.Step;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import static io.github.torbeno.tom.util.AttachmentUtils.findOrCreateAttachment;
import static io.github.torbeno.tom.util.AttachmentUtils.getAttachmentInclude;
import static io.github.torbeno.tom.util.AttachmentUtils.getAttachmentsFromStep;
import static io.github.torbeno.tom.util.AttachmentUtils.tableToAttachment;
import static io.github.torbeno.tom.util.MdTableUtils.TABLE_PATTERN;
import static io.github.torbeno.tom.util.MdTableUtils.tableInlineToTableDto;
import static io.github.torbeno.tom.util.ScenarioConverterUtils.handleBody;

public class AlmJsonScenarioConverter {

    private final TestCase testCase;

    private final TestCaseService testCaseService;

    private final Map<String, String> testCaseLinks;

    private final MigrationConfig config;

    private final MigrationLogger logger;

    private final Map<String, Map<String, List<String>>> attachments;

    /**
     * Table attachments keyed by name, filled by convertTables; a later table with the same name
     * replaces the earlier entry.
     */
    private final Map<String, Attachment> stepsAttachments = new HashMap<>();

    /**
     * Returns an empty list when there are no steps. Otherwise one formatter chain serves every
     * step, and steps are numbered from 1; that number is passed as a string to look up file
     * attachments.
     */
    public List<Step> convert(TestCaseMigration tcm) {
        if (CollectionUtils.isEmpty(tcm.getSteps())) {
            return Collections.emptyList();
        }

        FormattersChain formatters = new FormattersChain();

        formatters.add(new HtmlToMarkdownFormatter());
        formatters.add(new MarkdownArtifactsCleaningFormatter());
        formatters.add(new AlmArtifactsCleaningFormatter());

        return IntStream.range(0, tcm.getSteps().size())
                .mapToObj(index -> convertStep(tcm.getId(), tcm.getSteps().get(index), formatters, index + 1))
                .collect(Collectors.toList());
    }

    /**
     * The word "step" is both the fallback name and the prefix for table attachment names. Tables
     * are converted before getAttachmentsFromStep so that the shared map already holds this step's
     * tables. When withAttachmentsNamesInSteps is off, the text goes through handleBody, and if
     * that leaves it blank the name falls back to "With attachment".
     */
    private Step convertStep(String almId, StepMigration step, FormattersChain formatters, int stepNumber) {
        String formattedName = StringUtils.isBlank(step.getName())
                ? "step"
                : convertTables("step", formatters.format(step.getName()));
        List<Attachment> stepAttachments = getAttachmentsFromStep(formattedName, stepsAttachments);
        addAttachmentsFromFiles(almId, stepAttachments, stepNumber);
        String name = config.getAlmJsonConfig().isWithAttachmentsNamesInSteps() ? formattedName : handleBody(formattedName);
        Step toCreate = new Step()
                .setName(StringUtils.isNotBlank(name) ? name : "With attachment")
                .setAttachments(stepAttachments);

        if (StringUtils.isNotBlank(step.getAction())) {
            // For a LINK action the expected field carries the ALM id of the linked case, so no
            // action or expected sub-steps are built.
            if ("LINK".equals(step.getAction())) {
                Step subStep = addLinkStep(step);
                toCreate.setSteps(Collections.singletonList(subStep));
                return toCreate;
            }

            Step subStepContent = getStep(formatters, "action", step.getAction());
            toCreate.setSteps(Collections.singletonList(subStepContent));

            // The expected result nests under the action, giving step, then action, then expected;
            // without an action it is dropped.
            if (StringUtils.isNotBlank(step.getExpected())) {
                Step subStepExpected = getStep(formatters, "expected", step.getExpected());
                subStepContent.setSteps(Collections.singletonList(subStepExpected));
            }
        }

        return toCreate;
    }

    /**
     * Builds a leaf step from action or expected text using the same name handling as convertStep,
     * but with no file attachments; blank text becomes the prefix itself.
     */
    private Step getStep(FormattersChain formatters, String prefix, String text) {
        String formattedText = StringUtils.isBlank(text)
                ? prefix
                : convertTables(prefix, formatters.format(text));
        List<Attachment> stepAttachments = getAttachmentsFromStep(formattedText, stepsAttachments);
        String stepText = config.getAlmJsonConfig().isWithAttachmentsNamesInSteps() ? formattedText : handleBody(formattedText);

        return new Step()
                .setName(StringUtils.isNotBlank(stepText) ? stepText : "With attachment")
                .setAttachments(stepAttachments);
    }


    /**
     * Does nothing when no attachment map was given. Each file path found for this case and step
     * number is uploaded or reused, and a failure is logged and only that file skipped, so the
     * step is still built.
     */
    private void addAttachmentsFromFiles(String almId, List<Attachment> stepAttachments, int stepNumber) {
        if (MapUtils.isEmpty(attachments)) {
            return;
        }
        Map<String, Path> caseAttachments = AlmJsonAttachmentUtils.getAttachmentsPaths(
                config.getAlmJsonConfig().getAttachmentsPath(),
                attachments,
                almId,
                Integer.toString(stepNumber)
        );

        caseAttachments.forEach((key, value) -> {
            try {
                stepAttachments.add(findOrCreateAttachment(testCase, testCaseService, key, value));
            } catch (Exception e) {
                logger.error(String.format("Cannot migrate attachment. %s", value.toString()), e);
            }
        });
    }

    /**
     * Copies the text between table matches unchanged and replaces each table with an include
     * marker for the attachment made from it. The index counts tables in this text from 0 and,
     * together with the prefix, goes into the attachment name. A table that yields no attachment
     * or fails to parse keeps its original Markdown. For example, text A, a table, then text B
     * becomes A, the include marker, then B.
     */
    private String convertTables(String namePrefix, String step) {
        Matcher matcher = TABLE_PATTERN.matcher(step);

        StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());

            String tableContent = matcher.group(0);
            try {
                Attachment attachment = tableToAttachment(testCase, testCaseService, logger, tableInlineToTableDto(tableContent), namePrefix, index);
                if (attachment != null) {
                    attachment.setEntity("test_case");
                    stepsAttachments.put(attachment.getName(), attachment);
                    result.append(getAttachmentInclude(attachment));
                } else {
                    result.append(tableContent);
                }
            } catch (Exception e) {
                logger.error("Cannot parse the table: " + tableContent, e);
                result.append(tableContent);
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }

        // Appends the text after the last table; with no match lastMatchedIndexEnd stays 0, so the
        // whole input, even an empty one, is copied.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }

        return result.toString();
    }

    /**
     * A blank mapped id, or one starting with the migration tag prefix, is treated as a case not
     * yet migrated and gives a placeholder name. Otherwise the link is the endpoint followed by
     * project/{projectId}/test-cases/{id}, for example project 5 and id "42" give
     * <endpoint>project/5/test-cases/42; a non-numeric id makes Long.valueOf throw.
     */
    private Step addLinkStep(StepMigration step) {
        String link;
        String almId = step.getExpected();
        String allureId = testCaseLinks.get(almId);
        if (StringUtils.isBlank(allureId) || allureId.startsWith(config.getAllureConfig().getMigrationTagPrefix())) {
            return new Step().setName(String.format("Link: <not migrated case with alm id: %s>", almId));
        } else {
            link = String.format("%sproject/%d/test-cases/%d", config.getAllureConfig().getEndpoint(), config.getAllureConfig().getProjectId(), Long.valueOf(allureId));
        }

        return new Step().setName(String.format("Link: %s", link));
    }

    /**
     * The attachments map is resolved with the case id and step number to find files; null or
     * empty disables file attachments.
     */
    public AlmJsonScenarioConverter(TestCase testCase, TestCaseService testCaseService, Map<String, String> testCaseLinks, MigrationConfig config, MigrationLogger logger, Map<String, Map<String, List<String>>> attachments) {
        this.testCase = testCase;
        this.testCaseService = testCaseService;
        this.testCaseLinks = testCaseLinks;
        this.config = config;
        this.logger = logger;
        this.attachments = attachments;
    }
}
