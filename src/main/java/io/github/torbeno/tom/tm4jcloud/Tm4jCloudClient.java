/*
 * Retrofit declarations for reading from Zephyr Scale Cloud. Test cases and their steps come in
 * pages, while a single test case, its script, its links, a status or a folder is fetched by key
 * or id. Every method returns an unexecuted Call that the caller runs.
 */
package io.github.torbeno.tom.tm4jcloud;

import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudFolder;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudLinks;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudPage;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudStatus;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudTestCase;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudTestScript;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudTestStep;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Zephyr Scale Cloud REST API v2. */
public interface Tm4jCloudClient {

  /**
   * Pages through a project's test cases, maxResults at a time starting at startAt; the returned
   * page's isLast tells when to stop.
   */
  @GET("testcases")
  Call<Tm4jCloudPage<Tm4jCloudTestCase>> getTestCases(
      @Query("projectKey") String projectKey,
      @Query("startAt") int startAt,
      @Query("maxResults") int maxResults);

  @GET("testcases/{key}")
  Call<Tm4jCloudTestCase> getTestCase(@Path("key") String key);

  @GET("testcases/{key}/testscript")
  Call<Tm4jCloudTestScript> getTestScript(@Path("key") String key);

  /**
   * Steps are paged the same way. Each entry holds inline texts or a call to another test case.
   */
  @GET("testcases/{key}/teststeps")
  Call<Tm4jCloudPage<Tm4jCloudTestStep>> getTestSteps(
      @Path("key") String key,
      @Query("startAt") int startAt,
      @Query("maxResults") int maxResults);

  @GET("testcases/{key}/links")
  Call<Tm4jCloudLinks> getLinks(@Path("key") String key);

  @GET("statuses/{id}")
  Call<Tm4jCloudStatus> getStatus(@Path("id") Long id);

  @GET("folders/{id}")
  Call<Tm4jCloudFolder> getFolder(@Path("id") Long id);
}
