/*
 * Holds RTM Cloud settings on top of the shared integration config.
 */
package io.github.torbeno.tom.rtmcloud;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Lombok setters return this for chaining, and equality includes the parent config fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class RtmCloudConfig extends IntegrationConfig implements Serializable {

    private String projectKey;
    private String issueType;
    private Map<String, String> customFields;

}
