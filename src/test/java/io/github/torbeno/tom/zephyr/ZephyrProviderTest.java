/*
 * Runs ZephyrProvider between a TestOpsStub and a ZephyrStub and checks the stored cases. The
 * helper run starts both stubs, lets the test change the configuration read from zephyr.json, runs
 * the migration, stops the stubs and returns the cases of project 1 keyed by name. The tests cover
 * a full migration, issue links split by a configured separator, and a run that goes on past an
 * issue that fails to convert.
 */
package io.github.torbeno.tom.zephyr;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.stubs.TestOpsStub;
import io.github.torbeno.tom.stubs.ZephyrStub;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ZephyrProviderTest {

    /**
     * Created anew with each test instance; the empty constructor declares throws Exception, which
     * Java requires for field initializers that throw checked exceptions.
     */
    private final TestOpsStub testops = new TestOpsStub();
    private final ZephyrStub zephyr = new ZephyrStub();

    ZephyrProviderTest() throws Exception {
    }

    private Map<String, ObjectNode> run(Consumer<MigrationConfig> change) throws Exception {
        testops.start(0);
        zephyr.start(0);
        try {
            var config = JobRun.config("zephyr.json", testops, zephyr);
            change.accept(config);
            JobRun.run(new ZephyrProvider(config, new MigrationLogger(true)));
            // Keying by name frees the assertions from creation order; a duplicate name would make
            // toMap throw IllegalStateException.
            return testops.testCases(1).stream().collect(Collectors.toMap(c -> c.get("name").asText(), c -> c));
        } finally {
            testops.stop();
            zephyr.stop();
        }
    }

    @Test
    void migratesTheProjectsTestIssuesWithTheirZapiSteps() throws Exception {
        // An empty change keeps the configuration exactly as read.
        var cases = run(config -> { });

        assertEquals(List.of("Cancel an order", "Create an order"), cases.keySet().stream().sorted().toList());
        var order = cases.get("Create an order");
        long id = order.get("id").asLong();
        assertEquals("## Goal\n\nThe buyer orders **one** item.", order.get("description").asText());
        assertEquals(List.of("migrationZPH-1", "orders", "smoke"), order.get("tags").findValuesAsText("name"));
        assertEquals(List.of("ZPH-3", "ZPH-1"), order.get("links").findValuesAsText("name"));
        assertEquals(List.of("Component=Shop", "Folder 1=Shop", "Folder 2=Orders", "Priority=High",
                "Test Type=Regression"), StoredCases.customFields(testops, id));
        assertEquals(List.of("Folder 1=Shop", "Folder 2=Cancellations", "Priority=Low"),
                StoredCases.customFields(testops, cases.get("Cancel an order").get("id").asLong()));
        // The attachments come as order.txt then cart.txt, so index 1 is the cart file whose
        // content and step reference are checked.
        assertEquals(List.of("order.txt", "cart.txt"), testops.attachments(id).stream()
                .map(a -> a.get("name").asText()).toList());
        var cart = testops.attachments(id).get(1).get("id");
        assertEquals("cart contents", new String(testops.attachmentContent(cart.asLong())));
        var scenario = testops.scenario(id);
        // findValuesAsText collects every body field anywhere under scenarioSteps in tree order,
        // so actions, data lines and expected results show up in one flat list.
        assertEquals(List.of("Add an item to the cart", "The cart holds 1 item", "Pay the order", "card=4111",
                "The order is paid"), scenario.get("scenarioSteps").findValuesAsText("body"));
        // findValue takes the first attachmentId in the scenario, which must be the cart file's
        // id.
        assertEquals(cart.asLong(), scenario.findValue("attachmentId").asLong());
    }

    @Test
    void linksTheIssueKeysSplitByTheConfiguredSeparator() throws Exception {
        var cases = run(config -> {
            // The tracker id makes references be stored as issues, and ";" is the separator their
            // text is split on.
            config.getAllureConfig().setIssueTrackerId(1L);
            config.getZephyrConfig().setRefsSeparator(";");
        });

        var issues = testops.issues(cases.get("Create an order").get("id").asLong());
        assertEquals(List.of("ZPH-3", "ZPH-1"), issues.stream().map(i -> i.get("name").asText()).toList());
    }

    @Test
    void migratesTheNextIssueWhenOneCannotBeConverted() throws Exception {
        // customfield_10500 of ZPH-1 is not among the fields of its project and issue type
        var cases = run(config -> config.getZephyrConfig().getCustomFields().put("customfield_10500", "Team"));

        // Only the other case is stored, so the failing issue was skipped and the migration went
        // on.
        assertEquals(List.of("Cancel an order"), List.copyOf(cases.keySet()));
    }
}
