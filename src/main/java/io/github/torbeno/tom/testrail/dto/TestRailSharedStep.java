/*
 * TestRail shared step with id and title bound by name; every other key goes to the inherited map,
 * which equality also compares.
 */
package io.github.torbeno.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestRailSharedStep extends TestRailFields {
    private Integer id;
    private String title;
}
