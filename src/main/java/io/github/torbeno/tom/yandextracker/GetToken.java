/*
 * Loads a migration config from a JSON file, then checks connectivity to Tracker by fetching the
 * current user and one issue. The config path comes from the first argument or a built-in default,
 * and is read with a lenient Jackson mapper. The Tracker part of the config drives
 * YandexTrackerOperations, which builds the authenticated client before either request runs.
 */
package io.github.torbeno.tom.yandextracker;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.yandextracker.dto.YandexTrackerIssue;
import io.github.torbeno.tom.yandextracker.dto.YandexUser;

import java.io.File;
import java.io.IOException;

@SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
public class GetToken {

  public static void main(String[] args) throws IOException {
    // Only the first argument is used; any further arguments are ignored.
    var configPath = args.length > 0 ? args[0]
        : "/Users/user/Developer/work/YandexTracker/p-tracker-sa-20/yandex-tracker.json";
    var config = getConfig(configPath);

    var logger = new MigrationLogger(config.isDebug());

    logger.info("Try to connect YT with service account.");
    var operations = new YandexTrackerOperations(config.getYtConfig(), logger);
    logger.info("======================");
    logger.info("Try to get user info.");
    // getUser catches its own failures and returns null, so a failed lookup logs "User info: null"
    // and the run still continues.
    var user = operations.getUser();
    logger.info("User info: " + user);
    logger.info("======================");
    logger.info("Try to get issue info.");
    // findIssue has no catch of its own, so if it throws, the exception leaves main and "Success."
    // is never logged.
    var issue = operations.findIssue(config.getYtConfig().getIssueKey());
    logger.info("Issue info: " + issue);
    logger.info("======================");
    logger.info("Success.");
  }

  private static MigrationConfig getConfig(String path) throws IOException {
    var objectMapper = getObjectMapper();
    return objectMapper.readValue(new File(path), MigrationConfig.class);
  }

  private static JsonMapper getObjectMapper() {
    var objectMapper = new JsonMapper();
    // Unknown JSON properties are skipped, so a config file with extra keys still loads.
    objectMapper.configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // A JSON null for a primitive field leaves that field's Java default, such as false or 0,
    // instead of failing the load.
    objectMapper.configure(
        DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
    return objectMapper;
  }
}
