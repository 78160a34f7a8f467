/*
 * Wraps a Retrofit client for a TestIt server, built once in the constructor from the config
 * (endpoint, token auth, SSL trust, timeouts, optional logging), and offers read operations scoped
 * to the configured project. Each method catches any exception, logs it and returns a fallback (an
 * empty array, false, an empty Optional or the items gathered so far) instead of throwing. The
 * list methods page by offset until a page comes back empty, then filter on the client.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.testit.dto.TestItAttribute;
import io.github.torbeno.tom.testit.dto.TestItSearchRequest;
import io.github.torbeno.tom.testit.dto.TestItSection;
import io.github.torbeno.tom.testit.dto.TestItTestCase;
import io.github.torbeno.tom.testit.dto.TestItWorkItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;

public class TestItOperations {
    /**
     * Page size for section paging; test case paging uses a fixed size of 100 instead.
     */
    private static final int SECTIONS_BATCH_SIZE = 500;

    private final TestItConfig config;
    private final MigrationLogger logger;
    private final TestItClient api;

    public TestItOperations(TestItConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;

        RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withAuthInterceptor(new TestItAuthInterceptor(config.getToken()))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));

        // Logging options must be set before built() is called below, since the client is created
        // from the finished builder.
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }

        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }

        api = retrofitBuilder.built().create(TestItClient.class);
    }

    public byte[] getAttachmentContent(String attachmentId) {
        // Try-with-resources closes the response body once its bytes are read.
        try (ResponseBody body = RetrofitUtils.doCall(api.getAttachment(attachmentId))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error(String.format("Could not execute getAttachmentContent with id [%s] request", attachmentId), e);

            // An empty array is returned on failure, so callers cannot tell a failed download from
            // an empty attachment.
            return new byte[0];
        }
    }

    public boolean testConnection() {
        try {
            // Only checks that the configured project can be fetched; the response itself is
            // discarded.
            RetrofitUtils.doCallVoid(api.getProject(config.getProjectId()));

            return true;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);

            return false;
        }
    }

    public Optional<TestItTestCase> getTestCase(String id) {
        try {
            // A null response body becomes an empty Optional.
            return Optional.ofNullable(RetrofitUtils.doCall(api.getTestCase(id)));
        } catch (Exception e) {
            logger.error("Could not execute getTestCase request", e);

            return Optional.empty();
        }
    }

    public List<TestItWorkItem> getTestCases() {
        List<TestItWorkItem> workItems = new ArrayList<>();
        TestItSearchRequest request = new TestItSearchRequest();

        // Deleted items are always excluded by the server filter; automated ones are excluded only
        // when the config does not ask for them.
        request.setFilter("isDeleted", Boolean.FALSE);

        if (!config.isWithAutomated()) {
            request.setFilter("isAutomated", Boolean.FALSE);
        }

        try {
            int startAt = 0;

            // Offsets run 0, 100, 200 and so on; a short last page, say 37 items, is still added,
            // and paging stops only when the next call returns an empty or null page.
            while (true) {
                final List<TestItWorkItem> suggestResult = RetrofitUtils.doCall(api.getTestCases(config.getProjectId(), startAt, 100, request));

                if (CollectionUtils.isEmpty(suggestResult)) {
                    break;
                }

                workItems.addAll(suggestResult);
                startAt += 100;
            }
        } catch (Exception e) {
            // An exception mid-paging keeps the pages already fetched, so a partial list is
            // filtered and returned.
            logger.error("Could not execute getTestCases request", e);
        }

        // Repeats the automated and deleted checks on the client and keeps only TestCases and
        // CheckLists entity types.
        return workItems.stream()
                .filter(wi -> config.isWithAutomated() || !wi.isAutomated())
                .filter(wi -> !wi.isDeleted())
                .filter(wi -> "TestCases".equals(wi.getEntityTypeName()) ||
                        "CheckLists".equals(wi.getEntityTypeName()))
                .toList();
    }

    public List<TestItSection> getSections() {
        List<TestItSection> sections = new ArrayList<>();

        try {
            int startAt = 0;

            while (true) {
                List<TestItSection> result = RetrofitUtils.doCall(api.getSections(config.getProjectId(), startAt, SECTIONS_BATCH_SIZE));

                if (CollectionUtils.isEmpty(result)) {
                    break;
                }

                sections.addAll(result);
                startAt += SECTIONS_BATCH_SIZE;
            }
        } catch (Exception e) {
            logger.error("Could not execute getSections request", e);
        }

        // Sections get no server-side filter, so deleted ones are dropped here.
        return sections.stream().filter(s -> !s.isDeleted()).toList();
    }

    public List<TestItAttribute> getAttributes() {
        try {
            List<TestItAttribute> attributes = RetrofitUtils.doCall(api.getAttributes(config.getProjectId()));

            // A null response yields a new mutable list, while a failure yields an immutable empty
            // list.
            return Optional.ofNullable(attributes).orElseGet(ArrayList::new);
        } catch (Exception e) {
            logger.error("Could not execute getAttributes request", e);

            return Collections.emptyList();
        }
    }
}
