/*
 * Jackson-bound test suite. The provider follows parentSuite, or parent when parentSuite is null,
 * to build folder paths, using only the parent's id to find the full suite in the plan's list.
 */
package io.github.torbeno.tom.azure.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureTestSuite implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /** The parent suite (new API). */
    private AzureTestSuite parentSuite;
    /** The parent suite (old API). */
    private AzureTestSuite parent;
    private AzureTestPlan plan;
}
