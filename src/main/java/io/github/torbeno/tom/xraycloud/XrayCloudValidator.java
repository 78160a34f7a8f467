/*
 * Checks a migration configuration before an Xray cloud run and throws IllegalArgumentException at
 * the first problem. The Xray cloud section must exist with an endpoint, client id and client
 * secret, and a token must be obtained with them. Only after that is the Jira section checked for
 * endpoint, username and password, and a live connection tried. Because each check throws at once,
 * a config with several gaps reports only the first one per run.
 */
package io.github.torbeno.tom.xraycloud;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.jira.JiraOperations;

import org.apache.commons.lang3.StringUtils;

public final class XrayCloudValidator implements Validator {
    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        if (config.getXrayCloudConfig() == null) {
            throw new IllegalArgumentException("Xray cloud configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getXrayCloudConfig().getEndpoint())) {
            throw new IllegalArgumentException("Xray cloud endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getXrayCloudConfig().getClientId())) {
            throw new IllegalArgumentException("Xray cloud client id was not specified.");
        }
        if (StringUtils.isBlank(config.getXrayCloudConfig().getClientSecret())) {
            throw new IllegalArgumentException("Xray cloud client secret was not specified.");
        }
        // A token request is made with the three Xray values just checked; a null token is
        // reported as a connection failure, before any Jira setting is looked at.
        if (new XrayCloudAuthInterceptor(config.getXrayCloudConfig().getEndpoint(), config.getXrayCloudConfig().getClientId(),
                config.getXrayCloudConfig().getClientSecret()).getAuthToken() == null) {
            throw new IllegalArgumentException("Cannot connect to Xray cloud. Check Xray cloud connection settings");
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
        // Only a false result from testConnection is turned into a message here; anything thrown
        // propagates to the caller through the throws clause.
        JiraOperations jiraOperations = new JiraOperations(config.getJiraConfig(), logger);
        if (!jiraOperations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to jira. Check Jira connection settings");
        }
    }
}
