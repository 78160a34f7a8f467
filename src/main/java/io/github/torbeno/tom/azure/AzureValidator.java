/*
 * Checks Azure settings before migration and rejects the first problem with an
 * IllegalArgumentException whose message names it. The section itself is checked first, then the
 * endpoint, username, access token, organization and project, each of which must be non-blank.
 * Only after all of these pass does it build an operations client and test a live connection, so
 * no network call is made with incomplete settings.
 */
package io.github.torbeno.tom.azure;

import io.github.torbeno.tom.azure.util.AzureUtils;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class AzureValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        if (config.getAzureConfig() == null) {
            throw new IllegalArgumentException("Azure configuration were not specified.");
        }
        // StringUtils.isBlank treats null, empty and whitespace-only values alike as missing.
        if (StringUtils.isBlank(config.getAzureConfig().getEndpoint()))  {
            throw new IllegalArgumentException("Azure endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getAzureConfig().getUsername()))  {
            throw new IllegalArgumentException("Azure username was not specified.");
        }
        if (StringUtils.isBlank(config.getAzureConfig().getPassword()))  {
            throw new IllegalArgumentException("Azure Personal Access Tokens was not specified.");
        }
        if (StringUtils.isBlank(config.getAzureConfig().getOrganizationName()))  {
            throw new IllegalArgumentException("Azure organization name was not specified.");
        }
        if (StringUtils.isBlank(config.getAzureConfig().getProjectName()))  {
            throw new IllegalArgumentException("Azure project name was not specified.");
        }
        // The old-API client is chosen when AzureUtils.isOldApi says so, and the connection test
        // then runs through that chosen client.
        AzureOperations operations = AzureUtils.isOldApi(config.getAzureConfig())
                ? new AzureOperationsOldApi(config.getAzureConfig(), logger)
                : new AzureOperations(config.getAzureConfig(), logger);
        // A failed connection test raises the same exception type as a missing field.
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Azure. Check Azure connection settings");
        }
    }
}
