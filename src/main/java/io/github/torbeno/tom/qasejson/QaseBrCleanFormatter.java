/*
 * Formatter that removes every newline directly followed by a literal <br> tag; null passes
 * through as null.
 */
package io.github.torbeno.tom.qasejson;

import io.github.torbeno.tom.generic.formatter.Formatter;

public class QaseBrCleanFormatter implements Formatter {
    public static final String SHARP_SPACE = "# ";

    @Override
    public String format(String from) {
        if(from == null) { return null; }

        return from.replaceAll("\\n<br>", "");
    }
}
