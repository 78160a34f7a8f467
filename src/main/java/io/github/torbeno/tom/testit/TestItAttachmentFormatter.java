/*
 * Rewrites markdown image links in a text value so they point at attachment content by numeric id.
 * format passes null through and wraps failures, while formatUnsafe asks TestItAttachmentUtils for
 * the links in the text. It resolves each link to an Attachment using the test case, operations
 * and service held in the fields, then swaps the link for the include built by
 * getAttachmentInclude.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;

import java.util.List;

public class TestItAttachmentFormatter implements Formatter {
    private final TestCase testCase;
    private final TestItOperations testItOperations;
    private final TestCaseService testCaseService;

    public TestItAttachmentFormatter(TestCase testCase, TestItOperations testItOperations, TestCaseService testCaseService) {
        this.testItOperations = testItOperations;
        this.testCaseService = testCaseService;
        this.testCase = testCase;
    }

    @Override
    public String format(String value) {
        // Null input yields null rather than an exception.
        if (value == null) {
            return null;
        }

        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            // Any exception from formatUnsafe is wrapped in a RuntimeException with the original
            // as its cause.
            throw new RuntimeException(e);
        }
    }

    public String formatUnsafe(String value) throws Exception {
        List<String> links = TestItAttachmentUtils.getAttachmentLinks(value);
        String content = value;

        for (String link : links) {
            Attachment attachment = TestItAttachmentUtils.getAttachment(testItOperations, testCase, testCaseService, link);

            // A link whose attachment cannot be resolved is reported on standard output and left
            // in the text as it is.
            if (attachment == null) {
                System.out.printf("Cannot get an attachment content for %s%n.", link);

                continue;
            }

            // replace swaps every occurrence of the link, and links arrive de-duplicated, so two
            // identical image links in the text both become the same include.
            content = content.replace(link, getAttachmentInclude(attachment));
        }

        return content;
    }

    public String getAttachmentInclude(Attachment attachment) {
        // For example, an attachment with id 42 yields
        // ![](/api/rs/testcase/attachment/42/content).
        return String.format("![](/api/rs/testcase/attachment/%d/content)", attachment.getId());
    }
}
