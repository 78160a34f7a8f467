/*
 * Checks the Xray section of a migration configuration before it is used, failing with an
 * IllegalArgumentException at the first missing value. Checks run in a fixed order, and the
 * connection test is reached only after every required field is present.
 */
package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class XrayValidator implements Validator {
    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        // Must come first, since every later check dereferences getXrayConfig().
        if (config.getXrayConfig() == null) {
            throw new IllegalArgumentException("Xray configuration were not specified.");
        }

        // isBlank counts null, an empty string and whitespace-only text such as "  " as missing.
        if (StringUtils.isBlank(config.getXrayConfig().getEndpoint())) {
            throw new IllegalArgumentException("Xray endpoint was not specified.");
        }

        if (StringUtils.isBlank(config.getXrayConfig().getUsername())) {
            throw new IllegalArgumentException("Xray username was not specified.");
        }

        if (StringUtils.isBlank(config.getXrayConfig().getPassword())) {
            throw new IllegalArgumentException("Xray password was not specified.");
        }

        if (StringUtils.isBlank(config.getXrayConfig().getProjectKey())) {
            throw new IllegalArgumentException("Xray project was not specified.");
        }

        if (StringUtils.isBlank(config.getXrayConfig().getIssueType())) {
            throw new IllegalArgumentException("Xray test issue type name was not specified.");
        }

        XrayOperations operations = new XrayOperations(config.getXrayConfig(), logger);
        // A false result becomes an exception, while exceptions thrown inside testConnection
        // propagate unchanged through the throws clause.
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Xray. Check Xray connection settings");
        }
    }
}
