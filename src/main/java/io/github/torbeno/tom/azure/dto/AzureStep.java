/*
 * One step of the steps XML, with its id, type and parameterized strings; being read from XML, it
 * has no Jackson annotations.
 */
package io.github.torbeno.tom.azure.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureStep implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String type;
    private List<AzureStepParameterizedString> parameterizedString;
}
