/*
 * A JAXB-mapped section of the TestRail XML tree, bound by field. It holds a section's name, its
 * cases wrapped in a cases element, and nested sections wrapped in a sections element, so the tree
 * can nest to any depth.
 */
package io.github.torbeno.tom.testrailxml.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRailXmlSection implements Serializable {
    private String name;
    @XmlElementWrapper(name = "cases")
    @XmlElement(name = "case")
    private List<TestRailXmlCase> cases;
    @XmlElementWrapper(name = "sections")
    @XmlElement(name = "section")
    private List<TestRailXmlSection> sections;
}
