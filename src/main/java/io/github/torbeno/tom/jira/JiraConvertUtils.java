/*
 * Stateless helpers that flatten paged Jira responses into plain lists and reduce an issue field's
 * value to a simpler form chosen from the field's schema. A shared private switch keys on the
 * schema's type, system name and custom type to decide the form. The two public converters call
 * that switch first and differ only for user fields, which are wrapped under "name" in one and
 * "id" in the other. Any value that no rule matches is returned unchanged.
 */
package io.github.torbeno.tom.jira;

import io.github.torbeno.tom.jira.dto.JiraCustomFieldType;
import io.github.torbeno.tom.jira.dto.JiraFieldSchema;
import io.github.torbeno.tom.jira.dto.JiraIssueField;
import io.github.torbeno.tom.jira.dto.JiraPage;
import io.github.torbeno.tom.jira.dto.JiraProject;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class JiraConvertUtils {

    private static final Predicate<JiraProject> ALWAYS_TRUE_PROJECT_FILTER = p -> true;

    /**
     * Throws even when reached through reflection, because the class has only static members.
     */
    private JiraConvertUtils() {
        throw new IllegalStateException("do not instance");
    }

    public static <T extends Serializable> List<T> extractPage(JiraPage<T> paged) {
        return extractPage(paged, Function.identity());
    }

    public static <T extends Serializable, R> List<R> extractPage(JiraPage<T> paged,
                                                                  Function<List<T>, List<R>> mapping) {
        // A null page yields an empty list rather than an error; otherwise the mapping runs once
        // on the whole values list, so a page with values [a, b] and the identity mapping gives
        // [a, b].
        return Optional.ofNullable(paged).stream()
            .map(JiraPage::getValues)
            .map(mapping)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    public static Object convertToJiraValue(JiraIssueField field, Object value) {
        var schema = field.getSchema();

        // Null here means either that no rule matched or that a matched rule produced null, for
        // example from a map without a "value" entry; in both cases control falls through to the
        // user check and then to the raw value.
        var maybeValue = convertToCommonJiraValue(schema, value);
        if (Objects.nonNull(maybeValue)) {
            return maybeValue;
        }

        if ("user".equals(schema.getType())) {
            // Map.of rejects a null value with a NullPointerException, so a null user value fails
            // here.
            return Map.of("name", value);
        }

        return value;
    }

    public static Object convertToJiraCloudValue(JiraIssueField field, Object value) {
        var schema = field.getSchema();

        var maybeValue = convertToCommonJiraValue(schema, value);
        if (Objects.nonNull(maybeValue)) {
            return maybeValue;
        }

        if ("user".equals(schema.getType())) {
            return Map.of("id", value);
        }

        return value;
    }

    private static Object convertToCommonJiraValue(JiraFieldSchema schema, Object value) {
        if ("string".equals(schema.getType())) {
            // Objects.toString turns a null value into the text "null" rather than returning null.
            return Objects.toString(value);
        } else if ("number".equals(schema.getType()) || isFloat(schema)) {
            // A String is parsed and any Number is widened, so "3.5" gives 3.5 and the Integer 7
            // gives 7.0; a non-numeric string throws NumberFormatException, and any other type
            // throws ClassCastException.
            return value instanceof String ? Double.parseDouble((String) value) : ((Number) value).doubleValue();
        } else if ("priority".equals(schema.getType()) ||
            (isArrayOfOptions(schema) && !isMultiCheckbox(schema) && !isMultiSelect(schema)) ||
            isSelect(schema) ||
            isRadiobuttons(schema)) {
            // Single-choice fields are expected as a map and reduced to its "value" entry; option
            // arrays that are multi-checkbox or multi-select are excluded here so they reach the
            // multi-value branch below.
            return ((Map<?, ?>) value).get("value");
        } else if ("versions".equals(schema.getSystem())
            || "fixVersions".equals(schema.getSystem())
            || ("components".equals(schema.getSystem()) && "array".equals(schema.getType()))
            || isMultiCheckbox(schema)
            || isMultiSelect(schema)) {
            // A collection becomes a list of each element's "value", so [{value: A}, {value: B}]
            // gives [A, B]; a single map gives just its value.
            return value instanceof Collection<?> values ?
                values.stream()
                    .map(x -> ((Map<?, ?>) x).get("value"))
                    .toList()
                : ((Map<?, ?>) value).get("value");
        } else if ("issuelink".equals(schema.getType())) {
            // Issue links are reduced to the "key" entry of the link map.
            return ((Map<?, ?>) value).get("key");
        }

        return null;
    }

    /**
     * These custom-type checks call equals on the constant, so a schema with a null custom type
     * matches none of them.
     */
    private static boolean isFloat(JiraFieldSchema schema) {
        return JiraCustomFieldType.FLOAT.equals(schema.getCustom());
    }

    private static boolean isSelect(JiraFieldSchema schema) {
        return JiraCustomFieldType.SELECT.equals(schema.getCustom());
    }

    private static boolean isMultiSelect(JiraFieldSchema schema) {
        return JiraCustomFieldType.MULTISELECT.equals(schema.getCustom());
    }

    private static boolean isMultiCheckbox(JiraFieldSchema schema) {
        return JiraCustomFieldType.MULTICHECKBOX.equals(schema.getCustom());
    }

    private static boolean isRadiobuttons(JiraFieldSchema schema) {
        return JiraCustomFieldType.RADIOBUTTONS.equals(schema.getCustom());
    }

    private static boolean isArrayOfOptions(JiraFieldSchema schema) {
        return "array".equals(schema.getType()) && "option".equals(schema.getItems());
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        return null;
    }

}
