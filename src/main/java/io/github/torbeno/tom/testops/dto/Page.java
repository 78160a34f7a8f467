/*
 * Generic page of results returned by the paged calls, such as comments and shared-step
 * attachments. content defaults to an empty list when the JSON omits it; number, size, totalPages
 * and totalElements describe the page.
 */
package io.github.torbeno.tom.testops.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Page<T> implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private List<T> content = new ArrayList<>();
    private int number;
    private int size;
    private int totalPages;
    private long totalElements;
}
