/*
 * Runs a whole migration with XrayProvider between a TestOpsStub and an XrayStub, then reads back
 * from TestOpsStub what was stored: case names and order, a description whose image link points at
 * the uploaded attachment, the precondition, tags, custom fields, and the tree of scenario steps
 * down to a step attachment's content. The second test runs CleanEmptyLinksFormatter on its own.
 */
package io.github.torbeno.tom.xray;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.formatter.CleanEmptyLinksFormatter;
import io.github.torbeno.tom.stubs.TestOpsStub;
import io.github.torbeno.tom.stubs.XrayStub;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class XrayProviderTest {

    @Test
    void migratesTheTestsOfTheProject() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        XrayStub xray = (XrayStub) new XrayStub().start(0);
        // Both stubs are stopped in finally, so a failing assertion does not leave them running
        // for later tests.
        try {
            JobRun.run(new XrayProvider(JobRun.config("xray.json", testops, xray), new MigrationLogger(true)));

            var cases = testops.testCases(1);
            assertEquals(List.of("Pay by card", "Refuse an expired card"), cases.stream().map(c -> c.get("name").asText()).toList());
            ObjectNode card = cases.get(0);
            long id = card.get("id").asLong();
            var receipt = testops.attachments(id).get(0);
            assertEquals("receipt.png", receipt.get("name").asText());
            // The image link must carry the id that TestOpsStub gave the uploaded receipt, so the
            // expected text is built from that id.
            assertEquals(String.format("## Checkout\n\nThe buyer pays with a **saved** card.\n\n![](/api/rs/testcase/attachment/%d/content)",
                    receipt.get("id").asLong()), card.get("description").asText());
            assertEquals("The buyer is logged in with a saved card.", card.get("precondition").asText());
            // One tag is made of the word migration followed by the source key.
            assertEquals(List.of("migrationXT-1", "payments", "smoke"), card.get("tags").findValuesAsText("name"));
            assertEquals(List.of("Folder 2=Checkout", "Priority=High", "Folder 1=Shop"), testops.customFieldValues(id).stream()
                    .map(v -> v.at("/customField/name").asText() + "=" + v.get("name").asText()).toList());

            // scenarioSteps maps step ids to steps. The root's children, each step's children and
            // expectedResultId are all ids into that map, so every step is looked up through it.
            var scenario = testops.scenario(id);
            JsonNode steps = scenario.get("scenarioSteps");
            var open = steps.get(scenario.at("/root/children/0").asText());
            assertEquals("Open the cart", open.get("body").asText());
            assertEquals("cart with 2 items", steps.get(open.at("/children/0").asText()).get("body").asText());
            var expected = steps.get(open.get("expectedResultId").asText());
            assertEquals("The total is 20 EUR", steps.get(expected.at("/children/0").asText()).get("body").asText());
            var confirm = steps.get(scenario.at("/root/children/1").asText());
            assertEquals("Confirm the payment", confirm.get("body").asText());
            long stepAttachment = steps.get(confirm.at("/children/0").asText()).get("attachmentId").asLong();
            // The step attachment is checked by its stored bytes, not by its name.
            assertEquals("4111 1111 1111 1111", new String(testops.attachmentContent(stepAttachment), StandardCharsets.UTF_8));
        } finally {
            testops.stop();
            xray.stop();
        }
    }

    @Test
    void cleansOnlyTheEmptyAnchors() {
        // Only the empty anchors are removed; the text between and after them stays with its
        // spacing.
        assertEquals("Open the cart and pay",
                new CleanEmptyLinksFormatter().format("<a name=\"a\"></a>Open the cart<a name=\"b\"></a> and pay"));
    }
}
