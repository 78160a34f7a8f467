/*
 * One Qase test step with its action, data, expected result and attachments; the steps list holds
 * nested steps of the same type, so a step tree can be any depth.
 */
package io.github.torbeno.tom.qase.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QaseStep implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;
    private String text;
    private String data;
    @JsonProperty("expected_result")
    private String expectedResult;
    private List<QaseAttachment> attachments;
    private List<QaseStep> steps;
}
