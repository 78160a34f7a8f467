/*
 * Holds a section's id, parent id, name and deleted flag; unknown JSON properties are skipped.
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
public class TestItSection implements Serializable {
    private String id;
    private String parentId;
    private String name;
    /**
     * The JSON key is "isDeleted", so it is mapped by name; being primitive, the flag stays false
     * when the key is absent.
     */
    @JsonProperty("isDeleted")
    private boolean deleted;
}
