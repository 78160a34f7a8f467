/*
 * Rewrites image attachment links in a text value so they point at attachments uploaded for the
 * given test case. format passes null through and wraps any failure in MigrationException.
 * formatUnsafe finds the distinct links, resolves each through Tm4jAttachmentUtils and swaps in
 * the include built by getAttachmentInclude.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class Tm4jAttachmentFormatter implements Formatter {

    private final TestCase testCase;
    private final TestCaseScenarioService scenarioService;
    private final Tm4jOperations operations;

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
        var links = Tm4jAttachmentUtils.getAttachmentLinks(value);
        var content = value;
        for (String link : links) {
            var attachment = Tm4jAttachmentUtils.getAttachment(operations, testCase, scenarioService, link);
            // A link whose attachment cannot be resolved stays in the text unchanged.
            if (attachment == null) {
                continue;
            }
            // replace swaps every occurrence, so each deduplicated link needs handling only once.
            content = content.replace(link, getAttachmentInclude(attachment));
        }
        return content;
    }

    public String getAttachmentInclude(TestCaseAttachment attachment) {
        return String.format("![](/api/rs/testcase/attachment/%d/content)", attachment.getId());
    }
}
