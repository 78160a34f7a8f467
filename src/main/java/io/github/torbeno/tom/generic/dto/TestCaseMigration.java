/*
 * Serializable holder for one test case, with text content in plain strings and the structured
 * parts in the step, attachment, tag, comment and link lists and the two maps of named value
 * lists. Lombok generates chained setters, so calls such as setName(n).setStatus(s) can be linked.
 */
package io.github.torbeno.tom.generic.dto;

import io.github.torbeno.tom.testops.dto.ExternalLink;
import io.github.torbeno.tom.testops.dto.Status;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestCaseMigration implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String preconditions;
    private String expectedResult;
    private String layer;
    private String stepsString;
    private String refs;
    private Status status;
    private Long workflowId;
    private List<StepMigration> steps;
    /**
     * The only collection that starts empty rather than null, so attachments can be added without
     * a null check; the other lists and maps stay null until set.
     */
    private List<AttachmentMigration> attachments = new ArrayList<>();
    private List<String> tags;
    private List<String> comments;
    private List<ExternalLink> links;
    private Map<String, List<String>> customFields;
    private Map<String, List<String>> parameters;
    private TestOwner owner;
}
