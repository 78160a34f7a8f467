/*
 * Checks that the TestIt settings are present, then that the endpoint and token are non-blank, and
 * finally makes a live connection test. The first failing check throws IllegalArgumentException
 * with a message naming the problem.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class TestItValidator implements Validator {
  @Override
  public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
    if (config.getTestItConfig() == null) {
      throw new IllegalArgumentException("TestIt configuration were not specified.");
    }
    if (StringUtils.isBlank(config.getTestItConfig().getEndpoint())) {
      throw new IllegalArgumentException("TestIt endpoint was not specified.");
    }
    if (StringUtils.isBlank(config.getTestItConfig().getToken())) {
      throw new IllegalArgumentException("TestIt token was not specified.");
    }
    // The connection test runs only after the field checks have passed, so the operations object
    // is never built from a missing configuration or a blank endpoint or token.
    TestItOperations operations = new TestItOperations(config.getTestItConfig(), logger);
    if (!operations.testConnection()) {
      throw new IllegalArgumentException("Cannot connect to TestIt. Check TestIt connection settings");
    }
  }
}
