package io.github.torbeno.tom.jira.atlassiandocumen.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A node of an Atlassian document (ADF): the document itself, a block, an inline node or a mark.
 */
@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Node implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String text;
    private Map<String, Object> attrs;
    private List<Node> content;
    private List<Node> marks;
}
