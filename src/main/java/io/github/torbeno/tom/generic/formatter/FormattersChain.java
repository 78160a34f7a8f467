/*
 * Composite formatter that passes a string through the registered formatters in the order they
 * were added, with each one receiving the previous one's output.
 */
package io.github.torbeno.tom.generic.formatter;

import java.util.ArrayList;
import java.util.List;

public class FormattersChain implements Formatter {


    private final List<Formatter> formatters = new ArrayList<>();

    public void add(final Formatter formatter) {
        formatters.add(formatter);
    }

    @Override
    public String format(final String value) {

        // A null input returns at once, so the first formatter never receives null. An empty chain
        // returns the input unchanged.
        if (value == null) {
            return null;
        }
        String result = value;
        for (Formatter formatter: formatters) {
            result = formatter.format(result);
        }
        return result;
    }

}
