/*
 * Finds markdown image links in ALM text that point at the image base-path placeholder, extracts
 * their file names, and turns them into TestOps attachments whose bytes are fetched from ALM test
 * or step attachments. Every builder delegates to AttachmentUtils and passes a lambda that
 * downloads the content through AlmOperations. The link-based overload first looks for an already
 * known AttachmentMigration with the same file name and reuses it; otherwise it builds the
 * attachment from the bare name.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class AlmAttachmentUtils {

    private AlmAttachmentUtils() {
    }

    private static final String ATTACHMENT_NAME_PATTERN =
            "(?<link>!\\[.*?]\\(file://\\[IMAGE_BASE_PATH_PLACEHOLDER](?<id>[a-zA-Z0-9_.]*?)\\))";

    private static final String PATH_PLACEHOLDER = "[IMAGE_BASE_PATH_PLACEHOLDER]";

    /**
     * Returns each full link text once, in order of first occurrence, because distinct keeps the
     * stream's encounter order. The pattern is recompiled on every call.
     */
    public static List<String> getAttachmentLinks(String content) {
        Pattern pattern = Pattern.compile(ATTACHMENT_NAME_PATTERN);
        Matcher matcher = pattern.matcher(content);

        List<String> links = new ArrayList<>();
        while (matcher.find()) {
            links.add(matcher.group("link"));
        }
        return links.stream().distinct().collect(Collectors.toList());
    }

    public static String getAttachmentName(String link) {
        Pattern pattern = Pattern.compile(ATTACHMENT_NAME_PATTERN);
        Matcher matcher = pattern.matcher(link);

        if (matcher.find()) {
            return matcher.group("id");
        }
        // Used when the link does not match the pattern; it takes the text after the last
        // placeholder up to the last ')'. Without a placeholder, lastIndexOf gives -1, so the
        // start falls back to the placeholder's length, and substring throws if the last ')' comes
        // before that index.
        return link.substring(
                link.lastIndexOf(PATH_PLACEHOLDER) + PATH_PLACEHOLDER.length(),
                link.lastIndexOf(')')
        );
    }

    /**
     * The content is read through the lambda from the ALM test's attachments, keyed by the
     * migration's file name.
     */
    public static Attachment getAttachment(AlmOperations operations, TestCase testCase,
                                           TestCaseService testCaseService, String almTestId,
                                           AttachmentMigration attachment) {
        return AttachmentUtils.getAttachmentWithId(
                a -> operations.getTestAttachmentContent(almTestId, a.getFilename()),
                testCase, testCaseService, attachment);
    }

    public static Attachment getAttachment(AlmOperations operations, TestCase testCase,
                                           TestCaseService testCaseService, String almTestId,
                                           String link, List<AttachmentMigration> attachmentMigrations) {
        // A blank name returns null, so callers must handle a missing attachment.
        String name = getAttachmentName(link);
        if (StringUtils.isBlank(name)) {
            return null;
        }
        // A file-name match is looked up by exact, case-sensitive equality. Without a match, the
        // raw name and its cleaned-up form are passed on, and the raw name is what the download
        // lambda receives.
        return AttachmentUtils.getAttachmentMigration(
                attachmentMigrations,
                am -> name.equals(am.getFilename())
        )
                .map(am -> AlmAttachmentUtils.getAttachment(operations, testCase, testCaseService, almTestId, am))
                .orElseGet(() ->
                        AttachmentUtils.getAttachmentWithId(i -> operations.getTestAttachmentContent(almTestId, i),
                                testCase, testCaseService, name, FileUtils.cleanUpFileName(name))
                );
    }

    /**
     * Same as the test-level variant, but the bytes come from the attachments of the ALM step with
     * this id.
     */
    public static Attachment getAlmStepAttachment(AlmOperations operations, TestCase testCase,
                                                  TestCaseService testCaseService, String almStepId,
                                                  AttachmentMigration attachment) {
        return AttachmentUtils.getAttachmentWithId(
                a -> operations.getStepAttachmentContent(almStepId, a.getFilename()),
                testCase, testCaseService, attachment);
    }
}
