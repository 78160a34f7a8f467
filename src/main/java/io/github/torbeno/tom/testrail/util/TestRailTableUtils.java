/*
 * Parses TestRail's pipe-delimited inline table text into an InlineTableDto. TABLE_PATTERN matches
 * a block of consecutive lines, each starting with || or ||| and followed by one or more |cell
 * segments. testrailInlineToTableDto splits such a block by line, takes a first line starting with
 * ||| as the header and every line starting with || as a data row. testrailInlineToRow splits each
 * row on | into trimmed cells.
 */
package io.github.torbeno.tom.testrail.util;

import io.github.torbeno.tom.util.InlineTableDto;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class TestRailTableUtils {
    private static final String TABLE_REGEX = "((\\||)\\|(\\|[^\\|\\n]+)+(\\n|))+";
    public static final Pattern TABLE_PATTERN = Pattern.compile(TABLE_REGEX, Pattern.UNIX_LINES);

    private TestRailTableUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static InlineTableDto testrailInlineToTableDto(String testrailTable) {
        var table = new InlineTableDto();
        List<String> rowsAsStrings = Arrays
                .stream(testrailTable.split("\n"))
                .map(String::trim)
                .collect(Collectors.toList());
        for (int rowNum = 0; rowNum < rowsAsStrings.size(); rowNum++) {
            var rowAsString = rowsAsStrings.get(rowNum);
            // Only the first line can become the header. For example, |||:Name|:Age becomes
            // :Name|:Age and yields the header cells Name and Age.
            if (rowNum == 0 && rowAsString.startsWith("|||")) {
                table.setHeader(testrailInlineToRow(rowAsString.substring(3), true));
            } else if (rowAsString.startsWith("||")) {
                table.getRows().add(testrailInlineToRow(rowAsString.substring(2), false));
            } else {
                // Any line that does not start with || aborts the whole conversion, and
                // TestRailTableFormatter lets this exception propagate.
                throw new RuntimeException("Cannot read he table");
            }
        }
        return table;
    }

    private static InlineTableDto.Row testrailInlineToRow(String rowAsString, boolean removeTrailing) {
        var row = new InlineTableDto.Row();
        // The -1 limit keeps trailing empty strings, so a row ending in | gets an empty last cell.
        List<String> cells = Arrays
                .stream(rowAsString.split("\\|", -1))
                .map(String::trim)
                .collect(Collectors.toList());
        for (String cell : cells) {
            if (removeTrailing) {
                // Header cells lose one leading and one trailing colon, so :Name: becomes Name.
                // Data cells keep their colons.
                row.getCells().add(cell.replaceAll("^:|:$", ""));
            } else {
                row.getCells().add(cell);
            }
        }
        return row;
    }
}
