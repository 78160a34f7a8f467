/*
 * Keeps the JSON keys that a subclass does not name in a map filled by the any-setter. getField
 * and getStepsSeparated convert a stored raw value (the maps, lists or scalars Jackson parsed)
 * into the requested type only when asked.
 */
package io.github.torbeno.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The fields of a TestRail entity that its own class does not name (custom_*, type_id, ...), by their keys.
 */
@Data
@Accessors(chain = true)
public abstract class TestRailFields implements Serializable {

    /**
     * One mapper shared by all instances; because it ignores unknown properties, a step object
     * with extra keys still converts.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private Map<String, Object> fields = new HashMap<>();

    @JsonAnySetter
    protected void setFields(String name, Object value) {
        fields.put(name, value);
    }

    public <T> Optional<T> getField(String key, Class<T> type) {
        // A missing key and a JSON null both give empty; a value that cannot be converted makes
        // convertValue throw IllegalArgumentException.
        return Optional.ofNullable(fields.get(key)).map(o -> MAPPER.convertValue(o, type));
    }

    public Optional<List<TestRailStep>> getStepsSeparated(String key) {
        // The anonymous TypeReference keeps the element type, so the list holds TestRailStep
        // objects, not maps.
        return Optional.ofNullable(fields.get(key)).map(o -> MAPPER.convertValue(o, new TypeReference<List<TestRailStep>>() {}));
    }
}
