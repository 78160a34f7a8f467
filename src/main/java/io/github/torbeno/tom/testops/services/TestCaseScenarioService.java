/*
 * Retrofit declarations for a test case's step tree and its attachments on the target server. The
 * scenario is read in a normalized form but written back as a whole tree, so a writer sends every
 * step in one request. Single steps and attachments can also be removed by their own ids.
 * Attachments are listed page by page, uploaded as multipart form data tied to a case id, and
 * downloaded as a raw body.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.ScenarioNormalized;
import io.github.torbeno.tom.testops.dto.scenario.TestCaseScenario;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TestCaseScenarioService {

    @GET("api/rs/testcase/{id}/step")
    Call<ScenarioNormalized> getScenario(
            @Path("id") Long id
    );

    /**
     * Replaces the whole scenario.
     */
    @PUT("api/rs/testcase/{id}/steptree")
    Call<Void> setScenario(
            @Path("id") Long id,
            @Body TestCaseScenario scenario
    );

    /**
     * Takes the step's own id, not the test case id that the scenario routes above take.
     */
    @DELETE("api/rs/testcase/step/{id}")
    Call<Void> deleteStep(
            @Path("id") Long stepId
    );

    @GET("api/rs/testcase/attachment")
    Call<Page<TestCaseAttachment>> getAttachments(
            @Query("testCaseId") Long testCaseId,
            @Query("page") int page,
            @Query("size") int size
    );

    @Multipart
    @POST("api/rs/testcase/attachment")
    Call<List<TestCaseAttachment>> addAttachment(
            @Part("testCaseId") Long testCaseId,
            @Part MultipartBody.Part file
    );

    @GET("api/rs/testcase/attachment/{id}/content")
    Call<ResponseBody> getAttachmentContent(
            @Path("id") Long id
    );

    @DELETE("api/rs/testcase/attachment/{id}")
    Call<Void> deleteAttachment(
            @Path("id") Long id
    );
}
