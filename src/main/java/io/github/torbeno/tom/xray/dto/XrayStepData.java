/*
 * Serializable pair of raw and rendered step strings; Lombok generates accessors, with chainable
 * setters returning this.
 */
package io.github.torbeno.tom.xray.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class XrayStepData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String raw;
    private String rendered;
}
