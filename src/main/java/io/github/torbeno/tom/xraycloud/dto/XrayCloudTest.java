/*
 * One shape serves tests, preconditions and test-set entries, so each query fills only the fields
 * it selects and leaves the rest null. Preconditions and test sets share one wrapper type.
 */
package io.github.torbeno.tom.xraycloud.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class XrayCloudTest implements Serializable {
    private static final long serialVersionUID = 1L;

    private XrayCloudJiraIssue jira;
    private XrayCloudFolder folder;
    private List<XrayCloudTestStep> steps;
    private XrayCloudTestPreconditions preconditions;
    private XrayCloudTestPreconditions testSets;
    /** Set on preconditions: their text in Xray. */
    private String definition;
}
