/*
 * Reads test-case data from a Jira Cloud project through a Retrofit client built from the shared
 * config, and reports request failures through the shared logger. Each method builds a fresh
 * client and makes a blocking call with execute(). The calls are a connection check, paging
 * through issues of the configured project and issue type, fetching one issue with its
 * preconditions, steps, attachment bytes and comments, and rendering wiki markup to HTML.
 * getTestCasesSuggest turns failures into MigrationException, and testConnection lets IOException
 * propagate. The other methods log the failure and return an empty Optional, an empty list, a
 * zero-length array or null.
 */
package io.github.torbeno.tom.rtmcloud;

import static io.github.torbeno.tom.retrofit.RetrofitUtils.retrofitError;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.jira.atlassiandocumen.dto.Node;
import io.github.torbeno.tom.jira.dto.JiraComments;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssueComment;
import io.github.torbeno.tom.jira.dto.JiraIssueSuggest;
import io.github.torbeno.tom.jira.dto.WikiMarkupText;
import io.github.torbeno.tom.rtmcloud.dto.RtmPreconditions;
import io.github.torbeno.tom.rtmcloud.dto.RtmSteps;
import io.github.torbeno.tom.rtmcloud.dto.RtmStepsResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Response;

@RequiredArgsConstructor
public class RtmCloudOperations {

    /**
     * Lombok's generated constructor takes only config and logger, because this final field is
     * already initialised.
     */
    private final RtmCloudClientBuilder clientBuilder = new RtmCloudClientBuilder();
    private final RtmCloudConfig config;
    private final MigrationLogger logger;

    public boolean testConnection() throws Exception {
        RtmCloudClient api = clientBuilder.build(config);

        // Only the issue type is quoted, so a key ABC and type Test Case give project=ABC AND
        // issuetype='Test Case' with a trailing space.
        String jql = String.format("project=%s AND issuetype='%s' ",
                config.getProjectKey(), config.getIssueType());

        // Only the status is checked, so a single page of up to 100 issues is requested and its
        // body is ignored.
        Response<JiraIssueSuggest> response = api.getIssueSuggest(jql, 0, 100).execute();
        if (response.isSuccessful()) {
            return true;
        } else {
           logger.error(retrofitError(response));
        }
        return false;
    }

    public List<JiraIssue> getTestCasesSuggest() {
        List<JiraIssue> issues = new ArrayList<>();
        RtmCloudClient api = clientBuilder.build(config);

        try {
            int startAt = 0;
            String jql = String.format("project=%s AND issuetype='%s' ",
                    config.getProjectKey(), config.getIssueType());

            // Ends only on an empty page or an empty body. For 250 issues the requests start at 0,
            // 100, 200 and 300, and the empty fourth page stops the loop with 250 collected.
            while (true) {
                Response<JiraIssueSuggest> response = api.getIssueSuggest(jql, startAt, 100).execute();

                if (!response.isSuccessful()) {
                    // One failed page aborts the whole listing, and the issues gathered so far are
                    // discarded.
                    throw new MigrationException(retrofitError(response));
                } else {
                    List<JiraIssue> suggestResult = Optional.ofNullable(response.body())
                                    .map(JiraIssueSuggest::getIssues)
                                    .orElse(Collections.emptyList());
                    if (CollectionUtils.isEmpty(suggestResult)) {
                        break;
                    }

                    issues.addAll(suggestResult);
                    // The offset grows by the fixed page size, not by the number of issues
                    // returned.
                    startAt += 100;
                }
            }
        } catch (IOException e) {
            // The IOException is wrapped as the cause, so callers see a single exception type for
            // both failure paths.
            throw new MigrationException("Could not execute getIssueSuggest request", e);
        }

        return issues;
    }

