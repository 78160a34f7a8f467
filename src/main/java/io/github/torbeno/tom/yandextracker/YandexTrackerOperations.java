/*
 * Wraps the generated Tracker client with the calls the migration needs. One constructor builds
 * the Retrofit client from config, with an IAM auth interceptor, SSL, timeout and logging options.
 * The other constructor takes an already-built client and skips that setup. getUser turns any
 * failure into a logged null, while findIssue lets failures reach its caller.
 */
package io.github.torbeno.tom.yandextracker;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.yandextracker.dto.YandexTrackerIssue;
import io.github.torbeno.tom.yandextracker.dto.YandexUser;

import java.time.Duration;

public class YandexTrackerOperations {

  private final YandexTrackerConfig config;
  private final MigrationLogger logger;
  private final YandexTrackerClient client;

  public YandexTrackerOperations(YandexTrackerConfig config,
      MigrationLogger logger) {
    this.config = config;
    this.logger = logger;
    // initYtClient passes the logger field to the auth interceptor, so logger has to be assigned
    // before this line.
    this.client = initYtClient(config);
  }

  public YandexTrackerOperations(YandexTrackerConfig config,
      MigrationLogger logger, YandexTrackerClient client) {
    this.config = config;
    this.logger = logger;
    this.client = client;
  }

  private YandexTrackerClient initYtClient(YandexTrackerConfig config) {
    // A null endpoint falls back to YT_URL. The timeouts are given in whole minutes, so a
    // connectTimeoutInMin of 2 becomes Duration.ofMinutes(2).
    var retrofitBuilder = new RetrofitBuilder()
        .withEndpoint(config.getEndpoint() != null ? config.getEndpoint() : YandexTrackerClient.YT_URL)
        .withAuthInterceptor(new YandexTrackerIamAuthInterceptor(config, logger))
        .withSslTrustAll(config.getSslTrustAll())
        .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
        .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
        .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
    // Request logging and body logging are separate flags, and either one can be enabled without
    // the other.
    if (config.isRequestLog()) {
      retrofitBuilder.withLogger();
    }
    if (config.isRequestBodyLog()) {
      retrofitBuilder.withBodyLogger();
    }
    return retrofitBuilder.built().create(YandexTrackerClient.class);
  }

  /**
   * Any exception is caught and logged, and null is returned, so callers must check for null.
   */
  public YandexUser getUser() {
    try {
      return RetrofitUtils.doCall(client.getCurrentUser());
    } catch (Exception e) {
      logger.error("Could not execute get user request", e);
      return null;
    }
  }

  public YandexTrackerIssue findIssue(String issueKey) {
    return RetrofitUtils.doCall(client.getIssue(issueKey));
  }
}
