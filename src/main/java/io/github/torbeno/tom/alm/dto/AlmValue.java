/*
 * Holds one string value read from ALM JSON; unknown properties are skipped on read, and Lombok's
 * chained setters return the object for fluent building.
 */
package io.github.torbeno.tom.alm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlmValue implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private String value;
}
