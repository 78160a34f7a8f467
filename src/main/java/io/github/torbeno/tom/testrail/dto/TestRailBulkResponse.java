/*
 * Paged TestRail reply. Only the attachments, cases and sections keys are read, other keys are
 * ignored, and each list is null when its key is absent.
 */
package io.github.torbeno.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestRailBulkResponse implements Serializable {
    private List<TestRailAttachment> attachments;
    private List<TestRailCase> cases;
    private List<TestRailSection> sections;
}
