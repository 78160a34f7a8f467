/*
 * Checks the TestRail part of a migration config, throwing IllegalArgumentException at the first
 * required setting that is missing. The checks run in order: the section itself, then endpoint,
 * username, password and project id. A live connection test runs last.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class TestRailValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        if (config.getTestrailConfig() == null) {
            throw new IllegalArgumentException("Testrail configuration were not specified.");
        }
        // isBlank counts null, empty and whitespace-only values as missing, so "  " fails here.
        if (StringUtils.isBlank(config.getTestrailConfig().getEndpoint())) {
            throw new IllegalArgumentException("Testrail endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getTestrailConfig().getUsername())) {
            throw new IllegalArgumentException("Testrail username was not specified.");
        }
        if (StringUtils.isBlank(config.getTestrailConfig().getPassword())) {
            throw new IllegalArgumentException("Testrail password was not specified.");
        }
        // The project id is only checked for null, with no range check.
        if (config.getTestrailConfig().getProjectId() == null) {
            throw new IllegalArgumentException("Testrail project was not specified.");
        }

        // Runs only after every field check has passed, so the connection test never sees a
        // missing setting.
        TestRailOperations operations = new TestRailOperations(config.getTestrailConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Testrail. Check Testrail connection settings");
        }
    }
}
