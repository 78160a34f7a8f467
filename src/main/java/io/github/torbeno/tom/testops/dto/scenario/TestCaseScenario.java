/*
 * Scenario as an ordered list of polymorphic steps, each typed through ScenarioStep's type
 * property; unknown JSON fields are ignored.
 */
package io.github.torbeno.tom.testops.dto.scenario;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestCaseScenario implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ScenarioStep> steps;
}
