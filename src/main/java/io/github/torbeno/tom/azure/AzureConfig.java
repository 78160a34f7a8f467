/*
 * Extends the shared connection settings with the Azure organization and project that the Azure
 * calls are made with, plus the oldApi switch that selects AzureOperationsOldApi over
 * AzureOperations.
 */
package io.github.torbeno.tom.azure;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class AzureConfig extends IntegrationConfig implements Serializable {
    private String organizationName;
    private String projectName;
    private boolean oldApi;
}
