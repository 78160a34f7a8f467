/*
 * Converts HTML to Markdown through MarkdownUtils and returns null for null input without calling
 * the converter.
 */
package io.github.torbeno.tom.generic.formatter;

import io.github.torbeno.tom.util.MarkdownUtils;

public class HtmlToMarkdownFormatter implements Formatter {
    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        return MarkdownUtils.htmlToMarkdown(from);
    }
}
