/*
 * Migration settings that add test case ids and a string map of custom fields to AllureConfig,
 * with chained Lombok setters and equality including inherited fields.
 */
package io.github.torbeno.tom.testops;

import io.github.torbeno.tom.generic.configuration.AllureConfig;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class TestOpsConfig extends AllureConfig {
    private List<Long> testCaseIds;
    private Map<String, String> customFields;
}
