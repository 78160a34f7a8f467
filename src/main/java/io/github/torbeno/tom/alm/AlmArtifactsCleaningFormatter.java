/*
 * Cleans ALM-exported text through ordered rewrites: halving doubled backslashes, dropping
 * numbering lines and 13- or 10-space indents, collapsing newline pairs and deleting empty HTML
 * comments.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.generic.formatter.Formatter;

public class AlmArtifactsCleaningFormatter implements Formatter {
    public static final String N_N = "\\n\\n";

    @Override
    public String format(String from) {
        if (from == null) {
            return null;
        }
        String to = from.replace("\\\\", "\\");

        // remove numbering lines like "1."
        to = to.replaceAll("(?m)^[\\s-]+\\d\\.\\n+", "\n");

        to = to.replaceAll("(?m)^\\s{13}", "");
        to = to.replaceAll("(?m)^\\s{10}", "");
        // required twice
        to = to.replaceAll(N_N, "\n");
        // Matches don't overlap, so one pass turns three newlines into two; this second pass
        // leaves one.
        to = to.replaceAll(N_N, "\n");

        to = to.replaceAll("<!-- -->", "");

        // (\) -> (*)
        to = to.replaceAll("^\\(\\\\\\)", "(*)");
        return to;
    }
}
