/*
 * Holds the settings of a TestIt import on top of IntegrationConfig. Lombok generates accessors,
 * chained setters that return this, and equals and hashCode that also compare the parent's fields.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class TestItConfig extends IntegrationConfig implements Serializable {
    private Long projectId;
    private List<Long> testCaseIds;
    private boolean withoutTags;
    private boolean preconditionStepsInScenario;
    private boolean preconditionStepsAsTable;
    private boolean postconditionStepsInScenario;
    private boolean epFeStSections;
    private boolean prePostStepsWithoutExpected;
    private boolean withAutomated;
    private String issuesPattern;
    private List<String> attributesWithIssues;
    private Map<String, String> customFields;
    /**
     * Default mapping from TestIt state names to target status names. Map.of makes it immutable,
     * so change it by setting a whole new map rather than calling put.
     */
    private Map<String, String> statusMapping = Map.of("NotReady", "Outdated",
            "Ready", "Active",
            "NeedsWork", "Draft");
}
