/*
 * Tests for the TestIt migration, run against in-process stubs of both the TestIt source and the
 * TestOps target. The first two tests follow one path: JobRun.config builds a job configuration
 * from testit.json pointed at the stubs, JobRun.run drives a TestItProvider through the whole
 * migration, and the assertions read back what the TestOps stub stored, as Jackson JSON nodes. The
 * third test skips the provider and calls the scenario and shared-step converters directly through
 * Retrofit services bound to the TestOps stub. Each test stops its stubs in a finally block, so a
 * failed assertion does not leave servers running.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.retrofit.ApiTokenAuthenticator;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.stubs.TestItStub;
import io.github.torbeno.tom.stubs.TestOpsStub;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.SharedStepService;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.MigrationUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static io.github.torbeno.tom.StoredCases.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestItProviderTest {

    @Test
    void migratesTheManualWorkItemsOfTheProject() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        TestItStub testit = new TestItStub().start(0);
        try {
            var config = JobRun.config("testit.json", testops, testit);
            JobRun.run(new TestItProvider(config, new MigrationLogger(true)));

            // Names are compared as ordered lists, so the order in which the provider creates
            // cases is part of what is checked.
            var cases = testops.testCases(1);
            assertEquals(List.of("Valid login", "Login checklist"), names(cases));
            var login = cases.get(0);
            // The number in the first tag is the same 101 that ends the backlink asserted below.
            assertEquals(List.of("migration101", "smoke"), names(login.get("tags")));
            assertEquals("Active", login.at("/status/name").asText());
            assertEquals("Draft", cases.get(1).at("/status/name").asText());
            assertEquals("Browser open", login.get("precondition").asText());
            assertEquals("Log out", login.get("expectedResult").asText());
            // The first link is the one the work item already carried, and the second is built
            // from the TestIt base URL plus a project and test path. Asserting both indexes fixes
            // their order.
            assertEquals("https://wiki.example/login", login.at("/links/0/url").asText());
            assertEquals(testit.url() + "projects/5/tests/101", login.at("/links/1/url").asText());
            long id = login.get("id").asLong();
            // Each value is rendered as "field=value" and the list is sorted, so the check does
            // not depend on the order in which the stub returns values. The folder path shows up
            // as one numbered field per level.
            assertEquals(List.of("Component=Web", "Folder 1=Web shop", "Folder 2=Login"), testops.customFieldValues(id)
                    .stream().map(v -> v.at("/customField/name").asText() + "=" + v.get("name").asText()).sorted().toList());

            var attachments = testops.attachments(id);
            assertEquals(2, attachments.size());
            // Of the two attachments, the image is the one whose TestOps content URL was written
            // into the description. This shows that the inline image reference was rewritten to
            // point at the uploaded copy.
            var image = attachments.stream().filter(a -> login.get("description").asText()
                    .contains("/attachment/" + a.get("id").asText() + "/content")).findFirst().orElseThrow();
            // ISO-8859-1 maps every byte to exactly one char, so any binary content decodes
            // without replacement characters and the endsWith check can see its last bytes.
            assertTrue(new String(testops.attachmentContent(image.get("id").asLong()), StandardCharsets.ISO_8859_1)
                    .endsWith("fake-image"));
            assertTrue(login.get("description").asText().startsWith("User logs in."));

            // Scenarios are stored flat: "root/children" lists step ids in order, and
            // "scenarioSteps" maps each id to its node. A step's own children hold its data lines.
            // Its expectedResultId names a separate node whose first child carries the expected
            // text.
            var scenario = testops.scenario(id);
            var steps = scenario.get("scenarioSteps");
            var first = steps.get(scenario.at("/root/children/0").asText());
            assertEquals("Open the login page", first.get("body").asText());
            assertEquals("user1", steps.get(first.at("/children/0").asText()).get("body").asText());
            var expected = steps.get(first.get("expectedResultId").asText());
            assertEquals("Page open", steps.get(expected.at("/children/0").asText()).get("body").asText());
            // The second top-level step carries no body, only a sharedStepId equal to the id of
            // the shared step created for the project.
            var sharedStep = testops.sharedSteps(1).get(0);
            assertEquals("Log in", sharedStep.get("name").asText());
            assertEquals(sharedStep.get("id").asLong(),
                    steps.get(scenario.at("/root/children/1").asText()).get("sharedStepId").asLong());
            var shared = testops.sharedStepScenario(sharedStep.get("id").asLong());
            assertEquals("Enter login", shared.get("scenarioSteps").get(shared.at("/root/children/0").asText())
                    .get("body").asText());
        } finally {
            testops.stop();
            testit.stop();
        }
    }

    @Test
    void selectedIdsAreMigratedEvenWhenAutomatedAndABadTokenFailsValidation() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        TestItStub testit = new TestItStub().start(0);
        try {
            var config = JobRun.config("testit.json", testops, testit);
            // The run is limited to work item 103. The only case that comes back is "Automated
            // login", so an explicitly chosen id is migrated even though it is automated.
            config.getTestItConfig().setTestCaseIds(List.of(103L));
            JobRun.run(new TestItProvider(config, new MigrationLogger(true)));
            assertEquals(List.of("Automated login"), names(testops.testCases(1)));

            config.getTestItConfig().setToken("wrong");
            // The method reference builds its provider when this expression is evaluated, before
            // assertThrows runs, so only validate itself is checked for the exception. The token
            // was already replaced on the same config object.
            assertThrows(IllegalArgumentException.class, new TestItProvider(config, new MigrationLogger(true))::validate);
        } finally {
            testops.stop();
            testit.stop();
        }
    }

    @Test
    void tablesOfAStepItsExpectedResultAndItsChildStepGetDistinctAttachments() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            // Only the TestOps stub is running here, so the converters can talk only to the
            // target.
            var allure = JobRun.config("testit.json", testops).getAllureConfig();
            var retrofit = new RetrofitBuilder().withEndpoint(allure.getEndpoint())
                    .withAuthInterceptor(new ApiTokenAuthenticator(allure.getToken())).built();
            // The %s fills the single data cell, which makes the three tables below differ in
            // content while keeping the same shape.
            String table = "<table><tr><th>h</th></tr><tr><td>%s</td></tr></table>";
            var step = new StepMigration().setName(String.format(table, "name"))
                    .setExpected(String.format(table, "expected"))
                    .setSteps(List.of(new StepMigration().setName(String.format(table, "child"))));
            var testCase = MigrationUtils.findOrCreateTestCase(retrofit.create(TestCaseService.class), allure, "1", "T");
            new TestItScenarioConverter(testCase, null, retrofit.create(TestCaseScenarioService.class),
                    new MigrationLogger(true)).convert(List.of(step));
            // Three distinct names mean that the tables in the step name, in its expected result
            // and in the child step each got an attachment name of their own, and none of them
            // overwrote another.
            assertEquals(3, names(testops.attachments(testCase.getId())).stream().distinct().count());
            var sharedStep = MigrationUtils.findOrCreateSharedStep(retrofit.create(SharedStepService.class), allure, "2", "S");
            new TestItSharedStepStepsConverter(sharedStep, null, retrofit.create(SharedStepScenarioService.class),
                    new MigrationLogger(true)).convert(List.of(step));
            // The shared-step converter must keep the same distinction for attachments stored
            // under a shared step.
            assertEquals(3, names(testops.sharedStepAttachments(sharedStep.getId())).stream().distinct().count());
        } finally {
            testops.stop();
        }
    }
}
