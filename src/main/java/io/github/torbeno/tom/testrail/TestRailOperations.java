/*
 * Wraps a Retrofit client for the TestRail REST API and turns its responses into DTO lists,
 * optionals or byte arrays for the migration. The constructor builds the HTTP client once from the
 * config, and every public method then sends one or more requests through RetrofitUtils.doCall.
 * Config flags choose between single-request "old" endpoints and bulk endpoints that are paged by
 * offset. Most methods log a failure and return an empty value (empty Optional, empty list,
 * zero-length array or false). Case retrieval instead throws MigrationException. Attachment
 * download can fall back from an id-only request to one that also sends the configured session
 * cookie.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.retrofit.AuthInterceptorUtils;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.retrofit.SimpleRetryInterceptor;
import io.github.torbeno.tom.testrail.dto.TestRailAttachment;
import io.github.torbeno.tom.testrail.dto.TestRailBulkResponse;
import io.github.torbeno.tom.testrail.dto.TestRailCase;
import io.github.torbeno.tom.testrail.dto.TestRailProject;
import io.github.torbeno.tom.testrail.dto.TestRailSection;
import io.github.torbeno.tom.testrail.dto.TestRailSharedStep;
import io.github.torbeno.tom.testrail.dto.TestRailSuite;
import io.github.torbeno.tom.testrail.dto.TestRailUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestRailOperations {

    /**
     * Sent as the limit of each bulk request and also added to the offset after each page, so
     * offsets run 0, 250, 500, and so on.
     */
    private static final int DEFAULT_BATCH_SIZE = 250;

    private final TestRailConfig config;
    private final MigrationLogger logger;
    private final TestRailClient api;

    /**
     * Builds the client from the config's endpoint, SSL setting and timeouts, which are read as
     * whole minutes.
     */
    public TestRailOperations(TestRailConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;
        RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
        // An auth interceptor is attached only when AuthInterceptorUtils returns one for this
        // config.
        AuthInterceptorUtils.getAuthInterceptor(config).ifPresent(retrofitBuilder::withAuthInterceptor);
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        // Registers SimpleRetryInterceptor with HTTP 429 (Too Many Requests) and 120 after the
        // logging interceptors have been added.
        retrofitBuilder.withInterceptors(new SimpleRetryInterceptor(429, 120));
        this.api = retrofitBuilder.built().create(TestRailClient.class);
    }

    /**
     * Retrieve attachment content
     *
     * @param attachmentId id of attachment
     * @return content of attachment
     */
    public byte[] getAttachmentContent(String attachmentId) {
        // Only an id that Integer.valueOf accepts goes down the numeric path; with the old
        // attachment API it is sent as a string after normalising, so "007" becomes "7". Any other
        // id, such as "abc" or " 12" with a space, throws NumberFormatException and is sent
        // unchanged as a string.
        try {
            Integer id = Integer.valueOf(attachmentId);
            if (config.isOldAttachmentApi()) {
                return getAttachmentContentWithStringId(id.toString());
            } else {
                return getAttachmentContentWithIntId(id);
            }
        } catch (NumberFormatException ex) {
            return getAttachmentContentWithStringId(attachmentId);
        }
    }

    /**
     * Needs the session cookie: with no cookie it returns an empty array without sending anything.
     * A failed request is logged and also yields an empty array, with no further fallback.
     */
    private byte[] getAttachmentContentWithIntId(Integer attachmentId) {
        String trSessionCookie = getTrSessionCookie();
        if (StringUtils.isBlank(trSessionCookie)) {
            return new byte[0];
        }
        try (ResponseBody body = RetrofitUtils.doCall(api.getAttachment(attachmentId, trSessionCookie))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error(String.format("Could not execute getAttachmentContent with id [%s] request", attachmentId), e);
        }
        return new byte[0];
    }

    /**
     * Maps a null cookie to "", so the callers' isBlank check covers both null and blank.
     */
    private String getTrSessionCookie() {
        return Optional.ofNullable(config.getTestRailSessionCookie())
                .orElse("");
    }

    /**
     * First tries without a cookie and returns at once on success. Any exception is logged, and
     * control then falls through to the cookie-based retry.
     */
    private byte[] getAttachmentContentWithStringId(String attachmentId) {
        try (ResponseBody body = RetrofitUtils.doCall(api.getAttachment(attachmentId))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error(String.format("Could not execute getAttachmentContent with id [%s] request", attachmentId), e);
        }
        logger.info("Try to get attachment with cookie");
        return getAttachmentContentWithStringIdAndCookie(attachmentId);
    }

    /**
     * Last attempt for string ids: it returns an empty array if no cookie is configured or if this
     * request fails too.
     */
    private byte[] getAttachmentContentWithStringIdAndCookie(String attachmentId) {
        String trSessionCookie = getTrSessionCookie();
        logger.info("Call get attachment request with cookie");
        if (StringUtils.isBlank(trSessionCookie)) {
            return new byte[0];
        }
        try (ResponseBody body = RetrofitUtils.doCall(api.getAttachment(attachmentId, trSessionCookie))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error(String.format("Could not execute getAttachmentContent with string id [%s] request", attachmentId), e);
        }
        return new byte[0];
    }

    /**
     * Retrieve list of test case attachments metadata
     *
     * @param caseId id of test case
     * @return list of attachments metadata
     */
    public List<TestRailAttachment> getTestCaseAttachments(int caseId) {
        if (config.isOldBulkApi()) {
            return getTestCaseAttachmentsWithOldBulkApi(caseId);
        } else {
            return getTestCaseAttachmentsWithNewBulkApi(caseId);
        }
    }

    /**
     * Pages from offset 0 in steps of DEFAULT_BATCH_SIZE. If a request throws, the attachments
     * gathered so far are returned instead of an error.
     */
    private List<TestRailAttachment> getTestCaseAttachmentsWithNewBulkApi(int caseId) {
        List<TestRailAttachment> attachments = new ArrayList<>();
        try {
            int startAt = 0;
            while (true) {
                List<TestRailAttachment> attachmentResponse = RetrofitUtils
                        .doCall(api.getCaseAttachments(caseId, startAt, DEFAULT_BATCH_SIZE),
                                TestRailBulkResponse::getAttachments);
                // Stops on a null or empty page, or on a page whose every item equals one already
                // collected. For example, a server that returns the same 250 items for offset 250
                // ends the loop with 250 results instead of looping forever.
                if (CollectionUtils.isEmpty(attachmentResponse) || attachments.containsAll(attachmentResponse)) {
                    return attachments;
                }
                attachments.addAll(attachmentResponse);
                startAt = startAt + DEFAULT_BATCH_SIZE;
            }
        } catch (Exception e) {
            logger.error("Could not execute getTestCaseAttachmentsWithNewBulkApi request", e);
        }
        return attachments;
    }

    /**
     * A single unpaged request; any failure becomes an empty list.
     */
    private List<TestRailAttachment> getTestCaseAttachmentsWithOldBulkApi(int caseId) {
        try {
            return RetrofitUtils.doCall(api.getTestCaseAttachments(caseId));
        } catch (Exception e) {
            logger.error("Could not execute getTestCaseAttachmentsWithOldBulkApi request", e);
        }
        return Collections.emptyList();
    }

    /**
     * Validate connection with Testrail API
     *
     * @return true if connection is established successful. Otherwise, false.
     */
    public boolean testConnection() {
        // Connection counts as working only when the configured project is fetched and the result
        // is non-null.
        try {
            TestRailProject project = RetrofitUtils.doCall(api.getProject(config.getProjectId()));
            return Objects.nonNull(project);
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
        }
        return false;
    }

    /**
     * Retrieve user metadata from Testrail
     *
     * @param id user id
     * @return user metadata
     */
    public Optional<TestRailUser> getUserById(int id) {
        try {
            // Optional.of throws NullPointerException on a null result, and the catch then turns
            // that into a logged error and an empty Optional.
            return Optional.of(RetrofitUtils.doCall(api.getUser(id)));
        } catch (Exception e) {
            logger.error("Could not execute get user by id request", e);
        }
        return Optional.empty();
    }

    public Optional<TestRailCase> getTestCase(String id) {
        try {
            // The id is trimmed before parsing, so " 42 " asks for case 42. A non-numeric id
            // throws NumberFormatException, which is logged and gives an empty Optional.
            return Optional.of(RetrofitUtils.doCall(api.getCase(Integer.parseInt(id.trim()))));
        } catch (Exception e) {
            logger.error("Could not execute getCase request", e);
        }
        return Optional.empty();
    }

    /**
     * In bulk mode, when isWithDeleted is set, a second full paging run with withDeleted=true is
     * appended to the first, so the result is the two runs concatenated. The old-API path makes
     * one request and does not read isWithDeleted.
     */
    public List<TestRailCase> getTestCases(Integer suiteId) {
        if (config.isOldBulkApi()) {
            return getCasesWithOldBulkApi(suiteId);
        } else {
            List<TestRailCase> cases = getCasesWithBulkApi(suiteId, false);
            if (config.isWithDeleted()) {
                cases.addAll(getCasesWithBulkApi(suiteId, true));
            }
            return cases;
        }
    }

    /**
     * Unlike attachment paging, only an empty page ends the loop. Any failure, even on a later
     * page, is rethrown as MigrationException and the pages already fetched are discarded.
     */
    private List<TestRailCase> getCasesWithBulkApi(Integer suiteId, boolean withDeleted) {
        List<TestRailCase> cases = new ArrayList<>();
        try {
            int startAt = 0;
            while (true) {
                List<TestRailCase> casesResult = RetrofitUtils
                        .doCall(api.getCases(config.getProjectId(), suiteId, startAt, DEFAULT_BATCH_SIZE, withDeleted),
                                TestRailBulkResponse::getCases);
                if (CollectionUtils.isEmpty(casesResult)) {
                    return cases;
                }
                cases.addAll(casesResult);
                startAt = startAt + DEFAULT_BATCH_SIZE;
            }
        } catch (Exception e) {
            throw new MigrationException("Could not execute getTestCases with bulk api request", e);
        }
    }

    /**
     * Failure here is also rethrown rather than logged, so a missing case list stops the caller.
     */
    private List<TestRailCase> getCasesWithOldBulkApi(Integer suiteId) {
        try {
            return RetrofitUtils.doCall(api.getCases(config.getProjectId(), suiteId));
        } catch (Exception e) {
            throw new MigrationException("Could not execute getTestCases request", e);
        }
    }

    public Optional<TestRailProject> getProject() {
        try {
            return Optional.of(RetrofitUtils.doCall(api.getProject(config.getProjectId())));
        } catch (Exception e) {
            logger.error("Could not execute getProject request", e);
        }
        return Optional.empty();
    }

    public Optional<TestRailSharedStep> getSharedStep(Integer id) {
        try {
            return Optional.of(RetrofitUtils.doCall(api.getSharedStep(id)));
        } catch (Exception e) {
            logger.error("Could not execute getSharedStep request", e);
        }
        return Optional.empty();
    }

    public Optional<TestRailSuite> getSuite(Integer suiteId) {
        try {
            return Optional.of(RetrofitUtils.doCall(api.getSuite(suiteId)));
        } catch (Exception e) {
            logger.error("Could not execute getSuite request", e);
        }
        return Optional.empty();
    }

    /**
     * Returns all suites of the configured project, or an empty list on failure.
     */
    public List<TestRailSuite> getSuites() {
        try {
            return RetrofitUtils.doCall(api.getSuites(config.getProjectId()));
        } catch (Exception e) {
            logger.error("Could not execute getSuites request", e);
        }
        return Collections.emptyList();
    }

    public List<TestRailSection> getSections(Integer suiteId) {
        if (config.isOldBulkApi()) {
            return getSectionsWithOldBulkApi(suiteId);
        } else {
            return getSectionWithBulkApi(suiteId);
        }
    }

    private List<TestRailSection> getSectionsWithOldBulkApi(Integer suiteId) {
        try {
            return RetrofitUtils.doCall(api.getSections(config.getProjectId(), suiteId));
        } catch (Exception e) {
            logger.error("Could not execute getSections request", e);
        }
        return Collections.emptyList();
    }

    /**
     * Pages like case retrieval, but a failure is logged and the sections fetched so far are
     * returned.
     */
    private List<TestRailSection> getSectionWithBulkApi(Integer suiteId) {
        List<TestRailSection> sections = new ArrayList<>();
        try {
            int startAt = 0;
            while (true) {
                List<TestRailSection> sectionsResult = RetrofitUtils
                        .doCall(api.getSections(config.getProjectId(), suiteId, startAt, DEFAULT_BATCH_SIZE),
                                TestRailBulkResponse::getSections);
                if (CollectionUtils.isEmpty(sectionsResult)) {
                    return sections;
                }
                sections.addAll(sectionsResult);
                startAt = startAt + DEFAULT_BATCH_SIZE;
            }
        } catch (Exception e) {
            logger.error("Could not execute getSections with bulk api request", e);
        }
        return sections;
    }
}
