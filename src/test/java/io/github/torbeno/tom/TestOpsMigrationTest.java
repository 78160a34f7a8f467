/*
 * Starts the program's main class in a child JVM and checks its exit status and its merged output.
 * One test points a copied config at a TestOpsStub and expects two cases in project 1. Another
 * expects exit status 1 and a specific message for three cases: a missing config, a config without
 * a type and an unhandled type. The last checks that logging an error whose text holds a percent
 * sign does not throw.
 */
package io.github.torbeno.tom;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestOpsMigrationTest {

    @TempDir
    Path dir;

    @Test
    void runsTheConfiguredJob() throws Exception {
        // The config written below uses the port the stub reports through port(), whatever
        // start(0) gave it.
        TestOpsStub testops = new TestOpsStub().start(0);
        try {
            var config = dir.resolve("testops.json");
            // The example config names localhost:8900; a copy in the temp directory gets the
            // stub's port instead, so the example file stays unchanged.
            Files.writeString(config, Files.readString(Path.of("stubs", "config", "testops.json"))
                    .replace("localhost:8900", "localhost:" + testops.port()));
            // Exit status 0 is expected, and the config path is the only argument.
            var log = start(0, config.toString());
            assertTrue(log.contains("Migration was started.") && log.contains("Migration was finished."), log);
            assertEquals(2, testops.testCases(1).size());
        } finally {
            testops.stop();
        }
    }

    @Test
    void logsWhatStopsTheStart() throws Exception {
        // With no argument, the program must exit with status 1 and report that the config is
        // missing.
        assertTrue(start(1).contains("The configuration file cannot be found."));
        var noType = dir.resolve("no-type.json");
        Files.writeString(noType, "{\"allureConfig\": {}}");
        assertTrue(start(1, noType.toString()).contains("Migration type was not specified."));
        var notHandled = dir.resolve("tm4j-xml.json");
        Files.writeString(notHandled, "{\"type\": \"tm4j-xml\"}");
        // The config sets only the type; the log shows tm4j-xml as TM4J_XML.
        assertTrue(start(1, notHandled.toString()).contains("Unknown migration type TM4J_XML"));
    }

    @Test
    void logsAnErrorWhoseTextHoldsAPercentSign() {
        // String.format has already put the % into the message; if error fed the text to a
        // formatter again, "10% applied" would be read as a format specifier. The test only
        // asserts that no exception escapes.
        assertDoesNotThrow(() -> new MigrationLogger(false)
                .error(String.format("Migration error for test %s", "Discount 10% applied"), new IllegalStateException()));
    }

    /** Starts the program as a new process, as the README's start command does, and returns its log. */
    private static String start(int status, String... args) throws Exception {
        // Uses the java launcher and the class path of the JVM running the test, so the child
        // process sees the same classes.
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TestOpsMigration.class.getName()));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so the returned log holds both streams.
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor; otherwise a full pipe buffer could block the child,
        // and the wait would never end.
        var log = new String(process.getInputStream().readAllBytes());
        assertEquals(status, process.waitFor(), log);
        return log;
    }
}
