/*
 * Jackson-bound response whose data array holds the scenarios; other top-level keys are ignored on
 * read.
 */
package io.github.torbeno.tom.cucumberstudio.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CucumberStudioScenariosResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CucumberStudioScenario> data;
}
