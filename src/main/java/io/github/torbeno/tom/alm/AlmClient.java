/*
 * Declares the ALM REST calls as a Retrofit interface, which AlmClientBuilder turns into a working
 * client. The paths have no leading slash, so Retrofit resolves them against the base URL in the
 * integration config. The authentication and site-session calls return raw bodies, and any cookies
 * set on their responses are kept by the builder's cookie jar and sent on later calls. Test, step
 * and folder data is requested as JSON and mapped to AlmCollectionResponse or AlmEntity, while
 * attachment content comes back as raw bytes.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.alm.dto.AlmCollectionResponse;
import io.github.torbeno.tom.alm.dto.AlmEntity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AlmClient {

    @POST("qcbin/authentication-point/authenticate")
    Call<ResponseBody> authenticate();

    /**
     * openSession and closeSession share one path; only the HTTP method, POST or DELETE, tells
     * opening from closing.
     */
    @POST("qcbin/rest/site-session")
    Call<ResponseBody> openSession();

    @DELETE("qcbin/rest/site-session")
    Call<ResponseBody> closeSession();

    /**
     * start-index and page-size select one page of the tests collection, so a caller walks the
     * whole collection by moving start-index forward.
     */
    @Headers("Accept: application/json")
    @GET("qcbin/rest/domains/{domainName}/projects/{projectName}/tests")
    Call<AlmCollectionResponse> getTests(@Path("domainName") String domainName,
                                         @Path("projectName") String projectName,
                                         @Query("start-index") int startIndex,
                                         @Query("page-size") int pageSize);

    @Headers("Accept: application/json")
    @GET("qcbin/rest/domains/{domainName}/projects/{projectName}/tests/{testId}")
    Call<AlmEntity> getTest(@Path("domainName") String domainName,
                            @Path("projectName") String projectName,
                            @Path("testId") int testId);

    @Headers("Accept: application/json")
    @GET("qcbin/rest/domains/{domainName}/projects/{projectName}/tests/{testId}/attachments")
    Call<AlmCollectionResponse> getTestAttachments(@Path("domainName") String domainName,
                                                   @Path("projectName") String projectName,
                                                   @Path("testId") int testId);

    /**
     * Design steps come from a project-wide collection rather than a per-test path, so the query
     * parameter alone decides which steps return.
     */
    @Headers("Accept: application/json")
    @GET("qcbin/rest/domains/{domainName}/projects/{projectName}/design-steps")
    Call<AlmCollectionResponse> getTestSteps(@Path("domainName") String domainName,
                                             @Path("projectName") String projectName,
                                             @Query("query") String query);

    @Headers("Accept: application/json")
    @GET("qcbin/rest/domains/{domainName}/projects/{projectName}/design-steps/{stepId}/attachments")
    Call<AlmCollectionResponse> getStepAttachments(@Path("domainName") String domainName,
                                                   @Path("projectName") String projectName,
                                                   @Path("stepId") int stepId);

    /**
     * Accept octet-stream and a ResponseBody return type hand the attachment bytes over unparsed.
     * The attachment is addressed by name, which Retrofit percent-encodes as a path segment.
     */
    @Headers("Accept: application/octet-stream")
    @GET("qcbin/rest/domains/{domainName}/projects/{projectName}/tests/{testId}/attachments/{name}")
    Call<ResponseBody> getTestAttachmentContent(@Path("domainName") String domainName,
                                                @Path("projectName") String projectName,
                                                @Path("testId") int testId,
                                                @Path("name") String name);

    @Headers("Accept: application/octet-stream")
    @GET("qcbin/rest/domains/{domainName}/projects/{projectName}/design-steps/{stepId}/attachments/{name}")
    Call<ResponseBody> getStepAttachmentContent(@Path("domainName") String domainName,
                                                @Path("projectName") String projectName,
                                                @Path("stepId") int stepId,
                                                @Path("name") String name);

    /**
     * Test folders are paged the same way as tests, through start-index and page-size.
     */
    @Headers("Accept: application/json")
    @GET("qcbin/rest/domains/{domainName}/projects/{projectName}/test-folders")
    Call<AlmCollectionResponse> getTestFolders(@Path("domainName") String domainName,
                                               @Path("projectName") String projectName,
                                               @Query("start-index") int startIndex,
                                               @Query("page-size") int pageSize);
}
