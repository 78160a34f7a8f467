/*
 * Retrofit interface for the Tracker REST API v2, covering the current user, issues, issue search,
 * queues and issue comments. Retrofit generates the implementation from these annotations, and
 * each method returns an unexecuted Call that the caller must run. Paths have no leading slash, so
 * they resolve against the base URL, which ends in a slash.
 */
package io.github.torbeno.tom.yandextracker;

import io.github.torbeno.tom.yandextracker.dto.YandexTrackerComment;
import io.github.torbeno.tom.yandextracker.dto.YandexTrackerIssue;
import io.github.torbeno.tom.yandextracker.dto.YandexTrackerQueue;
import io.github.torbeno.tom.yandextracker.dto.YandexTrackerSearchRequest;
import io.github.torbeno.tom.yandextracker.dto.YandexUser;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface YandexTrackerClient {

  /**
   * Default base URL, used by YandexTrackerOperations when the config gives no endpoint.
   */
  String YT_URL = "https://api.tracker.yandex.net/";

  @GET("v2/myself")
  Call<YandexUser> getCurrentUser();

  @GET("v2/issues/{key}")
  Call<YandexTrackerIssue> getIssue(@Path("key") String key);

  /**
   * The page number goes in the query string, while the search criteria are sent as the JSON body.
   */
  @POST("v2/issues/_search")
  Call<List<YandexTrackerIssue>> getIssueSearch(
      @Query("page") int page, @Body YandexTrackerSearchRequest searchRequest);

  @GET("v2/queues")
  Call<List<YandexTrackerQueue>> getQueues(@Query("page") int page);

  /**
   * The expand value is passed through unchanged as a query parameter.
   */
  @GET("v2/queues/{key}")
  Call<YandexTrackerQueue> getQueue(
      @Path("key") String key, @Query("expand") String expand);

  @POST("v2/issues")
  Call<YandexTrackerIssue> createIssue(@Body YandexTrackerIssue issue);

  @GET("v2/issues/{key}/comments")
  Call<List<YandexTrackerComment>> getComments(
      @Path("key") String key, @Query("id") long id);


  /**
   * Creates a new comment on the issue given by key.
   */
  @POST("v2/issues/{key}/comments")
  Call<YandexTrackerComment> exportLaunch(
      @Path("key") String key, @Body YandexTrackerComment comment);

  /**
   * Modifies an existing comment, addressed by both the issue key and the comment id.
   */
  @PATCH("v2/issues/{key}/comments/{id}")
  Call<YandexTrackerComment> updateLaunch(
      @Path("key") String key, @Path("id") String id, @Body YandexTrackerComment comment);
}
