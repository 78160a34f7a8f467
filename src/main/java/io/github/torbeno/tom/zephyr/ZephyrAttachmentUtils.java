/*
 * Adapts Zephyr attachment downloads to the shared AttachmentUtils helper by handing over the
 * operations object's content fetcher as a method reference. Two overloads differ only by service
 * type, returning an Attachment for a test case or a TestCaseAttachment for a scenario.
 */
package io.github.torbeno.tom.zephyr;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;

public final class ZephyrAttachmentUtils {

    private ZephyrAttachmentUtils() {
        // Throwing here also blocks creation through reflection, not just through ordinary calls.
        throw new IllegalStateException("Do not instance");
    }

    public static Attachment getAttachment(ZephyrOperations operations, TestCase testCase, TestCaseService testCaseService, AttachmentMigration attachment) throws Exception {
        return AttachmentUtils.getAttachmentWithId(operations::getAttachmentContent, testCase, testCaseService, attachment);
    }

    /**
     * The compiler picks this overload over the one above by the static type of the
     * scenarioService argument.
     */
    public static TestCaseAttachment getAttachment(ZephyrOperations operations, TestCase testCase, TestCaseScenarioService scenarioService, AttachmentMigration attachment) throws Exception {
        return AttachmentUtils.getAttachmentWithId(operations::getAttachmentContent, testCase, scenarioService, attachment);
    }
}
