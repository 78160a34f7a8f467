/*
 * Precondition entry with a key and an Atlassian document node as its value, which
 * AtlassianDocUtils can render to HTML.
 */
package io.github.torbeno.tom.rtmcloud.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.github.torbeno.tom.jira.atlassiandocumen.dto.Node;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RtmPreconditions implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private Node value;
}
