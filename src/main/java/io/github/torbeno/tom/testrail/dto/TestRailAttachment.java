/*
 * Jackson binding of a TestRail attachment. Snake_case naming maps data_id to dataId and
 * cassandra_file_id to cassandraFileId, unknown keys are ignored, and the setters chain.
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
public class TestRailAttachment implements Serializable {
    private String id;
    private String name;
    private String filename;
    private String dataId;
    private String cassandraFileId;
}
