/*
 * Holds a work item's ids, name, entity type name and two flags; unknown JSON properties are
 * skipped.
 */
package io.github.torbeno.tom.testit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestItWorkItem implements Serializable {
    private String id;
    private Long globalId;
    private String name;
    private String entityTypeName;
    /**
     * The JSON keys carry an "is" prefix, so both flags are mapped by name; as primitives they
     * stay false when absent.
     */
    @JsonProperty("isAutomated")
    private boolean automated;
    @JsonProperty("isDeleted")
    private boolean deleted;
}
