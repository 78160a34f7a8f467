/*
 * Finds TestIt-style markdown image links in text and turns each into an attachment in the target
 * system. Three regexes recognise links to the /api/Attachments path, links to the
 * /api/v2/Attachments path, and inline base64 PNG data. getAttachmentLinks collects the matches of
 * all three. The getAttachment overloads split a link by kind: inline data is decoded and stored
 * from its bytes, while an id link is fetched through TestItOperations.getAttachmentContent.
 * Storing is delegated to AttachmentUtils, with overloads for test cases, shared steps and test
 * case scenarios.
 */
package io.github.torbeno.tom.testit;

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
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class TestItAttachmentUtils {
    /**
     * The link group holds the whole markdown image and the id group holds the path segment after
     * Attachments/, with an optional query before the closing parenthesis. For example,
     * ![img](/api/Attachments/ab12?w=1) gives id ab12.
     */
    private static final String ATTACHMENT_ID_PATTERN = "(?<link>!\\[.*?]\\(/api/Attachments/(?<id>[a-zA-Z0-9-]*)\\??[a-zA-Z0-9-=&;]*\\))";
    /**
     * Same shape as the pattern above, but for the /api/v2/Attachments path.
     */
    private static final String ATTACHMENT_ID_V2_PATTERN = "(?<link>!\\[.*?]\\(/api/v2/Attachments/(?<id>[a-zA-Z0-9-]*)\\??[a-zA-Z0-9-=&;]*\\))";
    /**
     * Only PNG data URIs are recognised, and the base64 group captures the encoded payload.
     */
    private static final String ATTACHMENT_BASE_64_PATTERN = "(?<link>!\\[.*?]\\(data:image/png;base64,(?<base64>[A-Za-z0-9+/=]*)\\))";
    private static final String GROUP_LINK = "link";
    private static final String GROUP_ID = "id";

    /**
     * Throwing here keeps this static helper from being instantiated, even through reflection.
     */
    private TestItAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static List<String> getAttachmentLinks(String content) {
        // Null or blank content yields an immutable empty list without running any pattern.
        if (StringUtils.isBlank(content)) {
            return List.of();
        }

        List<String> links = new ArrayList<>();

        // The scans run in this order, so the result lists old-API links first, then v2 links,
        // then base64 links.
        checkAttachmentOldApi(links, content);
        checkAttachmentV2Api(links, content);
        checkAttachmentBase64String(links, content);

        // distinct keeps the first occurrence, so a link repeated in the text is resolved and
        // replaced only once.
        return links.stream().distinct().toList();
    }

    private static void checkAttachmentOldApi(List<String> links, String content) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            links.add(matcher.group(GROUP_LINK));
        }
    }

    private static void checkAttachmentV2Api(List<String> links, String content) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_V2_PATTERN);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            links.add(matcher.group(GROUP_LINK));
        }
    }

    private static void checkAttachmentBase64String(List<String> links, String content) {
        Pattern pattern = Pattern.compile(ATTACHMENT_BASE_64_PATTERN);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            links.add(matcher.group(GROUP_LINK));
        }
    }

    /**
     * Tries the old pattern before the v2 pattern and returns null when neither matches, as with a
     * base64 link.
     */
    public static String getAttachmentId(String link) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        Matcher matcher = pattern.matcher(link);

        if (matcher.find()) {
            return matcher.group(GROUP_ID);
        }

        Pattern patternV2 = Pattern.compile(ATTACHMENT_ID_V2_PATTERN);
        Matcher matcherV2 = patternV2.matcher(link);

        if (matcherV2.find()) {
            return matcherV2.group(GROUP_ID);
        }

        return null;
    }

    public static String getAttachmentBase64String(String link) {
        Pattern pattern = Pattern.compile(ATTACHMENT_BASE_64_PATTERN);
        Matcher matcher = pattern.matcher(link);

        if (matcher.find()) {
            return matcher.group("base64");
        }

        return null;
    }

    public static Attachment getAttachment(TestItOperations operations, TestCase testCase, TestCaseService testCaseService, String link) {
        // Inline data wins: a link with a non-blank base64 payload never reaches the id lookup.
        String base64 = getAttachmentBase64String(link);

        if (StringUtils.isNotBlank(base64)) {
            // Base64.Decoder.decode throws IllegalArgumentException on a malformed payload.
            final byte[] content = Base64.getDecoder().decode(base64);

            // The name is a name-based UUID of the decoded bytes, so identical images always get
            // the same name.
            return AttachmentUtils.getAttachmentFromBytes(testCase, testCaseService,
                    content,
                    UUID.nameUUIDFromBytes(content).toString());
        }

        // The id is used both to fetch the content through the operations and to build the file
        // name via getAttachmentFileNameAsJpg.
        String id = getAttachmentId(link);

        return AttachmentUtils.getAttachmentWithId(operations::getAttachmentContent, testCase, testCaseService,
                id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id));
    }

    public static Attachment getAttachment(TestItOperations operations,
                                           TestCase testCase, TestCaseService testCaseService,
                                           AttachmentMigration attachment) {
        // There is no link to parse here: the content is fetched by the id carried on the
        // AttachmentMigration.
        return AttachmentUtils.getAttachmentWithId(migration -> operations.getAttachmentContent(migration.getId()),
                testCase, testCaseService, attachment);
    }

    /**
     * Uses the same base64-or-id split as the test case overload, but the attachment is stored on
     * a shared step through its scenario service.
     */
    public static SharedStepAttachment getAttachment(TestItOperations operations, SharedStep sharedStep, SharedStepScenarioService stepService, String link) {
        String base64 = getAttachmentBase64String(link);

        if (StringUtils.isNotBlank(base64)) {
            final byte[] content = Base64.getDecoder().decode(base64);

            return AttachmentUtils.getAttachmentFromBytes(sharedStep,
                    stepService,
                    content,
                    UUID.nameUUIDFromBytes(content).toString());
        }

        String id = getAttachmentId(link);

        return AttachmentUtils.getAttachmentWithId(operations::getAttachmentContent, sharedStep, stepService, id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id));
    }

    /**
     * Uses the same split again, returning a TestCaseAttachment stored through the test case
     * scenario service.
     */
    public static TestCaseAttachment getAttachment(TestItOperations operations, TestCase tc, TestCaseScenarioService stepService, String link) {
        String base64 = getAttachmentBase64String(link);

        if (StringUtils.isNotBlank(base64)) {
            final byte[] content = Base64.getDecoder().decode(base64);

            return AttachmentUtils.getAttachmentFromBytes(tc,
                    stepService,
                    content,
                    UUID.nameUUIDFromBytes(content).toString());
        }

        String id = getAttachmentId(link);

        return AttachmentUtils.getAttachmentWithId(operations::getAttachmentContent, tc, stepService, id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id));
    }
}
