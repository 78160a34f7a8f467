/*
 * Qase-specific settings on top of IntegrationConfig. Lombok generates setters that return this,
 * and equality that also compares the superclass fields.
 */
package io.github.torbeno.tom.qase;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.generic.dto.MappingConfig;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@Accessors(chain = true)
public class QaseConfig extends IntegrationConfig implements Serializable {

    private String projectCode;
    private List<Long> caseIds;

    private Long cfIdAsPrecondition;
    private Long cfIdAsExpected;

    /**
     * This list is read from and written to the JSON key "mapping" rather than under the field's
     * own name.
     */
    @JsonProperty("mapping")
    private List<MappingConfig> fieldsMapping;

}
