/*
 * Declares the Retrofit calls to the source system's REST API v2 that the migration reads from:
 * attachment content, a project check, single work items, a paged work-item search, paged sections
 * and a project's attributes. Each method returns an unexecuted Call, so the caller decides when
 * to run it and how to handle the response.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.testit.dto.TestItAttribute;
import io.github.torbeno.tom.testit.dto.TestItSearchRequest;
import io.github.torbeno.tom.testit.dto.TestItSection;
import io.github.torbeno.tom.testit.dto.TestItTestCase;
import io.github.torbeno.tom.testit.dto.TestItWorkItem;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TestItClient {

    @GET("api/v2/Attachments/{id}")
    Call<ResponseBody> getAttachment(@Path("id") String id);

    /**
     * Call<Void> discards any body, so only the status code of the response carries information.
     */
    @GET("api/v2/projects/{projectId}")
    Call<Void> getProject(@Path("projectId") Long projectId);

    @GET("api/v2/workItems/{id}")
    Call<TestItTestCase> getTestCase(@Path("id") String id);

    /**
     * The search is a POST with the filter in the body; Skip and Take select the page, e.g. Skip
     * 100 and Take 100 ask for the second page of 100 items.
     */
    @POST("api/v2/projects/{projectId}/workItems/search")
    Call<List<TestItWorkItem>> getTestCases(@Path("projectId") Long projectId, @Query("Skip") int skip,
                                            @Query("Take") int take, @Body TestItSearchRequest request);

    @GET("api/v2/projects/{projectId}/sections")
    Call<List<TestItSection>> getSections(@Path("projectId") Long projectId, @Query("Skip") int skip,
                                          @Query("Take") int take);

    @GET("api/v2/projects/{projectId}/attributes")
    Call<List<TestItAttribute>> getAttributes(@Path("projectId") Long projectId);
}
