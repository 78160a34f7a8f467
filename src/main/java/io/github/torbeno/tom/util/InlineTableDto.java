/*
 * Serializable holder of a parsed table: an optional header row and a list of rows, each row a
 * list of cell strings. Rows and cells start as empty mutable lists, and Lombok setters return
 * this for chaining.
 */
package io.github.torbeno.tom.util;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@Accessors(chain = true)
public class InlineTableDto implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private Row header;
    private List<Row> rows = new ArrayList<>();

    @Data
    @Accessors(chain = true)
    public static class Row implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        private List<String> cells = new ArrayList<>();
    }
}
