/*
 * Declares Jira REST endpoints as a Retrofit interface, and each method returns an unexecuted Call
 * resolved against the Retrofit base URL. It covers issue search, the session check, issue,
 * comment and changelog reads, wiki-markup rendering, attachment download and field metadata per
 * issue type.
 */
package io.github.torbeno.tom.jira;

import io.github.torbeno.tom.jira.dto.JiraChangelog;
import io.github.torbeno.tom.jira.dto.JiraComments;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssueField;
import io.github.torbeno.tom.jira.dto.JiraIssueSuggest;
import io.github.torbeno.tom.jira.dto.JiraPage;
import io.github.torbeno.tom.jira.dto.JiraSession;
import io.github.torbeno.tom.jira.dto.WikiMarkupText;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface JiraClient {

    /**
     * JQL search paged by a startAt offset and a maxResults page size; for example, startAt 50
     * with maxResults 50 requests the second page of 50.
     */
    @GET("rest/api/2/search")
    Call<JiraIssueSuggest> getIssueSuggest(
        @Query("jql") String jql,
        @Query("startAt") int startAt,
        @Query("maxResults") int maxResults
    );

    @GET("rest/auth/latest/session")
    Call<JiraSession> getSession();

    @GET("rest/api/2/issue/{issueKey}")
    Call<JiraIssue> getIssue(@Path("issueKey") String issueKey);

    /**
     * Uses the same path as the key overload, with the numeric id placed into the path segment
     * instead.
     */
    @GET("rest/api/2/issue/{issueId}")
    Call<JiraIssue> getIssue(@Path("issueId") Long issueId);

    @POST("rest/api/1.0/render")
    Call<ResponseBody> wikiMarkupToHtml(@Body WikiMarkupText wikiMarkupText);

    /**
     * Returns the raw body so binary content can be read as a stream, and an OkHttp ResponseBody
     * must be closed after reading.
     */
    @GET("secure/attachment/{id}/{name}")
    Call<ResponseBody> getAttachmentContent(
        @Path("id") String id,
        @Path("name") String name
        );

    @GET("rest/api/2/issue/{issueKey}/comment")
    Call<JiraComments> getIssueComments(@Path("issueKey") String issueKey);

    @GET("rest/api/2/issue/{issueKey}/changelog")
    Call<JiraChangelog> getIssueChangelog(@Path("issueKey") String issueKey);

    @GET("rest/api/2/issue/createmeta/{projectKey}/issuetypes/{issueTypeId}?maxResults=100")
    Call<JiraPage<JiraIssueField>> getIssueFields(
        @Path("projectKey") String projectKey,
        @Path("issueTypeId") String issueTypeId
    );

}
