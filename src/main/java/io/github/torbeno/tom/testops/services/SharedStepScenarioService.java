/*
 * Retrofit calls for a shared step's scenario and attachments: reading the normalized scenario,
 * replacing it whole, deleting single steps, and listing, uploading, downloading and deleting
 * attachments. The attachment listing is paged by page and size, and uploads are multipart.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.SharedStepAttachment;
import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.ScenarioNormalized;
import io.github.torbeno.tom.testops.dto.scenario.SharedStepScenario;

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

public interface SharedStepScenarioService {

    /**
     * Returns the normalized form, in which steps reference each other by id.
     */
    @GET("api/rs/sharedstep/{id}/step")
    Call<ScenarioNormalized> getScenario(
            @Path("id") Long id
    );

    /**
     * Replaces the whole scenario.
     */
    @PUT("api/rs/sharedstep/{id}/steptree")
    Call<Void> setScenario(
            @Path("id") Long id,
            @Body SharedStepScenario scenario
    );

    /**
     * The path takes the id of a single step, not of the shared step.
     */
    @DELETE("api/rs/sharedstep/step/{id}")
    Call<Void> deleteStep(
            @Path("id") Long stepId
    );

    /**
     * page and size select one page of the shared step's attachments.
     */
    @GET("api/rs/sharedstep/attachment")
    Call<Page<SharedStepAttachment>> getAttachments(
            @Query("sharedStepId") Long sharedStepId,
            @Query("page") int page,
            @Query("size") int size
    );

    /**
     * Sends the shared step id and the file as separate multipart parts; the response is a list of
     * the created attachments.
     */
    @Multipart
    @POST("api/rs/sharedstep/attachment")
    Call<List<SharedStepAttachment>> addAttachment(
            @Part("sharedStepId") Long sharedStepId,
            @Part MultipartBody.Part file
    );

    /**
     * Returns the raw content as an OkHttp ResponseBody, which the caller must close after
     * reading.
     */
    @GET("api/rs/sharedstep/attachment/{id}/content")
    Call<ResponseBody> getAttachmentContent(
            @Path("id") Long id
    );

    @DELETE("api/rs/sharedstep/attachment/{id}")
    Call<Void> deleteAttachment(
            @Path("id") Long id
    );
}
