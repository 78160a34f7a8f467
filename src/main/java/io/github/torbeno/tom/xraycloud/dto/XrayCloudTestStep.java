/*
 * One Xray cloud test step as JSON: action, data and result text, an optional called test's issue
 * id, and its attachments; unknown keys are ignored.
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
public class XrayCloudTestStep implements Serializable {
    private static final long serialVersionUID = 1L;

    private String action;
    private String data;
    private String result;
    private String callTestIssueId;
    private List<XrayCloudTestAttachments> attachments;
}
