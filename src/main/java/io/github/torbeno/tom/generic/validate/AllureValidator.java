/*
 * Checks that the Allure section of the migration config is present and complete, then proves the
 * endpoint and token work by building an HTTP client from the same settings and requesting the
 * current account. The four field checks run in order (section, endpoint, token, projectId), and
 * the first one that fails throws IllegalArgumentException. The network request is made only after
 * all four checks pass, so a bad config never triggers a call.
 */
package io.github.torbeno.tom.generic.validate;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.retrofit.ApiTokenAuthenticator;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.retrofit.TestOpsRetryInterceptor;
import io.github.torbeno.tom.testops.services.AccountService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public final class AllureValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        if (config.getAllureConfig() == null) {
            throw new IllegalArgumentException("Allure configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getAllureConfig().getEndpoint())) {
            throw new IllegalArgumentException("Allure endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getAllureConfig().getToken())) {
            throw new IllegalArgumentException("Allure token was not specified.");
        }
        if (config.getAllureConfig().getProjectId() == null) {
            throw new IllegalArgumentException("Allure projectId was not specified.");
        }

        // Timeouts are taken as whole minutes, so a config value of 2 gives a two-minute connect,
        // write or read limit.
        var retrofitBuilder = new RetrofitBuilder()
            .withEndpoint(config.getAllureConfig().getEndpoint())
            .withAuthInterceptor(new ApiTokenAuthenticator(config.getAllureConfig().getToken()))
            .withSslTrustAll(config.getAllureConfig().getSslTrustAll())
            .withConnectTimeout(Duration.ofMinutes(config.getAllureConfig().getConnectTimeoutInMin()))
            .withWriteTimeout(Duration.ofMinutes(config.getAllureConfig().getWriteTimeoutInMin()))
            .withReadTimeout(Duration.ofMinutes(config.getAllureConfig().getReadTimeoutInMin()));
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        // A retry interceptor is added only for a positive retry count; zero or a negative count
        // means a single attempt, and the second argument passes 1000 ms.
        if (config.getAllureConfig().getRetryCount() > 0) {
            retrofitBuilder.withInterceptors(
                new TestOpsRetryInterceptor(config.getAllureConfig().getRetryCount(), TimeUnit.SECONDS.toMillis(1))
            );
        }
        logger.debug(String.format(
            "Execute validation request with endpoint [%s]",
            config.getAllureConfig().getEndpoint())
        );
        // The client is built only after every optional interceptor has been added, so the logging
        // and retry choices above apply to this request.
        var accountService = retrofitBuilder.built().create(AccountService.class);
        // The returned account is discarded; the call serves purely as a check, and any exception
        // it throws propagates out of validate.
        RetrofitUtils.doCall(accountService.getAccount());
    }

}
