/*
 * Declares Retrofit calls for test layers: listing all of them, reading one page, and creating one
 * from a posted Layer.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.Layer;
import io.github.torbeno.tom.testops.dto.Page;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TestLayerService {

    @GET("api/rs/testlayer")
    Call<List<Layer>> findAll();

    /**
     * This call uses the same path as findAll, but adds page and size and expects a Page wrapper
     * instead of a plain list.
     */
    @GET("api/rs/testlayer")
    Call<Page<Layer>> find(
            @Query("page") int page,
            @Query("size") int size
    );

    @POST("api/rs/testlayer")
    Call<Layer> create(
            @Body Layer layer
    );
}
