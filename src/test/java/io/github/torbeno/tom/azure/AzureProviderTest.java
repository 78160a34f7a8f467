/*
 * Exercises AzureProvider against an AzureStub and a TestOpsStub, once through the testplan API
 * and once through the old test API, and expects the same stored result from both. That result
 * covers case names, tags, attachments, a description that refers to an uploaded image by its new
 * id, folder custom fields, and a scenario with expected results, a step attachment and a shared
 * step. A second test builds AzureStepsProvider with a Retrofit client aimed at a port nothing
 * serves. It checks that a shared step which cannot be created is dropped while its inner steps
 * are kept.
 */
package io.github.torbeno.tom.azure;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.stubs.AzureStub;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AzureProviderTest {

    /** The same project read through the testplan API and, with oldApi, through the old test API. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void migratesTheTestCasesOfThePlans(boolean oldApi) throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        AzureStub azure = (AzureStub) new AzureStub().start(0);
        try {
            var config = JobRun.config("azure.json", testops, azure);
            // Setting oldApi on the loaded config switches the read path; every assertion below is
            // the same for both values.
            config.getAzureConfig().setOldApi(oldApi);
            JobRun.run(new AzureProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            assertEquals(List.of("Login", "Login with a wrong password"), cases.stream().map(c -> c.get("name").asText()).toList());
            var login = cases.get(0);
            long id = login.get("id").asLong();
            // findValuesAsText collects every name field inside the tags array in order, so the
            // migration tag is checked as the first entry, ahead of the source tags.
            assertEquals(List.of("migration101", "smoke", "auth"), login.get("tags").findValuesAsText("name"));
            var attachments = testops.attachments(id);
            assertEquals(List.of("screen.png", "log.txt", "form.txt"), attachments.stream().map(a -> a.get("name").asText()).toList());
            long screen = attachments.get(0).get("id").asLong();
            assertEquals("PNG screen bytes", new String(testops.attachmentContent(screen)));
            // The image link in the description uses the id TestOps gave to the uploaded
            // screen.png, so it is built from the attachment read above. The two spaces before the
            // newline form a Markdown line break.
            assertEquals("User logs in.  \n![](/api/rs/testcase/attachment/" + screen + "/content)", login.get("description").asText());
            // a case in two suites keeps the path of the first one
            assertEquals(List.of("Folder 1=Release 1", "Folder 2=Login"), StoredCases.customFields(testops, id));
            assertEquals(List.of("Folder 1=Release 1", "Folder 2=Login", "Folder 3=Negative"),
                    StoredCases.customFields(testops, cases.get(1).get("id").asLong()));

            var scenario = testops.scenario(id);
            JsonNode steps = scenario.get("scenarioSteps");
            var open = steps.get(scenario.at("/root/children/0").asText());
            assertEquals("Open the login page", open.get("body").asText());
            // The expected result is a separate step reached through expectedResultId, and its
            // text sits in that step's first child rather than in the step itself.
            assertEquals("The form shows", steps.get(steps.get(open.get("expectedResultId").asText())
                    .at("/children/0").asText()).get("body").asText());
            assertEquals("form dump", new String(testops.attachmentContent(
                    steps.get(open.at("/children/0").asText()).get("attachmentId").asLong())));
            var sharedStep = testops.sharedSteps(1).get(0);
            assertEquals("Enter credentials", sharedStep.get("name").asText());
            // The root's second child is only a call site holding sharedStepId. The shared step's
            // own steps are read from the sharedSteps and sharedStepScenarioSteps sections of the
            // same scenario.
            assertEquals(sharedStep.get("id").asLong(), steps.get(scenario.at("/root/children/1").asText()).get("sharedStepId").asLong());
            assertEquals("Type the user name", scenario.at("/sharedStepScenarioSteps/"
                    + scenario.at("/sharedSteps/" + sharedStep.get("id").asText() + "/children/0").asText() + "/body").asText());
            assertEquals("Press Enter", steps.get(scenario.at("/root/children/2").asText()).get("body").asText());

            // The same config is reused after the run with a wrong password to check validate. A
            // failed connection surfaces as IllegalArgumentException carrying this exact message.
            config.getAzureConfig().setPassword("wrong");
            var error = assertThrows(IllegalArgumentException.class, () -> new AzureProvider(config, new MigrationLogger(true)).validate());
            assertEquals("Cannot connect to Azure. Check Azure connection settings", error.getMessage());
        } finally {
            // Both stubs are stopped in finally so a failing assertion does not leave them
            // running.
            azure.stop();
            testops.stop();
        }
    }

    /** A called shared step that cannot be created in TestOps (none listens there) is left out; its steps stay. */
    @Test
    void leavesOutASharedStepThatCannotBeCreated() throws Exception {
        AzureStub azure = (AzureStub) new AzureStub().start(0);
        try {
            // The TestOps client points at localhost port 1, where per the doc comment none
            // listens, so the request that creates the shared step fails.
            var testops = new Retrofit.Builder().baseUrl("http://localhost:1/")
                    .addConverterFactory(JacksonConverterFactory.create()).build();
            // The XML wraps one ActionStep inside a compref with ref 77, and convertSteps gets an
            // empty list as its second argument. Only the inner step's text may come back.
            var steps = new AzureStepsProvider(JobRun.config("azure.json", azure), new MigrationLogger(true), testops)
                    .convertSteps("<steps id=\"0\"><compref id=\"3\" ref=\"77\"><step id=\"4\" type=\"ActionStep\">"
                            + "<parameterizedString isformatted=\"true\">Press Enter</parameterizedString></step>"
                            + "</compref></steps>", List.of());
            assertEquals(List.of("Press Enter"), steps.stream().map(StepMigration::getName).toList());
        } finally {
            azure.stop();
        }
    }
}
