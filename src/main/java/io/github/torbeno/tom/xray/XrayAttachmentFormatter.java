/*
 * Rewrites Xray attachment references in text into Markdown image links to attachments already
 * stored on the target test case. format passes null through and wraps any failure in a
 * MigrationException. formatUnsafe finds the placeholders, resolves each name against the test
 * case through XrayAttachmentUtils, and substitutes the include string.
 */
package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;

import java.util.List;

public class XrayAttachmentFormatter implements Formatter {
    private final TestCase testCase;
    private final TestCaseService testCaseService;
    private final MigrationLogger logger;

    @Override
    public String format(String value) {
        if (value == null) {
            return null;
        }
        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    public String formatUnsafe(String value) throws Exception {
        List<String> placeholders = XrayAttachmentUtils.getAttachmentPlaceholders(value);
        String content = value;
        // Placeholders arrive distinct and replace() swaps every occurrence, so each one is
        // handled once; a placeholder whose attachment cannot be found stays in the text unchanged
        // after a warning.
        for (final String placeholder : placeholders) {
            String name = XrayAttachmentUtils.getAttachmentName(placeholder);
            Attachment attachment = XrayAttachmentUtils.getAttachment(testCase, testCaseService, name);
            if (attachment == null) {
                logger.warn("Cannot get an attachment content for {}.", name);
                continue;
            }
            content = content.replace(placeholder, getAttachmentInclude(attachment));
        }
        return content;
    }

    public String getAttachmentInclude(Attachment attachment) {
        // For attachment id 42 this yields "![](/api/rs/testcase/attachment/42/content)", a
        // host-relative path.
        return String.format("![](/api/rs/testcase/attachment/%d/content)", attachment.getId());
    }

    public XrayAttachmentFormatter(TestCase testCase, TestCaseService testCaseService, MigrationLogger logger) {
        this.testCase = testCase;
        this.testCaseService = testCaseService;
        this.logger = logger;
    }
}
