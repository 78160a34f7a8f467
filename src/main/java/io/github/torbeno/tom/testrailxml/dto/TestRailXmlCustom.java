/*
 * Holds the free-form properties of a custom element in a map and offers typed reads over it.
 * Jackson fills the map through the any-setter and writes it back flat through the any-getter.
 * getField and getStepsSeparated convert raw map and list values on demand, each with a fresh
 * ObjectMapper that ignores unknown properties.
 */
package io.github.torbeno.tom.testrailxml.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.MapUtils;

@Data
@Accessors(chain = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "custom")
public class TestRailXmlCustom implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> fields = new HashMap<>();

    /**
     * Each entry is written as a top-level property of the element, not nested under a fields key.
     */
    @JsonAnyGetter
    protected Map<String, Object> getFields() {
        return fields;
    }

    /**
     * Receives every property Jackson cannot bind to a declared member; a repeated name overwrites
     * the earlier value.
     */
    @JsonAnySetter
    protected void setFields(String name, Object value) {
        fields.put(name, value);
    }

    /**
     * Empty when the map is empty, the key is absent or its value is null; otherwise convertValue
     * reshapes the raw value, such as a nested map into a DTO, and throws IllegalArgumentException
     * if it cannot.
     */
    public <T> Optional<T> getField(String key, Class<T> type) {
        if (MapUtils.isEmpty(fields)) {
            return Optional.empty();
        }
        var mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return Optional.ofNullable(fields.get(key))
                .map(o -> mapper.convertValue(o, type))
                .map(type::cast);
    }

    public Optional<List<TestRailXmlStep>> getStepsSeparated(String key) {
        if (MapUtils.isEmpty(fields) || fields.get(key) == null) {
            return Optional.empty();
        }
        var stepMap = fields.get(key);
        var mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // The entry must be a map whose step key holds either a list of step maps or one step map;
        // any other shape yields empty.
        if (stepMap instanceof Map) {
            var steps = ((Map<?, ?>) stepMap).get("step");
            if (steps instanceof List) {
                return Optional.of(mapper.convertValue(steps, new TypeReference<List<TestRailXmlStep>>() {}));
            }
            if (steps instanceof Map) {
                // A lone step is built by hand, turning content and expected into strings and
                // leaving either null when missing.
                var content = Optional.ofNullable(((Map<?, ?>) steps).get("content")).map(Objects::toString).orElse(null);
                var expected = Optional.ofNullable(((Map<?, ?>) steps).get("expected")).map(Objects::toString).orElse(null);
                return Optional.of(List.of(new TestRailXmlStep().setContent(content).setExpected(expected)));
            }
        }
        return Optional.empty();
    }
}
