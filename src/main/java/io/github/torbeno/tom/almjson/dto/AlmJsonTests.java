/*
 * Holds the list of tests read from the ALM JSON input, with chained Lombok setters.
 */
package io.github.torbeno.tom.almjson.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AlmJsonTests implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<AlmJsonTest> tests;
}
