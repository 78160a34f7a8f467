/*
 * Describes a custom attribute by id, name and type, with its list of selectable options; unknown
 * JSON properties are skipped.
 */
package io.github.torbeno.tom.testit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestItAttribute implements Serializable {
    private String id;
    private String name;
    private String type;
    private List<Option> options;

    /**
     * One option of an attribute: its id and the value shown for it.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Option implements Serializable {
        private String id;
        private String value;
    }
}
