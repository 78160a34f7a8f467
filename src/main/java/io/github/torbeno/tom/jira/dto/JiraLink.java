/*
 * Link between Jira issues: its link type plus the issue on the inward and the outward side, each
 * readable through JiraIssue's field getters.
 */
package io.github.torbeno.tom.jira.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraLink implements Serializable {
    private static final long serialVersionUID = 1L;
    private JiraLinkType type;
    private JiraIssue inwardIssue;
    private JiraIssue outwardIssue;
}
