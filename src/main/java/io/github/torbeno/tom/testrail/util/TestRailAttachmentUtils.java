/*
 * Finds TestRail markdown image links of the form ![alt](index.php?/attachments/get/ID) in text,
 * pulls out their IDs, and turns each one into an attachment object for a test case or a shared
 * step. Callers first collect links with getAttachmentLinks and then pass each link to a
 * getAttachment overload. Each overload parses the ID from the link and returns null when the ID
 * is blank. The test case overloads first look for an attachment that has already been migrated,
 * matching on its ID or its mapping ID. When no match is found, or for shared steps in every case,
 * the content is fetched through TestRailOperations.getAttachmentContent and handed to
 * AttachmentUtils. convertAttachment builds the AttachmentMigration records that those lookups
 * search.
 */
package io.github.torbeno.tom.testrail.util;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.SharedStepAttachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.testrail.TestRailOperations;
import io.github.torbeno.tom.testrail.dto.TestRailAttachment;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class TestRailAttachmentUtils {
    /**
     * Group "link" holds the whole image markdown and group "id" holds the part after
     * attachments/get/, which may be empty because of the "*". For example,
     * "![x](index.php?/attachments/get/12)" gives that whole text as the link and "12" as the id.
     */
    private static final String ATTACHMENT_ID_PATTERN = "(?<link>!\\[.*?]\\(index\\.php\\?/attachments/get/(?<id>[a-zA-Z0-9-]*)\\))";

    private TestRailAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static List<String> getAttachmentLinks(String content) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        Matcher matcher = pattern.matcher(content);
        List<String> attachmentIds = new ArrayList<>();
        while (matcher.find()) {
            attachmentIds.add(matcher.group("link"));
        }
        // distinct() drops a link that appears more than once and keeps the order of first
        // occurrence; toList() returns an unmodifiable list.
        return attachmentIds.stream().distinct().toList();
    }

    public static String getAttachmentId(String link) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        Matcher matcher = pattern.matcher(link);
        // find() lets the link sit inside other text and returns only the first match; the id can
        // be an empty string, which is why callers test it with isBlank.
        if (matcher.find()) {
            return matcher.group("id");
        }
        return null;
    }

    public static AttachmentMigration convertAttachment(TestRailAttachment testrailAttachment) {
        String id;
        try {
            // Parsing and re-formatting normalises a numeric data ID, so "007" becomes "7". A null
            // or non-numeric data ID throws NumberFormatException, and the attachment's own ID is
            // used instead.
            id = Integer.toString(Integer.parseInt(testrailAttachment.getDataId()));
        } catch (NumberFormatException e) {
            id = testrailAttachment.getId();
        }

        // The file name is taken in this order: the trimmed filename if it is non-blank, then the
        // name if it is non-null, then a JPG name built from the id; that fallback is computed
        // even when it is not used.
        String fileName = Optional.ofNullable(StringUtils.trimToNull(testrailAttachment.getFilename()))
                .or(() -> Optional.ofNullable(testrailAttachment.getName()))
                .orElse(AttachmentUtils.getAttachmentFileNameAsJpg(id));

        // The mapping ID stores the Cassandra file ID, so a link can be matched by either ID.
        return new AttachmentMigration()
                .setId(id)
                .setMappingId(testrailAttachment.getCassandraFileId())
                .setFilename(FileUtils.cleanUpFileName(fileName));
    }

    public static TestCaseAttachment getAttachment(
            TestRailOperations operations,
            TestCase testCase,
            TestCaseScenarioService scenarioService,
            String link,
            String postfix,
            Map<AttachmentMigration, Attachment> attachmentMap
    ) {
        var id = getAttachmentId(link);
        if (StringUtils.isBlank(id)) return null;
        // When several map entries match, the first one in the map's iteration order wins; its
        // fields are copied into a new TestCaseAttachment, and no download takes place.
        return attachmentMap.entrySet().stream()
                .filter(e -> StringUtils.equals(id, e.getKey().getId()) || StringUtils.equals(id, e.getKey().getMappingId()))
                .map(Map.Entry::getValue)
                .map(a -> new TestCaseAttachment()
                        .setId(a.getId())
                        .setName(a.getName())
                        .setMissed(a.getMissed())
                        .setEntity(a.getEntity())
                        .setContentType(a.getContentType())
                        .setContentLength(a.getContentLength())
                )
                .findFirst()
                .orElseGet(() -> AttachmentUtils.getAttachmentWithId(
                        operations::getAttachmentContent,
                        testCase,
                        scenarioService,
                        id,
                        AttachmentUtils.getAttachmentFileNameAsJpg(id, postfix)
                ));
    }

    /**
     * Has no cache of migrated attachments, so it always fetches by ID, using a JPG name with the
     * given postfix.
     */
    public static SharedStepAttachment getAttachment(
            TestRailOperations operations,
            SharedStep sharedStep,
            SharedStepScenarioService scenarioService,
            String link,
            String postfix
    ) {
        var id = getAttachmentId(link);
        if (StringUtils.isBlank(id)) return null;
        return AttachmentUtils.getAttachmentWithId(
                operations::getAttachmentContent,
                sharedStep,
                scenarioService,
                id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id, postfix)
        );
    }

    public static Attachment getAttachment(
            TestRailOperations operations,
            TestCase testCase,
            TestCaseService testCaseService,
            String link,
            List<AttachmentMigration> attachmentMigrations
    ) throws Exception {
        var id = getAttachmentId(link);
        if (StringUtils.isBlank(id)) return null;
        // A matched migration is fetched by its own ID through the overload below; without a match
        // the link ID is fetched, and the file name has no postfix.
        return AttachmentUtils.getAttachmentMigration(attachmentMigrations, a -> id.equals(a.getId()) || id.equals(a.getMappingId()))
                .map(am -> getAttachment(operations, testCase, testCaseService, am))
                .orElseGet(() -> AttachmentUtils.getAttachmentWithId(
                        operations::getAttachmentContent,
                        testCase,
                        testCaseService,
                        id,
                        AttachmentUtils.getAttachmentFileNameAsJpg(id)
                ));
    }

    public static Attachment getAttachment(
            TestRailOperations operations,
            TestCase testCase,
            TestCaseService testCaseService,
            AttachmentMigration attachment
    ) {
        // The content is requested with the migration's ID, not its mapping ID.
        return AttachmentUtils.getAttachmentWithId(
                (a) -> operations.getAttachmentContent(a.getId()),
                testCase,
                testCaseService,
                attachment
        );

    }
}
