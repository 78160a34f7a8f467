/*
 * Retrofit declarations for the target server's shared steps. One call runs a paged search inside
 * one project by a search string, and the other creates a shared step from its body and returns
 * the stored step.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.SharedStep;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SharedStepService {

    @GET("api/rs/sharedstep")
    Call<Page<SharedStep>> find(
            @Query("projectId") Long projectId,
            @Query("search") String search,
            @Query("page") int page,
            @Query("size") int size
    );

    @POST("api/rs/sharedstep")
    Call<SharedStep> create(
            @Body SharedStep sharedStep
    );
}
