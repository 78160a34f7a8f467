/*
 * Shared holder of a Jira issue's id, key and fields object, with chained Lombok accessors.
 */
package io.github.torbeno.tom.jira.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public abstract class AbstractJiraIssue implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String key;
    private JiraIssueFields fields;
}
