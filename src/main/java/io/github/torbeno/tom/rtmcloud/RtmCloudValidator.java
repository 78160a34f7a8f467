/*
 * Validates the Rtm cloud section of a migration config: the section and its endpoint, username,
 * password and project key must be present and non-blank, and a test connection with them must
 * succeed.
 */
package io.github.torbeno.tom.rtmcloud;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class RtmCloudValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        // Stopping here on a missing section keeps the getter calls below from running on null.
        if (config.getRtmCloudConfig() == null) {
            throw new IllegalArgumentException("Rtm cloud configuration were not specified.");
        } else {
            // isBlank rejects null, empty and whitespace-only values; the checks run in order, so
            // only the first missing field is reported.
            if (StringUtils.isBlank(config.getRtmCloudConfig().getEndpoint())) {
                throw new IllegalArgumentException("Rtm cloud endpoint was not specified.");
            }
            if (StringUtils.isBlank(config.getRtmCloudConfig().getUsername())) {
                throw new IllegalArgumentException("Rtm cloud username was not specified.");
            }
            if (StringUtils.isBlank(config.getRtmCloudConfig().getPassword())) {
                throw new IllegalArgumentException("Rtm cloud password was not specified.");
            }
            if (StringUtils.isBlank(config.getRtmCloudConfig().getProjectKey())) {
                throw new IllegalArgumentException("Rtm cloud project key was not specified.");
            }
        }
        final RtmCloudOperations operations = new RtmCloudOperations(config.getRtmCloudConfig(), logger);
        // Reached only once every field has passed, so no connection is tried with blank settings.
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to rtm cloud. Check rtm cloud connection settings");
        }
    }
}
