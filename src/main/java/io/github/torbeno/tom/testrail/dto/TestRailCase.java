/*
 * One TestRail case. The named keys, such as section_id, suite_id and created_by, bind by
 * snake_case, and every other key goes to the inherited fields map, which equality also compares.
 */
package io.github.torbeno.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TestRailCase extends TestRailFields {
    private Integer id;
    private Integer sectionId;
    private Integer suiteId;
    private Integer createdBy;
    private String title;
    private String refs;
}
