/*
 * Rewrites Qase attachment links inside a text value so that they point at attachments migrated
 * into the target system. format returns null for null input and otherwise delegates to
 * formatUnsafe, turning any failure into a MigrationException. formatUnsafe finds the links with
 * QaseAttachmentUtils and migrates each one against the held test case, service and migration
 * list. Each migrated link is then replaced by an image include built from the new attachment id.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class QaseAttachmentFormatter implements Formatter {

    private final List<AttachmentMigration> attachmentMigrations;
    private final TestCase testCase;
    private final TestCaseScenarioService service;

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
        var links = QaseAttachmentUtils.getAttachmentLinks(value);
        var content = value;

        for (var link : links) {
            var attachment = QaseAttachmentUtils
                    .migrateAttachment(testCase, service, link, attachmentMigrations);

            // When migration yields no attachment, the original Qase link stays in the text and
            // only a warning is logged.
            if (attachment == null) {
                log.warn("Cannot get an attachment content for {}.", link);
                continue;
            }

            // String.replace swaps every literal occurrence of the link, not just the first.
            content = content.replace(link, getAttachmentInclude(attachment));
        }
        return content;
    }

    public String getAttachmentInclude(TestCaseAttachment attachment) {
        // For attachment id 42 this yields "![](/api/rs/testcase/attachment/42/content)", a
        // Markdown image with empty alt text.
        return String.format("![](/api/rs/testcase/attachment/%d/content)", attachment.getId());
    }
}
