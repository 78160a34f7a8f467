/*
 * Holds one row of a CSV export as bound by Jackson: known columns map to typed fields through
 * their header names, and every other column lands in the fields map. Callers read those extra
 * columns back with getField, which converts the stored raw value to the requested type.
 */
package io.github.torbeno.tom.targetprocesscsv.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

/** A row of a TargetProcess CSV export: a test case, or a step pointing to its test case. */
@Data
@Accessors(chain = true)
public class TargetProcessCsvEntry implements Serializable {
    @JsonProperty("ID")
    private Long id;
    @JsonProperty("Name")
    private String name;
    @JsonProperty("Description")
    private String description;
    @JsonProperty("Type")
    private String type;
    @JsonProperty("Project ID")
    private Long projectId;
    @JsonProperty("Tags")
    private String tags;
    @JsonProperty("Result")
    private String result;
    @JsonProperty("Test Case ID")
    private Long testCaseId;
    /**
     * Excluded from normal binding so that it only receives the columns the annotated properties
     * do not claim.
     */
    @JsonIgnore
    private Map<String, Object> fields = new HashMap<>();

    /**
     * Jackson calls this for each column that matches none of the annotated properties.
     */
    @JsonAnySetter
    protected void setFields(String name, Object value) {
        fields.put(name, value);
    }

    public <T> Optional<T> getField(String key, Class<T> type) {
        // An absent key or a null value gives an empty Optional; otherwise a new ObjectMapper
        // converts the value, e.g. the string "42" read for Long.class becomes 42L.
        return Optional.ofNullable(fields.get(key)).map(o -> new ObjectMapper().convertValue(o, type));
    }
}
