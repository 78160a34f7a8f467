/*
 * Removes empty HTML anchors of the form <a name="..."></a> from text; a null input returns null.
 */
package io.github.torbeno.tom.generic.formatter;

public class CleanEmptyLinksFormatter implements Formatter {

    private static final String EMPTY_LINKS_REGEX = "<a name=\"[^\"]*\"></a>";

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        return from.replaceAll(EMPTY_LINKS_REGEX, "");
    }
}
