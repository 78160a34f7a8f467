/*
 * Fields object of a Jira issue. A few named fields bind to typed properties, and Jackson's
 * any-setter sends each other property into the other map. getField then converts those values on
 * demand with a mapper that ignores unknown properties. The mapper is package-visible so JiraIssue
 * can build collection types from the same type factory.
 */
package io.github.torbeno.tom.jira.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraIssueFields implements Serializable {
    private static final long serialVersionUID = 1L;
    static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String summary;
    private String description;
    private JiraPriority priority;
    private JiraStatus status;
    @JsonProperty("issuetype")
    private JiraIssueType issueType;
    private JiraProject project;
    /** Every other field of the issue (labels, attachment, customfield_*...), as read. */
    private Map<String, Object> other = new HashMap<>();

    /**
     * Only properties without a declared field land here, so getField("summary") returns empty
     * even when the issue has a summary.
     */
    @JsonAnySetter
    public void setOther(String name, Object value) {
        other.put(name, value);
    }

    public <T> Optional<T> getField(String name, Class<T> type) {
        return getField(name, MAPPER.constructType(type));
    }

    public <T> Optional<T> getField(String name, JavaType type) {
        // A JSON null or an absent key gives empty; a value that cannot be converted to type makes
        // convertValue throw IllegalArgumentException.
        return Optional.ofNullable(other.get(name)).map(value -> MAPPER.convertValue(value, type));
    }
}
