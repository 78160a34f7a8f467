/*
 * One parameterized string of a step: the element's text content, bound through XmlValue, plus the
 * isformatted flag.
 */
package io.github.torbeno.tom.azure.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlValue;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureStepParameterizedString implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean isformatted;

    @XmlValue
    private String text;
}
