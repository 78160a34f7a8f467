/*
 * Unescapes the brackets of empty-alt Markdown images, turning "!\[\](" into "![](" with a literal
 * replace. Other escaped brackets are left alone.
 */
package io.github.torbeno.tom.generic.formatter;

public class MarkdownAttachmentCorrectionFormatter implements Formatter {

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        return from.replace("!\\[\\](", "![](");
    }
}
