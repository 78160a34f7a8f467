/*
 * Puts exactly one space after each heading run of up to four '#', and returns null for a null
 * input.
 */
package io.github.torbeno.tom.generic.formatter;

public class MarkdownCorrectionFormatter implements Formatter {

    public static final String SHARP_SPACE = "# ";

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        // Padding and then rejoining works like this: "##Title" becomes "# # Title" and then "##
        // Title".
        String to = from.replaceAll("#",SHARP_SPACE);
        to = to.replaceAll("# #", "##");
        to = to.replaceAll("## #", "###");
        to = to.replaceAll("## ##", "####");
        // An input already written as "# Title" picks up a double space when padded, which this
        // removes.
        to = to.replaceAll("#  ","# ");
        return to;
    }
}
