/*
 * Wraps two Retrofit clients, one for the Zephyr ZAPI endpoint and one for the Jira REST endpoint,
 * and offers the read operations a migration uses: paging test case issues, fetching single
 * issues, comments, changelogs, attachments and test steps, converting wiki markup to HTML, and a
 * connection check. The main constructor builds both clients from the configs, while the second
 * accepts clients that are already built. Most methods log failures and return null, empty or
 * false. getTestCaseSteps wraps failures in MigrationException, and getTestCasesSuggest has no
 * catch, so whatever doCall throws there reaches the caller.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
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
import io.github.torbeno.tom.zephyrcloud.dto.ZephyrTestCaseStep;
import io.github.torbeno.tom.zephyrcloud.dto.ZephyrTestCaseSteps;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ZephyrCloudOperations {

   private final ZephyrCloudConfig zConfig;

   private final JiraConfig jConfig;

   private final MigrationLogger logger;

   private final ZapiClient zapiClient;

   private final ZephyrJiraClient jiraClient;

   public ZephyrCloudOperations(ZephyrCloudConfig zConfig, JiraConfig jConfig, MigrationLogger logger) {
      this.zConfig = zConfig;
      this.jConfig = jConfig;
      this.logger = logger;

      // A blank, empty or null configured endpoint falls back to ZapiClient.ZAPI_CLOUD_URL, and
      // the same resolved URL is handed to ZapiAuthInterceptor along with the access key, secret
      // key and account id.
      String zapiUrl = StringUtils.defaultIfBlank(zConfig.getEndpoint(), ZapiClient.ZAPI_CLOUD_URL);
      RetrofitBuilder zRetrofitBuilder = new RetrofitBuilder()
            .withEndpoint(zapiUrl)
            .withAuthInterceptor(new ZapiAuthInterceptor(
                  zapiUrl,
                  zConfig.getAccessKey(),
                  zConfig.getSecretKey(),
                  zConfig.getAccountId()
            ))
            .withSslTrustAll(zConfig.getSslTrustAll())
            .withConnectTimeout(Duration.ofMinutes(zConfig.getConnectTimeoutInMin()))
            .withWriteTimeout(Duration.ofMinutes(zConfig.getWriteTimeoutInMin()))
            .withReadTimeout(Duration.ofMinutes(zConfig.getReadTimeoutInMin()));
      // Logging interceptors must be added before built() is called, so they apply to every
      // request the client makes.
      if (zConfig.isRequestLog()) {
         zRetrofitBuilder.withLogger();
      }
      if (zConfig.isRequestBodyLog()) {
         zRetrofitBuilder.withBodyLogger();
      }
      this.zapiClient = zRetrofitBuilder.built().create(ZapiClient.class);

      // The Jira client uses Basic auth and logging flags from jConfig, but its SSL trust and
      // timeout settings come from zConfig.
      RetrofitBuilder jRetrofitBuilder = new RetrofitBuilder()
            .withEndpoint(jConfig.getEndpoint())
            .withAuthInterceptor(new BasicAuthInterceptor(
                  jConfig.getUsername(),
                  jConfig.getPassword()
            ))
            .withSslTrustAll(zConfig.getSslTrustAll())
            .withConnectTimeout(Duration.ofMinutes(zConfig.getConnectTimeoutInMin()))
            .withWriteTimeout(Duration.ofMinutes(zConfig.getWriteTimeoutInMin()))
            .withReadTimeout(Duration.ofMinutes(zConfig.getReadTimeoutInMin()));
      if (jConfig.isRequestLog()) {
         jRetrofitBuilder.withLogger();
      }
      if (jConfig.isRequestBodyLog()) {
         jRetrofitBuilder.withBodyLogger();
      }
      this.jiraClient = jRetrofitBuilder.built().create(ZephyrJiraClient.class);
   }

   public List<JiraIssue> getTestCasesSuggest() {
      List<JiraIssue> issues = new ArrayList<>();

      // Only the issue type is quoted in the JQL; the project key is inserted as it stands.
      String jql = String.format("project=%s AND issuetype='%s' ", zConfig.getProjectKey(), zConfig.getIssueType());

      int startAt = 0;

      // Requests pages of 100 at offsets 0, 100, 200 and so on until a page is empty. For example,
      // 250 matching issues arrive as 100, 100 and 50, then the empty page at offset 300 ends the
      // loop and returns all 250.
      while (true) {
         JiraIssueSuggest suggest = RetrofitUtils.doCall(jiraClient.getIssueSuggest(jql, startAt, 100));

         // A null response is treated like an empty page, so it also ends paging.
         List<JiraIssue> suggestResult = Optional.ofNullable(suggest)
               .map(JiraIssueSuggest::getIssues)
               .orElse(Collections.emptyList());

         if (CollectionUtils.isEmpty(suggestResult)) {
            return issues;
         }

         issues.addAll(suggestResult);

         startAt += 100;
      }
   }

   /**
    * Failures are logged and turned into Optional.empty, the same result as a null response, so
    * callers cannot tell a missing issue from a failed request.
    */
   public Optional<JiraIssue> getTestCase(String issueKey) {
      try {
         return Optional.ofNullable(RetrofitUtils.doCall(jiraClient.getIssue(issueKey)));
      } catch (Exception e) {
         logger.error(String.format("Could not execute getTestCase request for issueKey: %s", issueKey), e);
         return Optional.empty();
      }
   }

   /**
    * Posts the markup to Jira with the wiki renderer type and returns the rendered body text.
    */
   public String wikiMarkupToHtml(String markup) {
      WikiMarkupText text = new WikiMarkupText()
            .setRendererType("atlassian-wiki-renderer")
            .setUnrenderedMarkup(markup);

      // A null body causes an exception that the catch block handles, so the method then returns
      // null like any other failure.
      try (ResponseBody body = RetrofitUtils.doCall(jiraClient.wikiMarkupToHtml(text))) {
         return body.string();
      } catch (Exception e) {
         logger.error("Could not execute wikiMarkupToHtml converting request", e);
         return null;
      }
   }

   /**
    * Downloads a Jira attachment by id and filename. On failure it returns an empty array, which
    * cannot be told apart from an empty file.
    */
   public byte[] getAttachmentContent(AttachmentMigration attachment) {
      try (ResponseBody body = RetrofitUtils.doCall(
            jiraClient.getAttachmentContent(attachment.getId(), attachment.getFilename())
      )) {
         return body.bytes();
      } catch (Exception e) {
         logger.error("Could not execute getAttachmentContent request", e);
         return ArrayUtils.EMPTY_BYTE_ARRAY;
      }
   }

   public List<JiraIssueComment> getIssueComments(String issueKey) {
      try {
         JiraComments comments = RetrofitUtils.doCall(jiraClient.getIssueComments(issueKey));
         // A null response yields a new ArrayList, but the failure path below returns an immutable
         // empty list, so callers should not add to the result.
         return Optional.ofNullable(comments).map(JiraComments::getComments).orElseGet(ArrayList::new);
      } catch (Exception e) {
         logger.error("Could not execute getIssueComment request", e);
         return Collections.emptyList();
      }
   }

   public List<JiraChangelogValue> getIssueChangelog(String issueKey) {
      try {
         JiraChangelog changelog = RetrofitUtils.doCall(jiraClient.getIssueChangelog(issueKey));
         // Follows the same null and failure handling as getIssueComments, applied here to the
         // changelog values.
         return Optional.ofNullable(changelog).map(JiraChangelog::getValues).orElseGet(ArrayList::new);
      } catch (Exception e) {
         logger.error("Could not execute getIssueChangelog request", e);
         return Collections.emptyList();
      }
   }

   /**
    * Only the ZAPI server-info call is checked; the Jira client is not contacted.
    */
   public boolean testConnection() {
      try {
         RetrofitUtils.doCallVoid(zapiClient.getServerInfo());
         return true;
      } catch (Exception e) {
         logger.error("Could not execute validate request", e);
         return false;
      }
   }

   /**
    * Unlike the other fetches, a failure here is rethrown as MigrationException rather than logged
    * and hidden.
    */
   public List<ZephyrTestCaseStep> getTestCaseSteps(String issueId, String projectId) {
      try {
         ZephyrTestCaseSteps steps = RetrofitUtils.doCall(zapiClient.getTestCaseSteps(issueId, projectId));
         // A null response still yields an empty, mutable list.
         return Optional.ofNullable(steps)
               .map(ZephyrTestCaseSteps::getTestSteps)
               .orElseGet(ArrayList::new);
      } catch (Exception e) {
         throw new MigrationException("Could not execute getTestCaseSteps request", e);
      }
   }

   public byte[] getZapiAttachmentContent(AttachmentMigration attachment) {
      // Fetches the attachment from ZAPI by id alone and returns an empty array after logging on
      // failure.
      try (ResponseBody body = RetrofitUtils.doCall(zapiClient.getAttachmentContent(attachment.getId()))) {
         return body.bytes();
      } catch (Exception e) {
         logger.error("Could not execute getZapiAttachmentContent request", e);
         return ArrayUtils.EMPTY_BYTE_ARRAY;
      }
   }

   /**
    * Skips all Retrofit setup and uses the given clients as they are, while still keeping the
    * configs for use by the query methods.
    */
   public ZephyrCloudOperations(ZephyrCloudConfig zConfig, JiraConfig jConfig, MigrationLogger logger, ZapiClient zapiClient, ZephyrJiraClient jiraClient) {
      this.zConfig = zConfig;
      this.jConfig = jConfig;
      this.logger = logger;
      this.zapiClient = zapiClient;
      this.jiraClient = jiraClient;
   }
}
