/*
 * Marker type for document-level rich-text nodes; it declares no methods.
 */
package io.github.torbeno.tom.testops.dto.textmarkup.document;

import java.io.Serializable;

public interface DocumentNode extends Serializable {
}
