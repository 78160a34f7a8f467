/*
 * Command-line entry point that reads a JSON migration configuration from the single path
 * argument, builds the provider that matches the configured type, and runs it through validate,
 * beforeMigration, migrate and afterMigration in that order. The static logger is created from the
 * config's debug flag as soon as the config is read, and is then handed to each provider
 * constructor, so it has to exist before resolveMigrationType runs. Any throwable is logged and
 * ends the process with exit status 1; a completed run exits with 0.
 */
package io.github.torbeno.tom;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.github.torbeno.tom.alm.AlmProvider;
import io.github.torbeno.tom.almjson.AlmJsonProvider;
import io.github.torbeno.tom.azure.AzureProvider;
import io.github.torbeno.tom.cucumberstudio.CucumberStudioProvider;
import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.MigrationProvider;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.Type;
import io.github.torbeno.tom.qase.QaseProvider;
import io.github.torbeno.tom.qasejson.QaseJsonProvider;
import io.github.torbeno.tom.rtmcloud.RtmCloudProvider;
import io.github.torbeno.tom.targetprocesscsv.TargetProcessCsvProvider;
import io.github.torbeno.tom.testit.TestItProvider;
import io.github.torbeno.tom.testitcsv.TestItCsvProvider;
import io.github.torbeno.tom.testlinkxml.TestLinkXmlProvider;
import io.github.torbeno.tom.testops.TestOpsProvider;
import io.github.torbeno.tom.testrail.TestRailProvider;
import io.github.torbeno.tom.testrailxml.TestRailXmlProvider;
import io.github.torbeno.tom.tm4j.Tm4jProvider;
import io.github.torbeno.tom.tm4jcloud.Tm4jCloudProvider;
import io.github.torbeno.tom.xray.XrayProvider;
import io.github.torbeno.tom.xraycloud.XrayCloudProvider;
import io.github.torbeno.tom.zephyr.ZephyrProvider;
import io.github.torbeno.tom.zephyrcloud.ZephyrCloudProvider;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TestOpsMigration {

    private static final Logger log = LoggerFactory.getLogger(TestOpsMigration.class);

    /**
     * Stays null until the config has been read, so a failure in argument validation or config
     * parsing reaches the catch block with no logger.
     */
    private static MigrationLogger logger;

    /**
     * Throwing here blocks instances even when the private constructor is reached through
     * reflection.
     */
    private TestOpsMigration() {
        throw new IllegalStateException("Do not instance");
    }

    public static void main(String[] args) {
        // Process exit code: it stays 0 unless the catch block sets it to 1.
        int status = 0;
        try {
            validateArgs(args);
            String configPath = args[0];
            MigrationConfig config = getConfig(configPath);
            // Must be assigned before getMigrationProvider, because every provider constructor
            // receives this static field.
            logger = new MigrationLogger(config.isDebug());
            logger.info("Migration was started.");
            MigrationProvider provider = getMigrationProvider(config);
            // The provider is validated before any migration work starts, and afterMigration runs
            // only when migrate returns without throwing.
            provider.validate();
            provider.beforeMigration();
            provider.migrate();
            provider.afterMigration();
            logger.info("Migration was finished.");

        } catch (Throwable e) {
            // Falls back to a debug-enabled logger when the failure came before the logger was
            // built. orElse builds the fallback eagerly, but it is only used when logger is null.
            logger = Optional.ofNullable(logger)
                    .orElse(new MigrationLogger(true));
            logger.error("ERROR: ", e);
            status = 1;
        } finally {
            // Runs on both paths, so the JVM always ends here with the computed status and nothing
            // after main runs.
            System.exit(status);
        }
    }

    /**
     * A missing type in the config becomes an IllegalArgumentException with a readable message,
     * instead of a NullPointerException from switching on null.
     */
    private static MigrationProvider getMigrationProvider(MigrationConfig config) {
        return Optional.ofNullable(config.getType())
                .map(type -> resolveMigrationType(config, type))
                .orElseThrow(() -> new IllegalArgumentException("Migration type was not specified."));
    }

    /**
     * Each supported Type constant maps to exactly one provider class, and all of them are built
     * with the same config and the shared logger.
     */
    private static MigrationProvider resolveMigrationType(MigrationConfig config, Type type) {
        AbstractMigrationProvider provider;

        switch (type) {
            case ALM:
                provider = new AlmProvider(config, logger);
                break;
            case ALM_JSON:
                provider = new AlmJsonProvider(config, logger);
                break;
            case AZURE:
                provider = new AzureProvider(config, logger);
                break;
            case ZEPHYR:
                provider = new ZephyrProvider(config, logger);
                break;
            case ZEPHYR_CLOUD:
                provider = new ZephyrCloudProvider(config, logger);
                break;
            case TEST_RAIL:
                provider = new TestRailProvider(config, logger);
                break;
            case TEST_RAIL_XML:
                provider = new TestRailXmlProvider(config, logger);
                break;
            case TM4J:
                provider = new Tm4jProvider(config, logger);
                break;
            case TM4J_CLOUD:
                provider = new Tm4jCloudProvider(config, logger);
                break;
            case RTM_CLOUD:
                provider = new RtmCloudProvider(config, logger);
                break;
            case TESTOPS:
                provider = new TestOpsProvider(config, logger);
                break;
            case TEST_IT:
                provider = new TestItProvider(config, logger);
                break;
            case XRAY:
                provider = new XrayProvider(config, logger);
                break;
            case XRAY_CLOUD:
                provider = new XrayCloudProvider(config, logger);
                break;
            case TESTLINK_XML:
                provider = new TestLinkXmlProvider(config, logger);
                break;
            case QASE:
                provider = new QaseProvider(config, logger);
                break;
            case QASE_JSON:
                provider = new QaseJsonProvider(config, logger);
                break;
            case TARGET_PROCESS_CSV:
                provider = new TargetProcessCsvProvider(config, logger);
                break;
            case CUCUMBER_STUDIO:
                provider = new CucumberStudioProvider(config, logger);
                break;
            case TEST_IT_CSV:
                provider = new TestItCsvProvider(config, logger);
                break;
            // Reached by any Type constant that has no case above, so adding a new type also needs
            // a case here.
            default:
                throw new IllegalArgumentException(String.format("Unknown migration type %s", type));
        }
        return provider;
    }

    /**
     * Relative paths resolve against the working directory. A missing or malformed file throws
     * IOException, which main turns into exit status 1.
     */
    private static MigrationConfig getConfig(String path) throws IOException {
        return getObjectMapper().readValue(new File(path), MigrationConfig.class);
    }

    /**
     * A new mapper is built on every call. Unknown JSON properties are ignored, and JSON nulls for
     * primitive fields become their default values (0 or false) instead of failing.
     */
    private static JsonMapper getObjectMapper() {
        JsonMapper objectMapper = new JsonMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        return objectMapper;
    }

    /**
     * Exactly one argument is accepted. A null or empty array, or two or more arguments, throw
     * before any config is read.
     */
    private static void validateArgs(String... args) {
        if (ArrayUtils.isEmpty(args) || args.length != 1) {
            throw new IllegalArgumentException("The configuration file cannot be found. " +
                    "Please provide the absolute file's path with the migration configuration.");
        }
    }
}
