/*
 * Jackson-bound TM4J test case with its nested folder, status, priority, script steps and
 * parameters; unknown JSON properties are ignored at every level. In Tm4jProvider a Step either
 * carries its own texts or, through testCase, calls another test. Values for that call come from
 * stepParameters, matched to the called test's Parameter by testCaseParameterId.
 */
package io.github.torbeno.tom.tm4j.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/** A test case with the fields that Tm4jOperations.ALL_DATA_FIELDS asks for. */
@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tm4jTestAllData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String key;
    private String name;
    private String objective;
    private String precondition;
    private String owner;
    private List<String> labels;
    /**
     * Turned into a custom field value through the configured mapping when componentId is one of
     * the configured fields.
     */
    private Integer componentId;
    /**
     * Its fullName is split on slashes into one custom field per folder level.
     */
    private Folder folder;
    /**
     * Only the name is used; it is looked up in the configured status mapping.
     */
    private Named status;
    private Named priority;
    /**
     * Null means no steps. A script with no structured steps contributes its text as a single
     * step.
     */
    private TestScript testScript;
    private List<Parameter> parameters;

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Named implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        private String name;
    }

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Folder implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        private String fullName;
    }

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TestScript implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        private String text;
        private List<Step> steps;
    }

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        /**
         * Steps are ordered by this value, not by their position in the list.
         */
        private Integer index;
        private String description;
        private String testData;
        private String expectedResult;
        private List<Named> attachments;
        private List<StepParameter> stepParameters;
        /**
         * Non-null when the step calls another test; the step's own texts are then not used.
         */
        private CalledTest testCase;
    }

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StepParameter implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        /**
         * Matches the id of a Parameter of the called test.
         */
        private Long testCaseParameterId;
        private String value;
    }

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CalledTest implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        private String key;
        private String name;
        private List<Parameter> parameters;
    }

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Parameter implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        private String name;
        /**
         * Used when the call gives no non-null value for this parameter. If this is null too, the
         * parameter is left out.
         */
        private String defaultValue;
        private Integer index;
    }
}
