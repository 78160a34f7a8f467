/*
 * Rewrites Azure attachment links inside a text value into includes that point at attachments
 * stored for a TestOps test case. format handles null and wraps any failure in a
 * MigrationException. formatUnsafe finds the links with AzureAttachmentUtils, resolves each one to
 * an Attachment through the Azure operations and the test case service, and substitutes the
 * include built by getAttachmentInclude. The constructor fixes the test case, clients and config
 * that every call shares.
 */
package io.github.torbeno.tom.azure;

import io.github.torbeno.tom.azure.util.AzureAttachmentUtils;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureAttachmentFormatter implements Formatter {

    private static final Logger log = LoggerFactory.getLogger(AzureAttachmentFormatter.class);

    /**
     * The %d placeholder receives the attachment id, so id 42 becomes
     * ![](/api/rs/testcase/attachment/42/content).
     */
    private static final String ATTACHMENT_INCLUDE = "![](/api/rs/testcase/attachment/%d/content)";

    private final TestCase testCase;

    private final AzureOperations operations;

    private final TestCaseService testCaseService;

    private final MigrationConfig config;

    @Override
    public String format(String value) {
        if (value == null) {
            return null;
        }

        // Any exception raised by the link parsing or the lookups, runtime ones included, is
        // rethrown as a MigrationException with the original cause attached.
        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    public String formatUnsafe(String value) {
        List<String> links = AzureAttachmentUtils.getAttachmentLinks(value);

        String content = value;
        for (String link : links) {
            // config.getAllureConfig() must not be null here. Its use-id-in-filename flag is
            // passed to the lookup unchanged.
            Attachment attachment = AzureAttachmentUtils.getAttachment(operations, testCase, testCaseService, link, config.getAllureConfig().isUseIdInFilename());
            if (attachment == null) {
                log.warn(String.format("Cannot get an attachment content for %s%n.", link));
            } else {
                // String.replace rewrites every occurrence of the link text, so a link that
                // repeats in the value is handled in one pass. A link whose lookup returned null
                // keeps its original text.
                content = content.replace(link, this.getAttachmentInclude(attachment));
            }
        }
        return content;
    }

    public String getAttachmentInclude(Attachment attachment) {
        return String.format(ATTACHMENT_INCLUDE, attachment.getId());
    }


    public AzureAttachmentFormatter(TestCase testCase, AzureOperations operations, TestCaseService testCaseService, MigrationConfig config) {
        this.testCase = testCase;
        this.operations = operations;
        this.testCaseService = testCaseService;
        this.config = config;
    }
}
