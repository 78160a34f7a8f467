package io.github.torbeno.tom;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.github.torbeno.tom.generic.MigrationProvider;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.stubs.StubLauncher;
import io.github.torbeno.tom.stubs.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;

/** Runs a job in a test as TestOpsMigration.main does, on stand-ins started in the test. */
public final class JobRun {

    private JobRun() {
    }

    /**
     * The example config stubs/config/{file}, each stand-in's fixed port replaced by the port it listens on here and
     * its stubs/ paths made absolute, as FilesValidator wants them.
     */
    public static MigrationConfig config(String file, StubServer... servers) throws Exception {
        var text = Files.readString(Path.of("stubs", "config", file))
                .replace("\"stubs/", "\"" + Path.of("stubs").toAbsolutePath() + "/");
        for (StubServer server : servers) {
            // Finds the example config's port by matching the server's class simple name with a
            // STUBS entry key; no match throws.
            var fixedPort = StubLauncher.STUBS.values().stream()
                    .filter(stub -> stub.getKey().equals(server.getClass().getSimpleName()))
                    .findFirst().orElseThrow().getValue();
            // Plain text replace, so every "localhost:<fixed port>" in the file points at this
            // run's server, whatever field holds it.
            text = text.replace("localhost:" + fixedPort, "localhost:" + server.port());
        }
        // Lenient reading lets the example configs hold fields and nulls that MigrationConfig does
        // not map.
        return JsonMapper.builder()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false)
                .build()
                .readValue(text, MigrationConfig.class);
    }

    public static void run(MigrationProvider provider) throws Exception {
        provider.validate();
        provider.beforeMigration();
        provider.migrate();
        provider.afterMigration();
    }
}
