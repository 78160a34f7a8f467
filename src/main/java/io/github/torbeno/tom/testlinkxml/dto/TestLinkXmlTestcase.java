/*
 * Models one test case: identifiers as XML attributes, descriptive fields as child elements, and
 * three lists (steps, keywords, custom fields), each nested inside its own wrapper element. Every
 * value stays a string, so nothing is parsed or checked when it is read or written. JAXB reads and
 * writes the fields directly, while the setters each return this so a case can be built in code.
 * None of the setters copies the list it is given.
 */
package io.github.torbeno.tom.testlinkxml.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "testcase", propOrder = {})
public class TestLinkXmlTestcase implements Serializable {
    private static final long serialVersionUID = 1L;

    // internalid and name are attributes of the testcase element rather than child elements.
    @XmlAttribute(name = "internalid")
    private String internalId;

    @XmlAttribute
    private String name;

    @XmlElement(name = "node_order")
    private String nodeOrder;

    // Fields without @XmlElement map to a child element with the same name as the field.
    private String details;

    @XmlElement(name = "externalid")
    private String externalId;

    @XmlElement(name = "fullexternalid")
    private String fullExternalId;

    private String version;

    private String summary;

    private String preconditions;

    @XmlElement(name = "execution_type")
    private String executionType;

    private String importance;

    @XmlElement(name = "estimated_exec_duration")
    private String estimatedExecDuration;

    private String status;

    @XmlElement(name = "is_open")
    private String isOpen;

    private String active;

    // The wrapper element takes the field's name, so the step entries sit inside a steps element
    // rather than directly under testcase.
    @XmlElementWrapper
    private List<TestLinkXmlStep> steps;

    @XmlElementWrapper
    private List<TestLinkXmlKeyword> keywords;

    // The explicit name makes the wrapper custom_fields; without it the wrapper would be named
    // customFields.
    @XmlElementWrapper(name = "custom_fields")
    private List<TestLinkXmlCustomField> customFields;

    // Each setter stores its argument as given, including null, and returns this so calls can be
    // chained. Lombok generates no setter where a method of the same name already exists, so these
    // are the setters in effect.
    public TestLinkXmlTestcase setInternalId(String internalId) {
        this.internalId = internalId;
        return this;
    }

    public TestLinkXmlTestcase setName(String name) {
        this.name = name;
        return this;
    }

    public TestLinkXmlTestcase setNodeOrder(String nodeOrder) {
        this.nodeOrder = nodeOrder;
        return this;
    }

    public TestLinkXmlTestcase setDetails(String details) {
        this.details = details;
        return this;
    }

    public TestLinkXmlTestcase setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public TestLinkXmlTestcase setFullExternalId(String fullExternalId) {
        this.fullExternalId = fullExternalId;
        return this;
    }

    public TestLinkXmlTestcase setVersion(String version) {
        this.version = version;
        return this;
    }

    public TestLinkXmlTestcase setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public TestLinkXmlTestcase setPreconditions(String preconditions) {
        this.preconditions = preconditions;
        return this;
    }

    public TestLinkXmlTestcase setExecutionType(String executionType) {
        this.executionType = executionType;
        return this;
    }

    public TestLinkXmlTestcase setImportance(String importance) {
        this.importance = importance;
        return this;
    }

    public TestLinkXmlTestcase setEstimatedExecDuration(String estimatedExecDuration) {
        this.estimatedExecDuration = estimatedExecDuration;
        return this;
    }

    public TestLinkXmlTestcase setStatus(String status) {
        this.status = status;
        return this;
    }

    public TestLinkXmlTestcase setIsOpen(String isOpen) {
        this.isOpen = isOpen;
        return this;
    }

    public TestLinkXmlTestcase setActive(String active) {
        this.active = active;
        return this;
    }

    // The list is held by reference, so later changes to the caller's list show up in this case
    // and in its marshalled output.
    public TestLinkXmlTestcase setSteps(List<TestLinkXmlStep> steps) {
        this.steps = steps;
        return this;
    }

    public TestLinkXmlTestcase setKeywords(List<TestLinkXmlKeyword> keywords) {
        this.keywords = keywords;
        return this;
    }

    public TestLinkXmlTestcase setCustomFields(List<TestLinkXmlCustomField> customFields) {
        this.customFields = customFields;
        return this;
    }
}
