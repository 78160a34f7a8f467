/*
 * Creates a ZephyrJiraClient from the Retrofit instance that the inherited getRetrofit sets up
 * from the given integration config.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.retrofit.ClientBuilder;

public class ZephyrJiraClientBuilder extends ClientBuilder<ZephyrJiraClient> {
    @Override
    public ZephyrJiraClient build(IntegrationConfig config) {
        return getRetrofit(config).create(ZephyrJiraClient.class);
    }
}
