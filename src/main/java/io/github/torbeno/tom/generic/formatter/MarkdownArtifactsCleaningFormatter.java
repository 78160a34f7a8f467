/*
 * Removes leftover markup from converted Markdown through a fixed sequence of regex replacements:
 * asterisk runs, br tags, ++ markers, escaped quotes and escaped brackets. The order of the steps
 * matters.
 */
package io.github.torbeno.tom.generic.formatter;

import org.apache.commons.lang3.StringUtils;

public class MarkdownArtifactsCleaningFormatter implements Formatter {

    private static final String QUOTES = "\"";

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        //cleaning ****** =>>
        String to = from.replaceAll("\\*\\*\\*\\*", "");
        // Longer asterisk runs are removed first, so that "**bold**" becomes "bold". Only lone
        // stars reach the next step, where "* item" becomes "- item".
        to = to.replaceAll("\\*\\*\\*", "");
        to = to.replaceAll("\\*\\*", "");
        to = to.replaceAll("\\*", "-");
        // These lines restore stars that the previous step turned into dashes. For example,
        // "select \*" first becomes "select \-" and then "select *". Only exact lowercase and
        // uppercase forms match.
        to = to.replaceAll(" \\\\- ", " * ");
        to = to.replaceAll("select \\\\-", "select *");
        to = to.replaceAll("SELECT \\\\-", "SELECT *");
        //cleaning ****** <<=
        //cleaning <br /> =>>
        to = to.replaceAll("<br />", "");
        to = to.replaceAll("<br/>", "");
        //cleaning <br /> <<=
        //cleaning ++ =>>
        to = to.replaceAll("\\+\\+", "");
        //cleaning ++ <<=
        //escape quotes <\< =>>
        to = to.replaceAll("\\\\<\\\\<", QUOTES);
        //escape quotes <\< <<=
        //escape quotes `\  =>>
        to = to.replaceAll("\\\\>\\\\>", QUOTES);
        to = to.replaceAll("\\\\`", QUOTES);
        //escape quotes `\ <<=
        //escape "[\" =>>
        to = to.replaceAll("\\\\\\[", "[");
        to = to.replaceAll("\\\\]", "]");
        //escape "[\" <<=
        //remove escape in > =>>
        to = to.replaceAll("\\\\>", ">");
        to = to.replaceAll("\\\\<", "<");
        // This is a literal, non-regex replacement of each double backslash with one backslash. It
        // runs last, so the earlier patterns still see their escapes.
        to = StringUtils.replace(to, "\\\\", "\\");
        return to;
    }
}
