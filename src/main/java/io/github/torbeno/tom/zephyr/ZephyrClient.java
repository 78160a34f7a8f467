/*
 * Retrofit interface adding Zephyr REST calls to the Jira client: test steps by issue id and raw
 * attachment content by file id.
 */
package io.github.torbeno.tom.zephyr;

import io.github.torbeno.tom.jira.JiraClient;
import io.github.torbeno.tom.zephyr.dto.ZephyrTestCaseSteps;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ZephyrClient extends JiraClient {

    @GET("rest/zapi/latest/teststep/{issueId}")
    Call<ZephyrTestCaseSteps> getSteps(@Path("issueId") String issueId);

    /**
     * ResponseBody is returned unconverted, so attachment bytes come back exactly as the server
     * sent them.
     */
    @GET("rest/zapi/latest/attachment/{fileId}/file")
    Call<ResponseBody> getAttachmentContent(@Path("fileId") String fileId);

}
