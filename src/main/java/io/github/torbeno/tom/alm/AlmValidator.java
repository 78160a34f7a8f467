/*
 * Checks that the Alm section of the migration config is present and complete, then proves the
 * settings work by opening a connection. Each missing item stops validation with an
 * IllegalArgumentException naming it; endpoint, username and password must be non-blank, while
 * domain and project need only be non-null.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class AlmValidator implements Validator {
    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        if (config.getAlmConfig() == null) {
            throw new IllegalArgumentException("Alm configuration were not specified.");
        }

        if (StringUtils.isBlank(config.getAlmConfig().getEndpoint())) {
            throw new IllegalArgumentException("Alm endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getAlmConfig().getUsername())) {
            throw new IllegalArgumentException("Alm username was not specified.");
        }
        if (StringUtils.isBlank(config.getAlmConfig().getPassword())) {
            throw new IllegalArgumentException("Alm password was not specified.");
        }
        if (config.getAlmConfig().getDomainName() == null) {
            throw new IllegalArgumentException("Alm domain was not specified.");
        }
        if (config.getAlmConfig().getProjectName() == null) {
            throw new IllegalArgumentException("Alm project was not specified.");
        }

        // The connection is only attempted after every field check passes, and a false result is
        // reported with the same exception type as the field checks.
        AlmOperations operations = new AlmOperations(config.getAlmConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Alm. Check Alm connection settings");
        }
    }
}
