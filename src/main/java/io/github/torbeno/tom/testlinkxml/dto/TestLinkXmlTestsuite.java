/*
 * Models a test suite that can hold nested suites and test cases, so a whole tree is read or
 * written from one root suite object. Child suites and cases repeat directly under the suite
 * element, with no wrapper element around them. The setters chain in the same way as those of the
 * test case.
 */
package io.github.torbeno.tom.testlinkxml.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "testsuite", propOrder = {})
public class TestLinkXmlTestsuite implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String name;

    @XmlElement(name = "node_order")
    private String nodeOrder;

    private String details;

    // Each entry is itself a suite with its own children, which makes the structure recursive.
    @XmlElement(name = "testsuite")
    private List<TestLinkXmlTestsuite> testsuites;

    // Each case appears as a repeated testcase element alongside the nested suites.
    @XmlElement(name = "testcase")
    private List<TestLinkXmlTestcase> testcases;

    public TestLinkXmlTestsuite setId(String id) {
        this.id = id;
        return this;
    }

    public TestLinkXmlTestsuite setName(String name) {
        this.name = name;
        return this;
    }

    public TestLinkXmlTestsuite setNodeOrder(String nodeOrder) {
        this.nodeOrder = nodeOrder;
        return this;
    }

    public TestLinkXmlTestsuite setDetails(String details) {
        this.details = details;
        return this;
    }

    public TestLinkXmlTestsuite setTestsuites(List<TestLinkXmlTestsuite> testsuites) {
        this.testsuites = testsuites;
        return this;
    }

    public TestLinkXmlTestsuite setTestcases(List<TestLinkXmlTestcase> testcases) {
        this.testcases = testcases;
        return this;
    }
}
