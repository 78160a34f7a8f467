/*
 * Runs CucumberStudioProvider end to end against a CucumberStudioStub and a TestOpsStub. It checks
 * the two stored scenarios through the StoredCases helpers: tags, description, the Feature and
 * folder custom fields, and step bodies in the given/when/then form, with the keyword before a
 * colon and the quoted text.
 */
package io.github.torbeno.tom.cucumberstudio;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.CucumberStudioStub;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.util.List;

import org.junit.jupiter.api.Test;

import static io.github.torbeno.tom.StoredCases.bodies;
import static io.github.torbeno.tom.StoredCases.byName;
import static io.github.torbeno.tom.StoredCases.customFields;
import static io.github.torbeno.tom.StoredCases.names;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CucumberStudioProviderTest {

    @Test
    void migratesTheScenariosOfTheProject() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        var studio = new CucumberStudioStub().start(0);
        try {
            JobRun.run(new CucumberStudioProvider(JobRun.config("cucumber-studio.json", testops, studio),
                    new MigrationLogger(true)));

            assertEquals(2, testops.testCases(1).size());
            var pay = byName(testops, "Pay by card");
            long id = pay.get("id").asLong();
            // The first tag joins migration with a number, 100 here and 101 for the other
            // scenario, and the source tags follow it.
            assertEquals(List.of("migration100", "smoke", "card"), names(pay.get("tags")));
            assertEquals("Card payment succeeds", pay.get("description").asText());
            assertEquals(List.of("Feature=Checkout", "Folder 1=Payment"), customFields(testops, id));
            assertEquals(List.of("given: 'a cart with one item'", "when: 'the user pays by card'",
                    "then: 'the order is paid'"), bodies(testops.scenario(id)));

            // Empty cart ends up with only its migration tag and the Feature field; no Folder
            // entry and no step bodies are asserted for it.
            var empty = byName(testops, "Empty cart");
            assertEquals(List.of("migration101"), names(empty.get("tags")));
            assertEquals(List.of("Feature=Checkout"), customFields(testops, empty.get("id").asLong()));
        } finally {
            // Both stubs are stopped in finally even when an assertion fails.
            testops.stop();
            studio.stop();
        }
    }
}
