/*
 * Runs a full Alm job against an AlmStub and a TestOpsStub, then checks what project 1 holds: case
 * names in order, a tag, an uploaded attachment's bytes and its link in the description, custom
 * fields, a member, and nested scenario steps with expected results and a step attachment. A
 * second run must add no cases, and a wrong password must make validate throw a fixed message.
 */
package io.github.torbeno.tom.alm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.AlmStub;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AlmProviderTest {

    @Test
    void migratesTheTestsOfTheAlmProject() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        AlmStub alm = (AlmStub) new AlmStub().start(0);
        try {
            // JobRun.config rewrites the example alm.json so that each stub's fixed port becomes
            // the port it actually listens on.
            var config = JobRun.config("alm.json", testops, alm);
            JobRun.run(new AlmProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            // Order matters here, because Login is taken as cases.get(0) below.
            assertEquals(List.of("Login", "Logout"), cases.stream().map(c -> c.get("name").asText()).toList());
            ObjectNode login = cases.get(0);
            long id = login.get("id").asLong();
            assertEquals("migration101", login.at("/tags/0/name").asText());
            var screen = testops.attachments(id).stream()
                    .filter(a -> a.get("name").asText().equals("screen.png")).findFirst().orElseThrow();
            assertEquals("PNG screen bytes", new String(testops.attachmentContent(screen.get("id").asLong())));
            // The description ends with a Markdown image whose path holds the id given to the
            // uploaded screen.png; for example, id 7 gives /api/rs/testcase/attachment/7/content.
            assertEquals("User logs in.\n\n![](/api/rs/testcase/attachment/" + screen.get("id").asLong() + "/content)",
                    login.get("description").asText());
            // the field mapped to a TESTOPS target is skipped; the folder path comes from the test folders
            assertEquals(List.of("Folder 1=Subject", "Folder 2=Auth", "Priority=High"), StoredCases.customFields(testops, id));
            assertEquals("jdoe", testops.members(id).get(0).get("name").asText());

            // Steps are stored flat under scenarioSteps and keyed by id; root.children and each
            // step's children hold those ids, so every lookup goes through asText().
            var scenario = testops.scenario(id);
            JsonNode steps = scenario.get("scenarioSteps");
            var first = steps.get(scenario.at("/root/children/0").asText());
            assertEquals("Step 1", first.get("body").asText());
            var action = steps.get(first.at("/children/0").asText());
            assertEquals("Open the login page", action.get("body").asText());
            // An action's expected result is a separate step reached through expectedResultId, and
            // its first child carries the text.
            var expected = steps.get(action.get("expectedResultId").asText());
            assertEquals("The form shows", steps.get(expected.at("/children/0").asText()).get("body").asText());
            // The second child of Step 1 is an attachment step that holds only attachmentId; its
            // bytes are fetched by that id.
            long stepAttachment = steps.get(first.at("/children/1").asText()).get("attachmentId").asLong();
            assertEquals("form dump", new String(testops.attachmentContent(stepAttachment)));
            // Exactly two top steps, so nothing extra was added at root level.
            assertEquals(2, scenario.at("/root/children").size());

            // the step without a description keeps its expected result
            var logout = testops.scenario(cases.get(1).get("id").asLong());
            var second = logout.get("scenarioSteps").get(logout.at("/root/children/1").asText());
            assertEquals("Step 2", second.get("body").asText());
            var secondExpected = logout.get("scenarioSteps").get(second.get("expectedResultId").asText());
            assertEquals("The login page shows",
                    logout.get("scenarioSteps").get(secondExpected.at("/children/0").asText()).get("body").asText());

            // A second run on the same stubs must leave the count at 2, so a rerun adds no cases.
            JobRun.run(new AlmProvider(config, new MigrationLogger(true)));
            assertEquals(2, testops.testCases(1).size());

            // The config object is changed in place after both runs, so validate connects with a
            // wrong password and must throw IllegalArgumentException with this exact message.
            config.getAlmConfig().setPassword("wrong");
            var error = assertThrows(IllegalArgumentException.class, () -> new AlmProvider(config, new MigrationLogger(true)).validate());
            assertEquals("Cannot connect to Alm. Check Alm connection settings", error.getMessage());
        } finally {
            // Both stubs are stopped even when an assertion fails, so their ports are released.
            alm.stop();
            testops.stop();
        }
    }
}
