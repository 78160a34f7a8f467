/*
 * Replaces each TestRail inline table matched by TABLE_PATTERN with its Allure inline form and
 * copies the text between and after the tables unchanged.
 */
package io.github.torbeno.tom.testrail.formatter;

import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testrail.util.TestRailTableUtils;
import io.github.torbeno.tom.util.MdTableUtils;

import java.util.regex.Matcher;

public class TestRailTableFormatter implements Formatter {
    @Override
    public String format(String from) {
        if (from == null) return null;
        Matcher matcher = TestRailTableUtils.TABLE_PATTERN.matcher(from);
        StringBuilder result = new StringBuilder();
        // Marks where the untouched text resumes after the previous table.
        int lastMatchedIndexEnd = 0;
        while (matcher.find()) {
            result.append(from, lastMatchedIndexEnd, matcher.start())
                    .append(MdTableUtils.tableToAllureInline(
                            TestRailTableUtils.testrailInlineToTableDto(matcher.group(0))
                    ));
            lastMatchedIndexEnd = matcher.end();
        }
        // Appends the text after the last table. When nothing matched, this copies the whole
        // input.
        if (from.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(from.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }
}
