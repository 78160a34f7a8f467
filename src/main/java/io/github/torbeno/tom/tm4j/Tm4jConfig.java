/*
 * Settings for one TM4J integration, adding project, filter and mapping options to the inherited
 * endpoint, credential, timeout and logging settings.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.generic.dto.CustomFieldsMapping;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Lombok generates the accessors, chained setters return this, and equals and hashCode include the
 * superclass fields.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Tm4jConfig extends IntegrationConfig implements Serializable {

    private String projectKey;

    private String testFilter;

    private boolean ignoreEmpty;

    /**
     * Stays a comma unless set.
     */
    private String refsSeparator = ",";

    private boolean cleanUpCommonTests;

    private Map<String, String> statusMapping;

    private Map<String, String> customFields;

    private List<CustomFieldsMapping> customFieldsMapping;
}
