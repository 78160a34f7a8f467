/*
 * Wraps the testSteps array of a JSON answer as a list of steps; unknown sibling keys are ignored.
 */
package io.github.torbeno.tom.zephyrcloud.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZephyrTestCaseSteps implements Serializable {

   private static final long serialVersionUID = 1L;

   private List<ZephyrTestCaseStep> testSteps;

}
