package io.github.torbeno.tom.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public final class MdTableUtils {

    private static final String ROW_REGEX = "[ \\t]*\\|.*\\|[ \\t]*";
    private static final String SEPARATOR_REGEX = "[ \\t]*\\|(?:[ \\t]*:?-+:?[ \\t]*\\|)+[ \\t]*";

    /**
     * A Markdown table: an optional header row, the separator row ({@code |---|---|}), then the rows.
     * The match holds no trailing line break.
     */
    public static final Pattern TABLE_PATTERN = Pattern.compile(
            "^(?:" + ROW_REGEX + "\\r?\\n)?" + SEPARATOR_REGEX + "(?:\\r?\\n" + ROW_REGEX + ")*$",
            Pattern.MULTILINE
    );

    private static final Pattern SEPARATOR_PATTERN = Pattern.compile(SEPARATOR_REGEX);
    private static final Pattern CELL_DELIMITER = Pattern.compile("(?<!\\\\)\\|");
    private static final String PIPE = "|";
    private static final String ESCAPED_PIPE = "\\|";

    private MdTableUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * <p>Reads a Markdown table (as {@link #TABLE_PATTERN} matches it).</p>
     *
     * @param table the table text
     * @return the header (the row above the separator, null when there is none) and the rows
     */
    public static InlineTableDto tableInlineToTableDto(String table) {
        final List<String> lines = Arrays.stream(table.split("\\r?\\n"))
                .filter(StringUtils::isNotBlank)
                .toList();
        final int separator = IntStream.range(0, lines.size())
                .filter(i -> SEPARATOR_PATTERN.matcher(lines.get(i)).matches())
                .findFirst()
                .orElse(-1);
        final InlineTableDto result = new InlineTableDto();
        if (separator > 0) {
            result.setHeader(toRow(lines.get(separator - 1)));
        }
        lines.stream()
                .skip(separator + 1L)
                .map(MdTableUtils::toRow)
                .forEach(result.getRows()::add);
        return result;
    }

    /**
     * <p>Writes a table as Markdown, one line a row, each line ending with a line break. A table without a header
     * gets an empty one, since Markdown needs it.</p>
     */
    public static String tableToAllureInline(InlineTableDto table) {
        final List<InlineTableDto.Row> rows = table.getRows();
        final InlineTableDto.Row header = table.getHeader() == null ? new InlineTableDto.Row() : table.getHeader();
        final int columns = Stream.concat(Stream.of(header), rows.stream())
                .mapToInt(row -> row.getCells().size())
                .max()
                .orElse(0);
        final StringBuilder result = new StringBuilder();
        result.append(toLine(header.getCells(), columns));
        result.append(toLine(IntStream.range(0, columns).mapToObj(i -> "---").toList(), columns));
        rows.forEach(row -> result.append(toLine(row.getCells(), columns)));
        return result.toString();
    }

    private static InlineTableDto.Row toRow(String line) {
        String content = line.trim();
        content = StringUtils.removeStart(content, PIPE);
        if (content.endsWith(PIPE) && !content.endsWith(ESCAPED_PIPE)) {
            content = content.substring(0, content.length() - 1);
        }
        final InlineTableDto.Row row = new InlineTableDto.Row();
        Arrays.stream(CELL_DELIMITER.split(content, -1))
                .map(cell -> cell.trim().replace(ESCAPED_PIPE, PIPE))
                .forEach(row.getCells()::add);
        return row;
    }

    private static String toLine(List<String> cells, int columns) {
        return IntStream.range(0, columns)
                .mapToObj(i -> i < cells.size() ? toCell(cells.get(i)) : "")
                .collect(Collectors.joining(" | ", "| ", " |\n"));
    }

    private static String toCell(String cell) {
        return StringUtils.defaultString(cell).replace(PIPE, ESCAPED_PIPE).replaceAll("\\r?\\n", " ");
    }
}
