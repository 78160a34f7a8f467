/*
 * Case in the qasejson form, with status, priority, severity and type as strings rather than the
 * integer codes of QaseCase, and tags as plain strings; steps reuse QaseStep.
 */
package io.github.torbeno.tom.qasejson.dto;

import io.github.torbeno.tom.qase.dto.QaseStep;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class QaseJsonCase implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String title;
    private String description;
    private String preconditions;
    private String postconditions;
    private String status;
    private String priority;
    private String severity;
    private String type;
    private List<String> tags;
    private List<QaseStep> steps;
}
