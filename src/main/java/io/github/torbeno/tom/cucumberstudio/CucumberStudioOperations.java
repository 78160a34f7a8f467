/*
 * Wraps the CucumberStudio REST client for one configured project, building it once in the
 * constructor and exposing read-only lookups. Every request uses the project id from the config,
 * so callers pass at most a scenario id. The methods differ in how they fail. Project, single
 * scenario and tag lookups log the error and return an empty Optional or list. Folder and scenario
 * listing throw MigrationException, so the caller stops.
 */
package io.github.torbeno.tom.cucumberstudio;

import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioFolder;
import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioProject;
import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioScenario;
import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioTag;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.retrofit.SimpleRetryInterceptor;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

public class CucumberStudioOperations {

    private final CucumberStudioConfig config;
    private final MigrationLogger logger;
    private final CucumberStudioClient api;

    public CucumberStudioOperations(CucumberStudioConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;

        // Every request carries the configured credentials through the auth interceptor, and
        // responses with status 429 (too many requests) pass through the retry interceptor; the
        // three timeouts are given in minutes in the config.
        var retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withAuthInterceptor(new CucumberStudioAuthInterceptor(config.getAccessToken(), config.getClient(), config.getUid()))
                .withInterceptors(new SimpleRetryInterceptor(429, 60))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));

        // Request logging and body logging are separate switches, so either can be turned on
        // alone.
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }

        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }

        // The client is created once here and shared by every method below.
        api = retrofitBuilder.built().create(CucumberStudioClient.class);
    }

    public boolean testConnection() throws Exception {
        try {
            // Fetches the configured project and throws the result away; any exception, whether
            // from sending the request or reading the response, counts as a failed connection and
            // returns false.
            var call = api.getProject(config.getProjectId());
            RetrofitUtils.doCall(call);
            return true;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    public Optional<CucumberStudioProject> getProject() {
        try {
            var call = api.getProject(config.getProjectId());
            return Optional.of(RetrofitUtils.doCall(call).getData());
        } catch (Exception e) {
            logger.error("Could not execute getProject request", e);
            return Optional.empty();
        }
    }

    public List<CucumberStudioFolder> getFolders() {
        try {
            var call = api.getFolders(config.getProjectId());
            return RetrofitUtils.doCall(call).getData();
        } catch (Exception e) {
            throw new MigrationException("Could not execute getFolders request", e);
        }
    }

    public List<CucumberStudioScenario> getScenarios() {
        try {
            var call = api.getScenarios(config.getProjectId());
            return RetrofitUtils.doCall(call).getData();
        } catch (Exception e) {
            throw new MigrationException("Could not execute getScenarios request", e);
        }
    }

    public Optional<CucumberStudioScenario> getScenario(String scenarioId) {
        try {
            var call = api.getScenario(config.getProjectId(), scenarioId);
            return Optional.of(RetrofitUtils.doCall(call).getData());
        } catch (Exception e) {
            logger.error("Could not execute getScenario request", e);
            return Optional.empty();
        }
    }

    public List<CucumberStudioTag> getScenarioTags(String scenarioId) {
        // Asks for the scenario with its tags in the included section of the response; only that
        // included section is returned, not the scenario itself.
        var withInclude = "tags";
        try {
            var call = api.getScenario(config.getProjectId(), scenarioId, withInclude);
            return RetrofitUtils.doCall(call).getIncluded();
        } catch (Exception e) {
            logger.error("Could not execute getScenarioTags request", e);
            // A failure yields an empty list, so the provider migrates the scenario without tags
            // rather than skipping it.
            return List.of();
        }
    }
}
