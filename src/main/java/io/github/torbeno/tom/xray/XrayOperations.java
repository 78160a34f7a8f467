/*
 * Wraps one Retrofit client, built from XrayConfig, around the Jira and Xray calls the migration
 * needs: a paged issue search filtered by issue type, loading a single issue, its Xray steps,
 * rendering wiki markup to HTML and downloading attachment bytes. The constructor builds the
 * client once and every method shares it. Failures are logged through the shared MigrationLogger
 * and turned into a fallback value (false, an empty list, an empty Optional, null or an empty
 * array) rather than thrown. The one exception is getAttachmentContent, which catches only
 * IOException.
 */
package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssueSuggest;
import io.github.torbeno.tom.jira.dto.JiraIssueType;
import io.github.torbeno.tom.jira.dto.WikiMarkupText;
import io.github.torbeno.tom.retrofit.BasicAuthInterceptor;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.xray.dto.XrayTestCaseStep;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class XrayOperations {

    private final XrayConfig config;
    private final MigrationLogger logger;
    private final XrayClient api;

    public XrayOperations(XrayConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;

        // Timeouts are configured as whole minutes. The logging interceptors are added below only
        // when their flags are set.
        var retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withAuthInterceptor(new BasicAuthInterceptor(config.getUsername(), config.getPassword()))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }

        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }

        // This single client instance serves all later calls, so the builder settings above apply
        // to every request.
        api = retrofitBuilder.built().create(XrayClient.class);
    }

    public boolean testConnection() {
        try {
            // The test-statuses call only serves as a probe and its result is discarded. Any
            // exception, including HTTP or auth errors surfaced by doCallVoid, is reported as a
            // failed connection.
            RetrofitUtils.doCallVoid(api.getTestStatuses());
            return true;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    public List<JiraIssue> getTestCasesSuggest() {
        List<JiraIssue> issues = new ArrayList<>();

        try {
            // The issue filter is appended verbatim after the trailing space. For example, key QA
            // with filter "AND labels=smoke" gives "project=QA AND labels=smoke", and a blank
            // filter gives "project=QA ".
            String jql = String.format("project=%s ", config.getProjectKey()) + (StringUtils.isNotBlank(config.getIssueFilter()) ? config.getIssueFilter() : "");
            int startAt = 0;
            // Pages through results 100 at a time (startAt 0, 100, 200, ...) until a null or empty
            // page comes back. An exception on a later page keeps the pages already collected.
            while (true) {
                JiraIssueSuggest suggest = RetrofitUtils.doCall(api.getIssueSuggest(jql, startAt, 100));
                List<JiraIssue> suggestResult = Optional.ofNullable(suggest).map(JiraIssueSuggest::getIssues).orElse(Collections.emptyList());
                if (CollectionUtils.isEmpty(suggestResult)) {
                    break;
                }
                issues.addAll(suggestResult);
                startAt += 100;
            }
        } catch (Exception e) {
            logger.error("Could not execute getTestCaseSuggest request", e);
        }

        // Issue-type filtering happens here on the client after all pages are fetched, so the page
        // size counts issues of every type.
        return issues.stream().filter(this::jiraIssueTypeFilter).collect(Collectors.toList());
    }

    private boolean jiraIssueTypeFilter(JiraIssue issue) {
        JiraIssueType issueType = issue.getFields().getIssueType();
        // Exact, case-sensitive comparison of the configured type name with the issue's type name.
        return config.getIssueType().equals(issueType.getName());
    }

    public Optional<JiraIssue> getTestCase(String issueKey) {
        try {
            // A null response makes Optional.of throw NullPointerException, which the catch below
            // turns into an empty Optional.
            return Optional.of(RetrofitUtils.doCall(api.getIssue(issueKey)));
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestCase request for issueKey: %s", issueKey), e);
        }
        return Optional.empty();
    }

    public List<XrayTestCaseStep> getTestCaseSteps(String issueKey) {
        try {
            return RetrofitUtils.doCall(api.getSteps(issueKey));
        } catch (Exception e) {
            logger.error("Could not execute getSteps request", e);
        }
        return Collections.emptyList();
    }

    /**
     * Asks the server to render the markup with the wiki renderer and returns the raw HTML body,
     * or null if the call fails.
     */
    public String wikiMarkupToHtml(String markup) {
        var text = new WikiMarkupText()
                .setRendererType("atlassian-wiki-renderer")
                .setUnrenderedMarkup(markup);

        // try-with-resources closes the response body whether or not reading it succeeds.
        try (ResponseBody body = RetrofitUtils.doCall(api.wikiMarkupToHtml(text))) {
            return body.string();
        } catch (Exception e) {
            logger.error("Could not execute wikiMarkupToHtml converting request", e);
        }

        return null;
    }

    public byte[] getAttachmentContent(AttachmentMigration attachment) {
        // Only IOException is caught here, so any other exception from doCall reaches the caller.
        // An IOException yields an empty array, not null.
        try (var body = RetrofitUtils.doCall(api.getAttachmentContent(attachment.getId(), attachment.getFilename()))) {
            return body.bytes();
        } catch (IOException e) {
            logger.error("Could not execute getAttachmentContent request", e);
        }

        return new byte[0];
    }
}
