/*
 * Turns wiki markup into HTML by delegating to ZephyrOperations. Null input returns null, and when
 * the conversion yields null the unchanged input is returned instead.
 */
package io.github.torbeno.tom.zephyr;

import io.github.torbeno.tom.generic.formatter.Formatter;

import org.apache.commons.lang3.ObjectUtils;

public class ZephyrMarkupToHtmlFormatter implements Formatter {

    private final ZephyrOperations operations;

    @Override
    public String format(String from) {
        if (from == null) {
            return null;
        }

        return ObjectUtils.defaultIfNull(operations.wikiMarkupToHtml(from), from);
    }

    public ZephyrMarkupToHtmlFormatter(ZephyrOperations operations) {
        this.operations = operations;
    }
}
