/*
 * Test case as read from the Qase API. snake_case JSON names map to camelCase fields through
 * JsonProperty, and coded properties such as severity, priority and status stay as integers. Any
 * property with no declared field is kept in the fields map for lookup by name.
 */
package io.github.torbeno.tom.qase.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QaseCase implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer position;
    @JsonProperty("suite_id")
    private Long suiteId;
    private String title;
    private String description;
    private String preconditions;
    private String postconditions;
    private Integer severity;
    private Integer priority;
    private Integer behavior;
    private Integer type;
    private Integer layer;
    private Integer status;
    private Integer automation;
    @JsonProperty("is_flaky")
    private Integer isFlaky;
    private List<QaseTag> tags;
    private List<QaseAttachment> attachments;
    private List<QaseStep> steps;
    @JsonProperty("custom_fields")
    private List<QaseCaseCustomField> customFields;

    private Map<String, Object> fields = new HashMap<>();

    /**
     * With this any-setter, properties without a declared field are stored instead of dropped, so
     * ignoreUnknown has no effect on them.
     */
    @JsonAnySetter
    public void setField(String name, Object value) {
        fields.put(name, value);
    }

    public Optional<Object> getField(String name) {
        // Empty both for an absent name and for a name present with a JSON null value.
        return Optional.ofNullable(fields.get(name));
    }
}
