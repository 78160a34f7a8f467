package io.github.torbeno.tom.jira;

import io.github.torbeno.tom.generic.formatter.Formatter;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JiraMarkupToHtmlFormatter implements Formatter {

    private final JiraOperations operations;

    @Override
    public String format(String from) {
        if (from == null) {
            return null;
        }
        return operations.wikiMarkupToHtml(from);
    }

}
