/*
 * Static helpers that turn Azure attachment references into uploaded TestOps attachments. Links
 * embedded in markdown are found with LINK_PATTERN and parsed for an attachment id and file name,
 * while work item relations of type AttachedFile become AttachmentMigration records. Every
 * getAttachment overload hands AttachmentUtils.getAttachmentWithId a function that downloads the
 * bytes by attachment id through AzureOperations. It also passes the record, renamed with the id
 * in front when the option is on.
 */
package io.github.torbeno.tom.azure.util;

import io.github.torbeno.tom.azure.AzureOperations;
import io.github.torbeno.tom.azure.dto.AzureRelation;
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

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class AzureAttachmentUtils {
    private static final String ATTACHED_FILE = "AttachedFile";
    /** A markdown image of an attachment: {@code ![..](…/_apis/wit/attachments/{guid}?fileName=x)}. */
    private static final Pattern LINK_PATTERN = Pattern.compile(
            "!\\[[^]]*]\\([^)\\s]*/_apis/wit/attachments/(?<id>[^?/)\\s]+)(\\?[^)\\s]*?fileName=(?<name>[^&)\\s]+))?[^)]*\\)");

    private AzureAttachmentUtils() {
    }

    /**
     * Returns each whole matched image markdown once, in first-seen order, so a picture embedded
     * twice is uploaded once. content must not be null, since the matcher is built on it.
     */
    public static List<String> getAttachmentLinks(String content) {
        Matcher matcher = LINK_PATTERN.matcher(content);
        List<String> links = new ArrayList<>();
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links.stream().distinct().toList();
    }

    public static Attachment getAttachment(AzureOperations operations, TestCase testCase, TestCaseService testCaseService,
                                           String link, boolean useIdInFilename) {
        // Only the first match in the link is used; text with no match gives null.
        Matcher matcher = LINK_PATTERN.matcher(link);
        if (!matcher.find()) {
            return null;
        }
        String id = matcher.group("id");
        // Without a fileName query, the name is derived from the id by getAttachmentFileNameAsJpg;
        // otherwise it is URL-decoded as UTF-8, so a%20b.png becomes "a b.png".
        String name = matcher.group("name") == null
                ? AttachmentUtils.getAttachmentFileNameAsJpg(id)
                : URLDecoder.decode(matcher.group("name"), StandardCharsets.UTF_8);
        return AttachmentUtils.getAttachmentWithId(content(operations), testCase, testCaseService,
                withIdInFilename(new AttachmentMigration().setId(id).setFilename(name), useIdInFilename));
    }

    /**
     * Same download function and renaming as the other overloads, targeting a test case through
     * its scenario service; the shared-step overload differs only in its target and service.
     */
    public static TestCaseAttachment getAttachment(AzureOperations operations, TestCase testCase,
                                                   TestCaseScenarioService scenarioService,
                                                   AttachmentMigration attachment, boolean useIdInFilename) {
        return AttachmentUtils.getAttachmentWithId(content(operations), testCase, scenarioService,
                withIdInFilename(attachment, useIdInFilename));
    }

    public static SharedStepAttachment getAttachment(AzureOperations operations, SharedStep sharedStep,
                                                     SharedStepScenarioService scenarioService,
                                                     AttachmentMigration attachment, boolean useIdInFilename) {
        return AttachmentUtils.getAttachmentWithId(content(operations), sharedStep, scenarioService,
                withIdInFilename(attachment, useIdInFilename));
    }

    /** The relations that are attached files (of the case and of its steps). */
    public static List<AzureRelation> getAttachmentRelations(List<AzureRelation> relations) {
        // Null or empty relations give an empty list, so callers can stream the result without a
        // null check.
        if (CollectionUtils.isEmpty(relations)) {
            return List.of();
        }
        return relations.stream().filter(relation -> ATTACHED_FILE.equals(relation.getRel())).toList();
    }

    public static AttachmentMigration convertAttachment(AzureRelation relation) {
        return new AttachmentMigration()
                .setId(StringUtils.substringAfterLast(relation.getUrl(), "/"))
                .setFilename(relation.getAttributes().getName())
                .setUrl(relation.getUrl());
    }

    private static Function<AttachmentMigration, byte[]> content(AzureOperations operations) {
        // Runs only when AttachmentUtils invokes it; a failed download yields an empty byte array
        // rather than an exception.
        return attachment -> operations.getAttachmentContent(attachment.getId());
    }

    /**
     * Returns the same object when the option is off; otherwise it builds a new record and leaves
     * the caller's unchanged. For example, id ab12 and a.png give ab12_a.png.
     */
    private static AttachmentMigration withIdInFilename(AttachmentMigration attachment, boolean useIdInFilename) {
        if (!useIdInFilename) {
            return attachment;
        }
        return new AttachmentMigration()
                .setId(attachment.getId())
                .setUrl(attachment.getUrl())
                .setFilename(String.format("%s_%s", attachment.getId(), attachment.getFilename()));
    }
}
