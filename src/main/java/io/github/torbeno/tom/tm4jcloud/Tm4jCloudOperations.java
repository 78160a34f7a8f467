/*
 * Wraps a Retrofit client for a test management REST API and turns its calls into plain results
 * for a migration. The constructor builds the client once from the config, with a bearer token
 * header, timeouts and optional request logging, and every later method reuses it. Single-item
 * lookups go through get, which logs a failure and returns an empty Optional. List lookups go
 * through getAll, which pages with startAt offsets and throws MigrationException when any page
 * fails.
 */
package io.github.torbeno.tom.tm4jcloud;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.retrofit.AuthInterceptor;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudFolder;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudIssueLink;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudLinks;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudPage;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudStatus;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudTestCase;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudTestScript;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudTestStep;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Call;

public class Tm4jCloudOperations {

  /**
   * Sent as the page size and added to startAt after each page, so the offsets run 0, 100, 200 and
   * so on.
   */
  private static final int PAGE_SIZE = 100;

  private final Tm4jCloudConfig config;
  private final MigrationLogger logger;
  private final Tm4jCloudClient api;

  public Tm4jCloudOperations(Tm4jCloudConfig config, MigrationLogger logger) {
    this.config = config;
    this.logger = logger;
    // The interceptor builds the bearer header from the configured token, and each of the three
    // timeouts takes a count of minutes from the config.
    RetrofitBuilder retrofitBuilder =
        new RetrofitBuilder()
            .withEndpoint(config.getEndpoint())
            .withAuthInterceptor(
                new AuthInterceptor() {
                  @Override
                  protected String getAuthHeaderValue() {
                    return "Bearer " + config.getToken();
                  }
                })
            .withSslTrustAll(config.getSslTrustAll())
            .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
            .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
            .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
    // Header logging and body logging are switched separately, so either one can be turned on
    // alone.
    if (config.isRequestLog()) {
      retrofitBuilder.withLogger();
    }
    if (config.isRequestBodyLog()) {
      retrofitBuilder.withBodyLogger();
    }
    // The client is created once here and shared by every call made on this instance.
    this.api = retrofitBuilder.built().create(Tm4jCloudClient.class);
  }

  /**
   * Checks the connection by asking for one test case of the configured project; any exception is
   * logged and reported as false instead of being thrown.
   */
  public boolean testConnection() {
    try {
      RetrofitUtils.doCallVoid(api.getTestCases(config.getProjectKey(), 0, 1));
      return true;
    } catch (Exception e) {
      logger.error("Could not execute validate request", e);
      return false;
    }
  }

  /**
   * Reads every test case of the configured project page by page; unlike the single lookups, a
   * failed page throws MigrationException.
   */
  public List<Tm4jCloudTestCase> getTestCasesSuggest() {
    return getAll("getTestCases", startAt -> api.getTestCases(config.getProjectKey(), startAt, PAGE_SIZE));
  }

  /**
   * Steps of one test case, paged the same way; an empty first page gives an empty list.
   */
  public List<Tm4jCloudTestStep> getTestSteps(String testCaseKey) {
    return getAll("getTestSteps", startAt -> api.getTestSteps(testCaseKey, startAt, PAGE_SIZE));
  }

  /**
   * A failed request, a null body and a null issues list all end in the fallback List.of(), an
   * empty list that cannot be modified.
   */
  public List<Tm4jCloudIssueLink> getIssueLinks(String testCaseKey) {
    return get("getIssueLinks", api.getLinks(testCaseKey))
        .map(Tm4jCloudLinks::getIssues)
        .orElseGet(List::of);
  }

  /**
   * These lookups return an empty Optional both when the request fails and when the body is null,
   * so callers cannot tell the two apart.
   */
  public Optional<Tm4jCloudTestCase> getTestCase(String testCaseKey) {
    return get("getTestCase", api.getTestCase(testCaseKey));
  }

  public Optional<Tm4jCloudTestScript> getTestScript(String testCaseKey) {
    return get("getTestScript", api.getTestScript(testCaseKey));
  }

  public Optional<Tm4jCloudStatus> getStatus(Long id) {
    return get("getStatus", api.getStatus(id));
  }

  public Optional<Tm4jCloudFolder> getFolder(Long id) {
    return get("getFolder", api.getFolder(id));
  }

  /**
   * Runs one call and wraps a null body in an empty Optional; any exception is logged with the
   * request name and then swallowed.
   */
  private <T> Optional<T> get(String request, Call<T> call) {
    try {
      return Optional.ofNullable(RetrofitUtils.doCall(call));
    } catch (Exception e) {
      logger.error(String.format("Could not execute %s request", request), e);
      return Optional.empty();
    }
  }

  /** All values of a paged list, page by page until an empty or the last page; a failed page fails the list. */
  private <T> List<T> getAll(String request, IntFunction<Call<Tm4jCloudPage<T>>> page) {
    List<T> values = new ArrayList<>();
    // Offset of the first item on the next page to request.
    int startAt = 0;
    while (true) {
      Optional<Tm4jCloudPage<T>> response;
      try {
        // The function builds a fresh Call for each offset; when a call fails, the
        // MigrationException discards all items gathered so far.
        response = Optional.ofNullable(RetrofitUtils.doCall(page.apply(startAt)));
      } catch (Exception e) {
        throw new MigrationException(String.format("Could not execute %s request", request), e);
      }
      List<T> pageValues = response.map(Tm4jCloudPage::getValues).orElse(null);
      // A null body, a null values list and an empty one all end the loop and return what was
      // gathered, so a trailing empty page does no harm.
      if (CollectionUtils.isEmpty(pageValues)) {
        return values;
      }
      values.addAll(pageValues);
      // Only an explicit true ends the loop here; with 250 items the calls run at 0, 100 and 200,
      // and if the third page is not marked last, a fourth call at 300 returns empty and ends it.
      if (Boolean.TRUE.equals(response.get().getIsLast())) {
        return values;
      }
      startAt += PAGE_SIZE;
    }
  }
}
