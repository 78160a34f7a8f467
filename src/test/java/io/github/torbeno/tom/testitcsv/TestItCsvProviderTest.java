/*
 * Runs TestItCsvProvider on the CSV export named in testit-csv.json and checks the cases it stores
 * in a TestOps stub. The CSV holds several rows per case: a row without an id adds its
 * precondition, tag or step lines to the case started above it instead of opening a new one. The
 * assertions read the stored case and walk its scenario tree by step ids.
 */
package io.github.torbeno.tom.testitcsv;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TestItCsvProviderTest {

    @Test
    void rowsWithoutAnIdContinueTheCaseAbove() throws Exception {
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            var config = JobRun.config("testit-csv.json", testops);
            JobRun.run(new TestItCsvProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            // Two names from several rows show that rows without an id were folded into the case
            // above them.
            assertEquals(List.of("Вход", "Выход"), cases.stream().map(c -> c.get("name").asText()).toList());
            var login = cases.get(0);
            // Precondition lines from successive rows of one case are joined with a newline in row
            // order.
            assertEquals("Пользователь создан\nБраузер открыт", login.get("precondition").asText());
            assertEquals("Выйти", login.get("expectedResult").asText());
            assertEquals(List.of("migration101", "smoke", "ui"),
                    login.get("tags").findValuesAsText("name"));

            var scenario = testops.scenario(login.get("id").asLong());
            var steps = scenario.get("scenarioSteps");
            // Exactly two top-level steps, so a continuation row extends the current step instead
            // of adding a third one.
            assertEquals(2, scenario.at("/root/children").size());
            var second = steps.get(scenario.at("/root/children/1").asText());
            assertEquals("Ввести логин и пароль", second.get("body").asText());
            // Both lines are children of the second step, in row order: the test data and then the
            // comment line.
            assertEquals(List.of("user1", "коммент"), List.of(
                    steps.get(second.at("/children/0").asText()).get("body").asText(),
                    steps.get(second.at("/children/1").asText()).get("body").asText()));
            var expected = steps.get(second.get("expectedResultId").asText());
            assertEquals("Логин введён", steps.get(expected.at("/children/0").asText()).get("body").asText());
        } finally {
            testops.stop();
        }
    }
}
