/*
 * Checks that TestLinkXmlProvider reads the TestLink XML export named in testlink-xml.json and
 * stores its cases, including those in nested suites, in a TestOps stub. The first test checks the
 * text fields, the status, the custom fields and the steps of one case. The second test adds a
 * custom-field mapping to the loaded config before the run and checks how cases with and without
 * that value are stored.
 */
package io.github.torbeno.tom.testlinkxml;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TestLinkXmlProviderTest {

    @Test
    void migratesTheCasesOfNestedSuites() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            var config = JobRun.config("testlink-xml.json", testops);
            JobRun.run(new TestLinkXmlProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            // Logout comes before Valid login, so the stored order follows the export rather than
            // the alphabet or the source ids.
            assertEquals(List.of("Logout", "Valid login"), cases.stream().map(c -> c.get("name").asText()).toList());
            var login = cases.get(1);
            // Bold markup from the export ends up as Markdown asterisks in the description.
            assertEquals("User logs in with **valid** data.", login.get("description").asText());
            assertEquals("User exists", login.get("precondition").asText());
            assertEquals("Active", login.at("/status/name").asText());
            assertEquals("Draft", cases.get(0).at("/status/name").asText());
            long id = login.get("id").asLong();
            // Suite nesting becomes numbered Folder fields, one per level, next to the other
            // mapped fields.
            assertEquals(List.of("Component=Web", "Folder 1=Shop", "Folder 2=Login", "Labels=smoke"),
                    StoredCases.customFields(testops, id));
            var scenario = testops.scenario(id);
            var steps = scenario.get("scenarioSteps");
            var second = steps.get(scenario.at("/root/children/1").asText());
            assertEquals("Enter login", second.get("body").asText());
            var expected = steps.get(second.get("expectedResultId").asText());
            assertEquals("Logged in", steps.get(expected.at("/children/0").asText()).get("body").asText());
        } finally {
            testops.stop();
        }
    }

    @Test
    void aCaseWithoutAMappedNumberLosesOnlyThatField() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            var config = JobRun.config("testlink-xml.json", testops);
            // The XML field importance is mapped to the TestOps field Priority for this run only,
            // by changing the loaded config before the provider is built.
            config.getTestLinkXmlConfig().getCustomFields().put("importance", "Priority");
            JobRun.run(new TestLinkXmlProvider(config, new MigrationLogger(true)));

            var login = StoredCases.byName(testops, "Valid login");
            // Valid login has an importance value, so Priority=2 is added after its other fields.
            assertEquals(List.of("Component=Web", "Folder 1=Shop", "Folder 2=Login", "Labels=smoke", "Priority=2"),
                    StoredCases.customFields(testops, login.get("id").asLong()));
            var logout = StoredCases.byName(testops, "Logout");
            // Logout still migrates, and keeps only its folder field, without a Priority entry.
            assertEquals(List.of("Folder 1=Shop"), StoredCases.customFields(testops, logout.get("id").asLong()));
        } finally {
            testops.stop();
        }
    }
}
