/*
 * Tests for TestRailProvider against a TestRail stub and a TestOps stub. Every test goes through
 * the run helper at the bottom: it starts both stubs, loads testrail.json pointed at them, lets
 * the test's settings consumer change the TestRail part of the config, runs the migration, and
 * hands the TestOps stub to the test's check consumer. The tests differ only in which case set and
 * which API variants those settings choose: the default suite, chosen case ids through the old
 * bulk and attachment APIs, or all suites including deleted cases.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.StubServer;
import io.github.torbeno.tom.stubs.TestOpsStub;
import io.github.torbeno.tom.stubs.TestRailStub;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static io.github.torbeno.tom.StoredCases.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestRailProviderTest {

    @Test
    void migratesTheCasesOfTheConfiguredSuite() throws Exception {
        // The empty settings consumer runs the migration exactly as testrail.json describes it.
        run(config -> { }, testops -> {
            var cases = testops.testCases(1);
            assertEquals(List.of("Pay by card", "Apply a coupon"), names(cases));
            var card = cases.get(0);
            long id = card.get("id").asLong();
            assertEquals("The cart holds an item", card.get("precondition").asText());
            assertEquals("The order is paid", card.get("expectedResult").asText());
            // The first tag carries the source case id 101, which also ends the case link.
            assertEquals("migration101", card.at("/tags/0/name").asText());
            assertTrue(card.at("/links/0/url").asText().endsWith("/index.php?/cases/view/101"));
            // the image in the description is the case attachment, uploaded once under its own name
            var attachments = testops.attachments(id);
            // Besides the image, the table in the first step was stored as a CSV attachment whose
            // name comes from the step number and the table index.
            assertEquals(List.of("card.png", "step1-table0.csv"), names(attachments));
            long image = attachments.get(0).get("id").asLong();
            assertEquals("Card payment ![](/api/rs/testcase/attachment/" + image + "/content)", card.get("description").asText());
            assertEquals("card image", new String(testops.attachmentContent(image)));
            // Automation and Priority come from TestRail fields, and the nested sections become
            // numbered Folder fields.
            assertEquals(List.of("Automation=Manual", "Folder 1=Checkout", "Folder 2=Payment", "Priority=Medium"),
                    StoredCases.customFields(testops, id));
            // References become issues and the assignee becomes a member, both stored under the
            // case.
            assertEquals(List.of("SHOP-1", "SHOP-2"), names(testops.issues(id)));
            assertEquals(List.of("ann@example.com"), names(testops.members(id)));

            var scenario = testops.scenario(id);
            var steps = scenario.get("scenarioSteps");
            var sharedSteps = testops.sharedSteps(1);
            assertEquals(List.of("Log in"), names(sharedSteps));
            // The first top-level step is only a reference to the one shared step that was
            // created.
            assertEquals(sharedSteps.get(0).get("id").asLong(),
                    steps.get(scenario.at("/root/children/0").asText()).get("sharedStepId").asLong());
            var last = steps.get(scenario.at("/root/children/1").asText());
            assertEquals("Enter the card", last.get("body").asText());
            assertEquals("The card is accepted",
                    steps.get(steps.get(last.get("expectedResultId").asText()).at("/children/0").asText()).get("body").asText());

            // text steps: the image goes to the line that holds it
            var coupon = testops.scenario(cases.get(1).get("id").asLong());
            var first = coupon.at("/scenarioSteps/" + coupon.at("/root/children/0").asText());
            var second = coupon.at("/scenarioSteps/" + coupon.at("/root/children/1").asText());
            assertEquals("Open the cart", first.get("body").asText());
            // The first line holds no image, so it gets no child; the attachment line goes only
            // under the step whose text contained the image.
            assertTrue(first.get("children").isEmpty());
            assertEquals("Enter the coupon code", second.get("body").asText());
            long couponImage = coupon.at("/scenarioSteps/" + second.at("/children/0").asText() + "/attachmentId").asLong();
            assertEquals("coupon image", new String(testops.attachmentContent(couponImage)));
        });
    }

    @Test
    void readsChosenCasesAndAttachmentsThroughTheOldApis() throws Exception {
        // Only case 101 is requested, through the old bulk and attachment APIs, and the session
        // cookie is cleared so that the run does without it.
        run(config -> config.setCaseIds(List.of(101)).setOldBulkApi(true).setOldAttachmentApi(true)
                .setTestRailSessionCookie(null), testops -> {
            var cases = testops.testCases(1);
            assertEquals(List.of("Pay by card"), names(cases));
            long id = cases.get(0).get("id").asLong();
            assertEquals("card image", new String(testops.attachmentContent(testops.attachments(id).get(0).get("id").asLong())));
            // containsAll is used because only the folder values matter here, not the full field
            // list.
            assertTrue(names(testops.customFieldValues(id)).containsAll(List.of("Checkout", "Payment")));
        });
    }

    @Test
    void takesEverySuiteAndItsDeletedCasesWhenAsked() throws Exception {
        // A null suite list makes the provider read every suite, and with deleted cases enabled
        // "Old checkout" is appended after the live cases.
        run(config -> config.setSuiteIds(null).setWithDeleted(true),
                testops -> assertEquals(List.of("Pay by card", "Apply a coupon", "Old checkout"), names(testops.testCases(1))));
    }

    /**
     * The settings consumer runs after the config is loaded and before the provider is built, so
     * its changes apply to the whole run. Both stubs are stopped even when the run or a check
     * throws.
     */
    private static void run(Consumer<TestRailConfig> settings, Consumer<TestOpsStub> check) throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        StubServer testrail = new TestRailStub().start(0);
        try {
            var config = JobRun.config("testrail.json", testops, testrail);
            settings.accept(config.getTestrailConfig());
            JobRun.run(new TestRailProvider(config, new MigrationLogger(true)));
            check.accept(testops);
        } finally {
            testops.stop();
            testrail.stop();
        }
    }

}
