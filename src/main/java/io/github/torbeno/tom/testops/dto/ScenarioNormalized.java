/*
 * Scenario in normalized form as returned by the getScenario call: root is the entry step, and
 * steps, shared steps and attachments sit in maps keyed by id. Steps refer to one another through
 * ids in these maps instead of nesting.
 */
package io.github.torbeno.tom.testops.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScenarioNormalized implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private ScenarioNormalizedStep root;
    private Map<Long, ScenarioNormalizedStep> scenarioSteps;
    private Map<Long, ScenarioNormalizedStep> sharedSteps;
    private Map<Long, ScenarioNormalizedStep> sharedStepScenarioSteps;
    private Map<Long, ScenarioAttachment> attachments;
    private Map<Long, ScenarioAttachment> sharedStepAttachments;
}
