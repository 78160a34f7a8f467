/*
 * Holds Zephyr migration settings on top of IntegrationConfig, with Lombok producing the
 * accessors, and it is Serializable.
 */
package io.github.torbeno.tom.zephyr;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.generic.dto.CustomFieldsMapping;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * callSuper makes equality and hashing include the IntegrationConfig fields, and chained accessors
 * make each setter return this, so settings can be set in one expression.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@Accessors(chain = true)
public class ZephyrConfig extends IntegrationConfig implements Serializable {

    @Getter
    @Setter
    private String projectKey;

    @Getter
    @Setter
    private String issueType;

    /**
     * Defaults used when not set: link type "Tests", link migration on, and a comma as the refs
     * separator.
     */
    @Getter
    @Setter
    private String issueLinksType = "Tests";

    @Getter
    @Setter
    private boolean migrateLinks = true;

    @Getter
    @Setter
    private String refsSeparator = ",";

    @Getter
    @Setter
    private String issueFilter;

    @Setter
    @Getter
    private boolean customStoryEpic;

    @Getter
    @Setter
    private String epicCustomFieldName;

    /**
     * A Long wrapper, so an unset value stays null, unlike the primitive booleans here, which
     * default to false.
     */
    @Getter
    @Setter
    private Long structureId;

    @Getter
    @Setter
    private boolean requiredCfMapping;

    @Getter
    @Setter
    private Map<String, String> customFields;

    @Getter
    @Setter
    private List<CustomFieldsMapping> customFieldsMapping;

}
