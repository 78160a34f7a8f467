/*
 * Jackson-bound page of ALM entities: the entities list plus the total count read from the JSON
 * key TotalResults. Unknown keys are ignored on read, and Lombok's setters return the object so
 * calls can be chained.
 */
package io.github.torbeno.tom.alm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlmCollectionResponse implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private List<AlmEntity> entities;

    @JsonProperty("TotalResults")
    private Integer totalResults;
}
