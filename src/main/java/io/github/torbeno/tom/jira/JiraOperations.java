/*
 * Wraps a Jira REST client that is built once in the constructor from the config's endpoint,
 * basic-auth credentials, TLS setting and timeouts. Both lookups catch every exception, log it and
 * return an empty Optional, while the markup conversion logs and returns null. testConnection
 * catches nothing, so its failures reach the caller. The config and logger are kept for the
 * object's whole lifetime.
 */
package io.github.torbeno.tom.jira;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.WikiMarkupText;
import io.github.torbeno.tom.retrofit.BasicAuthInterceptor;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;

import java.time.Duration;
import java.util.Optional;

public class JiraOperations {

    private final JiraConfig config;
    private final MigrationLogger logger;
    private final JiraClient api;

    public JiraOperations(JiraConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;

        // Timeouts are whole minutes, as in the config, and no retry interceptor is added, so each
        // request is attempted once.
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
        // Every method below shares this single client instance.
        this.api = retrofitBuilder.built().create(JiraClient.class);
    }

    public boolean testConnection() {
        // Returns true only when the session request yields a non-null body; an exception from the
        // call escapes because nothing here catches it.
        var session = RetrofitUtils.doCall(api.getSession());
        return session != null;
    }

    public Optional<JiraIssue> findIssueByKey(String issueKey) {
        try {
            // A null body and a failed request both become an empty Optional, so only the log
            // tells a missing issue apart from an error.
            return Optional.ofNullable(
                RetrofitUtils.doCall(api.getIssue(issueKey))
            );
        } catch (Exception e) {
            logger.error(String.format("Could not execute findIssueByKey request for issueKey: %s", issueKey), e);
            return Optional.empty();
        }
    }

    public Optional<JiraIssue> findIssueById(Long issueId) {
        try {
            return Optional.ofNullable(
                RetrofitUtils.doCall(api.getIssue(issueId))
            );
        } catch (Exception e) {
            // When issueId is null, the %d conversion prints "null" instead of failing.
            logger.error(String.format("Could not execute findIssueById request for issueId: %d", issueId), e);
            return Optional.empty();
        }
    }

    public String wikiMarkupToHtml(String markup) {
        // The renderer type selects Jira's wiki markup renderer for the conversion.
        var text = new WikiMarkupText()
            .setRendererType("atlassian-wiki-renderer")
            .setUnrenderedMarkup(markup);
        // Try-with-resources closes the response body after it is read in full, and any failure in
        // the call or the read returns null.
        try (var body = RetrofitUtils.doCall(api.wikiMarkupToHtml(text))) {
            return body.string();
        } catch (Exception e) {
            logger.error("Could not execute wikiMarkupToHtml converting request", e);
            return null;
        }
    }

}
