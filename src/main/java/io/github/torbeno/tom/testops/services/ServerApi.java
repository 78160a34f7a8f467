/*
 * Declares the HTTP endpoints of the test-management server as a Retrofit interface: Retrofit
 * generates the implementation, and each method only builds a Call that the caller must run with
 * execute or enqueue. Paths have no leading slash, so they resolve under the path of the base URL
 * the Retrofit instance is built with. Several test case sub-resources pair a GET and a POST on
 * the same path, and several collections come both as a whole List and as a Page chosen by page
 * and size query parameters. Request and response bodies pass through whatever converter that
 * Retrofit instance registers.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.Account;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.Comment;
import io.github.torbeno.tom.testops.dto.CreateLaunchEvent;
import io.github.torbeno.tom.testops.dto.CustomField;
import io.github.torbeno.tom.testops.dto.CustomFieldSchema;
import io.github.torbeno.tom.testops.dto.CustomFieldValue;
import io.github.torbeno.tom.testops.dto.Execution;
import io.github.torbeno.tom.testops.dto.FileUploadResult;
import io.github.torbeno.tom.testops.dto.Health;
import io.github.torbeno.tom.testops.dto.Issue;
import io.github.torbeno.tom.testops.dto.IssueSchema;
import io.github.torbeno.tom.testops.dto.IssueTracker;
import io.github.torbeno.tom.testops.dto.Job;
import io.github.torbeno.tom.testops.dto.Launch;
import io.github.torbeno.tom.testops.dto.Layer;
import io.github.torbeno.tom.testops.dto.Member;
import io.github.torbeno.tom.testops.dto.MemberSchema;
import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.Project;
import io.github.torbeno.tom.testops.dto.Role;
import io.github.torbeno.tom.testops.dto.Scenario;
import io.github.torbeno.tom.testops.dto.StartExecutionEvent;
import io.github.torbeno.tom.testops.dto.StopExecutionEvent;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseId;
import io.github.torbeno.tom.testops.dto.TestCaseOverview;
import io.github.torbeno.tom.testops.dto.TestCaseRelation;
import io.github.torbeno.tom.testops.dto.TestResult;
import io.github.torbeno.tom.testops.dto.TestResultInfo;
import io.github.torbeno.tom.testops.dto.TestTag;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ServerApi {

    /**
     * This is the only endpoint under the api/uaa prefix; every other method here uses api/rs.
     */
    @GET("api/uaa/account/me")
    Call<Account> getAccount();

    @GET("api/rs/health")
    Call<Health> getHealth();

    /**
     * Retrofit leaves out any query parameter whose value is null, so a null projectId or search
     * is absent from the URL, while the primitive page and size are always sent.
     */
    @GET("api/rs/testcasetree/leaf")
    Call<Page<TestCase>> findTestCases(
            @Query("projectId") Long projectId,
            @Query("search") String search,
            @Query("page") int page,
            @Query("size") int size
    );

    /**
     * The rql string is percent-encoded by Retrofit, unlike the encoded search parameter in
     * TestResultTreeService.
     */
    @GET("api/rs/testcase/__search")
    Call<Page<TestCase>> findTestCasesByRql(
            @Query("projectId") Long projectId,
            @Query("rql") String rql,
            @Query("page") int page,
            @Query("size") int size
    );


    /**
     * The content arrives as a raw ResponseBody that is not converted, so the caller must read and
     * close it to release the connection.
     */
    @GET("api/rs/testcase/attachment/{id}/content")
    Call<ResponseBody> getAttachmentFile(
            @Path("id") Long id
    );

    @GET("api/rs/testcase/{id}")
    Call<TestCase> getTestCase(
            @Path("id") Long id
    );

    @GET("api/rs/testcase/{id}/overview")
    Call<TestCaseOverview> getTestCaseOverview(
            @Path("id") Long id
    );

    @GET("api/rs/testcase/{id}/scenario")
    Call<Scenario> getTestCaseScenario(
            @Path("id") Long id
    );

    /**
     * With Call<Void> the response body is discarded, so success can only be judged from the
     * response status.
     */
    @POST("api/rs/testcase/{id}/scenario")
    Call<Void> setTestCaseScenario(
            @Path("id") Long id,
            @Body Scenario scenario
    );

    @GET("api/rs/testcase/{id}/tag")
    Call<List<TestTag>> getTestCaseTags(
            @Path("id") Long id
    );

    /**
     * This is the write half of the GET on the same path: the whole list is the request body and a
     * list comes back. The members, issues and relations pairs below follow the same pattern.
     */
    @POST("api/rs/testcase/{id}/tag")
    Call<List<TestTag>> setTestCaseTags(
            @Path("id") Long id,
            @Body List<TestTag> tags
    );

    @GET("api/rs/testcase/{id}/members")
    Call<List<Member>> getTestCaseMembers(
            @Path("id") Long id
    );

    @POST("api/rs/testcase/{id}/members")
    Call<List<Member>> setTestCaseMembers(
            @Path("id") Long id,
            @Body List<Member> members
    );

    @GET("api/rs/testcase/{id}/issue")
    Call<List<Issue>> getTestCaseIssues(
            @Path("id") Long id
    );

    @POST("api/rs/testcase/{id}/issue")
    Call<List<Issue>> setTestCaseIssues(
            @Path("id") Long id,
            @Body List<Issue> issues
    );

    @GET("api/rs/testcase/{id}/cfv")
    Call<List<CustomFieldValue>> getTestCaseCustomFields(
            @Path("id") Long id
    );

    @GET("api/rs/testcase/{id}/relation")
    Call<List<TestCaseRelation>> getTestCaseRelations(
            @Path("id") Long id
    );

    @POST("api/rs/testcase/{id}/relation")
    Call<List<TestCaseRelation>> setTestCaseRelations(
            @Path("id") Long id,
            @Body List<TestCaseRelation> relations
    );

    /**
     * The result is a Page, but no page or size is sent, so the slice that arrives is left to the
     * server's defaults.
     */
    @GET("api/rs/testcase/attachment")
    Call<Page<Attachment>> getTestCaseAttachments(
            @Query("testCaseId") Long testCaseId
    );

    @Multipart
    @POST("api/rs/testcase/attachment")
    Call<List<Attachment>> uploadTestCaseAttachment(
            @Part("testCaseId") Long testCaseId,
            @Part List<MultipartBody.Part> files
    );

    /**
     * The source test case goes in the path and the TestCase body is sent with it, and the created
     * copy is returned.
     */
    @POST("api/rs/testcase/{id}/clone")
    Call<TestCase> cloneTestCase(
            @Path("id") Long id,
            @Body TestCase testCase
    );

    @POST("api/rs/testcase")
    Call<TestCase> createTestCase(
            @Body TestCase testCase
    );

    /**
     * This overload of the same POST adds one customFieldValue query parameter per list element; a
     * null list adds none, which makes it behave like the single-argument createTestCase.
     */
    @POST("api/rs/testcase")
    Call<TestCase> createTestCase(
            @Body TestCase testCase,
            @Query("customFieldValue") List<Long> customFieldValue
    );

    /**
     * The path carries no id, so the test case to update has to be identified inside the TestCase
     * body.
     */
    @PATCH("api/rs/testcase")
    Call<TestCase> updateTestCase(
            @Body TestCase testCase
    );

    @POST("api/rs/testcase/{id}/cfv")
    Call<List<CustomFieldValue>> setTestCaseCustomFields(
            @Path("id") Long id,
            @Body List<CustomFieldValue> values
    );

    @POST("api/rs/comment")
    Call<Comment> addComment(
            @Body Comment comment
    );

    /**
     * The ResponseBody has to be closed by the caller even when its content is ignored.
     */
    @DELETE("api/rs/comment/{id}")
    Call<ResponseBody> deleteComment(
            @Path("id") Long id
    );

    @GET("api/rs/comment")
    Call<Page<Comment>> findComments(
            @Query("testCaseId") Long testCaseId,
            @Query("page") int page,
            @Query("size") int size
    );

    @GET("api/rs/project")
    Call<List<Project>> listProjects();

    /**
     * This uses the same path as listProjects, but with paging parameters it expects a Page; a
     * null my is left out of the query.
     */
    @GET("api/rs/project")
    Call<Page<Project>> pageProjects(
            @Query("my") Boolean my,
            @Query("page") int page,
            @Query("size") int size
    );

    @GET("api/rs/issue")
    Call<List<Issue>> getIssues();

    @POST("api/rs/issue")
    Call<Issue> createIssue(
            @Body Issue issue
    );

    @GET("api/rs/issuetracker")
    Call<List<IssueTracker>> getIssueTrackers();

    @GET("api/rs/role")
    Call<List<Role>> getRoles();

    /**
     * A null customFieldId is dropped from the query, which makes the request unfiltered.
     */
    @GET("api/rs/member")
    Call<List<Member>> getMembers(
            @Query("customFieldId") Long customFieldId
    );

    @POST("api/rs/member")
    Call<Member> createMember(
            @Body Member member
    );

    @GET("api/rs/tag")
    Call<List<TestTag>> getTags();

    @POST("api/rs/tag")
    Call<TestTag> createTag(
            @Body TestTag tag
    );

    @DELETE("api/rs/tag/{id}")
    Call<ResponseBody> deleteTag(
            @Path("id") Long id
    );

    @GET("api/rs/testlayer")
    Call<List<Layer>> getLayers();

    @POST("api/rs/job")
    Call<Job> createJob(
            @Body Job job
    );

    /**
     * The lookup is by projectId and externalId, and it expects a single Job rather than a list or
     * Page.
     */
    @GET("api/rs/job")
    Call<Job> findJob(
            @Query("projectId") Long projectId,
            @Query("externalId") String externalId
    );

    @GET("api/rs/launch/{id}")
    Call<Launch> findLaunch(
            @Path("id") Long id
    );

    @POST("api/rs/launch/new")
    Call<Launch> createLaunch(
            @Body CreateLaunchEvent createLaunchEvent
    );

    /**
     * This is the same path as TestResultTreeService.getLeafs, but here search is percent-encoded
     * by Retrofit and the results are typed as TestResultInfo.
     */
    @GET("api/rs/testresulttree/leaf")
    Call<Page<TestResultInfo>> findLaunchTestResults(
            @Query("launchId") Long launchId,
            @Query("search") String search,
            @Query("page") int page,
            @Query("size") int size
    );

    @GET("api/rs/testresult/__search")
    Call<Page<TestResult>> findTestResultsByRql(
            @Query("projectId") Long projectId,
            @Query("rql") String rql,
            @Query("page") int page,
            @Query("size") int size
    );

    /**
     * The path placeholder is filled from the annotation value id, not from the parameter name
     * executionId.
     */
    @GET("api/rs/execution/{id}/plan")
    Call<List<TestCaseId>> getExecutionPlan(
            @Path("id") Long executionId
    );

    @POST("api/rs/execution/start")
    Call<Execution> startExecution(
            @Body StartExecutionEvent startExecutionEvent
    );

    @POST("api/rs/execution/stop")
    Call<Execution> stopExecution(
            @Body StopExecutionEvent stopExecutionEvent
    );

    @GET("api/rs/execution/{id}")
    Call<Execution> findExecution(
            @Path("id") Long id
    );

    /**
     * This shares the base path with findExecution, but takes the external id as a query parameter
     * and expects a single Execution.
     */
    @GET("api/rs/execution")
    Call<Execution> findExecutionByExternalId(
            @Query("externalId") String externalId
    );

    @Multipart
    @POST("api/rs/launch/{launchId}/upload/file")
    Call<List<FileUploadResult>> uploadLaunchFiles(
        @Path("launchId") Long launchId,
        @Part List<MultipartBody.Part> files
    );

    /**
     * id is a RequestBody, so it bypasses the converter and the caller sets its content and media
     * type directly.
     */
    @Multipart
    @POST("api/rs/upload/file")
    Call<List<FileUploadResult>> uploadFiles(
        @Part("id") RequestBody id,
        @Part List<MultipartBody.Part> files
    );

    @GET("api/rs/field")
    Call<List<CustomField>> getCustomFields();

    /**
     * A null projectId is dropped from the query, which makes this the same request as the
     * no-argument overload.
     */
    @GET("api/rs/field")
    Call<List<CustomField>> getCustomFields(
            @Query("projectId") Long projectId
    );

    @GET("api/rs/cfv")
    Call<List<CustomFieldValue>> getCustomFieldsValues(
        @Query("customFieldId") Long customFieldId
    );

    @POST("api/rs/cfv")
    Call<CustomFieldValue> createCustomFieldsValue(@Body CustomFieldValue value);

    /**
     * As with the issue and role schema pairs below, one path serves both forms: without page and
     * size it is read as a List, and with them as a Page.
     */
    @GET("api/rs/cfschema")
    Call<List<CustomFieldSchema>> getCustomFieldSchemasList(
        @Query("projectId") Long projectId
    );
    @GET("api/rs/cfschema")
    Call<Page<CustomFieldSchema>> getCustomFieldSchemasPage(
        @Query("projectId") Long projectId,
        @Query("page") int page,
        @Query("size") int size
    );

    @GET("api/rs/issueschema")
    Call<List<IssueSchema>> getIssueSchemasList(
        @Query("projectId") Long projectId
    );
    @GET("api/rs/issueschema")
    Call<Page<IssueSchema>> getIssueSchemasPage(
        @Query("projectId") Long projectId,
        @Query("page") int page,
        @Query("size") int size
    );

    /**
     * The path is roleschema, but the elements are typed as MemberSchema.
     */
    @GET("api/rs/roleschema")
    Call<List<MemberSchema>> getMembersSchemasList(
        @Query("projectId") Long projectId
    );
    @GET("api/rs/roleschema")
    Call<Page<MemberSchema>> getMembersSchemasPage(
        @Query("projectId") Long projectId,
        @Query("page") int page,
        @Query("size") int size
    );
}
