/*
 * Jackson-bound Azure work item as read with relations expanded: its id, its relations and a
 * Fields object mapped from Azure's dotted reference names. The provider uses title as the case
 * name, description as HTML to convert, tags as a semicolon-separated string, and steps as XML
 * passed to the steps provider.
 */
package io.github.torbeno.tom.azure.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureWorkItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Fields fields;
    private List<AzureRelation> relations;

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Fields implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonProperty("System.Title")
        private String title;
        @JsonProperty("System.Description")
        private String description;
        @JsonProperty("System.Tags")
        private String tags;
        /** The steps XML ({@link AzureSteps}). */
        @JsonProperty("Microsoft.VSTS.TCM.Steps")
        private String steps;
    }
}
