/*
 * Reads tests from Jira and their Xray data through two HTTP clients: an Xray client built from
 * the Xray config, and a Jira Retrofit client with basic auth, timeouts given in minutes and
 * optional request logging. Jira issue lists and Xray test-set members come page by page, 100 at a
 * time, until a page comes back empty. Xray data come from GraphQL queries: the node named after
 * the operation is taken out of the response and mapped onto XrayCloudTest by a lenient Jackson
 * mapper. The single-item calls catch request failures, log them and return null, an empty
 * Optional, an empty list or an empty byte array; getTestCasesSuggest catches nothing.
 */
package io.github.torbeno.tom.xraycloud;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.jira.JiraConfig;
import io.github.torbeno.tom.jira.dto.JiraChangelog;
import io.github.torbeno.tom.jira.dto.JiraChangelogValue;
import io.github.torbeno.tom.jira.dto.JiraComments;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssueComment;
import io.github.torbeno.tom.jira.dto.JiraIssueSuggest;
import io.github.torbeno.tom.jira.dto.WikiMarkupText;
import io.github.torbeno.tom.retrofit.BasicAuthInterceptor;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.xraycloud.dto.XrayCloudTest;
import io.github.torbeno.tom.xraycloud.dto.XrayGraphQlRequest;
import io.github.torbeno.tom.xraycloud.dto.XrayGraphQlResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class XrayCloudOperations {

    /**
     * Takes one variable, issueId, and asks for key and summary, the folder path, the steps with
     * their attachments, and at most 100 preconditions and 100 test sets, so a test with more of
     * either gets only the first 100.
     */
    private static final String GET_TEST_QUERY = "query($issueId: String) { getTest(issueId: $issueId) {"
        + " issueId jira(fields: [\"key\", \"summary\"]) folder { path }"
        + " steps { action data result callTestIssueId attachments { id filename } }"
        + " preconditions(limit: 100) { results { definition jira(fields: [\"key\"]) } }"
        + " testSets(limit: 100) { results { jira(fields: [\"summary\"]) } } } }";

    /**
     * A String.format template whose %d is the page's start offset, so each page formats a new
     * query; the limit of 100 here must match the step of 100 in getXrayCloudTestSet.
     */
    private static final String GET_TEST_SET_QUERY = "query($issueId: String) { getTestSet(issueId: $issueId) {"
        + " tests(start: %d, limit: 100) { results { jira(fields: [\"key\"]) } } } }";

    /**
     * Unknown properties do not fail the mapping, so result fields that XrayCloudTest lacks, such
     * as issueId, are dropped.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Type token that lets convertValue build a List of XrayCloudTest from a JSON array, keeping
     * the element type that erasure would otherwise lose.
     */
    private static final TypeReference<List<XrayCloudTest>> TEST_LIST = new TypeReference<>() {
    };

    private final XrayCloudConfig xrayCloudConfig;

    private final MigrationLogger logger;

    private final XrayCloudClient xrayClient;

    private final XrayCloudJiraClient jiraClient;

    public XrayCloudOperations(XrayCloudConfig xrayCloudConfig, JiraConfig jiraConfig, MigrationLogger logger) {
        this.xrayCloudConfig = xrayCloudConfig;
        this.logger = logger;
        // The Xray client comes from its own builder and config; the Jira client below is built
        // separately from the Jira endpoint and credentials.
        this.xrayClient = new XrayCloudClientBuilder().build(xrayCloudConfig);

        // Timeouts are whole minutes from the config; for example, a read timeout of 2 becomes
        // Duration.ofMinutes(2), which is 120 seconds.
        RetrofitBuilder jRetrofitBuilder = new RetrofitBuilder()
            .withEndpoint(jiraConfig.getEndpoint())
            .withAuthInterceptor(new BasicAuthInterceptor(jiraConfig.getUsername(), jiraConfig.getPassword()))
            .withSslTrustAll(jiraConfig.getSslTrustAll())
            .withConnectTimeout(Duration.ofMinutes(jiraConfig.getConnectTimeoutInMin()))
            .withWriteTimeout(Duration.ofMinutes(jiraConfig.getWriteTimeoutInMin()))
            .withReadTimeout(Duration.ofMinutes(jiraConfig.getReadTimeoutInMin()));
        // Request logging and body logging are separate config flags, and each one adds its logger
        // on its own.
        if (jiraConfig.isRequestLog()) {
            jRetrofitBuilder.withLogger();
        }
        if (jiraConfig.isRequestBodyLog()) {
            jRetrofitBuilder.withBodyLogger();
        }
        // The client is created only after any optional loggers have been added to the builder.
        this.jiraClient = jRetrofitBuilder.built().create(XrayCloudJiraClient.class);
    }

    /**
     * Collects every issue of the configured project and issue type. The JQL stays the same and
     * only startAt moves: 0, 100, 200 and so on, until a page is empty. An error from a call is
     * not caught here and reaches the caller.
     */
    public List<JiraIssue> getTestCasesSuggest() {
        List<JiraIssue> issues = new ArrayList<>();
        // The issue type is quoted so that a type name with spaces still parses as JQL; the
        // project key is not quoted.
        String jql = String.format("project=%s AND issuetype='%s' ",
            xrayCloudConfig.getProjectKey(), xrayCloudConfig.getIssueType());
        int startAt = 0;
        while (true) {
            // A null response and a missing issue list both become an empty list, and an empty
            // list ends the loop.
            List<JiraIssue> suggestResult = Optional.ofNullable(
                    RetrofitUtils.doCall(jiraClient.getIssueSuggest(jql, startAt, 100)))
                .map(JiraIssueSuggest::getIssues)
                .orElse(Collections.emptyList());
            if (CollectionUtils.isEmpty(suggestResult)) {
                return issues;
            }
            issues.addAll(suggestResult);
            // The step must equal the page size asked for above (100); otherwise issues would be
            // skipped or fetched twice.
            startAt += 100;
        }
    }

    /**
     * Looks up one issue by key. An exception is logged, and both an exception and a null body
     * give an empty Optional.
     */
    public Optional<JiraIssue> getTestCase(String issueKey) {
        try {
            return Optional.ofNullable(RetrofitUtils.doCall(jiraClient.getIssue(issueKey)));
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestCase request for issueKey: %s", issueKey), e);
            return Optional.empty();
        }
    }

    /** The Xray part of a test (steps, folder, preconditions, test sets), or null when it cannot be read. */
    public XrayCloudTest getXrayCloudTest(String issueId) {
        // graphQl is already empty when the request failed or getTest was missing or JSON null; in
        // that case this method returns null, not an empty Optional.
        return graphQl(GET_TEST_QUERY, issueId, "getTest")
            .map(test -> MAPPER.convertValue(test, XrayCloudTest.class))
            .orElse(null);
    }

    /**
     * Gathers the tests of a test set by formatting the query with start 0, 100, 200 and so on. A
     * page that is missing, not an array or empty ends the loop, and so does a failed request, so
     * a failure partway through returns the tests read so far.
     */
    public List<XrayCloudTest> getXrayCloudTestSet(String issueId) {
        List<XrayCloudTest> tests = new ArrayList<>();
        int start = 0;
        while (true) {
            List<XrayCloudTest> page = graphQl(String.format(GET_TEST_SET_QUERY, start), issueId, "getTestSet")
                .map(set -> set.path("tests").path("results"))
                .filter(JsonNode::isArray)
                .map(results -> MAPPER.convertValue(results, TEST_LIST))
                .orElseGet(ArrayList::new);
            if (CollectionUtils.isEmpty(page)) {
                return tests;
            }
            tests.addAll(page);
            start += 100;
        }
    }

    /**
     * Sends one GraphQL request with issueId as its only variable and returns the node under
     * data.{operation}. A missing data object, a JSON null node and any exception all give an
     * empty Optional.
     */
    private Optional<JsonNode> graphQl(String query, String issueId, String operation) {
        try {
            XrayGraphQlResponse response = RetrofitUtils.doCall(xrayClient.request(
                new XrayGraphQlRequest().setQuery(query).setVariables(Map.of("issueId", issueId))));
            // Errors and data can both be present; errors are only logged, so any data that came
            // back still reach the caller.
            if (response.getErrors() != null) {
                logger.error("Xray %s request for issueId %s returned errors: %s", operation, issueId,
                    response.getErrors());
            }
            // get returns null for an absent field, and map turns that into empty; the filter then
            // drops an explicit JSON null.
            return Optional.ofNullable(response.getData()).map(data -> data.get(operation))
                .filter(node -> !node.isNull());
        } catch (Exception e) {
            logger.error(String.format("Could not execute %s request for issueId: %s", operation, issueId), e);
            return Optional.empty();
        }
    }

    /**
     * Asks Jira to render wiki markup as HTML and returns the response text; on any failure it
     * logs the error and returns null, so callers must handle null.
     */
    public String wikiMarkupToHtml(String markup) {
        WikiMarkupText text = new WikiMarkupText()
            .setRendererType("atlassian-wiki-renderer")
            .setUnrenderedMarkup(markup);
        // try-with-resources closes the response body, and with it the connection, even when
        // reading the body throws.
        try (ResponseBody body = RetrofitUtils.doCall(jiraClient.wikiMarkupToHtml(text))) {
            return body.string();
        } catch (Exception e) {
            logger.error("Could not execute wikiMarkupToHtml converting request", e);
            return null;
        }
    }

    /**
     * Downloads a Jira attachment by id and file name. A failure gives an empty array, so the
     * caller cannot tell it apart from an empty file.
     */
    public byte[] getAttachmentContent(AttachmentMigration attachment) {
        try (ResponseBody body = RetrofitUtils.doCall(
            jiraClient.getAttachmentContent(attachment.getId(), attachment.getFilename()))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error("Could not execute getAttachmentContent request", e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Works like getAttachmentContent, but goes through the Xray client and needs only the id.
     */
    public byte[] getXrayCloudAttachmentContent(AttachmentMigration attachment) {
        try (ResponseBody body = RetrofitUtils.doCall(xrayClient.getAttachmentContent(attachment.getId()))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error("Could not execute getXrayCloudAttachmentContent request", e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * A null response or a null comment list gives a new mutable list; an exception gives
     * Collections.emptyList, which cannot be added to.
     */
    public List<JiraIssueComment> getIssueComments(String issueKey) {
        try {
            JiraComments comments = RetrofitUtils.doCall(jiraClient.getIssueComments(issueKey));
            return Optional.ofNullable(comments).map(JiraComments::getComments).orElseGet(ArrayList::new);
        } catch (Exception e) {
            logger.error("Could not execute getIssueComment request", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the changelog values of an issue, with the same empty-result rules as
     * getIssueComments.
     */
    public List<JiraChangelogValue> getIssueChangelog(String issueKey) {
        try {
            JiraChangelog changelog = RetrofitUtils.doCall(jiraClient.getIssueChangelog(issueKey));
            return Optional.ofNullable(changelog).map(JiraChangelog::getValues).orElseGet(ArrayList::new);
        } catch (Exception e) {
            logger.error("Could not execute getIssueChangelog request", e);
            return Collections.emptyList();
        }
    }
}
