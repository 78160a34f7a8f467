/*
 * Formatter that converts Xray Cloud wiki markup to HTML by delegating to the operations object.
 */
package io.github.torbeno.tom.xraycloud;

import io.github.torbeno.tom.generic.formatter.Formatter;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;

@RequiredArgsConstructor
public class XrayCloudMarkupToHtmlFormatter implements Formatter {

    private final XrayCloudOperations operations;

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        // If conversion returns null the original markup is returned unchanged, so output is null
        // only when the input is null.
        return ObjectUtils.defaultIfNull(operations.wikiMarkupToHtml(from), from);
    }

}
