/*
 * Checks a migration config before Zephyr is used. It stops at the first missing setting with an
 * IllegalArgumentException naming that setting. Only when every setting is present does it open a
 * connection and test it.
 */
package io.github.torbeno.tom.zephyr;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class ZephyrValidator implements Validator {
    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        // This check must come first, because each later check reads through the Zephyr config.
        if (config.getZephyrConfig() == null) {
            throw new IllegalArgumentException("Zephyr configuration were not specified.");
        }
        // The isBlank checks reject null, empty and whitespace-only values alike.
        if (StringUtils.isBlank(config.getZephyrConfig().getEndpoint())) {
            throw new IllegalArgumentException("Zephyr endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getZephyrConfig().getUsername())) {
            throw new IllegalArgumentException("Zephyr username was not specified.");
        }
        if (StringUtils.isBlank(config.getZephyrConfig().getPassword())) {
            throw new IllegalArgumentException("Zephyr password was not specified.");
        }
        if (StringUtils.isBlank(config.getZephyrConfig().getProjectKey())) {
            throw new IllegalArgumentException("Zephyr project was not specified.");
        }
        if (StringUtils.isBlank(config.getZephyrConfig().getIssueType())) {
            throw new IllegalArgumentException("Zephyr test issue type name was not specified.");
        }

        // A connection is only tried once all settings are present. If the connection test returns
        // false, the same exception type is thrown as for a missing setting.
        var operations = new ZephyrOperations(config.getZephyrConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Zephyr. Check Zephyr connection settings");
        }
    }
}
