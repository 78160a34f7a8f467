/*
 * Tests for TestOpsProvider, which copies one project of a TestOps stub into another project of
 * the same stub, as configured in testops.json. The first test checks the copied text fields,
 * tags, links, comments, custom fields, attachment bytes, step tree and shared step. It then runs
 * the migration again and expects no new cases. The second test calls TestOpsScenarioConverter
 * directly to see how it treats a shared-step reference that has no mapping.
 */
package io.github.torbeno.tom.testops;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;
import io.github.torbeno.tom.testops.dto.ScenarioNormalized;
import io.github.torbeno.tom.testops.dto.ScenarioNormalizedStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static io.github.torbeno.tom.StoredCases.byName;
import static io.github.torbeno.tom.StoredCases.names;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TestOpsProviderTest {

    @Test
    void copiesTheSourceProjectIntoTheTargetProject() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            var config = JobRun.config("testops.json", testops);
            JobRun.run(new TestOpsProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            // Two cases exist after the first run. The same count is asserted again after the
            // second run below.
            assertEquals(2, cases.size());
            var checkout = byName(testops, "Checkout with a saved card");
            assertEquals("Pays for the cart with a stored card.", checkout.get("description").asText());
            assertEquals("A user with a saved card", checkout.get("precondition").asText());
            assertEquals("The order is paid", checkout.get("expectedResult").asText());
            assertEquals("Active", checkout.at("/status/name").asText());
            assertEquals(List.of("migration101", "smoke", "payments"), names(checkout.get("tags")));
            assertEquals("https://tracker.example/SHOP-12", checkout.at("/links/0/url").asText());
            long id = checkout.get("id").asLong();
            // The comments of the source case are copied as well, and in their original order.
            assertEquals(List.of("First review done", "Needs the card stub"),
                    testops.comments(id).stream().map(c -> c.get("body").asText()).toList());
            var values = testops.customFieldValues(id);
            assertEquals(List.of("Component=Payments", "Priority=Critical"), values.stream()
                    .map(v -> v.at("/customField/name").asText() + "=" + v.get("name").asText()).toList());

            var attachment = testops.attachments(id).get(0);
            // The copy must be byte-for-byte equal to the source attachment, which the stub holds
            // under id 51.
            assertArrayEquals(testops.attachmentContent(51), testops.attachmentContent(attachment.get("id").asLong()));
            var scenario = testops.scenario(id);
            var steps = scenario.get("scenarioSteps");
            var first = steps.get(scenario.at("/root/children/0").asText());
            assertEquals("Add an item to the cart", first.get("body").asText());
            // The first step's data line is an attachment line that points at the copied
            // attachment, not at the source one.
            assertEquals(attachment.get("id").asLong(), steps.get(first.at("/children/0").asText())
                    .get("attachmentId").asLong());
            var expected = steps.get(first.get("expectedResultId").asText());
            assertEquals("The cart shows one item", steps.get(expected.at("/children/0").asText()).get("body").asText());

            var sharedStep = testops.sharedSteps(1).get(0);
            assertEquals("Log in", sharedStep.get("name").asText());
            // The source case's shared-step reference is rewritten to the id of the shared step
            // created in the target.
            assertEquals(sharedStep.get("id").asLong(), steps.get(scenario.at("/root/children/1").asText())
                    .get("sharedStepId").asLong());
            var sharedAttachment = testops.sharedStepAttachments(sharedStep.get("id").asLong()).get(0);
            // The shared step's own attachment is copied too, with the same byte check as the case
            // attachment.
            assertArrayEquals(testops.attachmentContent(70),
                    testops.attachmentContent(sharedAttachment.get("id").asLong()));

            var refund = testops.scenario(byName(testops, "Refund an order").get("id").asLong());
            var refundStep = refund.get("scenarioSteps").get(refund.at("/root/children/0").asText());
            assertEquals("Open the order", refundStep.get("body").asText());

            // Running the same job a second time must find the cases it already created. The count
            // staying at two shows that nothing was duplicated.
            JobRun.run(new TestOpsProvider(config, new MigrationLogger(true)));
            assertEquals(2, testops.testCases(1).size());
        } finally {
            testops.stop();
        }
    }

    @Test
    void leavesOutASharedStepThatWasNotMigrated() {
        // Step 1 refers only to shared step 9, and step 2 has only a body.
        var normalized = new ScenarioNormalized().setScenarioSteps(Map.of(
                1L, new ScenarioNormalizedStep().setSharedStepId(9L),
                2L, new ScenarioNormalizedStep().setBody("Open the order")));
        // The list fixes the step order. The empty maps give the converter no target mapping, so
        // shared step 9 has no migrated counterpart.
        var steps = new TestOpsScenarioConverter().convert(List.of(1L, 2L), normalized, Map.of(), Map.of());
        // The reference is dropped without an error, and the body step is the only one left.
        assertEquals(List.of("Open the order"), steps.stream().map(s -> ((BodyStep) s).getBody()).toList());
    }
}
