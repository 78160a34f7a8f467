/*
 * Paragraph node with no fields that marks a line break; its meaning lies entirely in its type.
 */
package io.github.torbeno.tom.testops.dto.textmarkup.paragraph;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LineBreakParagraphNode implements ParagraphNode {
    private static final long serialVersionUID = 1L;
}
