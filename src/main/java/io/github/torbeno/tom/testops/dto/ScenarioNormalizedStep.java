/*
 * One node of a normalized scenario, holding plain and rich text. It links to other entries only
 * by id: an attachment, a shared step, its expected result and its child steps, each resolved
 * through the maps of ScenarioNormalized.
 */
package io.github.torbeno.tom.testops.dto;

import io.github.torbeno.tom.testops.dto.textmarkup.TextMarkupDocument;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScenarioNormalizedStep implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private Long id;
    private String body;
    private TextMarkupDocument bodyJson;
    private Long attachmentId;
    private Long sharedStepId;
    private Long expectedResultId;
    private List<Long> children;
}
