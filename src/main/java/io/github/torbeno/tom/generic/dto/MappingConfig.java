/*
 * Holds one field-mapping entry as a serializable bean. Lombok generates getters, equals, hashCode
 * and toString, and chained setters that return this, so an entry can be built in a single
 * expression.
 */
package io.github.torbeno.tom.generic.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
@Accessors(chain = true)
public class MappingConfig implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private String sourceName;
    private String targetName;
    private boolean mapValueAsIdentity;
    private String defaultValue;
    private boolean customField;
    private boolean migrateName;
    /**
     * Each element is an untyped key-value map; the field stays null until a setter assigns it.
     */
    private List<Map<String, Object>> valueMapping;
}
