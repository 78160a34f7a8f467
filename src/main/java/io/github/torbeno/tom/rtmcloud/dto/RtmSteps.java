/*
 * Serializable holder pairing step column definitions with step rows; Lombok makes the fields
 * private and generates getters, chainable setters, equals, hashCode and toString.
 */
package io.github.torbeno.tom.rtmcloud.dto;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Accessors(chain = true)
public class RtmSteps implements Serializable {

    private static final long serialVersionUID = 1L;
    List<RtmStepColumn> stepsColumns;
    List<RtmStep> stepsRows;
}
