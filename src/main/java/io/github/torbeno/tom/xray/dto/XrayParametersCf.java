/*
 * Serializable holder for one XrayDatasetRestBean; Lombok generates accessors, and setters return
 * this for chaining.
 */
package io.github.torbeno.tom.xray.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class XrayParametersCf implements Serializable {
    private static final long serialVersionUID = 1L;

    private XrayDatasetRestBean datasetRestBean;
}
