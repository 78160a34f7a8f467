/*
 * Pairs a custom field name with a string-to-string map of values, with Lombok chained setters.
 */
package io.github.torbeno.tom.generic.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CustomFieldsMapping implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private String name;
    private Map<String, String> values;
}
