/*
 * Checks how MigrationUtils.getCustomFieldValue turns the numeric value of a named custom field
 * into text through the mappings. It also checks what the boolean flag does when no mapping
 * applies: the value is kept as text, or an empty Optional is returned.
 */
package io.github.torbeno.tom.util;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.CustomFieldsMapping;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MigrationUtilsTest {

    private static final List<CustomFieldsMapping> MAPPINGS = List.of(
            new CustomFieldsMapping().setName("priority").setValues(Map.of("1", "High")),
            new CustomFieldsMapping().setName("type").setValues(Map.of("1", "Manual")));
    private static final MigrationLogger LOGGER = new MigrationLogger(false);

    @Test
    void mapsCustomFieldValues() {
        // Value 1 of priority maps to High with the flag set, and value 1 of type maps to Manual
        // with it cleared, so a mapping applies either way.
        assertEquals(Optional.of("High"), MigrationUtils.getCustomFieldValue("priority", 1, MAPPINGS, true, LOGGER));
        assertEquals(Optional.of("Manual"), MigrationUtils.getCustomFieldValue("type", 1, MAPPINGS, false, LOGGER));
        // unmapped: kept as it is unless the mapping is required
        assertEquals(Optional.of("2"), MigrationUtils.getCustomFieldValue("priority", 2, MAPPINGS, false, LOGGER));
        // With the flag set, both an unmapped value and a field that has no mapping give an empty
        // Optional.
        assertEquals(Optional.empty(), MigrationUtils.getCustomFieldValue("priority", 2, MAPPINGS, true, LOGGER));
        assertEquals(Optional.empty(), MigrationUtils.getCustomFieldValue("status", 1, MAPPINGS, true, LOGGER));
    }
}
