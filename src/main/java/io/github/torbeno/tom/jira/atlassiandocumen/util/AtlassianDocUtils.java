/*
 * Renders an Atlassian document node tree to an HTML string in one recursive pass. append
 * dispatches on the node type, block types map to tags through BLOCK_TAGS, and text nodes are
 * escaped and then wrapped by their marks. wrap and appendAll recurse into child content. A single
 * StringBuilder is passed through the whole walk, so the output follows document order. Types it
 * does not know emit no tag but still render their children.
 */
package io.github.torbeno.tom.jira.atlassiandocumen.util;

import io.github.torbeno.tom.jira.atlassiandocumen.dto.Node;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class AtlassianDocUtils {

    /**
     * ADF block type to the HTML tag that wraps its children; types neither listed here nor
     * handled in append are flattened to their children.
     */
    private static final Map<String, String> BLOCK_TAGS = Map.ofEntries(
        Map.entry("paragraph", "p"), Map.entry("bulletList", "ul"), Map.entry("orderedList", "ol"),
        Map.entry("listItem", "li"), Map.entry("blockquote", "blockquote"), Map.entry("table", "table"),
        Map.entry("tableRow", "tr"), Map.entry("tableHeader", "th"), Map.entry("tableCell", "td"),
        Map.entry("panel", "div"));

    private static final Map<String, String> MARK_TAGS = Map.of(
        "strong", "strong", "em", "em", "code", "code", "strike", "s", "underline", "u");

    private AtlassianDocUtils() {
        throw new IllegalStateException("do not instance");
    }

    /**
     * A null node gives an empty string.
     */
    public static String atlassianDocFormatToHtml(Node node) {
        var html = new StringBuilder();
        append(html, node);
        return html.toString();
    }

    private static void append(StringBuilder html, Node node) {
        if (node == null) {
            return;
        }
        // A missing type becomes the empty string, which matches no case and no BLOCK_TAGS entry,
        // so such a node renders only its children.
        String type = Objects.toString(node.getType(), "");
        switch (type) {
            case "text" -> appendText(html, node);
            case "hardBreak" -> html.append("<br/>");
            case "rule" -> html.append("<hr/>");
            // The level attribute picks the tag: level 2 gives h2, and a node without attrs or
            // without level gives h1.
            case "heading" -> wrap(html, "h" + attr(node, "level", "1"), node.getContent());
            case "codeBlock" -> {
                html.append("<pre><code>");
                appendAll(html, node.getContent());
                html.append("</code></pre>");
            }
            case "mention", "emoji" -> html.append(escape(attr(node, "text", "")));
            case "inlineCard" -> html.append(link(attr(node, "url", ""), escape(attr(node, "url", ""))));
            // The root doc node lands here and, having no tag, contributes only its content.
            default -> {
                String tag = BLOCK_TAGS.get(type);
                if (tag == null) {
                    appendAll(html, node.getContent());
                } else {
                    wrap(html, tag, node.getContent());
                }
            }
        }
    }

    private static void appendText(StringBuilder html, Node node) {
        String text = escape(Objects.toString(node.getText(), ""));
        if (node.getMarks() != null) {
            // Marks apply in list order, each wrapping the text built so far: marks [strong, em]
            // on text a give <em><strong>a</strong></em>.
            for (Node mark : node.getMarks()) {
                String tag = MARK_TAGS.get(mark.getType());
                if (tag != null) {
                    text = String.format("<%s>%s</%s>", tag, text, tag);
                } else if ("link".equals(mark.getType())) {
                    text = link(attr(mark, "href", ""), text);
                }
            }
        }
        html.append(text);
    }

    private static void wrap(StringBuilder html, String tag, List<Node> content) {
        html.append('<').append(tag).append('>');
        appendAll(html, content);
        html.append("</").append(tag).append('>');
    }

    private static void appendAll(StringBuilder html, List<Node> content) {
        if (content != null) {
            content.forEach(child -> append(html, child));
        }
    }

    private static String link(String href, String text) {
        // The href is escaped and its double quotes become &quot; so it stays inside the
        // attribute; the text is inserted as given, since callers pass it already escaped.
        return String.format("<a href=\"%s\">%s</a>", escape(href).replace("\"", "&quot;"), text);
    }

    private static String attr(Node node, String name, String fallback) {
        // Falls back when attrs is missing or the key is absent; a present value is read through
        // toString, so a numeric level 3 becomes "3".
        Object value = node.getAttrs() == null ? null : node.getAttrs().get(name);
        return value == null ? fallback : value.toString();
    }

    private static String escape(String text) {
        // Ampersand is replaced first, so the entities produced by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
