/*
 * Unit-tests QaseConvertUtils with a QaseMapping built by hand. convertCfFromMapping maps a case's
 * priority, severity, type, status and a selectbox custom field into a TestCaseMigration.
 * convertFolderStructure reports a case whose suite id matches no known suite through its error
 * callback.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.generic.dto.MappingConfig;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.qase.dto.QaseCase;
import io.github.torbeno.tom.qase.dto.QaseCaseCustomField;
import io.github.torbeno.tom.qase.dto.QaseCustomField;
import io.github.torbeno.tom.qase.dto.QaseSuite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class QaseMappingTest {

    @Test
    void mapsFieldsByTableDefaultIdentityAndSelectboxOptions() {
        // Each MappingConfig shows one rule. Priority uses a from/to table with a default,
        // severity copies the raw value, type has a table without a default, status targets
        // TESTOPS_STATUS, and custom field 7 takes its name from the source. The lambda looks up a
        // custom field by id and here returns a selectbox whose value lists its options.
        var mapping = new QaseMapping(List.of(
                new MappingConfig().setSourceName("priority").setTargetName("Priority").setDefaultValue("Low")
                        .setValueMapping(List.of(Map.of("from", "1", "to", "High"))),
                new MappingConfig().setSourceName("severity").setTargetName("Severity").setMapValueAsIdentity(true),
                new MappingConfig().setSourceName("type").setTargetName("Type")
                        .setValueMapping(List.of(Map.of("from", "1", "to", "Functional"))),
                new MappingConfig().setSourceName("status").setTargetName("TESTOPS_STATUS")
                        .setValueMapping(List.of(Map.of("from", "1", "to", "Active"))),
                new MappingConfig().setSourceName("7").setCustomField(true).setMigrateName(true)),
                id -> Optional.of(new QaseCustomField().setId(id).setTitle("Component").setType("selectbox")
                        .setValue("[{\"id\":1,\"title\":\"Backend\"},{\"id\":2,\"title\":\"Frontend\"}]")));
        var tcm = new TestCaseMigration();
        // Priority 3 and type 2 are not in their tables, so priority falls back to Low and type
        // gets an empty list. Severity 4 is copied as the string 4, status 1 maps to Active, and
        // custom value 2 is the option id of Frontend.
        var tc = new QaseCase().setPriority(3).setSeverity(4).setType(2).setStatus(1)
                .setCustomFields(List.of(new QaseCaseCustomField().setId(7L).setValue("2")));

        QaseConvertUtils.convertCfFromMapping(tcm, tc, mapping, message -> { });

        // a type that is not in the table, and no default: the field gets no value
        assertEquals(Map.of("Priority", List.of("Low"), "Severity", List.of("4"), "Type", List.of(),
                        "Component", List.of("Frontend")), tcm.getCustomFields());
        // The TESTOPS_STATUS target sets the case status rather than a custom field, which is why
        // Status is absent from the map above.
        assertEquals("Active", tcm.getStatus().getName());
    }

    @Test
    void reportsACaseWhoseSuiteIsUnknownAndAddsNoFolders() {
        var tcm = new TestCaseMigration();
        var errors = new ArrayList<Long>();

        // Suite 9 is not in the suite list, which holds only suite 1, so the callback receives
        // case id 5.
        QaseConvertUtils.convertFolderStructure(tcm, new QaseCase().setId(5L).setSuiteId(9L),
                List.of(new QaseSuite().setId(1L).setTitle("Web")), "Folder", (id, e) -> errors.add(id));

        assertEquals(List.of(5L), errors);
        // With no folder added, the custom field map stays null rather than becoming empty.
        assertNull(tcm.getCustomFields());
    }
}
