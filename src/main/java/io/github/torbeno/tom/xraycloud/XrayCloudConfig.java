/*
 * Xray Cloud integration settings on top of IntegrationConfig, with Lombok generating getters,
 * equality that includes parent fields, and setters that return this for chaining.
 */
package io.github.torbeno.tom.xraycloud;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class XrayCloudConfig extends IntegrationConfig implements Serializable {
    private String refsSeparator = ",";
    private String projectKey;
    private String issueType = "Test";
    private String testSetKey;
    private boolean testSetAsSuite;
    private List<String> testKeys;
    private Map<String, String> customFields;
    /**
     * Map.of gives an unmodifiable default, so callers must replace the map through its setter
     * rather than put into it.
     */
    private Map<String, String> statusMapping = Map.of(
            "Done", "Outdated",
            "In progress", "Active",
            "To do", "Draft"
    );
}
