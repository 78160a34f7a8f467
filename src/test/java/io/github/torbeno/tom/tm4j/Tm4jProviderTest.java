/*
 * Tests for Tm4jProvider against a Tm4j stub and a TestOps stub configured by tm4j.json. The main
 * run checks case fields, inline-image and step attachments, issues, and the way called tests
 * become shared steps: a separate shared step for each set of parameter values. After the run, the
 * same test builds a Tm4jScenarioConverter by hand against the TestOps stub to check an unresolved
 * parameter and CSV names for tables in sibling steps. Both stubs are stopped in a finally block.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.retrofit.ApiTokenAuthenticator;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.stubs.TestOpsStub;
import io.github.torbeno.tom.stubs.Tm4jStub;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Tm4jProviderTest {

    @Test
    void migratesTheProjectsTestCasesWithCalledTestsAsSharedSteps() throws Exception {
        var testops = new TestOpsStub();
        var tm4j = new Tm4jStub();
        testops.start(0);
        tm4j.start(0);
        try {
            var config = JobRun.config("tm4j.json", testops, tm4j);
            JobRun.run(new Tm4jProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            // The third case calls the same test as the first with other parameters, which is why
            // two shared steps are expected later.
            assertEquals(List.of("Login works", "Logout works", "Login in safari"), cases.stream().map(c -> c.get("name").asText()).toList());
            var login = cases.get(0);
            long id = login.get("id").asLong();
            assertEquals("Active", login.at("/status/name").asText());
            assertEquals(List.of("migrationPRJ-T1", "smoke", "login"), login.get("tags").findValuesAsText("name"));
            assertEquals("User **alice** exists", login.get("precondition").asText());
            var attachments = testops.attachments(id);
            // The inline image from the description is listed first, before the two step
            // attachments.
            assertEquals(List.of("503.jpg", "screen.png", "step.txt"), attachments.stream()
                    .map(a -> a.get("name").asText()).toList());
            // The id node is concatenated directly, so its JSON text, the bare number, is what
            // appears in the URL.
            assertEquals("Check the login ![](/api/rs/testcase/attachment/" + attachments.get(0).get("id") + "/content)",
                    login.get("description").asText());
            assertEquals("inline-image-bytes", new String(testops.attachmentContent(attachments.get(0).get("id").asLong())));
            assertEquals(List.of("Component=Login module", "Folder 1=Auth", "Folder 2=Login", "Owner=jdoe", "Priority=High"),
                    testops.customFieldValues(id).stream()
                            .map(v -> v.at("/customField/name").asText() + "=" + v.get("name").asText()).sorted().toList());
            assertEquals(List.of("PRJ-100", "PRJ-101"), testops.issues(id).stream().map(i -> i.get("name").asText()).toList());

            var scenario = testops.scenario(id);
            // findValuesAsText collects every "body" in the step map in its iteration order. It
            // shows the parameter replaced by "alice", then a test-data line, then the expected
            // text.
            assertEquals(List.of("Open the login page as alice", "url=/login", "The page is open"),
                    scenario.get("scenarioSteps").findValuesAsText("body"));
            // The attachment lines of the steps point at the second and third attachments, in that
            // order.
            assertEquals(List.of(attachments.get(1).get("id").asText(), attachments.get(2).get("id").asText()),
                    scenario.get("scenarioSteps").findValuesAsText("attachmentId"));
            var sharedStep = testops.sharedSteps(1).get(0);
            // The shared step name carries the parameter values, so the chrome and safari calls
            // become two separate shared steps.
            assertEquals("Open browser (browser=chrome)", sharedStep.get("name").asText());
            assertEquals(sharedStep.get("id").asText(), scenario.get("scenarioSteps").findValue("sharedStepId").asText());
            assertEquals(List.of("Start chrome", "chrome runs"), testops.sharedStepScenario(sharedStep.get("id").asLong())
                    .get("scenarioSteps").findValuesAsText("body"));

            var logout = cases.get(1);
            assertEquals("Draft", logout.at("/status/name").asText());
            assertEquals(List.of("Click logout and see the start page"), testops.scenario(logout.get("id").asLong())
                    .get("scenarioSteps").findValuesAsText("body"));

            var safari = testops.sharedSteps(1).get(1);
            assertEquals("Open browser (browser=safari)", safari.get("name").asText());
            assertEquals(safari.get("id").asText(), testops.scenario(cases.get(2).get("id").asLong())
                    .get("scenarioSteps").findValue("sharedStepId").asText());
            assertEquals(List.of("Start safari", "safari runs"), testops.sharedStepScenario(safari.get("id").asLong())
                    .get("scenarioSteps").findValuesAsText("body"));

            // a parameter without a value keeps its placeholder; tables of nested steps of sibling steps get own names
            var scenarioService = new RetrofitBuilder().withEndpoint(config.getAllureConfig().getEndpoint())
                    .withAuthInterceptor(new ApiTokenAuthenticator(config.getAllureConfig().getToken())).built()
                    .create(TestCaseScenarioService.class);
            var table = new StepMigration().setName("<table><tr><th>a</th></tr><tr><td>1</td></tr></table>");
            // singletonMap is used because Map.of rejects null values. The parameter "user" has no
            // value.
            var steps = new Tm4jScenarioConverter(List.of(), new TestCase().setId(id), Collections.singletonMap("user", null),
                    new Tm4jOperations(config.getTm4jConfig(), new MigrationLogger(true)), scenarioService, config,
                    new MigrationLogger(true)).convert(List.of(new StepMigration().setName("As {user}").setSteps(List.of(table)),
                    new StepMigration().setName("Then").setSteps(List.of(table))));
            // Without a value, the {user} placeholder is left in the step text as written.
            assertEquals("As {user}", ((BodyStep) steps.get(0)).getBody());
            // Both parent steps hold the same table at the same depth, and their CSV names differ
            // only in the parent step's position, so neither upload replaces the other.
            assertEquals(List.of("step1-1-1-table0.csv", "step1-2-1-table0.csv"), testops.attachments(id).stream()
                    .map(a -> a.get("name").asText()).filter(n -> n.endsWith(".csv")).toList());
        } finally {
            testops.stop();
            tm4j.stop();
        }
    }
}
