/*
 * Holds one Xray step under the capitalised JSON keys Action, Data and Expected Result, the last
 * containing a space; unknown keys are skipped when reading.
 */
package io.github.torbeno.tom.xray.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class XrayStepFields implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("Action")
    private String action;
    @JsonProperty("Data")
    private String data;
    @JsonProperty("Expected Result")
    private String expectedResult;
}
