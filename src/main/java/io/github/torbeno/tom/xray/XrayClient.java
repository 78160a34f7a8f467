/*
 * Retrofit call declarations for the Xray REST API, added on top of the Jira client: test status
 * settings as a raw body, the steps of a test issue, and a test issue's dataset export as a
 * string.
 */
package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.jira.JiraClient;
import io.github.torbeno.tom.xray.dto.XrayTestCaseStep;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface XrayClient extends JiraClient {

    @GET("rest/raven/1.0/api/settings/teststatuses")
    Call<ResponseBody> getTestStatuses();

    @GET("rest/raven/1.0/api/test/{issueKey}/step")
    Call<List<XrayTestCaseStep>> getSteps(@Path("issueKey") String issueKey);

    @GET("rest/raven/2.0/api/dataset/export")
    Call<String> getTestParameters(@Query("testIssueKey") String testIssueKey);
}
