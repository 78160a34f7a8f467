/*
 * Declares Retrofit HTTP calls for RTM test steps and preconditions, added to the inherited Jira
 * client calls.
 */
package io.github.torbeno.tom.rtmcloud;

import io.github.torbeno.tom.jira.JiraClient;
import io.github.torbeno.tom.rtmcloud.dto.RtmPreconditions;
import io.github.torbeno.tom.rtmcloud.dto.RtmStepsResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface RtmCloudClient extends JiraClient {

    /**
     * Streaming lets the CSV body be read incrementally instead of buffered whole; the caller must
     * close the ResponseBody.
     */
    @Streaming
    @GET("rest/rtm/1.0/steps/download_csv")
    Call<ResponseBody> getStepsCsv(@Query("issueId") long issueId);

    /**
     * Steps are read from the issue property steps_0 by issue key, while the CSV endpoint takes
     * the numeric issue id.
     */
    @GET("rest/api/2/issue/{issueKey}/properties/steps_0")
    Call<RtmStepsResponse> getSteps(@Path("issueKey") String issueKey);

    @GET("rest/api/2/issue/{issueKey}/properties/preconditions")
    Call<RtmPreconditions> getPreconditions(@Path("issueKey") String issueKey);

}
