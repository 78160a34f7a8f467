/*
 * Holds one row of a test case CSV export. Known columns bind to string fields through Jackson
 * property names on the fields and setters, and any other column goes into a catch-all map through
 * the any-setter. The any-getter writes those extra columns back out as flat properties. The three
 * list fields are hidden from Jackson and change only through their own setters. Every setter
 * returns this, so calls can be chained.
 */
package io.github.torbeno.tom.testitcsv.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.collections4.MapUtils;

/**
 * Equality and hash code cover every field, including the derived lists and the extra-column map.
 */
@EqualsAndHashCode
@ToString
public class TestItCsvEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    @JsonProperty("ID")
    private String id;
    @Getter
    @JsonProperty("Наименование")
    private String name;
    @Getter
    @JsonProperty("Предусловия")
    private String preconditions;
    @Getter
    @JsonProperty("Шаги")
    private String steps;
    @Getter
    @JsonProperty("Постусловия")
    private String postconditions;
    @Getter
    @JsonProperty("Ожидаемый результат")
    private String expectedResult;
    @Getter
    @JsonProperty("Тестовые данные")
    private String testData;
    @Getter
    @JsonProperty("Комментарии")
    private String comments;
    @Getter
    @JsonProperty("Статус")
    private String status;
    @Getter
    @JsonProperty("Тег")
    private String tag;
    /**
     * Starts as an empty list, so a getter never returns null until a setter stores null.
     */
    @Getter
    @JsonIgnore
    private List<String> preconditionsLines = new ArrayList<>();
    @Getter
    @JsonIgnore
    private List<String> postconditionLines = new ArrayList<>();
    @Getter
    @JsonIgnore
    private List<TestItCsvStep> stepList = new ArrayList<>();
    /**
     * Keeps unmapped columns keyed by header. The field is ignored, but the any-getter still
     * exposes its entries.
     */
    @JsonIgnore
    private Map<String, Object> fields = new HashMap<>();

    @JsonAnyGetter
    protected Map<String, Object> getFields() {
        return fields;
    }

    /**
     * Jackson calls this once per unknown property, and a repeated header overwrites the earlier
     * value.
     */
    @JsonAnySetter
    protected void setFields(String name, Object value) {
        fields.put(name, value);
    }

    /**
     * Returns empty when the map is null or empty, or when the key is missing or holds null.
     * Otherwise the raw value is converted, so a stored "42" read with Integer.class yields 42. A
     * failed conversion throws from convertValue.
     */
    public <T> Optional<T> getField(String key, Class<T> type) {
        if (MapUtils.isEmpty(fields)) return Optional.empty();
        // Unknown properties are tolerated, so converting a map value into a bean with fewer
        // properties does not fail.
        ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return Optional.ofNullable(fields.get(key))
                .map(o -> mapper.convertValue(o, type))
                .map(type::cast);
    }

    /**
     * Shares the field's property name, so Jackson deserializes the column through this setter.
     */
    @JsonProperty("ID")
    public TestItCsvEntry setId(String id) {
        this.id = id;
        return this;
    }

    @JsonProperty("Наименование")
    public TestItCsvEntry setName(String name) {
        this.name = name;
        return this;
    }

    @JsonProperty("Предусловия")
    public TestItCsvEntry setPreconditions(String preconditions) {
        this.preconditions = preconditions;
        return this;
    }

    @JsonProperty("Шаги")
    public TestItCsvEntry setSteps(String steps) {
        this.steps = steps;
        return this;
    }

    @JsonProperty("Постусловия")
    public TestItCsvEntry setPostconditions(String postconditions) {
        this.postconditions = postconditions;
        return this;
    }

    @JsonProperty("Ожидаемый результат")
    public TestItCsvEntry setExpectedResult(String expectedResult) {
        this.expectedResult = expectedResult;
        return this;
    }

    @JsonProperty("Тестовые данные")
    public TestItCsvEntry setTestData(String testData) {
        this.testData = testData;
        return this;
    }

    @JsonProperty("Комментарии")
    public TestItCsvEntry setComments(String comments) {
        this.comments = comments;
        return this;
    }

    @JsonProperty("Статус")
    public TestItCsvEntry setStatus(String status) {
        this.status = status;
        return this;
    }

    @JsonProperty("Тег")
    public TestItCsvEntry setTag(String tag) {
        this.tag = tag;
        return this;
    }

    @JsonIgnore
    public TestItCsvEntry setPreconditionsLines(List<String> preconditionsLines) {
        this.preconditionsLines = preconditionsLines;
        return this;
    }

    @JsonIgnore
    public TestItCsvEntry setPostconditionLines(List<String> postconditionLines) {
        this.postconditionLines = postconditionLines;
        return this;
    }

    @JsonIgnore
    public TestItCsvEntry setStepList(List<TestItCsvStep> stepList) {
        this.stepList = stepList;
        return this;
    }

    /**
     * Marked ignored so Jackson does not treat this map overload as a property setter. It replaces
     * the whole map instead of merging.
     */
    @JsonIgnore
    public TestItCsvEntry setFields(Map<String, Object> fields) {
        this.fields = fields;
        return this;
    }
}
