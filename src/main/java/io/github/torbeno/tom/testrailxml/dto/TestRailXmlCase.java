/*
 * JAXB bean for a case read from XML; field access means JAXB binds the fields directly rather
 * than going through the Lombok accessors.
 */
package io.github.torbeno.tom.testrailxml.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRailXmlCase implements Serializable {
    private String id;
    private String title;
    private TestRailXmlCustom custom;
}
