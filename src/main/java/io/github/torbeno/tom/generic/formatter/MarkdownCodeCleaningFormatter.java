/*
 * Deletes "<code>" and "</code>" tags but keeps their inner text. Matching is case-sensitive, and
 * a tag that has attributes is not matched.
 */
package io.github.torbeno.tom.generic.formatter;

public class MarkdownCodeCleaningFormatter implements Formatter {

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        String to = from.replaceAll("<code>", "");
        to = to.replaceAll("</code>", "");
        return to;
    }
}
