/*
 * Converts wiki markup text to HTML through the Xray operations, returning null for null input.
 */
package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.generic.formatter.Formatter;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;

@AllArgsConstructor
public class XrayMarkupToHtmlFormatter implements Formatter {
    private final XrayOperations operations;

    @Override
    public String format(String from) {
        if (from == null) {
            return null;
        }

        // When the conversion yields null, the unconverted input is returned instead.
        return ObjectUtils.defaultIfNull(operations.wikiMarkupToHtml(from), from);
    }
}
