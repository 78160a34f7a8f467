/*
 * Turns a list of MappingConfig entries into lookup tables for translating Qase case fields. For
 * each of eight built-in fields (severity, priority, behavior, type, layer, status, is_flaky,
 * automation) it keeps a target field name and a value map. For custom fields it keeps a name and
 * value map per numeric field id. Everything is computed once in the constructor and afterwards
 * only read through getters. Built-in value maps are commons-collections LazyMaps, so looking up
 * an unmapped value stores and returns either the value itself or the configured default, while
 * custom field definitions come from the supplied getter and select-box options are parsed from
 * the field's JSON value.
 */
package io.github.torbeno.tom.qase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.github.torbeno.tom.generic.dto.MappingConfig;
import io.github.torbeno.tom.qase.dto.QaseCustomField;
import io.github.torbeno.tom.qase.dto.QaseCustomFieldValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QaseMapping {

    private static final String FIELD_MAPPING_FROM = "from";
    private static final String FIELD_MAPPING_TO = "to";
    private static final String SEVERITY_FIELD_NAME = "severity";
    private static final String PRIORITY_FIELD_NAME = "priority";
    private static final String BEHAVIOR_FIELD_NAME = "behavior";
    private static final String TYPE_FIELD_NAME = "type";
    private static final String LAYER_FIELD_NAME = "layer";
    private static final String STATUS_FIELD_NAME = "status";
    private static final String IS_FLAKY_FIELD_NAME = "is_flaky";
    private static final String AUTOMATION_FIELD_NAME = "automation";

    private final String severityFieldNameMapping;
    private final Map<String, String> severityMapping;
    private final String priorityFieldNameMapping;
    private final Map<String, String> priorityMapping;
    private final String behaviorFieldNameMapping;
    private final Map<String, String> behaviorMapping;
    private final String typeFieldNameMapping;
    private final Map<String, String> typeMapping;
    private final String layerFieldNameMapping;
    private final Map<String, String> layerMapping;
    private final String statusFieldNameMapping;
    private final Map<String, String> statusMapping;
    private final String isFlakyFieldNameMapping;
    private final Map<String, String> isFlakyMapping;
    private final String automationFieldNameMapping;
    private final Map<String, String> automationMapping;
    private final Map<Long, CustomFieldMapping> customFieldsMapping;

    /**
     * Each built-in field is looked up by its source name, and a field with no config ends up with
     * a null target name and an empty map. Parsing failures, such as a non-numeric custom-field
     * source name or a non-String from/to value, propagate out of this constructor, which is what
     * the SpotBugs constructor-throw suppression covers.
     */
    @SuppressFBWarnings("CT_CONSTRUCTOR_THROW")
    QaseMapping(List<MappingConfig> mappingConfigs, Function<Long, Optional<QaseCustomField>> customFieldGetter) {
        severityFieldNameMapping = getTargetName(mappingConfigs, SEVERITY_FIELD_NAME);
        severityMapping = getMapping(mappingConfigs, SEVERITY_FIELD_NAME);
        priorityFieldNameMapping = getTargetName(mappingConfigs, PRIORITY_FIELD_NAME);
        priorityMapping = getMapping(mappingConfigs, PRIORITY_FIELD_NAME);
        behaviorFieldNameMapping = getTargetName(mappingConfigs, BEHAVIOR_FIELD_NAME);
        behaviorMapping = getMapping(mappingConfigs, BEHAVIOR_FIELD_NAME);
        typeFieldNameMapping = getTargetName(mappingConfigs, TYPE_FIELD_NAME);
        typeMapping = getMapping(mappingConfigs, TYPE_FIELD_NAME);
        layerFieldNameMapping = getTargetName(mappingConfigs, LAYER_FIELD_NAME);
        layerMapping = getMapping(mappingConfigs, LAYER_FIELD_NAME);
        statusFieldNameMapping = getTargetName(mappingConfigs, STATUS_FIELD_NAME);
        statusMapping = getMapping(mappingConfigs, STATUS_FIELD_NAME);
        isFlakyFieldNameMapping = getTargetName(mappingConfigs, IS_FLAKY_FIELD_NAME);
        isFlakyMapping = getMapping(mappingConfigs, IS_FLAKY_FIELD_NAME);
        automationFieldNameMapping = getTargetName(mappingConfigs, AUTOMATION_FIELD_NAME);
        automationMapping = getMapping(mappingConfigs, AUTOMATION_FIELD_NAME);
        customFieldsMapping = getCustomFieldsMapping(mappingConfigs, customFieldGetter);
    }

    /**
     * Only the first config whose source name matches counts, so later duplicates are ignored;
     * returns null when none matches.
     */
    private String getTargetName(List<MappingConfig> mappingConfigs, String mappingId) {
        return mappingConfigs.stream()
                .filter(mc -> mappingId.equals(mc.getSourceName()))
                .findFirst()
                .map(MappingConfig::getTargetName)
                .orElse(null);
    }

    private Map<String, String> getMapping(List<MappingConfig> mappingConfigs,
                                           String mappingId) {
        MappingConfig config = mappingConfigs.stream()
                .filter(mc -> mappingId.equals(mc.getSourceName()))
                .findFirst()
                .orElse(null);
        // With no config the result is an immutable empty map, so get returns null for every value
        // instead of a default.
        if (Objects.isNull(config)) {
            return Map.of();
        }
        boolean mapAsIdentity = config.isMapValueAsIdentity();
        String defaultValue = config.getDefaultValue();
        List<Map<String, Object>> mappingRaw = Optional.ofNullable(config.getValueMapping()).orElse(List.of());
        Map<String, String> mapping = new HashMap<>();
        // Each raw entry contributes its "from" and "to" strings, and an entry is dropped only
        // when both are missing, so a null key or a null target can be stored; a repeated "from"
        // keeps the last "to", and a non-String value fails the cast with ClassCastException.
        mappingRaw.stream()
                .map(obj -> Pair.of((String) obj.get(FIELD_MAPPING_FROM), (String) obj.get(FIELD_MAPPING_TO)))
                .filter(p -> Objects.nonNull(p.getKey()) || Objects.nonNull(p.getValue()))
                .forEach(p -> mapping.put(p.getKey(), p.getValue()));
        // LazyMap fills misses on get: with identity mapping, get("High") on a map lacking "High"
        // stores and returns "High", otherwise it stores and returns the default value, which may
        // be null; the map therefore grows as it is queried.
        return LazyMap.lazyMap(new HashMap<>(mapping), mapAsIdentity ? (input -> input) : (input -> defaultValue));
    }


    /**
     * Only configs flagged as custom fields take part, and their source name must parse as a Long
     * id. Ids whose field lookup comes back empty are dropped, and two configs with the same id
     * make toMap throw IllegalStateException.
     */
    private Map<Long, CustomFieldMapping> getCustomFieldsMapping(
            List<MappingConfig> mappingConfigs, Function<Long, Optional<QaseCustomField>> customFieldGetter) {
        return mappingConfigs.stream()
                .filter(MappingConfig::isCustomField)
                .map(m -> getCustomFieldMapping(m, customFieldGetter))
                .filter(p -> Objects.nonNull(p.getValue()))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }

    private Pair<Long, CustomFieldMapping> getCustomFieldMapping(
            MappingConfig mappingConfig,
            Function<Long, Optional<QaseCustomField>> customFieldGetter) {
        return Pair.of(Long.valueOf(mappingConfig.getSourceName()), convertCustomFieldValue(mappingConfig, customFieldGetter));
    }

    private CustomFieldMapping convertCustomFieldValue(
                    MappingConfig mappingConfig,
                    Function<Long, Optional<QaseCustomField>> customFieldGetter) {
        // An empty lookup result yields null here, which getCustomFieldsMapping then filters out.
        Optional<QaseCustomField> maybeField = customFieldGetter.apply(Long.valueOf(mappingConfig.getSourceName()));
        if (maybeField.isEmpty()) {
            return null;
        }
        QaseCustomField field = maybeField.get();
        CustomFieldMapping mapping = new CustomFieldMapping()
                .setName(mappingConfig.isMigrateName() ? field.getTitle() : mappingConfig.getTargetName());
        if ("string".equalsIgnoreCase(field.getType())) {
            // String fields pass values through unchanged, and like the built-in lazy maps they
            // remember each value looked up.
            mapping.setValueMapping(LazyMap.lazyMap(new HashMap<>(), input -> input));
        } else if ("selectbox".equalsIgnoreCase(field.getType())){
            // Select-box options map the option id, as text, to the option title, e.g. an option
            // with id 3 and title Smoke gives "3" to "Smoke". Missing or unparsable options give
            // an empty map, while repeated ids or a null title make toMap throw.
            Map<String, String> valueMapping = getValues(field.getValue())
                .orElseGet(ArrayList::new)
                .stream()
                .collect(
                    Collectors.toMap(
                        v -> v.getId().toString(),
                        QaseCustomFieldValue::getTitle
                    ));
            mapping.setValueMapping(valueMapping);
        } else {
            // Any other field type gets an immutable empty map, so every value lookup returns
            // null.
            mapping.setValueMapping(Map.of());
        }
        return mapping;
    }

    /**
     * Returns empty for a blank string or for JSON that fails to parse, so bad option data does
     * not throw from here; unknown JSON properties are ignored rather than rejected.
     */
    private static Optional<List<QaseCustomFieldValue>> getValues(String value) {
        if (StringUtils.isBlank(value)) {
            return Optional.empty();
        }
        ObjectMapper mapper = new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        try {
            return Optional.of(
                    mapper
                        .readValue(value, new TypeReference<List<QaseCustomFieldValue>>() {}));
        } catch (JsonProcessingException e) {
            return Optional.empty();
        }
    }

    public String getSeverityFieldNameMapping() {
        return severityFieldNameMapping;
    }

    /**
     * The returned map is the live lazy map, so lookups through it add entries to it.
     */
    public Map<String, String> getSeverityMapping() {
        return severityMapping;
    }

    public String getPriorityFieldNameMapping() {
        return priorityFieldNameMapping;
    }

    public Map<String, String> getPriorityMapping() {
        return priorityMapping;
    }

    public String getBehaviorFieldNameMapping() {
        return behaviorFieldNameMapping;
    }

    public Map<String, String> getBehaviorMapping() {
        return behaviorMapping;
    }

    public String getTypeFieldNameMapping() {
        return typeFieldNameMapping;
    }

    public Map<String, String> getTypeMapping() {
        return typeMapping;
    }

    public String getLayerFieldNameMapping() {
        return layerFieldNameMapping;
    }

    public Map<String, String> getLayerMapping() {
        return layerMapping;
    }

    public String getStatusFieldNameMapping() {
        return statusFieldNameMapping;
    }

    public Map<String, String> getStatusMapping() {
        return statusMapping;
    }

    public String getIsFlakyFieldNameMapping() {
        return isFlakyFieldNameMapping;
    }

    public Map<String, String> getIsFlakyMapping() {
        return isFlakyMapping;
    }

    public String getAutomationFieldNameMapping() {
        return automationFieldNameMapping;
    }

    public Map<String, String> getAutomationMapping() {
        return automationMapping;
    }

    /**
     * Keyed by custom field id, and holds only fields the getter found.
     */
    public Map<Long, CustomFieldMapping> getCustomFieldsMapping() {
        return customFieldsMapping;
    }

    /**
     * Name and value map for one custom field; the chained Lombok setters return this, which lets
     * convertCustomFieldValue build it in one expression.
     */
    @Data
    @Accessors(chain = true)
    public static class CustomFieldMapping implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private Map<String, String> valueMapping;
    }

}
