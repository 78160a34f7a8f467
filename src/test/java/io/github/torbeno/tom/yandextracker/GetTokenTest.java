/*
 * Tests the token tool of this package. GetToken.main is run against a YandexTrackerStub and its
 * log checked for the user, the issue and the final Success. The two JWT signing methods of
 * YandexTrackerIamAuthInterceptor are called by reflection to check how long their tokens last.
 */
package io.github.torbeno.tom.yandextracker;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.YandexTrackerStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GetTokenTest {

    /**
     * JUnit creates this directory for the test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void logsTheServiceAccountsUserAndTheIssue() throws Exception {
        YandexTrackerStub yandex = new YandexTrackerStub().start(0);
        var err = System.err;
        var log = new ByteArrayOutputStream();
        try {
            var config = dir.resolve("get-token.json");
            // The config file names a fixed local port; a copy in the temporary directory is
            // rewritten to the port the stub actually got.
            Files.writeString(config, Files.readString(Path.of("stubs", "config", "get-token.json"))
                    .replace("localhost:8916", "localhost:" + yandex.port()));
            // System.err is swapped before main runs, because the checked log lines are written
            // there, and it is restored in finally so that later output goes back to the console.
            System.setErr(new PrintStream(log, true));
            GetToken.main(new String[] {config.toString()});
        } finally {
            System.setErr(err);
            yandex.stop();
        }
        var text = log.toString();
        // The whole captured log is the failure message, so a missing line shows what was written
        // instead.
        assertTrue(text.contains("User info: YandexUser(login=robot-tom-migration")
                && text.contains("Issue info: YandexTrackerIssue(key=TOM-1, summary=Migrate the regression suite)")
                && text.contains("Success."), text);
    }

    @Test
    void signsJwtsThatLastMinutesNotMilliseconds() throws Exception {
        var interceptor = new YandexTrackerIamAuthInterceptor(new YandexTrackerConfig().setKeyId("key")
                .setPrivateKeyPath("stubs/data/yandex-tracker-private.pem")
                .setPublicKeyPath("stubs/data/yandex-tracker-public.pem"), new MigrationLogger(false));
        for (var name : new String[] {"getJwt", "getPs256Jwt"}) {
            // The methods are reached by name through reflection, and setAccessible lets the test
            // call them whatever their access.
            var sign = YandexTrackerIamAuthInterceptor.class.getDeclaredMethod(name);
            sign.setAccessible(true);
            var jwt = (String) sign.invoke(interceptor);
            // The second dot-separated part of a JWT is its Base64url-encoded claims JSON. For
            // both methods exp minus iat must be 360 seconds, which is six minutes.
            var claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
            assertEquals(360, claims.path("exp").asLong() - claims.path("iat").asLong(), name + ": " + claims);
        }
    }
}
