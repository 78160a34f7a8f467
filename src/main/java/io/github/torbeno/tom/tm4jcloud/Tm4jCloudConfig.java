/*
 * Zephyr Scale Cloud settings on top of the shared integration settings: project key, separator
 * for joined references (a comma unless set), a custom-field map and two switches.
 */
package io.github.torbeno.tom.tm4jcloud;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Tm4jCloudConfig extends IntegrationConfig implements Serializable {
    private String projectKey;
    private String refsSeparator = ",";
    private Map<String, String> customFields;
    private boolean firstFolderAsSuite;
    private boolean testscriptToDescription;
}
