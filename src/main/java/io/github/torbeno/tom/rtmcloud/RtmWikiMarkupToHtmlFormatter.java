package io.github.torbeno.tom.rtmcloud;

import io.github.torbeno.tom.generic.formatter.Formatter;

public class RtmWikiMarkupToHtmlFormatter implements Formatter {

    private final RtmCloudOperations operations;

    @Override
    public String format(String from) {
        if (from == null) {
            return null;
        }
        return operations.wikiMarkupToHtml(from);
    }

    public RtmWikiMarkupToHtmlFormatter(RtmCloudOperations operations) {
        this.operations = operations;
    }
}
