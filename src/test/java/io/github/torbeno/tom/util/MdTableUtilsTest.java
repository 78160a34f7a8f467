/*
 * Checks Markdown tables in both directions: TABLE_PATTERN finds a table inside longer text,
 * tableInlineToTableDto splits it into a header and rows with escaped pipes read back as plain
 * pipes, and tableToAllureInline writes it out again.
 */
package io.github.torbeno.tom.util;

import java.util.List;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MdTableUtilsTest {

    @Test
    void readsAndWritesMarkdownTables() {
        // Holds an escaped pipe in a header cell, an alignment marker in the separator and an
        // empty last cell, with plain lines around the table.
        String text = "Before\n| A | B \\| C |\n|---|:---:|\n| 1 | 2 |\n| 3 |  |\nAfter";
        Matcher matcher = MdTableUtils.TABLE_PATTERN.matcher(text);
        assertTrue(matcher.find());
        String table = matcher.group();
        assertEquals("| A | B \\| C |\n|---|:---:|\n| 1 | 2 |\n| 3 |  |", table);

        InlineTableDto dto = MdTableUtils.tableInlineToTableDto(table);
        assertEquals(List.of("A", "B | C"), dto.getHeader().getCells());
        assertEquals(List.of(List.of("1", "2"), List.of("3", "")),
                dto.getRows().stream().map(InlineTableDto.Row::getCells).toList());

        // On output the pipe is escaped again, :---: becomes a plain --- and every line ends with
        // a newline.
        assertEquals("| A | B \\| C |\n| --- | --- |\n| 1 | 2 |\n| 3 |  |\n", MdTableUtils.tableToAllureInline(dto));
    }

    @Test
    void readsTablesWithoutHeader() {
        // The first line is a separator, so there is no header, and the output writes one empty
        // header cell per column.
        InlineTableDto dto = MdTableUtils.tableInlineToTableDto("|---|---|\n| 1 | 2 |");
        assertNull(dto.getHeader());
        assertEquals(List.of("1", "2"), dto.getRows().get(0).getCells());
        assertEquals("|  |  |\n| --- | --- |\n| 1 | 2 |\n", MdTableUtils.tableToAllureInline(dto));
    }
}
