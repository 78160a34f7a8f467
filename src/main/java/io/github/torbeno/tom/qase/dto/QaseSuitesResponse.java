/*
 * Qase response wrapping suites: the result object carries total and count numbers alongside the
 * entities list, and unknown properties are ignored at both levels.
 */
package io.github.torbeno.tom.qase.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QaseSuitesResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private Result result;

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result implements Serializable {

        private static final long serialVersionUID = 1L;

        private Integer total;
        private Integer count;
        private List<QaseSuite> entities;
    }
}
