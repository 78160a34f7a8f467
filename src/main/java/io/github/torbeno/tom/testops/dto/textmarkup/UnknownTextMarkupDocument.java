/*
 * Empty fallback document used when the type id matches no registered subtype. Ignoring unknown
 * properties lets any payload deserialize.
 */
package io.github.torbeno.tom.testops.dto.textmarkup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnknownTextMarkupDocument implements TextMarkupDocument {
    private static final long serialVersionUID = 1L;
}
