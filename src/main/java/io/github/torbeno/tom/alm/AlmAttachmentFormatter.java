/*
 * Replaces ALM attachment links in a text with Markdown images that point at the migrated
 * attachment's content URL. formatUnsafe extracts the links and resolves each through
 * AlmAttachmentUtils, using the test, ALM id, services and migration list held in the fields.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AlmAttachmentFormatter implements Formatter {

    private final List<AttachmentMigration> attachmentMigrations;
    private final TestCase testCase;
    private final String almTestId;
    private final AlmOperations almOperations;
    private final TestCaseService testCaseService;

    @Override
    public String format(String value) {
        if (value == null) {
            return null;
        }
        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            // Wrapping lets the checked exceptions of formatUnsafe pass through a format method
            // that declares none.
            throw new RuntimeException(e);
        }
    }

    public String formatUnsafe(String value) throws Exception {
        List<String> links = AlmAttachmentUtils.getAttachmentLinks(value);

        String content = value;

        for (String link : links) {
            Attachment attachment = AlmAttachmentUtils.getAttachment(almOperations, testCase, testCaseService, almTestId, link, attachmentMigrations);

            // An unresolved link is only logged and stays in the text unchanged.
            if (attachment == null) {
                System.out.printf(
                        "Cannot get an attachment content for %s%n.",
                        link
                );
                continue;
            }

            // String.replace swaps every occurrence of the link at once.
            content = content.replace(link, getAttachmentInclude(attachment));
        }
        return content;
    }

    public String getAttachmentInclude(Attachment attachment) {
        // Attachment id 42 yields ![](/api/rs/testcase/attachment/42/content).
        return String.format("![](/api/rs/testcase/attachment/%d/content)", attachment.getId());
    }
}
