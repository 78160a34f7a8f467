/*
 * Retrofit interface that posts a JWT to the IAM tokens endpoint and receives an IAM token
 * response. Its Accept header requests a JSON reply.
 */
package io.github.torbeno.tom.yandextracker;

import io.github.torbeno.tom.yandextracker.dto.YandexTrackerIamTokenResponse;
import io.github.torbeno.tom.yandextracker.dto.YandexTrackerJwt;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface YandexTrackerIamClient {

  String YT_IAM_URL = "https://iam.api.cloud.yandex.net/iam/";

  @Headers({"Accept: application/json"})
  @POST("v1/tokens")
  Call<YandexTrackerIamTokenResponse> getIamToken(@Body YandexTrackerJwt jwt);
}
