/*
 * Builds a search request body whose filter map starts empty, so entries can be added right after
 * construction.
 */
package io.github.torbeno.tom.testit.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestItSearchRequest implements Serializable {
    private Map<String, Object> filter = new HashMap<>();

    /**
     * Puts one filter entry, replacing any earlier value under the same key, and returns this so
     * calls chain.
     */
    public TestItSearchRequest setFilter(String key, Object value) {
        filter.put(key, value);
        return this;
    }
}
