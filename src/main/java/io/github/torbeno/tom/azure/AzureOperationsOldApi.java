/*
 * Subclass of AzureOperations that keeps all of its public methods and error handling but sends
 * each request to the old test API routes, with api-version 5.0. Every protected factory is
 * overridden, so no request uses the new routes. Test case ids come from each entry's testCase
 * rather than its workItem, and work item and attachment reads pass only the organization, without
 * the project.
 */
package io.github.torbeno.tom.azure;

import io.github.torbeno.tom.azure.dto.AzureTestCase;
import io.github.torbeno.tom.azure.dto.AzureTestCases;
import io.github.torbeno.tom.azure.dto.AzureTestPlans;
import io.github.torbeno.tom.azure.dto.AzureTestSuites;
import io.github.torbeno.tom.azure.dto.AzureWorkItem;
import io.github.torbeno.tom.generic.MigrationLogger;

import okhttp3.ResponseBody;

import retrofit2.Call;

/** The same calls through the old test API of Azure DevOps Server (azureConfig.oldApi). */
public class AzureOperationsOldApi extends AzureOperations {
    /**
     * Returned by the overridden apiVersion, so every request, whether inherited or overridden, is
     * sent with this version.
     */
    private static final String API_VERSION = "5.0";

    public AzureOperationsOldApi(AzureConfig config, MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected String apiVersion() {
        return API_VERSION;
    }

    @Override
    protected Call<AzureTestPlans> testPlansCall() {
        return api.getTestPlansOldApi(config.getOrganizationName(), config.getProjectName(), apiVersion());
    }

    @Override
    protected Call<AzureTestSuites> testSuitesCall(Integer planId) {
        return api.getTestSuitesOldApi(config.getOrganizationName(), config.getProjectName(), planId, false, apiVersion());
    }

    @Override
    protected Call<AzureTestCases> testCasesCall(Integer planId, Integer suiteId) {
        return api.getTestCasesOldApi(config.getOrganizationName(), config.getProjectName(), planId, suiteId, apiVersion());
    }

    @Override
    protected Integer testCaseId(AzureTestCase testCase) {
        // Reads the id from the testCase object of each entry, where the base class reads
        // workItem.
        return testCase.getTestCase().getId();
    }

    @Override
    protected Call<AzureWorkItem> workItemCall(Integer id) {
        return api.getWorkItemOldApi(config.getOrganizationName(), id, apiVersion(), EXPAND_RELATIONS);
    }

    @Override
    protected Call<ResponseBody> attachmentCall(String id) {
        return api.getAttachmentOldApi(config.getOrganizationName(), id, apiVersion());
    }
}
