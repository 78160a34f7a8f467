/*
 * Holds a test case as read from JSON: ids, section, name, description, state, priority, tags,
 * links, attachments and three step lists. Attributes are a map of name to untyped value, so
 * Jackson binds each value to a string, number, list or map as the JSON gives it. Steps may point
 * at a shared step, which carries its own steps, so step lists can nest.
 */
package io.github.torbeno.tom.testit.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestItTestCase implements Serializable {
    private String id;
    private Long globalId;
    private String sectionId;
    private String name;
    private String description;
    private String state;
    private String priority;
    /**
     * Main steps and the precondition and postcondition steps are kept as separate lists of the
     * same step type.
     */
    private List<Tag> tags;
    private List<Link> links;
    private Map<String, Object> attributes;
    private List<Attachment> attachments;
    private List<Step> steps;
    private List<Step> preconditionSteps;
    private List<Step> postconditionSteps;

    /**
     * A tag, given by name only.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Tag implements Serializable {
        private String name;
    }

    /**
     * A link, given by title and URL.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link implements Serializable {
        private String title;
        private String url;
    }

    /**
     * An attachment, given by id and name; the file content is not held here.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attachment implements Serializable {
        private String id;
        private String name;
    }

    /**
     * One step as action, expected result, test data and comments; workItem is set when the step
     * calls a shared step.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step implements Serializable {
        private String action;
        private String expected;
        private String testData;
        private String comments;
        /**
         * Holds the referenced shared step, whose own steps can again refer to shared steps.
         */
        private SharedStep workItem;
    }

    /** A shared step that a step refers to. */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SharedStep implements Serializable {
        private String id;
        private Long globalId;
        private String name;
        private List<Step> steps;
    }
}
