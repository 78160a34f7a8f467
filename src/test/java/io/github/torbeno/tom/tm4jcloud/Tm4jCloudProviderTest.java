/*
 * Checks that Tm4jCloudProvider migrates the test cases of a project from a Tm4j Cloud stub into a
 * TestOps stub, as configured in tm4j-cloud.json. The assertions cover Markdown in the
 * description, status, layer, tags, custom and folder fields, a linked issue and the flattened
 * step bodies of each scenario. The test then reuses the same config with a bad token to show that
 * a failed request for test steps raises MigrationException instead of returning a partial list.
 */
package io.github.torbeno.tom.tm4jcloud;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.stubs.TestOpsStub;
import io.github.torbeno.tom.stubs.Tm4jCloudStub;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Tm4jCloudProviderTest {

    @Test
    void migratesTheProjectsTestCasesWithStepsScriptsFoldersAndLinks() throws Exception {
        var testops = new TestOpsStub();
        var tm4j = new Tm4jCloudStub();
        testops.start(0);
        tm4j.start(0);
        try {
            var config = JobRun.config("tm4j-cloud.json", testops, tm4j);
            JobRun.run(new Tm4jCloudProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            assertEquals(List.of("Pay by card", "Search an item"), cases.stream().map(c -> c.get("name").asText()).toList());
            var pay = cases.get(0);
            long id = pay.get("id").asLong();
            assertEquals("Pay with a **valid** card", pay.get("description").asText());
            assertEquals("Cart is filled", pay.get("precondition").asText());
            // The Tm4j Cloud status keeps its name, and the layer field is filled as well.
            assertEquals("Approved", pay.at("/status/name").asText());
            assertEquals("UI", pay.at("/layer/name").asText());
            assertEquals(List.of("migrationSHOP-T1", "payment", "smoke"), pay.get("tags").findValuesAsText("name"));
            assertEquals(List.of("Component=Checkout", "Folder 1=Shop", "Folder 2=Checkout", "Story points=5"), StoredCases.customFields(testops, id));
            assertEquals("SHOP-10", testops.issues(id).get(0).get("name").asText());
            // The list mixes step text, test data, expected results and the steps of the shared
            // Log in step, in the order the stored step map yields them.
            assertEquals(List.of("Open the cart", "cart=1", "Cart is shown", "Log in", "Log in as a buyer", "Pay", "Paid"),
                    testops.scenario(id).get("scenarioSteps").findValuesAsText("body"));

            var search = cases.get(1);
            assertEquals("Draft", search.at("/status/name").asText());
            assertEquals(List.of("Type a name and press Enter"), testops.scenario(search.get("id").asLong())
                    .get("scenarioSteps").findValuesAsText("body"));

            // a failed page request fails the list instead of ending it
            config.getTm4jCloudConfig().setToken("wrong-token");
            // The operations object is built only after the token change, so its requests carry
            // the wrong token.
            assertThrows(MigrationException.class, () -> new Tm4jCloudOperations(config.getTm4jCloudConfig(),
                    new MigrationLogger(true)).getTestSteps("SHOP-T1"));
        } finally {
            testops.stop();
            tm4j.stop();
        }
    }
}
