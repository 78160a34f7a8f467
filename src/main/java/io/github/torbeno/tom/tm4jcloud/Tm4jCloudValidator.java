/*
 * Checks the TM4J cloud settings before a migration: the section must exist and the token and
 * project key must be non-blank. Only then is a live connection tested. The first failed check
 * throws IllegalArgumentException with its message, so the later checks never run.
 */
package io.github.torbeno.tom.tm4jcloud;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class Tm4jCloudValidator implements Validator {

  @Override
  public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
    if (config.getTm4jCloudConfig() == null) {
      throw new IllegalArgumentException("Tm4j cloud configuration were not specified.");
    }
    if (StringUtils.isBlank(config.getTm4jCloudConfig().getToken())) {
      throw new IllegalArgumentException("Tm4j cloud token was not specified.");
    }
    if (StringUtils.isBlank(config.getTm4jCloudConfig().getProjectKey())) {
      throw new IllegalArgumentException("Tm4j cloud project was not specified.");
    }
    Tm4jCloudOperations operations = new Tm4jCloudOperations(config.getTm4jCloudConfig(), logger);
    if (!operations.testConnection()) {
      throw new IllegalArgumentException(
          "Cannot connect to tmf4 cloud. Check tm4j cloud connection settings");
    }
  }
}
