/*
 * Checks that the migration config has a Jira section with a non-blank username, password and
 * project key, then tests a live connection. The first failing check throws an
 * IllegalArgumentException carrying its message.
 */
package io.github.torbeno.tom.jira;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class JiraValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        if (config.getJiraConfig() == null) {
            throw new IllegalArgumentException("Jira configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getUsername())) {
            throw new IllegalArgumentException("Jira username (email) was not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getPassword())) {
            throw new IllegalArgumentException("Jira password or api token was not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getProjectKey())) {
            throw new IllegalArgumentException("Jira project key was not specified.");
        }

        // The field checks run first, so a connection is only tried once credentials are present;
        // a false result from testConnection becomes an IllegalArgumentException.
        var operations = new JiraOperations(config.getJiraConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to jira. Check jira connection settings");
        }
    }

}
