/*
 * Polymorphic root for markup documents. Jackson picks the concrete class from the "type" property
 * of the JSON.
 */
package io.github.torbeno.tom.testops.dto.textmarkup;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * A missing or unrecognized type id falls back to UnknownTextMarkupDocument instead of failing.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        defaultImpl = UnknownTextMarkupDocument.class
)
@JsonSubTypes({
        // Type "doc" maps to DefaultTextMarkupDocument.
        @JsonSubTypes.Type(value = DefaultTextMarkupDocument.class, name = "doc")
})
public interface TextMarkupDocument extends Serializable {
}
