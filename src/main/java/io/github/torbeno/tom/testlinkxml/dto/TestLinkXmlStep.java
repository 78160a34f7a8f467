/*
 * Holds one test step as plain strings that JAXB binds field by field to the step's child
 * elements. The setters return this, so a step can be built in one expression, such as new
 * TestLinkXmlStep().setStepNumber("1").setActions("Open page").
 */
package io.github.torbeno.tom.testlinkxml.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "step", propOrder = {})
public class TestLinkXmlStep implements Serializable {
    private static final long serialVersionUID = 1L;

    // The step number is stored as text rather than a number, so no ordering or numeric check is
    // applied to it.
    @XmlElement(name = "step_number")
    private String stepNumber;

    // Because XmlAccessType.FIELD is used and this field has no annotation, it maps to a child
    // element named actions.
    private String actions;

    @XmlElement(name = "expectedresults")
    private String expectedResults;

    @XmlElement(name = "execution_type")
    private String executionType;

    public TestLinkXmlStep setStepNumber(String stepNumber) {
        this.stepNumber = stepNumber;
        return this;
    }

    public TestLinkXmlStep setActions(String actions) {
        this.actions = actions;
        return this;
    }

    public TestLinkXmlStep setExpectedResults(String expectedResults) {
        this.expectedResults = expectedResults;
        return this;
    }

    public TestLinkXmlStep setExecutionType(String executionType) {
        this.executionType = executionType;
        return this;
    }
}
