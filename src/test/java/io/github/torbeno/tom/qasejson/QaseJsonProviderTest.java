/*
 * Runs QaseJsonProvider against a TestOpsStub, reading the export file named in the qase-json.json
 * config. It checks the two stored cases: tags, status, precondition, expected result, the
 * priority and folder custom fields, and the step tree. A second test writes a minimal export into
 * a JUnit temporary directory to show that a case without a priority still migrates.
 */
package io.github.torbeno.tom.qasejson;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static io.github.torbeno.tom.StoredCases.byName;
import static io.github.torbeno.tom.StoredCases.customFields;
import static io.github.torbeno.tom.StoredCases.expected;
import static io.github.torbeno.tom.StoredCases.names;
import static io.github.torbeno.tom.StoredCases.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

class QaseJsonProviderTest {

    @Test
    void migratesTheCasesOfTheExportFile() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            JobRun.run(new QaseJsonProvider(JobRun.config("qase-json.json", testops), new MigrationLogger(true)));

            assertEquals(2, testops.testCases(1).size());
            var login = byName(testops, "Login");
            long id = login.get("id").asLong();
            assertEquals(List.of("migration5", "smoke", "auth"), names(login.get("tags")));
            assertEquals("Active", login.at("/status/name").asText());
            assertEquals("User exists", login.get("precondition").asText());
            // The case-level expected result matches the expected text of the second step, which
            // is checked below.
            assertEquals("Home page shown", login.get("expectedResult").asText());
            // Priority keeps the lower-case value high, and the folder path becomes numbered
            // Folder fields sorted ahead of Priority.
            assertEquals(List.of("Folder 1=Web", "Folder 2=Auth", "Priority=high"), customFields(testops, id));
            var scenario = testops.scenario(id);
            assertEquals("Open the login page", step(scenario, 0).get("body").asText());
            assertEquals("url /login", step(scenario, 0, 0).get("body").asText());
            assertEquals("Home page shown", expected(scenario, step(scenario, 1)));

            var health = byName(testops, "Health page");
            assertEquals("Draft", health.at("/status/name").asText());
            // Health page gets a different status and has no folder, so its only custom field is
            // the priority.
            assertEquals(List.of("Priority=low"), customFields(testops, health.get("id").asLong()));
        } finally {
            testops.stop();
        }
    }

    /** A case of the export without the mapped priority is still migrated. */
    @Test
    void migratesACaseWithoutThePriority(@TempDir Path dir) throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            var config = JobRun.config("qase-json.json", testops);
            // Files.writeString returns the path it wrote, so the config points at the new file.
            // The single case has only id, title and status.
            config.getQaseJsonConfig().setPath(Files.writeString(dir.resolve("export.json"),
                    "{\"cases\": [{\"id\": 7, \"title\": \"Logout\", \"status\": \"actual\"}]}").toString());
            JobRun.run(new QaseJsonProvider(config, new MigrationLogger(true)));

            assertEquals(List.of("Logout"), names(testops.testCases(1)));
        } finally {
            testops.stop();
        }
    }
}
