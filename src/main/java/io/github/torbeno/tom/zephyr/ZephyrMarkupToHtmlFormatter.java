package io.github.torbeno.tom.zephyr;

import io.github.torbeno.tom.generic.formatter.Formatter;

public class ZephyrMarkupToHtmlFormatter implements Formatter {

    private final ZephyrOperations operations;

    @Override
    public String format(String from) {
        if (from == null) {
            return null;
        }

        return operations.wikiMarkupToHtml(from);
    }

    public ZephyrMarkupToHtmlFormatter(ZephyrOperations operations) {
        this.operations = operations;
    }
}
