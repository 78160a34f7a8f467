/*
 * Declares the Retrofit HTTP calls for Xray Cloud: fetching an auth token, sending GraphQL
 * queries, and downloading attachment bytes.
 */
package io.github.torbeno.tom.xraycloud;

import io.github.torbeno.tom.xraycloud.dto.XrayCloudAuthCredentials;
import io.github.torbeno.tom.xraycloud.dto.XrayGraphQlRequest;
import io.github.torbeno.tom.xraycloud.dto.XrayGraphQlResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface XrayCloudClient {

    @POST("api/v1/authenticate")
    Call<ResponseBody> getApiToken(@Body XrayCloudAuthCredentials credentials);

    @POST("api/v2/graphql")
    Call<XrayGraphQlResponse> request(@Body XrayGraphQlRequest request);

    @GET("api/v2/attachments/{attachmentId}")
    Call<ResponseBody> getAttachmentContent(@Path("attachmentId") String attachmentId);

}
