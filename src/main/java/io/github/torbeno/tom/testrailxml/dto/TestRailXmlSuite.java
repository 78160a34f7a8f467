/*
 * JAXB binds the suite element by field. Its top-level sections come from a sections wrapper of
 * section elements, and each one is a TestRailXmlSection that can hold cases and further sections.
 */
package io.github.torbeno.tom.testrailxml.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.experimental.Accessors;

/** The root of TestRail's XML export: a suite and its sections. */
@Data
@Accessors(chain = true)
@XmlRootElement(name = "suite")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRailXmlSuite implements Serializable {
    @XmlElementWrapper(name = "sections")
    @XmlElement(name = "section")
    private List<TestRailXmlSection> sections;
}
