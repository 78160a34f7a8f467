/*
 * Checks that the TestOps section of a migration config can be used before any migration runs.
 * Required settings are tested in order, and the first one that is missing or blank raises
 * IllegalArgumentException. An HTTP client is then built from the configured endpoint, token, TLS,
 * timeout, logging and retry settings. One account request is sent through RetrofitUtils.doCall,
 * so the endpoint and token are exercised against the server.
 */
package io.github.torbeno.tom.testops;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.retrofit.ApiTokenAuthenticator;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.retrofit.TestOpsRetryInterceptor;
import io.github.torbeno.tom.testops.services.AccountService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public final class TestOpsValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        // This null check must come first because every later check dereferences
        // getTestopsConfig().
        if (config.getTestopsConfig() == null) {
            throw new IllegalArgumentException("TestOps configuration were not specified.");
        }

        if (StringUtils.isBlank(config.getTestopsConfig().getEndpoint())) {
            throw new IllegalArgumentException("TestOps endpoint was not specified.");
        }

        if (StringUtils.isBlank(config.getTestopsConfig().getToken())) {
            throw new IllegalArgumentException("TestOps token was not specified.");
        }

        if (config.getTestopsConfig().getProjectId() == null) {
            throw new IllegalArgumentException("TestOps projectId was not specified.");
        }

        // Timeouts are configured in whole minutes; for example, a value of 3 becomes
        // Duration.ofMinutes(3), which is 180 seconds.
        RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getTestopsConfig().getEndpoint())
                .withAuthInterceptor(new ApiTokenAuthenticator(config.getTestopsConfig().getToken()))
                .withSslTrustAll(config.getTestopsConfig().getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getTestopsConfig().getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getTestopsConfig().getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getTestopsConfig().getReadTimeoutInMin()));
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        // Retries are added only for a positive count, and zero or a negative count leaves them
        // off; the delay argument TimeUnit.SECONDS.toMillis(1) equals 1000 milliseconds.
        if (config.getTestopsConfig().getRetryCount() > 0) {
            retrofitBuilder.withInterceptors(
                    new TestOpsRetryInterceptor(config.getTestopsConfig().getRetryCount(), TimeUnit.SECONDS.toMillis(1))
            );
        }

        logger.debug(
                String.format("Execute validation request with endpoint [%s]", config.getTestopsConfig().getEndpoint())
        );

        // The client is built after all options have been applied. The account request does not
        // use projectId, so that value is checked for presence only.
        AccountService accountService = retrofitBuilder.built().create(AccountService.class);
        RetrofitUtils.doCall(accountService.getAccount());
    }

}
