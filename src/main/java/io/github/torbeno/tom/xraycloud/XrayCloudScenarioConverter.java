/*
 * Converts Xray Cloud migration steps into TestOps Step trees and turns code blocks found in step
 * text into attachments that the text references through include markers. convertStep formats the
 * step name and gathers its code-block attachments. It adds any Xray Cloud file attachments, then
 * builds sub-steps from child steps and from the "data" and "expected" text. The attachments map
 * is shared state: formatCodeBlocks fills it, the caller reads it through
 * AttachmentUtils.getAttachmentsFromStep, and then the caller replaces it with an empty map, so
 * formatting must come before that lookup for each piece of text.
 */
package io.github.torbeno.tom.xraycloud;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.ScenarioConverter;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.Step;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class XrayCloudScenarioConverter implements ScenarioConverter {

    private final TestCase testCase;
    private final XrayCloudOperations operations;
    private final TestCaseService testCaseService;
    private final MigrationLogger logger;

    /**
     * Holds the attachments made by the latest formatCodeBlocks call, keyed by attachment name. A
     * second attachment with the same name replaces the first.
     */
    private Map<String, Attachment> attachments = new HashMap<>();

    @Override
    public Step convertStep(StepMigration stepMigration) {
        String formattedName = convertAttachments("step", stepMigration.getName());
        List<Attachment> stepAttachments = new ArrayList<>();
        // Reads the code-block attachments for formattedName from the map that the
        // convertAttachments call above has just filled.
        List<Attachment> stepAttachmentsWithCode = AttachmentUtils.getAttachmentsFromStep(formattedName, attachments);
        if (CollectionUtils.isNotEmpty(stepAttachmentsWithCode)) {
            stepAttachments.addAll(stepAttachmentsWithCode);
        }
        if (CollectionUtils.isNotEmpty(stepMigration.getAttachments())) {
            // Any failure while fetching the Xray Cloud attachments is rethrown as a
            // MigrationException, with the original kept as its cause.
            try {
                stepAttachments.addAll(
                        XrayCloudAttachmentUtils.getXrayCloudAttachments(
                                operations,
                                testCase,
                                testCaseService,
                                stepMigration.getAttachments()
                        )
                );
            } catch (Exception e) {
                throw new MigrationException("There is a problem with XrayCloud attachments", e);
            }
        }
        Step step = new Step().setName(formattedName);
        if (CollectionUtils.isNotEmpty(stepAttachments)) {
            step.setAttachments(stepAttachments);
        }
        // The map is reset before children and data/expected text are converted, so each of them
        // starts empty and cannot pick up this step's code-block attachments.
        attachments = new HashMap<>();

        // Sub-steps come in a fixed order: converted child steps first, then data, then expected.
        // Data or expected text that is blank adds no sub-step.
        List<Step> subStep = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(stepMigration.getSteps())) {
            subStep.addAll(convert(stepMigration.getSteps()));
        }
        if (StringUtils.isNotBlank(stepMigration.getData())) {
            subStep.add(getDataOrExpectedStep("data", stepMigration.getData()));
        }
        if (StringUtils.isNotBlank(stepMigration.getExpected())) {
            subStep.add(getDataOrExpectedStep("expected", stepMigration.getExpected()));
        }
        if (CollectionUtils.isNotEmpty(subStep)) {
            step.setSteps(subStep);
        }
        return step;
    }

    /**
     * Builds a leaf sub-step from data or expected text, with namePrefix passed on to
     * codeToAttachment. Afterwards it clears the shared map, just as convertStep does.
     */
    private Step getDataOrExpectedStep(String namePrefix, String name) {
        String nameFormatted = convertAttachments(namePrefix, name);
        List<Attachment> attachmentsWithCode = AttachmentUtils.getAttachmentsFromStep(nameFormatted, attachments);
        Step step = new Step().setName(nameFormatted);
        if (CollectionUtils.isNotEmpty(attachmentsWithCode)) {
            step.setAttachments(attachmentsWithCode);
        }
        attachments = new HashMap<>();
        return step;
    }

    public String convertAttachments(String namePrefix, String value) {
        try {
            return formatCodeBlocks(namePrefix, value);
        } catch (Exception e) {
            // Any exception from formatting is rethrown unchecked, with the original as its cause.
            throw new RuntimeException(e);
        }
    }

    public String formatCodeBlocks(String namePrefix, String value) {
        List<String> codes = XrayCloudCodeBlockUtils.getBlocks(value);
        // The index only advances for attachments actually created. With three blocks where the
        // second yields null, the created ones get indexes 0 and 1.
        int index = 0;
        String content = value;
        for (String code : codes) {
            Attachment attachment = AttachmentUtils.codeToAttachment(
                    testCase,
                    testCaseService,
                    logger,
                    XrayCloudCodeBlockUtils.getCodeContent(code),
                    namePrefix,
                    index
            );
            if (attachment == null) {
                continue;
            }
            attachments.put(attachment.getName(), attachment);
            // String.replace swaps every occurrence of this exact block text for the include of
            // the new attachment.
            content = content.replace(code, AttachmentUtils.getAttachmentInclude(attachment));
            index++;
        }
        return content;
    }

    public XrayCloudScenarioConverter(
            TestCase testCase,
            XrayCloudOperations operations,
            TestCaseService testCaseService,
            MigrationLogger logger
    ) {
        this.testCase = testCase;
        this.operations = operations;
        this.testCaseService = testCaseService;
        this.logger = logger;
    }
}
