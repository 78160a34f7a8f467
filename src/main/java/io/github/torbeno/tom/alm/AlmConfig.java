/*
 * Holds ALM-specific settings on top of IntegrationConfig: the test ids to process, the domain and
 * project used in AlmClient paths, an owner field name and a map of custom fields.
 */
package io.github.torbeno.tom.alm;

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
public class AlmConfig extends IntegrationConfig implements Serializable {

    private List<Integer> testIds;
    private String domainName;
    private String projectName;

    private String ownerFieldName;

    private Map<String, String> customFields;

}
