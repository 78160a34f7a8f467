/*
 * Runs AlmJsonProvider end to end against a TestOpsStub and checks what it stored. The checks
 * cover the two case names in order, the description, the custom fields, a file attachment, the
 * nested scenario steps with a step attachment, and link steps. One link step points to a migrated
 * case and the other names an id that was not migrated. JobRun.config builds the settings from
 * alm-json.json, and the file paths are made absolute before the run. The stub is stopped in
 * finally whatever the outcome.
 */
package io.github.torbeno.tom.almjson;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AlmJsonProviderTest {

    @Test
    void migratesTheTestsOfTheFile() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            var config = JobRun.config("alm-json.json", testops);
            var files = config.getAlmJsonConfig();
            // Path.toAbsolutePath resolves the relative paths from the config against the JVM's
            // working directory, so the provider is handed absolute paths.
            files.setPath(Path.of(files.getPath()).toAbsolutePath().toString());
            files.setAttachmentsPath(Path.of(files.getAttachmentsPath()).toAbsolutePath().toString());
            JobRun.run(new AlmJsonProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            assertEquals(List.of("Login", "Logout"), cases.stream().map(c -> c.get("name").asText()).toList());
            // The stub assigns the ids, so they are read back rather than written into the test;
            // logoutId is needed to build the expected link text further down.
            long id = cases.get(0).get("id").asLong();
            long logoutId = cases.get(1).get("id").asLong();
            assertEquals("User logs in with **valid** credentials.", cases.get(0).get("description").asText());
            assertEquals(List.of("Estimated Time=10", "Folder 1=Subject", "Folder 2=Auth", "Priority=High", "Test ID=101"),
                    StoredCases.customFields(testops, id));
            var notes = testops.attachments(id).stream()
                    .filter(a -> a.get("name").asText().equals("notes.txt")).findFirst().orElseThrow();
            assertEquals("notes of the login test\n", new String(testops.attachmentContent(notes.get("id").asLong())));

            var scenario = testops.scenario(id);
            JsonNode steps = scenario.get("scenarioSteps");
            // The scenario is a flat map of steps keyed by id, and each step lists the ids of its
            // children. The test walks from root to the first step, then to its first child (the
            // action), then to the action's first child (the expected text).
            var first = steps.get(scenario.at("/root/children/0").asText());
            var action = steps.get(first.at("/children/0").asText());
            assertEquals("Open the login page", action.get("body").asText());
            assertEquals("The form shows", steps.get(action.at("/children/0").asText()).get("body").asText());
            long form = steps.get(first.at("/children/1").asText()).get("attachmentId").asLong();
            assertEquals("form dump\n", new String(testops.attachmentContent(form)));
            var link = steps.get(steps.get(scenario.at("/root/children/1").asText()).at("/children/0").asText());
            // A link to a case in the file becomes a step whose body is the Allure endpoint, then
            // project/1/test-cases/, then the TestOps id of the linked case.
            assertEquals("Link: " + config.getAllureConfig().getEndpoint() + "project/1/test-cases/" + logoutId,
                    link.get("body").asText());

            // a link to a test that is not in the file
            var logout = testops.scenario(logoutId);
            var missing = logout.get("scenarioSteps").get(logout.at("/root/children/1").asText());
            assertEquals("Link: <not migrated case with alm id: 999>",
                    logout.get("scenarioSteps").get(missing.at("/children/0").asText()).get("body").asText());
        } finally {
            testops.stop();
        }
    }
}
