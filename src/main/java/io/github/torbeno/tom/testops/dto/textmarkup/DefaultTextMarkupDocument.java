package io.github.torbeno.tom.testops.dto.textmarkup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Rich text ("doc") of a step. The nodes are kept as read, so the markup passes through a migration unchanged.
 */
@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultTextMarkupDocument implements TextMarkupDocument {
    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> content;
}
