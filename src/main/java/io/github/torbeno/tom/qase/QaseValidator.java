/*
 * Checks the Qase connection settings before a migration: the section must exist, endpoint and
 * token must be non-blank, and a live connection test must pass. Each failure throws an
 * IllegalArgumentException whose message names the problem.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class QaseValidator implements Validator {
    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        if (config.getQaseConfig() == null) {
            throw new IllegalArgumentException("Qase configuration were not specified.");
        }

        if (StringUtils.isBlank(config.getQaseConfig().getEndpoint())) {
            throw new IllegalArgumentException("Qase endpoint was not specified.");
        }

        if (StringUtils.isBlank(config.getQaseConfig().getToken())) {
            throw new IllegalArgumentException("Qase token was not specified.");
        }

        // The connection test runs only after the field checks pass, so a blank endpoint or token
        // is reported without a network call.
        QaseOperations operations = new QaseOperations(config.getQaseConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Qase. Check Qase connection settings");
        }
    }
}
