/*
 * Checks that TestRailXmlProvider stores the cases of a TestRail XML export, with nested sections,
 * in a TestOps stub. The export path from testrail-xml.json is made absolute before the run. The
 * assertions then compare names, preconditions, tags, folder fields and steps. The steps helper
 * turns each scenario into one "step -> expected" string per top-level step, so a whole step tree
 * can be checked with a single list comparison.
 */
package io.github.torbeno.tom.testrailxml;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TestRailXmlProviderTest {

    @Test
    void migratesTheCasesOfTheNestedSections() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            var config = JobRun.config("testrail-xml.json", testops);
            // The path from the config is resolved against the working directory and written back,
            // so the provider receives an absolute path.
            config.getFilesConfig().setPath(Path.of(config.getFilesConfig().getPath()).toAbsolutePath().toString());
            JobRun.run(new TestRailXmlProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            assertEquals(List.of("Valid login", "Reset password", "Wrong password"),
                    cases.stream().map(c -> c.get("name").asText()).toList());
            var login = cases.get(0);
            assertEquals("The user exists", login.get("precondition").asText());
            // The tag is built from the exported case id, C10.
            assertEquals("migrationC10", login.at("/tags/0/name").asText());
            assertEquals(List.of("Open the login page -> The page is open", "Submit valid credentials -> The user is logged in"),
                    steps(testops, login));
            assertEquals(List.of("Ask for a reset link -> A mail arrives"), steps(testops, cases.get(1)));
            // a single <step> binds as a map, not a list
            assertEquals(List.of("Submit a wrong password -> An error is shown"), steps(testops, cases.get(2)));
            // The third case sits two sections deep, so it gets two Folder fields.
            assertEquals(List.of("Folder 1=Login", "Folder 2=Password"), StoredCases.customFields(testops, cases.get(2).get("id").asLong()));
        } finally {
            testops.stop();
        }
    }

    /**
     * Each top-level step must have an expectedResultId whose node has at least one child.
     * Otherwise a lookup here returns null or a missing node and the helper fails instead of
     * returning a list.
     */
    private static List<String> steps(TestOpsStub testops, ObjectNode testCase) {
        var scenario = testops.scenario(testCase.get("id").asLong());
        var steps = scenario.get("scenarioSteps");
        var result = new ArrayList<String>();
        for (JsonNode id : scenario.at("/root/children")) {
            var step = steps.get(id.asText());
            // This first reads the id of the expected node's first child, and the next line
            // resolves that id to the node with the expected text.
            var expected = steps.get(step.get("expectedResultId").asText()).at("/children/0").asText();
            result.add(step.get("body").asText() + " -> " + steps.get(expected).get("body").asText());
        }
        return result;
    }
}
