/*
 * Converts wiki markup to HTML through RtmCloudOperations. Null input passes through as null, and
 * when the conversion returns null the original text is kept unchanged.
 */
package io.github.torbeno.tom.rtmcloud;

import io.github.torbeno.tom.generic.formatter.Formatter;

import org.apache.commons.lang3.ObjectUtils;

public class RtmWikiMarkupToHtmlFormatter implements Formatter {

    private final RtmCloudOperations operations;

    @Override
    public String format(String from) {
        if (from == null) {
            return null;
        }
        return ObjectUtils.defaultIfNull(operations.wikiMarkupToHtml(from), from);
    }

    public RtmWikiMarkupToHtmlFormatter(RtmCloudOperations operations) {
        this.operations = operations;
    }
}
