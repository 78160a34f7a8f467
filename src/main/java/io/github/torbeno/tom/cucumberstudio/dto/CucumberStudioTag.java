/*
 * Jackson-bound CucumberStudio tag: an id, plus a key and value nested under an attributes object.
 * Unknown properties are ignored at both levels.
 */
package io.github.torbeno.tom.cucumberstudio.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CucumberStudioTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Attributes attributes;

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attributes implements Serializable {

        private static final long serialVersionUID = 1L;

        private String key;
        private String value;
    }
}
