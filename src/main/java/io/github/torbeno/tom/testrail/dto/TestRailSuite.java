/*
 * TestRail suite; migrate uses the id to fetch cases and sections, and the name only in a log
 * line.
 */
package io.github.torbeno.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestRailSuite implements Serializable {
    private Integer id;
    private String name;
    private String description;
}
