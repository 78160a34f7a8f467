package io.github.torbeno.tom.azure.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Both fields share one type, so a reader can use whichever one is non-null for the API that
 * answered.
 */
@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureTestCase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The test case work item (new API). */
    private AzureWorkItem workItem;
    /** The test case work item (old API). */
    private AzureWorkItem testCase;
}
