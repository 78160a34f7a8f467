/*
 * Jackson-bound relation of an Azure work item: the relation type rel, the resource url and its
 * attributes. The provider keeps relations whose rel is AttachedFile, takes the attachment id from
 * the url's last path segment and the file name from attributes.name.
 */
package io.github.torbeno.tom.azure.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String rel;
    private String url;
    private Attributes attributes;

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attributes implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        /** "[TestStep=N]:" for an attachment of step N. */
        private String comment;
    }
}
