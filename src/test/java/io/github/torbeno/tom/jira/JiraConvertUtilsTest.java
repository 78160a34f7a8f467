/*
 * Checks that JiraConvertUtils converts custom field values by schema type. A select option
 * becomes its value, a multi-checkbox array becomes the list of values, a float string becomes a
 * Double, and a user name becomes a map. That map is keyed name by convertToJiraValue and id by
 * convertToJiraCloudValue.
 */
package io.github.torbeno.tom.jira;

import io.github.torbeno.tom.jira.dto.JiraCustomFieldType;
import io.github.torbeno.tom.jira.dto.JiraFieldSchema;
import io.github.torbeno.tom.jira.dto.JiraIssueField;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JiraConvertUtilsTest {

    @Test
    void convertsCustomFieldValuesByTheirType() {
        assertEquals("High", JiraConvertUtils.convertToJiraValue(field("option", JiraCustomFieldType.SELECT),
                Map.of("value", "High")));
        assertEquals(List.of("A", "B"), JiraConvertUtils.convertToJiraValue(
                field("array", JiraCustomFieldType.MULTICHECKBOX), List.of(Map.of("value", "A"), Map.of("value", "B"))));
        // The string 2.5 must come back as the Double 2.5, since assertEquals compares the boxed
        // values with equals.
        assertEquals(2.5, JiraConvertUtils.convertToJiraValue(field("any", JiraCustomFieldType.FLOAT), "2.5"));
        assertEquals(Map.of("name", "ann"), JiraConvertUtils.convertToJiraValue(field("user", null), "ann"));
        assertEquals(Map.of("id", "ann"), JiraConvertUtils.convertToJiraCloudValue(field("user", null), "ann"));
    }

    /**
     * Builds a field with only its schema set: type is the schema type and custom the custom-type
     * key, which the user cases leave null.
     */
    private static JiraIssueField field(String type, String custom) {
        return new JiraIssueField().setSchema(new JiraFieldSchema().setType(type).setCustom(custom));
    }
}
