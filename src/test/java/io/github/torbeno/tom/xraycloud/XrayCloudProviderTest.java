/*
 * Tests XrayCloudProvider and XrayCloudOperations against a TestOpsStub and an XrayCloudStub that
 * are started fresh for each test and stopped after it. The first test migrates the whole project
 * and checks fields, status, links, custom fields, comments, attachments, and the steps taken from
 * a called test. The second limits the run to one test set and stores links as issues. The third
 * adds a hundred tests to a test set and reads that set directly, past its first hundred tests.
 */
package io.github.torbeno.tom.xraycloud;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;
import io.github.torbeno.tom.stubs.XrayCloudStub;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XrayCloudProviderTest {

    private TestOpsStub testops;
    private XrayCloudStub xray;

    @BeforeEach
    void start() throws Exception {
        testops = new TestOpsStub().start(0);
        xray = (XrayCloudStub) new XrayCloudStub().start(0);
    }

    @AfterEach
    void stop() {
        testops.stop();
        xray.stop();
    }

    @Test
    void migratesTheTestsOfTheProject() throws Exception {
        JobRun.run(new XrayCloudProvider(JobRun.config("xray-cloud.json", testops, xray), new MigrationLogger(true)));

        var cases = testops.testCases(1);
        assertEquals(List.of("Search a book", "Open the catalogue"), cases.stream().map(c -> c.get("name").asText()).toList());
        ObjectNode search = cases.get(0);
        long id = search.get("id").asLong();
        assertEquals("The reader finds a book by **title**.", search.get("description").asText());
        // The expected precondition has two parts separated by a blank line.
        assertEquals("The catalogue holds books.\n\nAt least one book", search.get("precondition").asText());
        assertEquals("Active", search.at("/status/name").asText());
        // The second case has a different status, so the status is set case by case.
        assertEquals("Outdated", cases.get(1).at("/status/name").asText());
        assertEquals(List.of("migrationXC-1", "search"), search.get("tags").findValuesAsText("name"));
        // The expected link is built on the stub's url(), so the check holds whatever port the
        // stub got.
        assertEquals(xray.url() + "browse/XC-5", search.at("/links/0/url").asText());
        assertEquals(List.of("Suite=Catalogue suite", "Owner=Rita Reporter", "Folder 2=Search", "Priority=Medium",
                "Folder 1=Catalogue"), testops.customFieldValues(id).stream()
                .map(v -> v.at("/customField/name").asText() + "=" + v.get("name").asText()).toList());
        var comments = testops.comments(id).stream().map(c -> c.get("body").asText()).toList();
        // Only the start of the first comment is checked.
        assertTrue(comments.get(0).startsWith("Changes by: Rita Reporter"));
        assertEquals("Runs nightly", comments.get(1));
        long attachment = testops.attachments(id).get(0).get("id").asLong();
        assertEquals("title\nDune\n", new String(testops.attachmentContent(attachment), StandardCharsets.UTF_8));

        var scenario = testops.scenario(id);
        var steps = scenario.get("scenarioSteps");
        // The root holds two steps. The first is named after the called test XC-2 and holds that
        // test's steps. The second has three children: a data line first and an attachment last,
        // whose content is checked.
        assertEquals(2, scenario.at("/root/children").size());
        var called = steps.get(scenario.at("/root/children/0").asText());
        assertEquals("From test: XC-2", called.get("body").asText());
        assertEquals("Open the catalogue page", steps.get(called.at("/children/0").asText()).get("body").asText());
        var typed = steps.get(scenario.at("/root/children/1").asText());
        assertEquals("Dune", steps.get(typed.at("/children/0").asText()).get("body").asText());
        assertEquals(3, typed.get("children").size());
        long stepAttachment = steps.get(typed.at("/children/2").asText()).get("attachmentId").asLong();
        assertEquals("Dune", new String(testops.attachmentContent(stepAttachment), StandardCharsets.UTF_8));
    }

    @Test
    void migratesATestSetWithLinksAsIssues() throws Exception {
        var config = JobRun.config("xray-cloud.json", testops, xray);
        // The set key limits the run to the tests of XC-4, and the tracker id makes links be
        // stored as issues of tracker 5.
        config.getXrayCloudConfig().setTestSetKey("XC-4");
        config.getAllureConfig().setIssueTrackerId(5L);
        JobRun.run(new XrayCloudProvider(config, new MigrationLogger(true)));

        var cases = testops.testCases(1);
        assertEquals(List.of("Search a book"), cases.stream().map(c -> c.get("name").asText()).toList());
        long id = cases.get(0).get("id").asLong();
        // XC-5, a link URL in the first test, now comes back as an issue bound to tracker 5.
        assertEquals(List.of("XC-5"), testops.issues(id).stream().map(i -> i.get("name").asText()).toList());
        assertEquals(5L, testops.issues(id).get(0).get("issueTrackerId").asLong());
    }

    @Test
    void readsEveryTestOfATestSetPastTheFirstHundred() throws Exception {
        // The instance initializer adds issues XC-100 to XC-199, with ids 13000 to 13099, and
        // appends those ids to test set 12004, so the set holds 101 tests.
        XrayCloudStub large = new XrayCloudStub() {
            {
                // The cast is needed to append to the array read from the stub's data.
                var tests = (ArrayNode) data.at("/xray/12004/tests");
                for (int i = 0; i < 100; i++) {
                    issues.add(json.createObjectNode().put("id", String.valueOf(13000 + i)).put("key", "XC-" + (100 + i)));
                    tests.add(String.valueOf(13000 + i));
                }
            }
        }.start(0);
        try {
            var config = JobRun.config("xray-cloud.json", testops, xray);
            // Only the endpoint is pointed at the larger stub; the rest of the configuration is
            // the one built for the per-test stubs.
            config.getXrayCloudConfig().setEndpoint(large.url());
            // XrayCloudOperations is called directly, without a migration, to read set 12004.
            var tests = new XrayCloudOperations(config.getXrayCloudConfig(), config.getJiraConfig(), new MigrationLogger(false))
                    .getXrayCloudTestSet("12004");
            assertEquals(101, tests.size());
            // The last added test, XC-199, must sit at index 100, which shows that reading went
            // past the first hundred tests and kept their order.
            assertEquals("XC-199", tests.get(100).getJira().getKey());
        } finally {
            large.stop();
        }
    }
}
