package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.generic.formatter.Formatter;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class XrayMarkupToHtmlFormatter implements Formatter {
    private final XrayOperations operations;

    @Override
    public String format(String from) {
        if (from == null) {
            return null;
        }

        return operations.wikiMarkupToHtml(from);
    }
}
