// Stands in for ZFJCloudRestClient of the Zephyr for Jira Cloud REST client library, which Maven Central does not serve:
// only the members ZapiAuthInterceptor calls.
package com.thed.zephyr.cloud.rest;

import com.thed.zephyr.cloud.rest.client.JwtGenerator;

public final class ZFJCloudRestClient {

    private final JwtGenerator jwtGenerator;

    private ZFJCloudRestClient(JwtGenerator jwtGenerator) {
        this.jwtGenerator = jwtGenerator;
    }

    public static Builder restBuilder(String zephyrBaseUrl, String accessKey, String secretKey, String accountId) {
        return new Builder(zephyrBaseUrl, accessKey, secretKey, accountId);
    }

    public JwtGenerator getJwtGenerator() {
        return jwtGenerator;
    }

    /** Builds the client for a ZAPI base URL and the keys of a Zephyr cloud account. */
    public record Builder(String zephyrBaseUrl, String accessKey, String secretKey, String accountId) {
        public ZFJCloudRestClient build() {
            return new ZFJCloudRestClient(new JwtGenerator(zephyrBaseUrl, accessKey, secretKey, accountId));
        }
    }
}
