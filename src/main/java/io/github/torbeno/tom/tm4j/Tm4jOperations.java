/*
 * Reads TM4J test cases and attachments through one Retrofit client, built in the constructor from
 * the config's endpoint, basic-auth credentials, SSL and timeout settings. Each method runs its
 * requests through RetrofitUtils.doCall. testConnection throws on failure and getTestCasesSuggest
 * wraps failures in MigrationException. The single-item lookups log the error and return an empty
 * Optional, list or byte array instead.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.retrofit.BasicAuthInterceptor;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.tm4j.dto.Tm4jAttachment;
import io.github.torbeno.tom.tm4j.dto.Tm4jTest;
import io.github.torbeno.tom.tm4j.dto.Tm4jTestAllData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class Tm4jOperations {

    /**
     * Sent with getTestCaseAllData so that one request returns the test case together with its
     * folder, script steps, step parameters and parameter definitions.
     */
    private static final String ALL_DATA_FIELDS = "id,projectId,archived,key,name,objective,majorVersion,latestVersion,precondition,folder(id,fullName),status,priority,estimatedTime,averageTime,componentId,owner,labels,customFieldValues,testScript(id,text,steps(index,reflectRef,description,text,expectedResult,testData,attachments,customFieldValues,id,stepParameters(id,testCaseParameterId,value),testCase(projectId,id,key,name,archived,majorVersion,latestVersion,parameters(id,name,defaultValue,index)))),testData,parameters(id,name,defaultValue,index),paramType";

    private final Tm4jClient api;
    private final Tm4jConfig config;
    private final MigrationLogger logger;

    public Tm4jOperations(Tm4jConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;
        var retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withAuthInterceptor(new BasicAuthInterceptor(config.getUsername(), config.getPassword()))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
        // Logging is opt-in, and it must be added to the builder before built() creates the
        // client.
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        this.api = retrofitBuilder.built().create(Tm4jClient.class);
    }

    /**
     * Asks only for the first page of up to 100 tests, and any exception reaches the caller.
     */
    public boolean testConnection() throws Exception {
        var query = Tm4jUtils.getTestsQuery(config.getProjectKey(), config.getTestFilter());
        var response = RetrofitUtils.doCall(api.getTestCases(query, 0, 100));
        return response != null;
    }

    public List<Tm4jTest> getTestCasesSuggest() {
        var tests = new ArrayList<Tm4jTest>();
        try {
            var query = Tm4jUtils.getTestsQuery(config.getProjectKey(), config.getTestFilter());
            var startAt = 0;
            // Offsets step by 100 until a page is null or empty. With 250 tests, pages start at 0,
            // 100 and 200, and the request at 300 ends the loop if it comes back empty.
            while (true) {
                var response = RetrofitUtils.doCall(api.getTestCases(query, startAt, 100));
                if (CollectionUtils.isEmpty(response)) {
                    break;
                }
                tests.addAll(response);
                startAt += 100;
            }
        } catch (Exception e) {
            // A failure on any page drops the tests collected so far.
            throw new MigrationException("Could not execute getTestCasesSuggest request", e);
        }
        return tests;
    }

    public Optional<Tm4jTest> getTestCase(String issueKey) {
        try {
            // Optional.of throws on a null result, so a null response is logged like a failed
            // request and yields an empty Optional.
            return Optional.of(RetrofitUtils.doCall(api.getTestCase(issueKey)));
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestCase request for issueKey: %s", issueKey), e);
            return Optional.empty();
        }
    }

    public Optional<Tm4jTestAllData> getTestCaseAllData(String issueKey) {
        try {
            return Optional.of(RetrofitUtils.doCall(api.getTestCaseAllData(issueKey, ALL_DATA_FIELDS)));
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestCaseAllData request for issueKey: %s", issueKey), e);
            return Optional.empty();
        }
    }

    public List<Tm4jAttachment> getTestCaseAttachments(String testKey) {
        try {
            return RetrofitUtils.doCall(api.getTestCaseAttachments(testKey));
        } catch (Exception e) {
            logger.error("Could not execute getTestCaseAttachments request", e);
            // List.of() is immutable, so callers must not add to this fallback.
            return List.of();
        }
    }

    public byte[] getAttachmentContent(Long attachmentId) {
        // Uses the image attachment endpoint, and try-with-resources closes the body once its
        // bytes are read. A null body fails on bytes() and returns the empty array.
        try (var body = RetrofitUtils.doCall(api.getImageAttachmentContent(attachmentId))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error("Could not execute getAttachmentContent request", e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }
}
