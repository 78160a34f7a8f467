/*
 * Checks CucumberStudio settings before a migration runs, throwing IllegalArgumentException at the
 * first problem found. The section must exist, and the endpoint, access token, client, uid and
 * project id must each be non-blank. Only after those pass does it build CucumberStudioOperations
 * from the same settings and try a real connection. The logger is used only by that operations
 * object.
 */
package io.github.torbeno.tom.cucumberstudio;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class CucumberStudioValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        // This check must come first, because every later check dereferences
        // getCucumberStudioConfig() and would otherwise throw NullPointerException.
        if (config.getCucumberStudioConfig() == null) {
            throw new IllegalArgumentException("Cucumber Studio configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getCucumberStudioConfig().getEndpoint())) {
            throw new IllegalArgumentException("Cucumber Studio endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getCucumberStudioConfig().getAccessToken())) {
            throw new IllegalArgumentException("Cucumber Studio AccessToken was not specified.");
        }
        if (StringUtils.isBlank(config.getCucumberStudioConfig().getClient())) {
            throw new IllegalArgumentException("CucumberStudio Client was not specified.");
        }
        if (StringUtils.isBlank(config.getCucumberStudioConfig().getUid())) {
            throw new IllegalArgumentException("CucumberStudio uid was not specified.");
        }
        if (StringUtils.isBlank(config.getCucumberStudioConfig().getProjectId())) {
            throw new IllegalArgumentException("CucumberStudio project id was not specified.");
        }

        // The live call runs last, so it is only attempted with complete credentials. A false
        // result is reported as a settings error rather than a network exception.
        var operations = new CucumberStudioOperations(config.getCucumberStudioConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to CucumberStudio. Check CucumberStudio connection settings");
        }
    }
}
