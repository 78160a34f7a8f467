/*
 * Copies one attachment from an old service to a new one by downloading its bytes, writing them to
 * a temp file named "<id>-<name>", and handing that file to AttachmentUtils to find or create a
 * matching attachment on the new test case or shared step. The two getAttachment overloads run the
 * same flow for test cases and shared-step scenarios. findAttachment looks up an already migrated
 * copy by that same derived name. Failures are logged and yield null rather than an exception.
 */
package io.github.torbeno.tom.testops;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.ScenarioAttachment;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.SharedStepAttachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.ConvertUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

public final class TestOpsAttachmentUtils {

    private static final String COULD_NOT_EXECUTE_GET_ATTACHMENT_CONTENT_REQUEST =
            "Could not execute getAttachmentContent request";
    /**
     * Id, a hyphen, then the old name: id 42 and name "log.txt" give "42-log.txt"; migration and
     * lookup both rely on this exact format.
     */
    private static final String ATTACHMENT_NAME = "%d-%s";

    private TestOpsAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static Attachment getAttachment(TestCaseService oldTCService,
                                           Attachment oldAttachment,
                                           TestCase newTestCase,
                                           TestCaseService newTCService,
                                           MigrationLogger logger) {
        // Try-with-resources closes the response body on every exit, including the early
        // empty-content return and thrown exceptions.
        try (ResponseBody body = RetrofitUtils.doCall(oldTCService.getAttachmentContent(oldAttachment.getId()))) {
            final var content = body.bytes();
            // Empty content returns null before any file is written, the same result as a failure.
            if (content.length == 0) {
                return null;
            }
            final var maybeAttachmentName = getMigrateAttachmentName(oldAttachment);
            final var path = resolveInTempDirectory(maybeAttachmentName);
            Files.write(path, content);
            return AttachmentUtils.findOrCreateAttachmentByNameAndContentType(
                    newTestCase,
                    newTCService,
                    maybeAttachmentName,
                    oldAttachment.getContentType(),
                    path
            );
        } catch (Exception e) {
            // Any exception, whether from the call, the write, or an invalid name, is logged and
            // swallowed here.
            logger.error(COULD_NOT_EXECUTE_GET_ATTACHMENT_CONTENT_REQUEST, e);
            return null;
        }
    }

    /**
     * Same flow as the test-case overload, against the shared-step scenario services and DTOs.
     */
    public static SharedStepAttachment getAttachment(SharedStepScenarioService oldSsService,
                                                     ScenarioAttachment oldAttachment,
                                                     SharedStep newSharedStep,
                                                     SharedStepScenarioService newSsService,
                                                     MigrationLogger logger) {
        try (ResponseBody body = RetrofitUtils.doCall(oldSsService.getAttachmentContent(oldAttachment.getId()))) {
            final var content = body.bytes();
            if (content.length == 0) {
                return null;
            }
            final var maybeAttachmentName = getMigrateAttachmentName(oldAttachment);
            final var path = resolveInTempDirectory(maybeAttachmentName);
            Files.write(path, content);
            return AttachmentUtils.findOrCreateAttachmentByNameAndContentType(
                    newSharedStep,
                    newSsService,
                    maybeAttachmentName,
                    oldAttachment.getContentType(),
                    path
            );
        } catch (Exception e) {
            logger.error(COULD_NOT_EXECUTE_GET_ATTACHMENT_CONTENT_REQUEST, e);
            return null;
        }
    }

    private static Path resolveInTempDirectory(String name) throws IOException {
        final Path tempDirectory = AttachmentUtils.getTempDirectory();
        final Path path = tempDirectory.resolve(name);
        final Path base = tempDirectory.toAbsolutePath().normalize();
        final Path target = path.toAbsolutePath().normalize();
        // Rejects names that escape the temp directory after normalization, or land on the
        // directory itself: "5-a/../../b" normalizes above the base and fails, and "5-a/.."
        // normalizes to the base and fails.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid attachment name: " + name);
        }
        // Returns the resolved path, not the normalized one used only for the check.
        return path;
    }

    private static String getMigrateAttachmentName(Attachment old) {
        return String.format(ATTACHMENT_NAME, old.getId(), old.getName());
    }

    private static String getMigrateAttachmentName(ScenarioAttachment old) {
        return String.format(ATTACHMENT_NAME, old.getId(), old.getName());
    }

    /**
     * A new attachment matches when its name equals the derived "<id>-<name>" of the old one, so
     * only copies created through getAttachment are found.
     */
    public static Optional<Attachment> findAttachment(List<Attachment> newAttachments, Attachment oldAttachment) {
        return ConvertUtils.firstFilteredSafe(
                newAttachments,
                attachment -> getMigrateAttachmentName(oldAttachment).equals(attachment.getName())
        );
    }
}
