/*
 * Talks to the Qase REST API through a Retrofit client built from QaseConfig, using the configured
 * project code for project-scoped calls. The client is set up once in the constructor with auth, a
 * retry interceptor, SSL and timeout settings and optional request logging. List reads page
 * through results 100 at a time and turn any failure into a MigrationException. Single-item reads
 * and the connection test instead log the error and return an empty Optional or false.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.qase.dto.QaseCase;
import io.github.torbeno.tom.qase.dto.QaseCaseResponse;
import io.github.torbeno.tom.qase.dto.QaseCustomField;
import io.github.torbeno.tom.qase.dto.QaseCustomFieldResponse;
import io.github.torbeno.tom.qase.dto.QaseSuite;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.retrofit.SimpleRetryInterceptor;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class QaseOperations {

    public static final String QASE_RESTENDPOINT = "https://api.qase.io";
    private final QaseConfig config;
    private final MigrationLogger logger;

    private final QaseClient api;
    /**
     * Sent as the page limit, and also the amount the skip offset advances for each page.
     */
    private static final int MAX_LIMIT_COUNT = 100;

    public QaseOperations(QaseConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;

        // The token is attached through QaseAuthInterceptor, and the three timeouts are read from
        // the config as minutes.
        RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withAuthInterceptor(new QaseAuthInterceptor(config.getToken()))
                .withInterceptors(new SimpleRetryInterceptor(
                    HttpURLConnection.HTTP_FORBIDDEN,
                    60))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
        // Logging options have to be added before built(), because the client is created from the
        // builder at that point.
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        api = retrofitBuilder
                .built()
                .create(QaseClient.class);
    }

    /**
     * Fetching the configured project serves as the probe; any exception, including a failed call,
     * is logged and reported as false.
     */
    public boolean testConnection() {
        try {
            RetrofitUtils.doCall(
                    api.getProject(config.getProjectCode()));
            return true;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
        }
        return false;
    }

    public List<QaseSuite> getSuites() {
        List<QaseSuite> suites = new ArrayList<>();
        try {
            // Pages are requested at skip 0, 100, 200 and so on until a page comes back empty;
            // with 230 suites that is pages of 100, 100 and 30, then an empty fourth request. A
            // failure on any page discards what was already gathered.
            int skip = 0;
            List<QaseSuite> result = getSuites(skip);
            while (!result.isEmpty()) {
                suites.addAll(result);
                skip += MAX_LIMIT_COUNT;
                result = getSuites(skip);
            }
        } catch (Exception e) {
            throw new MigrationException("Could not execute getSuites request", e);
        }
        return suites;
    }

    private List<QaseSuite> getSuites(int skip) {
        return RetrofitUtils.doCall(
                api.getSuites(config.getProjectCode(), MAX_LIMIT_COUNT, skip),
                QaseConvertUtils::convertSuitesResponse
        );
    }

    /**
     * Has the Function<Long, Optional<QaseCustomField>> shape that QaseMapping takes as its field
     * getter. A null result gives an empty Optional, and so does any exception, after it is
     * logged.
     */
    public Optional<QaseCustomField> getCustomField(Long id) {
        try {
            return Optional
                    .ofNullable(RetrofitUtils.doCall(
                        api.getCustomField(id),
                        QaseCustomFieldResponse::getResult
                    ))
                    ;
        } catch (Exception e) {
            logger.error("Could not execute getCustomField request", e);
        }
        return Optional.empty();
    }

    /**
     * Uses the same paging as getSuites, so the loop always ends with one extra request that
     * returns an empty page.
     */
    public List<QaseCase> getCases() {
        List<QaseCase> cases = new ArrayList<>();
        try {
            int skip = 0;
            List<QaseCase> result = getCases(skip);
            while (!result.isEmpty()) {
                cases.addAll(result);
                skip += MAX_LIMIT_COUNT;
                result = getCases(skip);
            }
        } catch (Exception e) {
            throw new MigrationException("Could not execute getCases request", e);
        }
        return cases;
    }

    private List<QaseCase> getCases(int skip) {
        return RetrofitUtils.doCall(
                api.getCases(config.getProjectCode(), MAX_LIMIT_COUNT, skip),
                QaseConvertUtils::convertCasesResponse
        );
    }

    /**
     * Looks up one case within the configured project; a null result gives empty, and so does a
     * failure, after it is logged.
     */
    public Optional<QaseCase> getTestCase(Long id) {
        try {
            return Optional
                    .ofNullable(RetrofitUtils.doCall(
                            api.getCase(config.getProjectCode(), id),
                            QaseCaseResponse::getResult
                    ))
            ;
        } catch (Exception e) {
            logger.error("Could not execute getCase request", e);
        }
        return Optional.empty();
    }

}
