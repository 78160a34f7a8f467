/*
 * Scenario step that refers to an attachment by id; Jackson chooses it when the step's type
 * property is attachment.
 */
package io.github.torbeno.tom.testops.dto.scenario;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentStep implements ScenarioStep {
    private static final long serialVersionUID = 1L;

    private Long attachmentId;
}
