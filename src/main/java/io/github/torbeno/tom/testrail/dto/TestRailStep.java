/*
 * One entry of a separated-steps field, built by getStepsSeparated from a list of objects.
 * Snake_case maps additional_info and shared_step_id, and other keys are dropped.
 */
package io.github.torbeno.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TestRailStep implements Serializable {
    private String content;
    private String expected;
    private String additionalInfo;
    private Integer sharedStepId;
}
