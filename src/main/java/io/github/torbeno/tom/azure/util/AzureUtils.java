package io.github.torbeno.tom.azure.util;

import io.github.torbeno.tom.azure.AzureConfig;

public final class AzureUtils {

    private AzureUtils() {
    }

    /** True when the server only has the old test API (Azure DevOps Server before the testplan API). */
    public static boolean isOldApi(AzureConfig config) {
        return config.isOldApi();
    }
}
