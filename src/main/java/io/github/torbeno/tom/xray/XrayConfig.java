/*
 * Settings for an Xray migration that extend the shared integration config. Lombok generates
 * getters, chainable setters, and equals/hashCode that include the parent's fields; the issue type
 * defaults to "Test" and the precondition text field to "description".
 */
package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class XrayConfig extends IntegrationConfig implements Serializable {
    private String projectKey;
    private String issueType = "Test";
    private String issueFilter;
    private String folderCfName;
    private String parametersCfName;
    private String stepsCfName;
    private String preconditionsCustomField;
    private String preconditionTextField = "description";
    private Map<String, String> customFields;
}
