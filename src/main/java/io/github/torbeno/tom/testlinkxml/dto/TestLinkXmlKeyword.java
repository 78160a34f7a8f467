/*
 * JAXB binding of a keyword element using field access: name is read from an XML attribute, while
 * notes is read from a child element. The empty propOrder places no order on child elements.
 */
package io.github.torbeno.tom.testlinkxml.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "keyword", propOrder = {})
public class TestLinkXmlKeyword implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    private String notes;
}