    public Optional<JiraIssue> getTestCase(String issueKey) {
        RtmCloudClient api = clientBuilder.build(config);

        try {
            Response<JiraIssue> response = api.getIssue(issueKey).execute();
            if (response.isSuccessful()) {
                // A successful response with no body also yields an empty Optional, so callers
                // cannot tell it apart from a failed request.
                return Optional.ofNullable(response.body());
            } else {
                logger.error(retrofitError(response));
            }
        } catch (IOException e) {
            logger.error(String.format("Could not execute getTestCase request for issueKey: %s", issueKey), e);
        }

        return Optional.empty();
    }

    public Optional<Node> getPrecondition(String issueKey) {
        RtmCloudClient api = clientBuilder.build(config);

        try {
            Response<RtmPreconditions> response = api.getPreconditions(issueKey).execute();
            if (response.isSuccessful()) {
                // The map step also turns a body whose value is null into an empty Optional.
                return Optional.ofNullable(response.body())
                        .map(RtmPreconditions::getValue);
            } else {
                logger.error(retrofitError(response));
            }
        } catch (IOException e) {
            logger.error(String.format("Could not execute getPrecondition request for issueKey: %s", issueKey), e);
        }

        return Optional.empty();
    }

    public Optional<RtmSteps> getSteps(String issueKey) {
        RtmCloudClient api = clientBuilder.build(config);
        try {
            Response<RtmStepsResponse> response = api.getSteps(issueKey).execute();
            if (response.isSuccessful()) {
                // Same handling as preconditions: the wrapper's value is unwrapped, and a missing
                // body or value becomes empty.
                return Optional.ofNullable(response.body())
                        .map(RtmStepsResponse::getValue);
            } else {
                logger.error(retrofitError(response));
            }
        } catch (IOException e) {
            logger.error(String.format("Could not execute getSteps request for issueKey: %s", issueKey), e);
        }

        return Optional.empty();
    }

    public byte[] getAttachmentContent(AttachmentMigration attachment) {
        RtmCloudClient api = clientBuilder.build(config);

        try {
            Response<ResponseBody> response = api.getAttachmentContent(attachment.getId(), attachment.getFilename()).execute();
            // The null check comes before bytes(), which reads the whole attachment into memory.
            if (response.isSuccessful() && response.body() != null) {
                return response.body().bytes();
            } else {
                logger.error(retrofitError("getAttachmentContent", response));
            }
        } catch (IOException e) {
            logger.error("Could not execute getAttachmentContent request", e);
        }
        // A failure returns a zero-length array, the same result as a genuinely empty attachment.
        return new byte[0];

    }

    public List<JiraIssueComment> getIssueComments(String issueKey) {
        RtmCloudClient api = clientBuilder.build(config);
        try {
            Response<JiraComments> response = api.getIssueComments(issueKey).execute();
            if (response.isSuccessful()) {
                // A missing body or comment list yields a new mutable list, while the failure path
                // returns an immutable empty list.
                return Optional.ofNullable(response.body())
                        .map(JiraComments::getComments)
                        .orElseGet(ArrayList::new);
            } else {
                logger.error(retrofitError("getIssueComments", response));
            }
        } catch (IOException e) {
            logger.error("Could not execute getIssueComment request", e);
        }
        return Collections.emptyList();
    }

    public String wikiMarkupToHtml(String markup) {
        RtmCloudClient api = clientBuilder.build(config);

        try {
            // The renderer type is fixed, so every input is rendered as wiki markup.
            WikiMarkupText text = new WikiMarkupText().setRendererType("atlassian-wiki-renderer")
                    .setUnrenderedMarkup(markup);
            Response<ResponseBody> response = api.wikiMarkupToHtml(text).execute();
            if (response.isSuccessful() && response.body() != null) {
                // string() consumes the body, so the HTML can be read only once.
                return response.body().string();
            } else {
                logger.error(retrofitError(response));
            }
        } catch (IOException e) {
            logger.error("Could not execute wikiMarkupToHtml converting request", e);
        }
        // Failure is signalled by null rather than an empty string, so callers must null-check.
        return null;

    }
}
