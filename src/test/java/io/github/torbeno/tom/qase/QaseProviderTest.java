/*
 * Runs QaseProvider end to end against a QaseStub and a TestOpsStub. The first test checks one
 * case in full: tags, status, precondition, the attachments h1- to h3-, and the description, whose
 * image points to the uploaded attachment and whose relative link is made absolute against the
 * stub URL. The same case's custom fields and steps with nested children, expected results and a
 * step attachment are checked, plus a second case with its own status and expected result. The
 * second test limits the run to listed case ids, one of which the source does not have.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.QaseStub;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static io.github.torbeno.tom.StoredCases.byName;
import static io.github.torbeno.tom.StoredCases.customFields;
import static io.github.torbeno.tom.StoredCases.expected;
import static io.github.torbeno.tom.StoredCases.names;
import static io.github.torbeno.tom.StoredCases.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

class QaseProviderTest {

    @Test
    void migratesTheCasesOfTheProject() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        var qase = new QaseStub().start(0);
        try {
            JobRun.run(new QaseProvider(JobRun.config("qase.json", testops, qase), new MigrationLogger(true)));

            assertEquals(2, testops.testCases(1).size());
            var login = byName(testops, "Login");
            long id = login.get("id").asLong();
            assertEquals(List.of("migration10", "smoke"), names(login.get("tags")));
            assertEquals("Active", login.at("/status/name").asText());
            assertEquals("User exists", login.get("precondition").asText());
            var attachments = testops.attachments(id);
            // The attachments come back in this order, so index 0 is the image used in the
            // description and index 2 the one attached to a step.
            assertEquals(List.of("h1-shot.png", "h2-notes.txt", "h3-form.png"), names(attachments));
            long shot = attachments.get(0).get("id").asLong();
            // The image is rewritten to the TestOps content path of the new attachment id, and the
            // relative guide link is prefixed with the QaseStub URL.
            assertEquals("See ![](/api/rs/testcase/attachment/" + shot + "/content) and [guide]("
                    + qase.url() + "guide)", login.get("description").asText());
            // The content is decoded as UTF-8 explicitly so the check does not depend on the
            // platform charset.
            assertEquals("PNG-bytes-of-shot", new String(testops.attachmentContent(shot), StandardCharsets.UTF_8));
            assertEquals(List.of("Component=Frontend", "Folder 1=Web", "Folder 2=Auth", "Priority=Medium"),
                    customFields(testops, id));

            var scenario = testops.scenario(id);
            var open = step(scenario, 0);
            assertEquals("Open the login page", open.get("body").asText());
            assertEquals("url /login", step(scenario, 0, 0).get("body").asText());
            assertEquals("Form shown", expected(scenario, open));
            // The step addressed by indices 1 and 0 carries the attachment, and its attachmentId
            // must equal the TestOps id of h3-form.png.
            assertEquals(attachments.get(2).get("id").asLong(), step(scenario, 1, 0).get("attachmentId").asLong());

            var logout = byName(testops, "Logout");
            // Logout has a different status, keeps its expected result at case level, and has no
            // Component field.
            assertEquals("Draft", logout.at("/status/name").asText());
            assertEquals("Login page shown", logout.get("expectedResult").asText());
            assertEquals(List.of("Folder 1=Web", "Folder 2=Auth", "Priority=High"),
                    customFields(testops, logout.get("id").asLong()));
        } finally {
            testops.stop();
            qase.stop();
        }
    }

    @Test
    void migratesOnlyTheSelectedCasesThatExist() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        var qase = new QaseStub().start(0);
        try {
            var config = JobRun.config("qase.json", testops, qase);
            // Id 99 is unknown to the stub and 11 is Logout, so only Logout is stored and the
            // unknown id does not make the run fail.
            config.getQaseConfig().setCaseIds(List.of(99L, 11L));
            JobRun.run(new QaseProvider(config, new MigrationLogger(true)));

            assertEquals(List.of("Logout"), names(testops.testCases(1)));
        } finally {
            testops.stop();
            qase.stop();
        }
    }
}
