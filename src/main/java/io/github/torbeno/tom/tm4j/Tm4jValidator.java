/*
 * Checks a migration config before a Tm4j run. The Tm4j section must exist, and its endpoint,
 * username, password and project key must all be non-blank, checked in that order. The first
 * missing one throws an IllegalArgumentException naming it.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class Tm4jValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        if (config.getTm4jConfig() == null) {
            throw new IllegalArgumentException("Tm4j configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getTm4jConfig().getEndpoint())) {
            throw new IllegalArgumentException("Tm4j endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getTm4jConfig().getUsername())) {
            throw new IllegalArgumentException("Tm4j username was not specified.");
        }
        if (StringUtils.isBlank(config.getTm4jConfig().getPassword())) {
            throw new IllegalArgumentException("Tm4j password was not specified.");
        }
        if (StringUtils.isBlank(config.getTm4jConfig().getProjectKey())) {
            throw new IllegalArgumentException("Tm4j project was not specified.");
        }

        // The connection is tried only after every field is present, so an incomplete config fails
        // without any network call, and a failed test throws as well.
        Tm4jOperations operations = new Tm4jOperations(config.getTm4jConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Tm4j. Check Tm4j connection settings");
        }
    }
}
