/*
 * Scenario step holding an expected body in two forms: plain text and a structured markup
 * document. Unknown JSON fields are skipped when reading.
 */
package io.github.torbeno.tom.testops.dto.scenario;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.github.torbeno.tom.testops.dto.textmarkup.TextMarkupDocument;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpectedBodyStep implements ScenarioStep {
    private static final long serialVersionUID = 1L;

    private String body;
    private TextMarkupDocument bodyJson;
}
