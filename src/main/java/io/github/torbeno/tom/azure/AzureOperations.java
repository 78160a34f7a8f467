/*
 * Wraps the Retrofit AzureClient with one public method for each read: connection test, test
 * plans, the suites of a plan, the test case ids of a suite, a work item with its relations, and
 * raw attachment bytes. Each public method builds its request through a protected factory method
 * and runs it with RetrofitUtils.doCall. On any exception it logs the error and returns an empty
 * value instead of throwing: false, an empty list, an empty Optional or an empty byte array.
 * Subclasses change the API routes and version by overriding the protected factories and
 * apiVersion, so the public methods and their error handling are shared.
 */
package io.github.torbeno.tom.azure;

import io.github.torbeno.tom.azure.dto.AzureTestCase;
import io.github.torbeno.tom.azure.dto.AzureTestCases;
import io.github.torbeno.tom.azure.dto.AzureTestPlan;
import io.github.torbeno.tom.azure.dto.AzureTestPlans;
import io.github.torbeno.tom.azure.dto.AzureTestSuite;
import io.github.torbeno.tom.azure.dto.AzureTestSuites;
import io.github.torbeno.tom.azure.dto.AzureWorkItem;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.retrofit.ClientBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.util.ConvertUtils;

import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.ArrayUtils;

import retrofit2.Call;

/** Azure DevOps Services calls (the testplan API); the Basic auth password is a personal access token. */
public class AzureOperations {
    /**
     * Reaches each call only through apiVersion(); the old-API subclass overrides that method,
     * because a private constant cannot be overridden.
     */
    private static final String API_VERSION = "7.1";
    /**
     * Expand value for work item reads, so the response carries relations, which the provider
     * filters for attached files.
     */
    protected static final String EXPAND_RELATIONS = "relations";

    protected final AzureConfig config;
    protected final MigrationLogger logger;
    protected final AzureClient api;

    public AzureOperations(AzureConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;
        // The client is built once, in the constructor, from this same config; the anonymous
        // ClientBuilder only names the interface for Retrofit to create.
        this.api = new ClientBuilder<AzureClient>() {
            @Override
            public AzureClient build(IntegrationConfig integrationConfig) {
                return getRetrofit(integrationConfig).create(AzureClient.class);
            }
        }.build(config);
    }

    protected String apiVersion() {
        return API_VERSION;
    }

    /**
     * True only when the project read returns a non-null body; any exception is logged and gives
     * false.
     */
    public boolean testConnection() {
        try {
            return RetrofitUtils.doCall(api.getProject(config.getOrganizationName(), config.getProjectName(), apiVersion())) != null;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    public List<AzureTestPlan> getTestPlans() {
        try {
            // doCall with a mapper pulls the value list out of the wrapper. On failure an empty
            // list comes back, so the migration simply finds no plans.
            return RetrofitUtils.doCall(testPlansCall(), AzureTestPlans::getValue);
        } catch (Exception e) {
            logger.error("Could not execute getTestPlans request", e);
            return List.of();
        }
    }

    public List<AzureTestSuite> getTestSuites(Integer planId) {
        try {
            // Goes through testSuitesCall, so the subclass's route and version apply.
            return RetrofitUtils.doCall(testSuitesCall(planId), AzureTestSuites::getValue);
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestSuites request for plan: %d", planId), e);
            return List.of();
        }
    }

    public List<Integer> getTestCaseIds(Integer planId, Integer suiteId) {
        try {
            // Maps each returned entry to a work item id through testCaseId, which differs between
            // the two APIs; for example, entries with ids 5 and 9 give [5, 9].
            return ConvertUtils.convertList(
                    RetrofitUtils.doCall(testCasesCall(planId, suiteId), AzureTestCases::getValue), this::testCaseId);
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestCases request for suite: %d", suiteId), e);
            return List.of();
        }
    }

    public Optional<AzureWorkItem> getWorkItem(Integer id) {
        try {
            // ofNullable also turns a null body into an empty Optional, so callers see empty both
            // on error and when there is no content.
            return Optional.ofNullable(RetrofitUtils.doCall(workItemCall(id)));
        } catch (Exception e) {
            logger.error(String.format("Could not execute getWorkItem request for id: %d", id), e);
            return Optional.empty();
        }
    }

    public byte[] getAttachmentContent(String id) {
        // try-with-resources closes the body after its bytes are read. A null body throws on
        // bytes() and ends in the catch, so a zero-length result stands for every failure.
        try (ResponseBody response = RetrofitUtils.doCall(attachmentCall(id))) {
            return response.bytes();
        } catch (Exception e) {
            logger.error(String.format("Could not execute getAttachment request for id: %s", id), e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }

    protected Call<AzureTestPlans> testPlansCall() {
        return api.getTestPlans(config.getOrganizationName(), config.getProjectName(), apiVersion());
    }

    protected Call<AzureTestSuites> testSuitesCall(Integer planId) {
        return api.getTestSuites(config.getOrganizationName(), config.getProjectName(), planId, false, apiVersion());
    }

    protected Call<AzureTestCases> testCasesCall(Integer planId, Integer suiteId) {
        return api.getTestCases(config.getOrganizationName(), config.getProjectName(), planId, suiteId, apiVersion());
    }

    /**
     * New API: the id sits in the workItem object of each test case entry.
     */
    protected Integer testCaseId(AzureTestCase testCase) {
        return testCase.getWorkItem().getId();
    }

    protected Call<AzureWorkItem> workItemCall(Integer id) {
        // Organization and project both go into the request; the old-API override passes only the
        // organization.
        return api.getWorkItem(config.getOrganizationName(), config.getProjectName(), id, apiVersion(), EXPAND_RELATIONS);
    }

    protected Call<ResponseBody> attachmentCall(String id) {
        return api.getAttachment(config.getOrganizationName(), config.getProjectName(), id, apiVersion());
    }
}
