/*
 * Declares Retrofit calls that either ask the server to generate test case examples from parameter
 * values or store a given set of examples on one test case.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.TestCaseExample;
import io.github.torbeno.tom.testops.dto.TestCaseParameterValues;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TestCaseExampleService {

    /**
     * n goes into the query string, and the parameter value list is sent as the request body.
     */
    @POST("api/rs/testcase/example/nwise")
    Call<List<TestCaseExample>> generate(
            @Query("n") int n,
            @Body List<TestCaseParameterValues> parameterValues
    );

    /**
     * The body nests lists of parameter value DTOs, which appears to be one inner list per
     * example.
     */
    @POST("api/rs/testcase/{testCaseId}/example")
    Call<List<TestCaseExample>> setExamples(
            @Path("testCaseId") Long testCaseId,
            @Body List<List<TestCaseExample.ParameterValueDto>> examples
    );
}
