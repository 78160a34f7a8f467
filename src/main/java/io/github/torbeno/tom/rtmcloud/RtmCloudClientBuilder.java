/*
 * Creates a working RtmCloudClient by having Retrofit, configured from the settings by the base
 * builder, implement the interface.
 */
package io.github.torbeno.tom.rtmcloud;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.retrofit.ClientBuilder;

public class RtmCloudClientBuilder extends ClientBuilder<RtmCloudClient> {

    @Override
    public RtmCloudClient build(IntegrationConfig config) {
        return getRetrofit(config).create(RtmCloudClient.class);
    }
}
