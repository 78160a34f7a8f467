/*
 * JAXB binding of a custom_field element: with field access, name and value bind to child elements
 * of the same names, and the empty propOrder leaves their order unconstrained.
 */
package io.github.torbeno.tom.testlinkxml.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "custom_field", propOrder = {})
public class TestLinkXmlCustomField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String value;
}
