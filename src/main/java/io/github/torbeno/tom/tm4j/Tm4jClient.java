/*
 * Retrofit interface for read-only GET calls to two REST path families, rest/atm/1.0 and
 * rest/tests/1.0. Each method only builds a Call, which the caller must execute. The binary
 * endpoints return a raw ResponseBody, which the caller must close.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.tm4j.dto.Tm4jAttachment;
import io.github.torbeno.tom.tm4j.dto.Tm4jTest;
import io.github.torbeno.tom.tm4j.dto.Tm4jTestAllData;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Tm4jClient {

    @GET("rest/atm/1.0/testcase/{testKey}")
    Call<Tm4jTest> getTestCase(@Path("testKey") String testKey);

    /**
     * The fields query selects which properties the response holds, as one comma-separated string
     * with nested groups in parentheses.
     */
    @GET("rest/tests/1.0/testcase/{testKey}")
    Call<Tm4jTestAllData> getTestCaseAllData(
            @Path("testKey") String testKey,
            @Query("fields") String fields
    );

    /**
     * Paging is by offset: startAt is the zero-based index of the first result and maxResults caps
     * the page size.
     */
    @GET("rest/atm/1.0/testcase/search")
    Call<List<Tm4jTest>> getTestCases(
            @Query("query") String query,
            @Query("startAt") int startAt,
            @Query("maxResults") int resultsPerPage
    );

    @GET("rest/tests/1.0/attachment/image/{attachmentId}")
    Call<ResponseBody> getImageAttachmentContent(@Path("attachmentId") Long attachmentId);

    @GET("rest/tests/1.0/attachment/{attachmentId}")
    Call<ResponseBody> getAttachmentContent(@Path("attachmentId") Long attachmentId);

    @GET("rest/atm/1.0/testcase/{testKey}/attachments")
    Call<List<Tm4jAttachment>> getTestCaseAttachments(@Path("testKey") String id);
}
