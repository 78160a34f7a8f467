/*
 * Jackson bean for a test case: ids of its project, status, workflow and layer, text for name,
 * description, precondition and expected result, plus tags and links.
 */
package io.github.torbeno.tom.testops.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestCase implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long projectId;
    private Long statusId;
    private Long workflowId;
    private Long testLayerId;
    private String name;
    private String description;
    private String precondition;
    private String expectedResult;
    /**
     * These nested objects sit beside statusId, workflowId and testLayerId, and each of them is
     * set on its own.
     */
    private Status status;
    private Workflow workflow;
    private Layer layer;
    private List<TestTag> tags;
    private List<ExternalLink> links;
}
