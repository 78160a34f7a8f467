/*
 * Static helpers that turn attachment migration records into Attachment objects for a test case.
 * Every helper hands AttachmentUtils.getAttachmentWithId a method reference on XrayCloudOperations
 * that fetches the bytes, so one shared routine does the building and only the content source
 * differs.
 */
package io.github.torbeno.tom.xraycloud;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public final class XrayCloudAttachmentUtils {

    /**
     * Private so the class cannot be instantiated; throwing also blocks reflective construction.
     */
    private XrayCloudAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Converts a list in input order, calling getXrayCloudAttachment once per entry, so one
     * failure propagates and aborts the whole batch.
     */
    public static List<Attachment> getXrayCloudAttachments(final XrayCloudOperations operations,
                                                           final TestCase testCase,
                                                           final TestCaseService testCaseService,
                                                           final List<AttachmentMigration> attachments)
            throws Exception {
        // A null or empty list returns an immutable empty list instead of a new ArrayList.
        if (CollectionUtils.isEmpty(attachments)) {
            return List.of();
        }
        final var newAttachments = new ArrayList<Attachment>(attachments.size());
        for (final var attachment : attachments) {
            final var newAttachment = getXrayCloudAttachment(operations, testCase, testCaseService, attachment);
            // Entries for which the shared routine yields null are skipped, so the result can be
            // shorter than the input.
            if (newAttachment != null) {
                newAttachments.add(newAttachment);
            }
        }
        return newAttachments;
    }

    /**
     * Fetches content through the Xray Cloud attachment endpoint of the operations object.
     */
    public static Attachment getXrayCloudAttachment(final XrayCloudOperations operations,
                                                    final TestCase testCase,
                                                    final TestCaseService testCaseService,
                                                    final AttachmentMigration attachment) throws Exception {
        return AttachmentUtils.getAttachmentWithId(operations::getXrayCloudAttachmentContent,
                testCase, testCaseService, attachment);
    }

    /**
     * Same as getXrayCloudAttachment but reads content via getAttachmentContent, the Jira-side
     * source.
     */
    public static Attachment getXrayCloudJiraAttachment(final XrayCloudOperations operations,
                                                        final TestCase testCase,
                                                        final TestCaseService testCaseService,
                                                        final AttachmentMigration attachment) throws Exception {
        return AttachmentUtils.getAttachmentWithId(operations::getAttachmentContent,
                testCase, testCaseService, attachment);
    }

}
