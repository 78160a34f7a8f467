/*
 * Checks the migration config before a Zephyr cloud migration and stops at the first problem with
 * an IllegalArgumentException. Zephyr cloud settings are checked first: the section must exist and
 * the access key, secret key, account id and project key must be non-blank. Then a live Zephyr
 * connection is tested. The Jira section, endpoint, username and password are checked after that,
 * followed by a live Jira connection test.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.jira.JiraOperations;

import org.apache.commons.lang3.StringUtils;

public final class ZephyrCloudValidator implements Validator {
    @Override
    @SuppressWarnings("PMD.CyclomaticComplexity")
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        if (config.getZephyrCloudConfig() == null) {
            throw new IllegalArgumentException("Zephyr cloud configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getZephyrCloudConfig().getAccessKey())) {
            throw new IllegalArgumentException("Zephyr cloud access key was not specified.");
        }
        if (StringUtils.isBlank(config.getZephyrCloudConfig().getSecretKey())) {
            throw new IllegalArgumentException("Zephyr cloud secret key was not specified.");
        }
        if (StringUtils.isBlank(config.getZephyrCloudConfig().getAccountId())) {
            throw new IllegalArgumentException("Zephyr cloud account id was not specified.");
        }
        if (StringUtils.isBlank(config.getZephyrCloudConfig().getProjectKey())) {
            throw new IllegalArgumentException("Zephyr cloud project id was not specified.");
        }
        // The Jira config is passed in here before its own null and blank checks below, so Zephyr
        // settings and connectivity are always checked first.
        ZephyrCloudOperations operations = new ZephyrCloudOperations(config.getZephyrCloudConfig(), config.getJiraConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Zephyr cloud. Check Zephyr connection settings");
        }

        if (config.getJiraConfig() == null) {
            throw new IllegalArgumentException("Jira configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getEndpoint())) {
            throw new IllegalArgumentException("Jira endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getUsername())) {
            throw new IllegalArgumentException("Jira username was not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getPassword())) {
            throw new IllegalArgumentException("Jira password was not specified.");
        }
        // Reached only when every field above is non-blank. A failed connection test is reported
        // with the same exception type as a missing field.
        JiraOperations jiraOperations = new JiraOperations(config.getJiraConfig(), logger);
        if (!jiraOperations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to jira. Check Jira connection settings");
        }
    }
}
