/*
 * Parses a small Atlassian document JSON into a Node tree with Jackson and renders it with
 * AtlassianDocUtils.atlassianDocFormatToHtml. It covers headings with a level, paragraphs, text
 * marks, hard breaks, links, bullet lists, code blocks and tables. It also checks that text and
 * attribute values are HTML-escaped.
 */
package io.github.torbeno.tom.jira.atlassiandocumen.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.torbeno.tom.jira.atlassiandocumen.dto.Node;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AtlassianDocUtilsTest {

    @Test
    void rendersTheDocumentTreeAsHtml() throws Exception {
        var doc = new ObjectMapper().readValue("""
                {"type": "doc", "content": [
                  {"type": "heading", "attrs": {"level": 2}, "content": [{"type": "text", "text": "Setup"}]},
                  {"type": "paragraph", "content": [
                    {"type": "text", "text": "a < b", "marks": [{"type": "strong"}, {"type": "em"}]},
                    {"type": "hardBreak"},
                    {"type": "text", "text": "docs", "marks": [{"type": "link", "attrs": {"href": "https://x.io/?a=1&b=2"}}]}]},
                  {"type": "bulletList", "content": [{"type": "listItem", "content": [
                    {"type": "paragraph", "content": [{"type": "text", "text": "one"}]}]}]},
                  {"type": "codeBlock", "content": [{"type": "text", "text": "x > 1"}]},
                  {"type": "table", "content": [{"type": "tableRow", "content": [
                    {"type": "tableHeader", "content": [{"type": "paragraph", "content": [{"type": "text", "text": "h"}]}]},
                    {"type": "tableCell", "content": [{"type": "paragraph", "content": [{"type": "text", "text": "c"}]}]}]}]}
                ]}""", Node.class);
        // The marks strong then em render as em outside strong. The characters < and > in text and
        // & in the href become entities, hardBreak becomes br/, tableHeader becomes th and
        // tableCell becomes td.
        assertEquals("<h2>Setup</h2>"
                + "<p><em><strong>a &lt; b</strong></em><br/><a href=\"https://x.io/?a=1&amp;b=2\">docs</a></p>"
                + "<ul><li><p>one</p></li></ul><pre><code>x &gt; 1</code></pre>"
                + "<table><tr><th><p>h</p></th><td><p>c</p></td></tr></table>",
                AtlassianDocUtils.atlassianDocFormatToHtml(doc));
    }
}
