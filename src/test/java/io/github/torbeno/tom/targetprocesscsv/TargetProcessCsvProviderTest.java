/*
 * Runs TargetProcessCsvProvider on the CSV named in targetprocess-csv.json and checks the stored
 * cases in order. For Login it covers the description, tags, the Priority and TargetProcessId
 * custom fields, a member, and the body of each of its two root steps.
 */
package io.github.torbeno.tom.targetprocesscsv;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TargetProcessCsvProviderTest {

    @Test
    void migratesTheTestCasesOfTheSelectedProjectWithTheirSteps() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            var config = JobRun.config("targetprocess-csv.json", testops);
            JobRun.run(new TargetProcessCsvProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            assertEquals(List.of("Login", "Logout"), cases.stream().map(c -> c.get("name").asText()).toList());
            var login = cases.get(0);
            assertEquals("Check login", login.get("description").asText());
            // findValuesAsText gathers every name inside the tags array, with the migration tag
            // first.
            assertEquals(List.of("migration1", "smoke", "ui"), login.get("tags").findValuesAsText("name"));
            long id = login.get("id").asLong();
            assertEquals(List.of("Priority=High", "TargetProcessId=1"), StoredCases.customFields(testops, id));
            // Members are read from the stub per case id, and the first one must carry the name
            // alice.
            assertEquals("alice", testops.members(id).get(0).get("name").asText());
            var scenario = testops.scenario(id);
            var steps = scenario.get("scenarioSteps");
            // Steps are looked up by id in scenarioSteps using the ids listed in root/children, so
            // the list follows the stored order.
            assertEquals(List.of("Open page", "Enter login"), List.of(
                    steps.get(scenario.at("/root/children/0").asText()).get("body").asText(),
                    steps.get(scenario.at("/root/children/1").asText()).get("body").asText()));
        } finally {
            // Stopped in finally so a failed assertion still stops the stub.
            testops.stop();
        }
    }
}
