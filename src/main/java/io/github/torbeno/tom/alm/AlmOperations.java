/*
 * Wraps one ALM REST client, built from the config in the constructor and shared by every call,
 * with session handling and read operations for tests, steps, folders and attachments. Read
 * methods hand the call, a response mapper, the reLogin handler and the shared client to
 * RetrofitUtils.doCall. Each read method catches every exception, logs it and returns an empty
 * result, so callers see failure the same way as no data. The two paged reads loop until an empty
 * page comes back.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.alm.dto.AlmCollectionResponse;
import io.github.torbeno.tom.alm.dto.AlmEntity;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.retrofit.RetrofitUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class AlmOperations {
    /**
     * Page size for both paged loops, and the size of the single probe page in testConnection.
     */
    private static final int DEFAULT_BATCH_SIZE = 250;

    private final AlmConfig config;
    private final MigrationLogger logger;
    private final AlmClient api;

    public AlmOperations(AlmConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;
        this.api = new AlmClientBuilder().build(config);
    }

    /**
     * Authenticate runs before openSession; the session is opened only after authentication
     * succeeds.
     */
    public void login() {
        RetrofitUtils.doCall(api.authenticate());
        RetrofitUtils.doCall(api.openSession());
    }

    /**
     * Takes the client as a parameter so it fits the handler shape doCall accepts, repeating the
     * login steps on the given client.
     */
    private void reLogin(AlmClient api) {
        RetrofitUtils.doCall(api.authenticate());
        RetrofitUtils.doCall(api.openSession());
    }

    public void logout() {
        RetrofitUtils.doCall(api.closeSession());
    }

    /**
     * Returns true whenever the tests response is non-null, even if it holds no entities; the
     * success message is logged only when at least one test comes back. If any call throws,
     * control jumps to the catch, so logout is skipped.
     */
    public boolean testConnection() {
        try {
            login();
            AlmCollectionResponse tests = RetrofitUtils.doCall(api.getTests(config.getDomainName(), config.getProjectName(),
                    1, DEFAULT_BATCH_SIZE));
            if (Objects.nonNull(tests) && CollectionUtils.isNotEmpty(tests.getEntities())) {
                logger.info("Connection to ALM was successfully.");
            }
            logout();
            return Objects.nonNull(tests);
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    public List<AlmEntity> getTestCasesSuggest() {
        List<AlmEntity> tests = new ArrayList<>();
        try {
            // Start index is 1-based: pages are requested at 1, 251, 501 and so on, and the loop
            // ends at the first null or empty page. Because tests is declared outside the try, a
            // failure mid-way returns the pages gathered so far.
            int startAt = 1;
            while (true) {
                List<AlmEntity> pageTests = RetrofitUtils.doCall(api.getTests(config.getDomainName(), config.getProjectName(), startAt, DEFAULT_BATCH_SIZE),
                        AlmCollectionResponse::getEntities, this::reLogin, api);
                if (CollectionUtils.isEmpty(pageTests)) {
                    break;
                }
                tests.addAll(pageTests);
                startAt += DEFAULT_BATCH_SIZE;
            }
        } catch (Exception e) {
            logger.error("Could not execute getTestCasesSuggest request", e);
        }
        return tests;
    }

    public Optional<AlmEntity> getTestCase(String testId) {
        try {
            // A non-numeric testId makes Integer.parseInt throw NumberFormatException, which the
            // catch turns into Optional.empty().
            return Optional.ofNullable(RetrofitUtils.doCall(api.getTest(config.getDomainName(), config.getProjectName(), Integer.parseInt(testId)),
                    this::reLogin, api));
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestCase request for id: %s", testId), e);
            return Optional.empty();
        }
    }

    public List<AlmEntity> getTestAttachments(String testId) {
        try {
            return RetrofitUtils.doCall(api.getTestAttachments(config.getDomainName(), config.getProjectName(), Integer.parseInt(testId)),
                    AlmCollectionResponse::getEntities, this::reLogin, api);
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestAttachments request for id: %s", testId), e);
            return List.of();
        }
    }

    public List<AlmEntity> getTestSteps(String testId) {
        try {
            // Steps are selected by a query filter on the parent id rather than by a numeric path
            // id, so testId is not parsed here; for example "42" yields {parent-id[=42]}.
            String query = String.format("{parent-id[=%s]}", testId);
            return RetrofitUtils.doCall(api.getTestSteps(config.getDomainName(), config.getProjectName(), query),
                    AlmCollectionResponse::getEntities, this::reLogin, api);
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestSteps request for id: %s", testId), e);
            return List.of();
        }
    }

    public List<AlmEntity> getStepAttachments(String stepId) {
        try {
            return RetrofitUtils.doCall(api.getStepAttachments(config.getDomainName(), config.getProjectName(), Integer.parseInt(stepId)),
                    AlmCollectionResponse::getEntities, this::reLogin, api);
        } catch (Exception e) {
            logger.error(String.format("Could not execute getStepAttachments request for id: %s", stepId), e);
            return List.of();
        }
    }

    public byte[] getTestAttachmentContent(String testId, String name) {
        // Try-with-resources closes the response body once its bytes are read. If doCall returns
        // null, response.bytes() throws, and the catch returns an empty byte array instead.
        try (ResponseBody response = RetrofitUtils.doCall(
                api.getTestAttachmentContent(config.getDomainName(), config.getProjectName(), Integer.parseInt(testId), name), this::reLogin, api)) {
            return response.bytes();
        } catch (Exception e) {
            logger.error("Could not execute getTestAttachmentContent request", e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }

    public byte[] getStepAttachmentContent(String stepId, String name) {
        // Follows the same pattern as getTestAttachmentContent, but the attachment is addressed by
        // step id.
        try (ResponseBody response = RetrofitUtils.doCall(
                api.getStepAttachmentContent(config.getDomainName(), config.getProjectName(), Integer.parseInt(stepId), name), this::reLogin, api)) {
            return response.bytes();
        } catch (Exception e) {
            logger.error("Could not execute getStepAttachmentContent request", e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }

    public List<AlmEntity> getTestFolders() {
        // Uses the same 1-based paging as getTestCasesSuggest. A failure part-way through returns
        // only the folders collected before it.
        List<AlmEntity> folders = new ArrayList<>();
        try {
            int startAt = 1;
            while (true) {
                List<AlmEntity> pageFolders = RetrofitUtils.doCall(api.getTestFolders(config.getDomainName(), config.getProjectName(), startAt, DEFAULT_BATCH_SIZE),
                        AlmCollectionResponse::getEntities, this::reLogin, api);
                if (CollectionUtils.isEmpty(pageFolders)) {
                    break;
                }
                folders.addAll(pageFolders);
                startAt += DEFAULT_BATCH_SIZE;
            }
        } catch (Exception e) {
            logger.error("Could not execute getTestFolders request", e);
        }
        return folders;
    }
}
