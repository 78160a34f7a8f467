/*
 * Declares the two Retrofit endpoints used against the plugin's REST API, each posting a JSON body
 * and accepting JSON back.
 */
package io.github.torbeno.tom.jira.structureplugin;

import io.github.torbeno.tom.jira.structureplugin.dto.AttributesValuesUpdateRequest;
import io.github.torbeno.tom.jira.structureplugin.dto.AttributesValuesUpdateResponse;
import io.github.torbeno.tom.jira.structureplugin.dto.ForestUpdatesResponse;
import io.github.torbeno.tom.jira.structureplugin.dto.ForestsRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface StructurePluginClient {

  /**
   * Polls one or more forests; the caller gets an unexecuted Call and runs it itself, as
   * RetrofitUtils.doCall does in StructurePluginOperations.
   */
  @Headers("Accept: application/json")
  @POST("rest/structure/2.0/poll")
  Call<ForestUpdatesResponse> getStructurePoll(@Body ForestsRequest forest);

  /**
   * The two flags travel in the query string, while the forest, rows and attributes go in the
   * body.
   */
  @Headers("Accept: application/json")
  @POST("rest/structure/2.0/attribute/subscription")
  Call<AttributesValuesUpdateResponse> getStructureAttributes(
      @Query("valuesUpdate") boolean valuesUpdate,
      @Query("valuesTimeout") int valuesTimeout,
      @Body AttributesValuesUpdateRequest attributes);
}
