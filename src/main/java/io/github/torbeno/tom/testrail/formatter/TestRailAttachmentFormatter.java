/*
 * Rewrites attachment links found in a text field into markdown image includes that point at
 * migrated attachments by id. format returns null for null input and wraps any failure in a
 * MigrationException, while formatUnsafe does the work. formatUnsafe extracts the links with
 * TestRailAttachmentUtils, resolves each one through that utility using the injected operations,
 * test case, service and migration list, and substitutes the include for the link. Links that
 * resolve to null are logged and left as they were.
 */
package io.github.torbeno.tom.testrail.formatter;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.testrail.TestRailOperations;
import io.github.torbeno.tom.testrail.util.TestRailAttachmentUtils;
import lombok.RequiredArgsConstructor;

import java.util.List;

@RequiredArgsConstructor
public class TestRailAttachmentFormatter implements Formatter {
    private final List<AttachmentMigration> attachmentMigrations;
    private final TestCase testCase;
    private final TestRailOperations testRailOperations;
    private final TestCaseService testCaseService;
    private final MigrationLogger logger;

    @Override
    public String format(String value) {
        if (value == null) return null;
        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            // Any failure, checked or unchecked, surfaces as a MigrationException that carries the
            // cause.
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    public String formatUnsafe(String value) throws Exception {
        var links = TestRailAttachmentUtils.getAttachmentLinks(value);
        var content = value;
        for (var link : links) {
            var attachment = TestRailAttachmentUtils.getAttachment(
                    testRailOperations,
                    testCase,
                    testCaseService,
                    link,
                    attachmentMigrations
            );
            if (attachment == null) {
                logger.warn("Cannot get an attachment content for %s%n.", link);
                continue;
            }
            // String.replace changes every occurrence of the link text, not only the first one.
            content = content.replace(link, getAttachmentInclude(attachment));
        }
        return content;
    }

    public String getAttachmentInclude(final Attachment attachment) {
        // For an attachment with id 42 this yields ![](/api/rs/testcase/attachment/42/content), a
        // markdown image with empty alt text.
        return String.format("![](/api/rs/testcase/attachment/%d/content)", attachment.getId());
    }
}
