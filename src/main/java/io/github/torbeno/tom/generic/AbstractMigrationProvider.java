/*
 * Base for migration providers that builds one Retrofit client from the Allure part of the config
 * and creates the four test-case and shared-step service proxies from it, which subclasses reach
 * through the protected getters. validate always runs an AllureValidator together with whatever
 * getValidators returns. The helper methods fill a TestCase's status, workflow and tags from
 * config and migration data, and updateTestCase sends the result. Subclasses supply getValidators
 * and migrate.
 */
package io.github.torbeno.tom.generic;

import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.validate.AllureValidator;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.generic.validate.ValidatorsChain;
import io.github.torbeno.tom.retrofit.ApiTokenAuthenticator;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.retrofit.TestOpsRetryInterceptor;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestTag;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.SharedStepService;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.MigrationUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public abstract class AbstractMigrationProvider
        implements MigrationProvider {

    private final MigrationConfig config;
    private final MigrationLogger logger;
    private final Retrofit retrofit;
    private final TestCaseService testCaseService;
    private final TestCaseScenarioService testCaseScenarioService;
    private final SharedStepService sharedStepService;
    private final SharedStepScenarioService sharedStepScenarioService;

    public AbstractMigrationProvider(MigrationConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;
        // Timeouts are configured in whole minutes and turned into Durations here, so a config
        // value of 2 gives a two-minute connect, write or read limit.
        var retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getAllureConfig().getEndpoint())
                .withAuthInterceptor(new ApiTokenAuthenticator(config.getAllureConfig().getToken()))
                .withSslTrustAll(config.getAllureConfig().getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getAllureConfig().getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getAllureConfig().getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getAllureConfig().getReadTimeoutInMin()))
        ;
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        // The retry interceptor is added only for a positive retry count; zero or a negative count
        // means no retries. The second argument is one second given in milliseconds, that is 1000.
        if (config.getAllureConfig().getRetryCount() > 0) {
            retrofitBuilder.withInterceptors(
                    new TestOpsRetryInterceptor(
                            config.getAllureConfig().getRetryCount(),
                            TimeUnit.SECONDS.toMillis(1)
                    )
            );
        }
        // Every service below is created from this one built client, so all of them share the same
        // endpoint, token, timeouts, logging and retry setting.
        this.retrofit = retrofitBuilder.built();
        this.testCaseService = this.retrofit.create(TestCaseService.class);
        this.testCaseScenarioService = this.retrofit.create(TestCaseScenarioService.class);
        this.sharedStepService = this.retrofit.create(SharedStepService.class);
        this.sharedStepScenarioService = this.retrofit.create(SharedStepScenarioService.class);
    }


    @Override
    public void validate() throws Exception {
        logger.debug("Validating the migration parameters...");
        var validator = new ValidatorsChain();
        // AllureValidator is added ahead of the subclass validators, so the Allure settings are
        // checked on every provider.
        validator.add(new AllureValidator());
        getValidators().forEach(validator::add);
        validator.validate(config, logger);
        logger.debug("Parameters are valid.");
    }

    /**
     * Extra checks for the concrete provider; the list must not be null, because validate calls
     * forEach on it.
     */
    protected abstract List<Validator> getValidators();


    /**
     * Status and workflow are looked up on the server; if a lookup finds nothing, the test case
     * keeps its current value for that field. When both are found, the object and its id are set
     * together.
     */
    protected void setWorkflowAndStatus(
            Status status,
            Long maybeWorkflowId,
            TestCase testCase
    ) {
        // A null workflow id falls back to the configured default, so a caller without a
        // source-specific workflow can pass null.
        final Long workflowId = Objects.nonNull(maybeWorkflowId)
                ? maybeWorkflowId
                : getConfig().getAllureConfig().getWorkflowId();

        MigrationUtils
                .findStatus(
                        getRetrofit(),
                        getLogger(),
                        status == null
                                ? Constants.DRAFT
                                : status.getName()
                )
                .ifPresent(
                        s -> {
                            testCase.setStatus(s);
                            testCase.setStatusId(s.getId());
                        }
                );
        MigrationUtils
                .findWorkflow(
                        getRetrofit(),
                        getLogger(),
                        workflowId
                )
                .ifPresent(
                        w -> {
                            testCase.setWorkflow(w);
                            testCase.setWorkflowId(w.getId());
                        }
                );
    }

    /**
     * The whole test case is sent under its own id, so the id must already be set, for example by
     * an earlier create call.
     */
    protected void updateTestCase(TestCase testCase) throws Exception {
        RetrofitUtils.doCall(getTestCaseService().update(testCase.getId(), testCase));
    }

    /**
     * Tags are collected in a fixed order: the migration tag, then the source tags, then the
     * additional tag. Duplicates are not removed. If none of these apply, the test case gets an
     * empty list.
     */
    protected void createTags(
            final TestCaseMigration testCaseMigration,
            final TestCase testCase
    ) throws IOException {
        final var tags = new ArrayList<TestTag>();
        if (getConfig().isWithMigrationTag()) {
            // The migration tag is built from the configured prefix and the source test case id,
            // so the migrated case can be traced back to its source.
            tags.add(
                    new TestTag()
                            .setName(
                                    MigrationUtils.migrationTag(
                                            getConfig().getAllureConfig().getMigrationTagPrefix(),
                                            testCaseMigration.getId()
                                    )
                            )
            );
        }
        if (CollectionUtils.isNotEmpty(testCaseMigration.getTags())) {
            testCaseMigration.getTags().stream()
                    .map(label -> new TestTag().setName(label))
                    .forEach(tags::add);
        }
        // A null or blank additional tag is skipped rather than added as an empty tag.
        if (StringUtils.isNotBlank(getConfig().getAllureConfig().getAdditionalTag())) {
            tags.add(new TestTag().setName(getConfig().getAllureConfig().getAdditionalTag()));
        }
        // This replaces, rather than extends, any tags already on the test case.
        testCase.setTags(tags);
    }

    protected MigrationConfig getConfig() {
        return config;
    }

    protected MigrationLogger getLogger() {
        return logger;
    }

    protected Retrofit getRetrofit() {
        return retrofit;
    }


    protected TestCaseService getTestCaseService() {
        return testCaseService;
    }

    protected TestCaseScenarioService getTestCaseScenarioService() {
        return testCaseScenarioService;
    }

    protected SharedStepService getSharedStepService() {
        return sharedStepService;
    }

    protected SharedStepScenarioService getSharedStepScenarioService() {
        return sharedStepScenarioService;
    }

}
