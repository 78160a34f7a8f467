/*
 * Paragraph node with no fields that ignores unknown JSON properties. Any object mapped to it
 * deserializes, and its contents are dropped.
 */
package io.github.torbeno.tom.testops.dto.textmarkup.paragraph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnknownParagraphNode implements ParagraphNode {
    private static final long serialVersionUID = 1L;
}
