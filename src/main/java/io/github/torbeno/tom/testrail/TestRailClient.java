/*
 * Builds the TestRail requests used by the migration. Each public default method turns an id into
 * a route under the API prefix and hands it to one raw GET on index.php, picking the raw method by
 * the type the reply is decoded into. The paged bulk calls add offset, limit and an optional suite
 * filter, while the plain list calls send no paging. Attachment bytes come back as a raw body,
 * either through the API route or through the web UI route with a session cookie.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.testrail.dto.TestRailAttachment;
import io.github.torbeno.tom.testrail.dto.TestRailBulkResponse;
import io.github.torbeno.tom.testrail.dto.TestRailCase;
import io.github.torbeno.tom.testrail.dto.TestRailProject;
import io.github.torbeno.tom.testrail.dto.TestRailSection;
import io.github.torbeno.tom.testrail.dto.TestRailSharedStep;
import io.github.torbeno.tom.testrail.dto.TestRailSuite;
import io.github.torbeno.tom.testrail.dto.TestRailUser;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.QueryName;

/**
 * TestRail routes sit in the query string ({@code index.php?/api/v2/get_case/7&...}), where Retrofit takes no path
 * placeholders: each call is a default method that builds its route and passes it, as the first query name, to one of
 * the raw requests below. The interface is public, else its default methods cannot be called through the proxy.
 */
public interface TestRailClient {

    /**
     * Joined to an action and an id; for example, API + "get_suite/" + 3 gives
     * /api/v2/get_suite/3.
     */
    String API = "/api/v2/";

    /**
     * The body is left raw for the caller to stream; Retrofit leaves out the Cookie header when
     * the value is null.
     */
    @GET("index.php")
    Call<ResponseBody> content(@QueryName(encoded = true) String route, @Header("Cookie") String cookie);

    /**
     * Retrofit drops a null suiteId or deleted from the query, while offset and limit are ints and
     * are always sent.
     */
    @GET("index.php")
    Call<TestRailBulkResponse> bulk(@QueryName(encoded = true) String route, @Query("suite_id") Integer suiteId,
                                    @Query("offset") int offset, @Query("limit") int limit,
                                    @Query("is_deleted") Integer deleted);

    @GET("index.php")
    Call<List<TestRailAttachment>> attachments(@QueryName(encoded = true) String route);

    @GET("index.php")
    Call<List<TestRailCase>> cases(@QueryName(encoded = true) String route, @Query("suite_id") Integer suiteId);

    @GET("index.php")
    Call<List<TestRailSection>> sections(@QueryName(encoded = true) String route, @Query("suite_id") Integer suiteId);

    @GET("index.php")
    Call<List<TestRailSuite>> suites(@QueryName(encoded = true) String route);

    @GET("index.php")
    Call<TestRailProject> project(@QueryName(encoded = true) String route);

    @GET("index.php")
    Call<TestRailUser> user(@QueryName(encoded = true) String route);

    @GET("index.php")
    Call<TestRailCase> testCase(@QueryName(encoded = true) String route);

    @GET("index.php")
    Call<TestRailSharedStep> sharedStep(@QueryName(encoded = true) String route);

    @GET("index.php")
    Call<TestRailSuite> suite(@QueryName(encoded = true) String route);

    /** The attachment through the web UI, which takes the session cookie. */
    default Call<ResponseBody> getAttachment(Object id, String sessionCookie) {
        // This route skips the API prefix, and the cookie gets its tr_session= name prepended, so
        // callers pass only the session value.
        return content("/attachments/get/" + id, "tr_session=" + sessionCookie);
    }

    default Call<ResponseBody> getAttachment(String id) {
        // A null cookie means no Cookie header is sent on this API route.
        return content(API + "get_attachment/" + id, null);
    }

    default Call<TestRailBulkResponse> getCaseAttachments(int caseId, int offset, int limit) {
        // There is no suite or deleted filter for attachments, so both go as null and are left out
        // of the query.
        return bulk(API + "get_attachments_for_case/" + caseId, null, offset, limit, null);
    }

    default Call<TestRailBulkResponse> getCases(Integer projectId, Integer suiteId, int offset, int limit,
                                                boolean withDeleted) {
        // When withDeleted is true, is_deleted=1 is sent; when it is false, null is passed, so the
        // parameter is left out rather than sent as 0.
        return bulk(API + "get_cases/" + projectId, suiteId, offset, limit, withDeleted ? 1 : null);
    }

    default Call<TestRailBulkResponse> getSections(Integer projectId, Integer suiteId, int offset, int limit) {
        return bulk(API + "get_sections/" + projectId, suiteId, offset, limit, null);
    }

    default Call<List<TestRailAttachment>> getTestCaseAttachments(int caseId) {
        // Same route as getCaseAttachments, but without paging and decoded straight into a list.
        return attachments(API + "get_attachments_for_case/" + caseId);
    }

    default Call<List<TestRailCase>> getCases(Integer projectId, Integer suiteId) {
        // Unpaged form of the bulk getCases; the reply is read as a bare list of cases.
        return cases(API + "get_cases/" + projectId, suiteId);
    }

    default Call<List<TestRailSection>> getSections(Integer projectId, Integer suiteId) {
        // Unpaged form of the bulk getSections; a null suiteId leaves the suite filter out.
        return sections(API + "get_sections/" + projectId, suiteId);
    }

    default Call<List<TestRailSuite>> getSuites(Integer projectId) {
        return suites(API + "get_suites/" + projectId);
    }

    default Call<TestRailProject> getProject(Integer projectId) {
        return project(API + "get_project/" + projectId);
    }

    default Call<TestRailUser> getUser(int userId) {
        return user(API + "get_user/" + userId);
    }

    default Call<TestRailCase> getCase(int caseId) {
        return testCase(API + "get_case/" + caseId);
    }

    default Call<TestRailSharedStep> getSharedStep(Integer sharedStepId) {
        return sharedStep(API + "get_shared_step/" + sharedStepId);
    }

    default Call<TestRailSuite> getSuite(Integer suiteId) {
        return suite(API + "get_suite/" + suiteId);
    }
}
