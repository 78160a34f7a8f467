/*
 * Retrofit declarations of the Qase v1 endpoints used to read a project, its suites, its cases, a
 * single case and a custom field. Each method returns an unexecuted Call that the caller must run.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.qase.dto.QaseCaseResponse;
import io.github.torbeno.tom.qase.dto.QaseCasesResponse;
import io.github.torbeno.tom.qase.dto.QaseCustomFieldResponse;
import io.github.torbeno.tom.qase.dto.QaseProjectResponse;
import io.github.torbeno.tom.qase.dto.QaseSuitesResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface QaseClient {

    @GET("v1/project/{code}")
    Call<QaseProjectResponse> getProject(@Path("code") String code);

    /**
     * Suites and cases are fetched in pages, with limit and offset sent as query parameters.
     */
    @GET("v1/suite/{code}")
    Call<QaseSuitesResponse> getSuites(@Path("code") String code, @Query("limit") int limit, @Query("offset") int offset);

    @GET("v1/case/{code}")
    Call<QaseCasesResponse> getCases(@Path("code") String code, @Query("limit") int limit, @Query("offset") int offset);

    @GET("v1/case/{code}/{id}")
    Call<QaseCaseResponse> getCase(@Path("code") String code, @Path("id") Long id);

    /**
     * A custom field is addressed by id alone, with no project code in the path.
     */
    @GET("v1/custom_field/{id}")
    Call<QaseCustomFieldResponse> getCustomField(@Path("id") Long id);

}
