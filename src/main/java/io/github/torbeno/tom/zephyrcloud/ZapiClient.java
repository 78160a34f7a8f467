/*
 * Declares Retrofit calls for the Zephyr cloud API: server info, test steps of an issue in a
 * project, and raw attachment bytes.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.zephyrcloud.dto.ServerInfo;
import io.github.torbeno.tom.zephyrcloud.dto.ZephyrTestCaseSteps;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ZapiClient {

   /**
    * Default endpoint; its "/connect" path is what the auth interceptor strips when signing.
    */
   String ZAPI_CLOUD_URL = "https://prod-api.zephyr4jiracloud.com/connect";

   @GET("public/rest/api/1.0/serverinfo")
   Call<ServerInfo> getServerInfo();

   @GET("public/rest/api/2.0/teststep/{issueId}")
   Call<ZephyrTestCaseSteps> getTestCaseSteps(
         @Path("issueId") String issueId,
         @Query("projectId") String projectId);

   @GET("public/rest/api/1.0/attachment/{attachmentId}")
   Call<ResponseBody> getAttachmentContent(@Path("attachmentId") String attachmentId);

}
