/*
 * Marker type for paragraph-level rich-text nodes; it declares no methods.
 */
package io.github.torbeno.tom.testops.dto.textmarkup.paragraph;

import java.io.Serializable;

public interface ParagraphNode extends Serializable {
}
