/*
 * Retrofit declarations for test cases on the target server: create, read, partial update and
 * search by an RQL expression, plus the scenario, attachments and custom field values of one case.
 * Each method returns an unexecuted Call, so nothing reaches the server until the caller runs it.
 * The attachment routes are the same paths the scenario service uses, decoded here into Attachment
 * instead of TestCaseAttachment.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.CustomFieldValue;
import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.Scenario;
import io.github.torbeno.tom.testops.dto.TestCase;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TestCaseService {

    /**
     * The server returns the stored case, whose id later calls such as get, update and setScenario
     * take.
     */
    @POST("api/rs/testcase")
    Call<TestCase> create(
            @Body TestCase testCase
    );

    @GET("api/rs/testcase/{id}")
    Call<TestCase> get(
            @Path("id") Long id
    );

    /**
     * Changes the non-null fields of the test case; tags and links are replaced.
     */
    @PATCH("api/rs/testcase/{id}")
    Call<TestCase> update(
            @Path("id") Long id,
            @Body TestCase testCase
    );

    /**
     * @param rql e.g. {@code tag = "<tag>"}, or null for every test case of the project
     */
    @GET("api/rs/testcase/__search")
    Call<Page<TestCase>> findByRql(
            @Query("projectId") Long projectId,
            @Query("rql") String rql,
            @Query("page") int page,
            @Query("size") int size
    );

    @GET("api/rs/testcase/{id}/scenario")
    Call<Scenario> getScenario(
            @Path("id") Long id
    );

    /**
     * The scenario is posted to the same path that GET reads and DELETE removes.
     */
    @POST("api/rs/testcase/{id}/scenario")
    Call<Void> setScenario(
            @Path("id") Long id,
            @Body Scenario scenario
    );

    @DELETE("api/rs/testcase/{id}/scenario")
    Call<Void> deleteScenario(
            @Path("id") Long id
    );

    /**
     * Page and size are primitives, so both are always sent and the caller walks the pages by
     * raising the page index.
     */
    @GET("api/rs/testcase/attachment")
    Call<Page<Attachment>> getAttachments(
            @Query("testCaseId") Long testCaseId,
            @Query("page") int page,
            @Query("size") int size
    );

    /**
     * The case id and the file travel as separate form parts; the file part carries its own name
     * and content type, and the reply is a list of the stored attachments.
     */
    @Multipart
    @POST("api/rs/testcase/attachment")
    Call<List<Attachment>> addAttachment(
            @Part("testCaseId") Long testCaseId,
            @Part MultipartBody.Part file
    );

    /**
     * The reply is left undecoded so the caller can stream or copy the file bytes.
     */
    @GET("api/rs/testcase/attachment/{id}/content")
    Call<ResponseBody> getAttachmentContent(
            @Path("id") Long id
    );

    @DELETE("api/rs/testcase/attachment/{id}")
    Call<Void> deleteAttachment(
            @Path("id") Long id
    );

    /**
     * Returns every custom field value of the case as one list, with no paging.
     */
    @GET("api/rs/testcase/{id}/cfv")
    Call<List<CustomFieldValue>> getCustomFields(
            @Path("id") Long id
    );

    /**
     * All given values go in one request body for the case.
     */
    @POST("api/rs/testcase/{id}/cfv")
    Call<Void> setCustomFields(
            @Path("id") Long id,
            @Body List<CustomFieldValue> values
    );
}
