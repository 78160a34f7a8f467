/*
 * Runs RtmCloudProvider end to end against an RtmCloudStub and a TestOpsStub and checks the stored
 * cases. The checks cover a Markdown description and precondition, a link built from the stub URL,
 * custom fields, comments, attachments, and steps whose details are attached as CSV files. A case
 * is also stored whose only step is named Untitled. A second test makes the login fail and expects
 * migrate to throw MigrationException.
 */
package io.github.torbeno.tom.rtmcloud;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.stubs.RtmCloudStub;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static io.github.torbeno.tom.StoredCases.bodies;
import static io.github.torbeno.tom.StoredCases.byName;
import static io.github.torbeno.tom.StoredCases.customFields;
import static io.github.torbeno.tom.StoredCases.names;
import static io.github.torbeno.tom.StoredCases.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RtmCloudProviderTest {

    @Test
    void migratesTheTestCasesOfTheProject() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        var rtm = new RtmCloudStub().start(0);
        try {
            JobRun.run(new RtmCloudProvider(JobRun.config("rtm-cloud.json", testops, rtm), new MigrationLogger(true)));

            assertEquals(2, testops.testCases(1).size());
            var pay = byName(testops, "Pay with a saved card");
            long id = pay.get("id").asLong();
            assertEquals("## Goal\n\nThe user pays with a **saved** card.", pay.get("description").asText());
            assertEquals("A user with a **saved** card", pay.get("precondition").asText());
            // The link URL is the stub's base URL followed by browse/ and the issue key, so it
            // changes with the port the stub got.
            assertEquals(rtm.url() + "browse/RTM-9", pay.at("/links/0/url").asText());
            assertEquals(List.of("Component=Checkout", "Module=Payments", "Priority=High"), customFields(testops, id));
            assertEquals(List.of("Written from RTM-9", "Runs on **staging**"),
                    testops.comments(id).stream().map(c -> c.get("body").asText()).toList());
            var attachments = testops.attachments(id);
            // The two CSV files come before receipt.txt, so index 2 is the receipt.
            assertEquals(List.of("step_1.csv", "step_2.csv", "receipt.txt"), names(attachments));
            assertEquals("Receipt 42", text(testops, attachments.get(2).get("id").asLong()));

            var scenario = testops.scenario(id);
            assertEquals(List.of("Prepare", "Pay"), bodies(scenario));
            long csv = step(scenario, 1, 0).get("attachmentId").asLong();
            // Only one row is checked with contains, so a header line or the line endings of the
            // CSV do not affect the test.
            assertTrue(text(testops, csv).contains("\"1\",\"Choose the saved card\",\"visa 4242\",\"The order is paid\""));

            var refund = testops.scenario(byName(testops, "Refund an order").get("id").asLong());
            // Refund an order is stored with the single step Untitled.
            assertEquals(List.of("Untitled"), bodies(refund));
        } finally {
            testops.stop();
            rtm.stop();
        }
    }

    @Test
    void failedTestCaseListStopsTheRun() throws Exception {
        var rtm = new RtmCloudStub().start(0);
        try {
            // JobRun.config gets no TestOpsStub. With the wrong password the test case list cannot
            // be read, so migrate throws MigrationException.
            var config = JobRun.config("rtm-cloud.json", rtm);
            config.getRtmCloudConfig().setPassword("wrong");
            var provider = new RtmCloudProvider(config, new MigrationLogger(true));
            assertThrows(MigrationException.class, provider::migrate);
        } finally {
            rtm.stop();
        }
    }

    /**
     * Decodes an attachment stored in the stub as UTF-8.
     */
    private static String text(TestOpsStub testops, long attachmentId) {
        return new String(testops.attachmentContent(attachmentId), StandardCharsets.UTF_8);
    }
}
