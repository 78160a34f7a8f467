/*
 * Fetches a test-case attachment for the RTM Cloud integration by handing the shared attachment
 * helper a method reference to this integration's content lookup. The generic code decides which
 * id to request and calls back into operations for the bytes.
 */
package io.github.torbeno.tom.rtmcloud;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;

public final class RtmCloudAttachmentUtils {
    /**
     * Throws so that even reflective construction fails, keeping the class usable only through its
     * static method.
     */
    private RtmCloudAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static Attachment getAttachment(RtmCloudOperations operations,
                                           TestCase testCase,
                                           TestCaseService testCaseService,
                                           AttachmentMigration am) {
        return AttachmentUtils.getAttachmentWithId(operations::getAttachmentContent, testCase, testCaseService, am);
    }
}
