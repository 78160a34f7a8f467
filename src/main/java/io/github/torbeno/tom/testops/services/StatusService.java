/*
 * Declares Retrofit endpoints for statuses and workflows, where each method only builds a Call for
 * the caller to run. Both can be fetched whole as a List or one Page at a time by page and size,
 * and a single workflow can be fetched by id.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.testops.dto.Workflow;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface StatusService {

    @POST("api/rs/status")
    Call<Status> create(
            @Body Status status
    );

    @GET("api/rs/status")
    Call<List<Status>> getStatusesAsList();

    @GET("api/rs/workflow")
    Call<List<Workflow>> getWorkflowsAsList();

    /**
     * This uses the same path as getStatusesAsList, but with page and size it expects a Page.
     */
    @GET("api/rs/status")
    Call<Page<Status>> find(
            @Query("page") int page,
            @Query("size") int size
    );

    @GET("api/rs/workflow")
    Call<Page<Workflow>> getWorkflows(
            @Query("page") int page,
            @Query("size") int size
    );

    @GET("api/rs/workflow/{id}")
    Call<Workflow> getWorkflow(
            @Path("id") Long id
    );
}
