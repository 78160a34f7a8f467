/*
 * Wraps a Retrofit client for a Jira server with Zephyr, built from ZephyrConfig's endpoint,
 * credentials, timeouts and logging flags, or supplied directly. It checks connectivity, pages
 * through test case issues found by JQL, and fetches single issues, test steps and issue fields.
 * It also renders wiki markup to HTML and downloads attachments. Error handling differs by method:
 * connection checks, issue lookups, markup rendering and downloads log the failure and return
 * false, empty, null or an empty array. Issue paging and step lookups throw MigrationException,
 * and the field lookup lets exceptions propagate.
 */
package io.github.torbeno.tom.zephyr;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.jira.JiraConvertUtils;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssueField;
import io.github.torbeno.tom.jira.dto.JiraIssueSuggest;
import io.github.torbeno.tom.jira.dto.WikiMarkupText;
import io.github.torbeno.tom.retrofit.BasicAuthInterceptor;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.zephyr.dto.ZephyrTestCaseStep;
import io.github.torbeno.tom.zephyr.dto.ZephyrTestCaseSteps;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static io.github.torbeno.tom.retrofit.RetrofitUtils.doCall;
import static io.github.torbeno.tom.retrofit.RetrofitUtils.doCallVoid;

public class ZephyrOperations {

    private final ZephyrConfig config;
    private final MigrationLogger logger;
    private final ZephyrClient api;

    public ZephyrOperations(ZephyrConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;

        // Timeouts are configured in whole minutes; for example, a read timeout value of 5 becomes
        // Duration.ofMinutes(5).
        RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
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

        // Both logging options must be applied before built() is called, because the client is
        // created from the finished builder.
        this.api = retrofitBuilder.built().create(ZephyrClient.class);
    }

    public boolean testConnection() {
        String jql = String.format("project=%s AND issuetype='%s' ", config.getProjectKey(), config.getIssueType());

        try {
            // One page of up to 100 issues is requested only to prove that the endpoint,
            // credentials and JQL are accepted. The result is discarded, and any exception counts
            // as a failed connection.
            doCallVoid(api.getIssueSuggest(jql, 0, 100));
            return true;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    public List<JiraIssue> getTestCasesSuggest() {
        List<JiraIssue> issues = new ArrayList<>();
        try {
            // The filter is appended verbatim after the trailing space, so it must start with a
            // connective. For example, key ABC, type Test and filter "AND status=Open" give
            // "project=ABC AND issuetype='Test' AND status=Open".
            String jql = String.format("project=%s AND issuetype='%s' ", config.getProjectKey(), config.getIssueType()) +
                    (StringUtils.isNotBlank(config.getIssueFilter()) ? config.getIssueFilter() : "");

            int startAt = 0;

            // Page through the results until an empty page comes back
            while (true) {
                // startAt grows by the fixed page size of 100, whatever the page actually held.
                // Pages of 100, 100 and 37 followed by an empty page collect 237 issues in four
                // requests. A null response or a null issue list counts as an empty page and ends
                // the loop.
                JiraIssueSuggest response = doCall(api.getIssueSuggest(jql, startAt, 100));
                List<JiraIssue> suggestResult = Optional.ofNullable(response)
                        .map(JiraIssueSuggest::getIssues)
                        .orElse(List.of());

                if (CollectionUtils.isEmpty(suggestResult)) {
                    return issues;
                }

                issues.addAll(suggestResult);
                startAt += 100;
            }
        } catch (Exception e) {
            // A failure on any page discards the issues already gathered.
            throw new MigrationException("Could not execute getIssueSuggest request", e);
        }
    }

    public Optional<JiraIssue> getTestCase(String issueKey) {
        try {
            // A null body and a failed call both give an empty Optional; failures are logged, not
            // thrown.
            return Optional.ofNullable(doCall(api.getIssue(issueKey)));
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestCase request for issueKey: %s", issueKey), e);
            return Optional.empty();
        }
    }

    public Optional<JiraIssue> getIssue(String issueKey) {
        // Same lookup and error handling as getTestCase.
        return getTestCase(issueKey);
    }

    public List<ZephyrTestCaseStep> getTestCaseSteps(String issueId) {
        try {
            ZephyrTestCaseSteps response = doCall(api.getSteps(issueId));
            // A null step collection yields a new empty mutable list. Call failures are rethrown
            // as MigrationException.
            return Optional.of(response)
                    .map(ZephyrTestCaseSteps::getStepBeanCollection)
                    .orElseGet(ArrayList::new);
        } catch (Exception e) {
            throw new MigrationException("Could not execute getSteps request", e);
        }
    }

    protected List<JiraIssueField> getJiraIssueFields(String projectKey, String issueTypeId) {
        // The response is passed through JiraConvertUtils.extractPage, and errors are not caught
        // here.
        return doCall(api.getIssueFields(projectKey, issueTypeId), JiraConvertUtils::extractPage);
    }

    public String wikiMarkupToHtml(String markup) {
        // The markup is sent with a fixed renderer type, and the raw response text is taken as the
        // HTML.
        WikiMarkupText text = new WikiMarkupText()
                .setRendererType("atlassian-wiki-renderer")
                .setUnrenderedMarkup(markup);

        // The response body is closed after reading. On failure null is returned, which
        // ZephyrMarkupToHtmlFormatter replaces with the original markup.
        try (ResponseBody body = doCall(api.wikiMarkupToHtml(text))) {
            return body.string();
        } catch (Exception e) {
            logger.error("Could not execute wikiMarkupToHtml converting request", e);
            return null;
        }
    }

    public byte[] getAttachmentContent(AttachmentMigration attachment) {
        // The first request uses only the attachment id, and any failure triggers a second request
        // by id and filename. If both fail, an empty array is returned, so a failed download looks
        // like an empty file.
        try (ResponseBody body = doCall(api.getAttachmentContent(attachment.getId()))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error("Could not execute getAttachmentContent from zapi request", e);
            // Fall back to the plain Jira attachment endpoint
            try (ResponseBody body = doCall(api.getAttachmentContent(attachment.getId(), attachment.getFilename()))) {
                return body.bytes();
            } catch (Exception e1) {
                logger.error("Could not execute getAttachmentContent from jira request", e1);
                return new byte[0];
            }
        }
    }

    /**
     * A ready client is used as given and no Retrofit setup happens; config is then read only for
     * the project key, issue type and filter.
     */
    public ZephyrOperations(ZephyrConfig config, MigrationLogger logger, ZephyrClient api) {
        this.config = config;
        this.logger = logger;
        this.api = api;
    }
}
