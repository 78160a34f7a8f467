/*
 * Declares the Retrofit HTTP endpoints that read projects, test plans, suites, test cases, work
 * items and attachments from the Azure DevOps REST API. Each method returns an unexecuted Call
 * that the caller must execute or enqueue. Organization and project fill path segments relative to
 * the base URL set on the Retrofit instance, and api-version is supplied on every call. Most
 * lookups come in pairs: one on the testplan routes and an OldApi variant on the older test
 * routes, and some of those variants drop the project segment.
 */
package io.github.torbeno.tom.azure;

import io.github.torbeno.tom.azure.dto.AzureProject;
import io.github.torbeno.tom.azure.dto.AzureTestCase;
import io.github.torbeno.tom.azure.dto.AzureTestCases;
import io.github.torbeno.tom.azure.dto.AzureTestPlan;
import io.github.torbeno.tom.azure.dto.AzureTestPlans;
import io.github.torbeno.tom.azure.dto.AzureTestSuites;
import io.github.torbeno.tom.azure.dto.AzureWorkItem;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Every method takes organization as its first path value and an api-version query string. No
 * default version is set here, so the caller must pass one that the chosen route family accepts.
 */
public interface AzureClient {

//    -------------------------------------------------------------------------
//    Projects
//    -------------------------------------------------------------------------

    @GET("{organization}/_apis/projects/{project}")
    Call<AzureProject> getProject(
            @Path("organization") String organization,
            @Path("project") String project,
            @Query("api-version") String apiVersion
    );

//    -------------------------------------------------------------------------
//    Test Plans
//    -------------------------------------------------------------------------

    @GET("{organization}/{project}/_apis/testplan/plans")
    Call<AzureTestPlans> getTestPlans(
            @Path("organization") String organization,
            @Path("project") String project,
            @Query("api-version") String apiVersion
    );

    /**
     * Fetches one plan by its numeric id on the testplan route. getTestPlanOldApi performs the
     * same lookup under test/plans and returns the same type.
     */
    @GET("{organization}/{project}/_apis/testplan/plans/{planId}")
    Call<AzureTestPlan> getTestPlan(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("planId") Integer planId,
            @Query("api-version") String apiVersion
    );

    /**
     * Lists plans through the older test route. It returns AzureTestPlans like getTestPlans, so
     * callers can switch routes without changing how they parse the result.
     */
    @GET("{organization}/{project}/_apis/test/plans")
    Call<AzureTestPlans> getTestPlansOldApi(
            @Path("organization") String organization,
            @Path("project") String project,
            @Query("api-version") String apiVersion
    );

    @GET("{organization}/{project}/_apis/test/plans/{planId}")
    Call<AzureTestPlan> getTestPlanOldApi(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("planId") Integer planId,
            @Query("api-version") String apiVersion
    );

//    -------------------------------------------------------------------------
//    Test Suites
//    -------------------------------------------------------------------------

    @GET("{organization}/{project}/_apis/testplan/plans/{planId}/suites")
    Call<AzureTestSuites> getTestSuites(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("planId") Integer planId,
            @Query("asTreeView") boolean asTreeView,
            @Query("api-version") String apiVersion
    );

    /**
     * This query key carries a leading dollar sign ($asTreeView), while getTestSuites sends
     * asTreeView without one. Retrofit renders the boolean as true or false.
     */
    @GET("{organization}/{project}/_apis/test/plans/{planId}/suites")
    Call<AzureTestSuites> getTestSuitesOldApi(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("planId") Integer planId,
            @Query("$asTreeView") boolean asTreeView,
            @Query("api-version") String apiVersion
    );

    /**
     * Finds the suites that contain a given test case. The id travels in the testCaseId query
     * parameter, not in the path.
     */
    @GET("{organization}/{project}/_apis/testplan/suites")
    Call<AzureTestSuites> getTestSuitesByTestCaseId(
            @Path("organization") String organization,
            @Path("project") String project,
            @Query("testCaseId") Integer testCaseId,
            @Query("api-version") String apiVersion
    );

    /**
     * This variant has no project path segment, so the suite lookup is scoped to the organization
     * alone.
     */
    @GET("{organization}/_apis/test/suites")
    Call<AzureTestSuites> getTestSuitesByTestCaseIdOldApi(
            @Path("organization") String organization,
            @Query("testCaseId") Integer testCaseId,
            @Query("api-version") String apiVersion
    );

//    -------------------------------------------------------------------------
//    Test Cases
//    -------------------------------------------------------------------------

    @GET("{organization}/{project}/_apis/testplan/plans/{planId}/suites/{suiteId}/TestCase")
    Call<AzureTestCases> getTestCases(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("planId") Integer planId,
            @Path("suiteId") Integer suiteId,
            @Query("api-version") String apiVersion
    );

    /**
     * The older route spells the last segment testcases in lower case, while the testplan route
     * uses TestCase. URL paths are sent exactly as written here.
     */
    @GET("{organization}/{project}/_apis/test/plans/{planId}/suites/{suiteId}/testcases")
    Call<AzureTestCases> getTestCasesOldApi(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("planId") Integer planId,
            @Path("suiteId") Integer suiteId,
            @Query("api-version") String apiVersion
    );

    /**
     * Even for a single id this returns the AzureTestCases collection type. The older variant
     * below returns a single AzureTestCase, so callers unwrap the two results differently.
     */
    @GET("{organization}/{project}/_apis/testplan/plans/{planId}/suites/{suiteId}/TestCase/{id}")
    Call<AzureTestCases> getTestCase(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("planId") Integer planId,
            @Path("suiteId") Integer suiteId,
            @Path("id") Integer id,
            @Query("api-version") String apiVersion
    );

    @GET("{organization}/{project}/_apis/test/plans/{planId}/suites/{suiteId}/testcases/{id}")
    Call<AzureTestCase> getTestCaseOldApi(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("planId") Integer planId,
            @Path("suiteId") Integer suiteId,
            @Path("id") Integer id,
            @Query("api-version") String apiVersion
    );

//    -------------------------------------------------------------------------
//    Work Items
//    -------------------------------------------------------------------------

    @GET("{organization}/{project}/_apis/wit/workitems/{id}")
    Call<AzureWorkItem> getWorkItem(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("id") Integer id,
            @Query("api-version") String apiVersion,
            @Query("$expand") String expand
    );

    /**
     * This is the same work item fetch as getWorkItem but without a project segment. The expand
     * value is sent as the $expand query parameter, and Retrofit omits that parameter when the
     * value is null.
     */
    @GET("{organization}/_apis/wit/workitems/{id}")
    Call<AzureWorkItem> getWorkItemOldApi(
            @Path("organization") String organization,
            @Path("id") Integer id,
            @Query("api-version") String apiVersion,
            @Query("$expand") String expand
    );

//    -------------------------------------------------------------------------
//    Attachments
//    -------------------------------------------------------------------------

    @GET("{organization}/{project}/_apis/wit/attachments/{id}")
    Call<ResponseBody> getAttachment(
            @Path("organization") String organization,
            @Path("project") String project,
            @Path("id") String id,
            @Query("api-version") String apiVersion
    );

    /**
     * As with getAttachment, the id is a String rather than an Integer and the raw ResponseBody is
     * returned. The caller reads the content from that body and must close it.
     */
    @GET("{organization}/_apis/wit/attachments/{id}")
    Call<ResponseBody> getAttachmentOldApi(
            @Path("organization") String organization,
            @Path("id") String id,
            @Query("api-version") String apiVersion
    );
}
