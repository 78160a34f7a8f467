/*
 * One named example of a test case with its parameter values, each a name and value pair in the
 * nested ParameterValueDto. Both classes ignore unknown JSON fields and declare a fixed
 * serialVersionUID for Java serialization.
 */
package io.github.torbeno.tom.testops.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestCaseExample implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private List<ParameterValueDto> parameters;

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParameterValueDto implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        private String name;
        private String value;
    }
}
