/*
 * Declares a Retrofit client that reads a test case's audit history one page at a time.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.TestCaseAuditEntry;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TestCaseAuditService {
    
    /**
     * The page and size ints are always sent, but Retrofit drops a null testCaseId from the query
     * string.
     */
    @GET("api/rs/testcase/audit")
    Call<Page<TestCaseAuditEntry>> getTestCaseAudit(
            @Query("testCaseId") Long testCaseId,
            @Query("page") int page,
            @Query("size") int size
    );
}
