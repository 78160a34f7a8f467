/*
 * A GraphQL response kept as raw Jackson trees for the data and errors members, so each caller
 * navigates them for its own query; other keys are ignored.
 */
package io.github.torbeno.tom.xraycloud.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class XrayGraphQlResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private JsonNode data;
    private JsonNode errors;
}
