/*
 * Retrofit interface for the CucumberStudio project API. Each method only builds a Call, which the
 * caller must execute to get the mapped response DTO. Paths are relative, so they resolve against
 * the Retrofit instance's base URL. Every request asks for version 1 of the JSON:API media type.
 */
package io.github.torbeno.tom.cucumberstudio;

import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioFoldersResponse;
import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioProjectResponse;
import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioScenarioResponse;
import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioScenariosResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CucumberStudioClient {

    /**
     * Fetches one project by id. Its success works as a simple reachability check.
     */
    @Headers("Accept: application/vnd.api+json; version=1")
    @GET("api/projects/{projectId}")
    Call<CucumberStudioProjectResponse> getProject(@Path("projectId") String projectId);

    @Headers("Accept: application/vnd.api+json; version=1")
    @GET("api/projects/{projectId}/scenarios")
    Call<CucumberStudioScenariosResponse> getScenarios(@Path("projectId") String projectId);

    @Headers("Accept: application/vnd.api+json; version=1")
    @GET("api/projects/{projectId}/folders")
    Call<CucumberStudioFoldersResponse> getFolders(@Path("projectId") String projectId);

    /**
     * The include value is passed as the "include" query parameter, so related resources come back
     * in the same response.
     */
    @Headers("Accept: application/vnd.api+json; version=1")
    @GET("api/projects/{projectId}/scenarios/{scenarioId}")
    Call<CucumberStudioScenarioResponse> getScenario(@Path("projectId") String projectId, @Path("scenarioId") String scenarioId, @Query("include") String include);

    /**
     * Overload without include, which fetches only the scenario resource.
     */
    @Headers("Accept: application/vnd.api+json; version=1")
    @GET("api/projects/{projectId}/scenarios/{scenarioId}")
    Call<CucumberStudioScenarioResponse> getScenario(@Path("projectId") String projectId, @Path("scenarioId") String scenarioId);
}
