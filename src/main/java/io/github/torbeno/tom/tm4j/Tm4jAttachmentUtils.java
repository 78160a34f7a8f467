/*
 * Static helpers that find image attachment links in markdown text, pull the numeric id out of
 * each, and turn ids or migration records into uploaded attachments for test cases or shared
 * steps. Each getAttachment overload delegates to AttachmentUtils with a callback that parses the
 * id as a Long and downloads the content through Tm4jOperations. The link-based overloads first
 * extract the id with getAttachmentId, then either wrap it or look up a matching migration record.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.SharedStepAttachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class Tm4jAttachmentUtils {

    /**
     * Group link captures the whole image markdown, for example
     * ![x](../rest/tests/1.0/attachment/image/42), and group id captures its digits, 42.
     */
    private static final String ATTACHMENT_ID_PATTERN = "(?<link>!\\[.*?]\\(../rest/tests/1.0/attachment/image/(?<id>\\d+)\\))";

    /**
     * Throws so the class is never instantiated, even through reflection.
     */
    private Tm4jAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static List<String> getAttachmentLinks(String content) {
        // Blank input yields an empty list before any regex work.
        if (StringUtils.isBlank(content)) {
            return Collections.emptyList();
        }
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        Matcher matcher = pattern.matcher(content);
        var attachmentIds = new ArrayList<String>();
        while (matcher.find()) {
            attachmentIds.add(matcher.group("link"));
        }
        // Duplicates are dropped in first-seen order, so a link repeated in the text is resolved
        // only once.
        return attachmentIds
                .stream()
                .distinct()
                .collect(Collectors.toList());
    }

    public static String getAttachmentId(String link) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        Matcher matcher = pattern.matcher(link);
        // Only the first match counts; a link with no match gives null.
        if (matcher.find()) {
            return matcher.group("id");
        }
        return null;

    }

    public static Attachment getAttachment(
            Tm4jOperations operations,
            TestCase testCase,
            TestCaseService testCaseService,
            AttachmentMigration attachment
    ) {
        // Long.valueOf throws NumberFormatException when the migration id is not numeric.
        return AttachmentUtils.getAttachmentWithId(a -> operations.getAttachmentContent(Long.valueOf(a.getId())), testCase, testCaseService, attachment);
    }

    public static TestCaseAttachment getAttachment(
            List<AttachmentMigration> attachmentMigrations,
            Tm4jOperations operations,
            TestCase tc,
            TestCaseScenarioService service,
            String link
    ) {
        var id = getAttachmentId(link);
        // Null when the link holds no id, before any download is attempted.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // A migration record with the same id wins and goes to the TestCaseScenarioService
        // overload below; without one, the raw id is used with a .jpg file name derived from it.
        return AttachmentUtils
                .getAttachmentMigration(attachmentMigrations, am -> id.equals(am.getId()))
                .map(am -> getAttachment(operations, tc, service, am))
                .orElseGet(() ->
                        AttachmentUtils.getAttachmentWithId(
                                i -> operations.getAttachmentContent(Long.valueOf(i)),
                                tc,
                                service,
                                id,
                                AttachmentUtils.getAttachmentFileNameAsJpg(id)
                        )
                );
    }

    public static SharedStepAttachment getAttachment(
            Tm4jOperations operations,
            SharedStep sharedStep,
            SharedStepScenarioService service,
            String link
    ) {
        // No migration lookup happens here; the id from the link, null if it does not match, is
        // passed straight on with a .jpg file name.
        var id = getAttachmentId(link);
        return AttachmentUtils.getAttachmentWithId(
                i -> operations.getAttachmentContent(Long.valueOf(i)),
                sharedStep,
                service,
                id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id)
        );
    }

    public static TestCaseAttachment getAttachment(
            Tm4jOperations operations,
            TestCase testCase,
            TestCaseScenarioService testCaseService,
            AttachmentMigration attachment
    ) {
        return AttachmentUtils.getAttachmentWithId(a -> operations.getAttachmentContent(Long.valueOf(a.getId())), testCase, testCaseService, attachment);
    }

    public static SharedStepAttachment getAttachment(
            Tm4jOperations operations,
            SharedStep ss,
            SharedStepScenarioService scenarioService,
            AttachmentMigration attachment
    ) {
        return AttachmentUtils.getAttachmentWithId(a -> operations.getAttachmentContent(Long.valueOf(a.getId())), ss, scenarioService, attachment);
    }

    public static TestCaseAttachment getAttachment(
            Tm4jOperations operations,
            TestCase testCase,
            TestCaseScenarioService testCaseService,
            String link
    ) {
        // The id is wrapped in a migration record with only its id set, so the AttachmentMigration
        // path is reused; Tm4jAttachmentFormatter resolves its links through this overload.
        var id = getAttachmentId(link);
        return AttachmentUtils.getAttachmentWithId(
                a -> operations.getAttachmentContent(Long.valueOf(a.getId())),
                testCase,
                testCaseService,
                new AttachmentMigration().setId(id)
        );
    }
}
