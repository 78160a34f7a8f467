/*
 * Tests the Zephyr cloud side in two ways. The first runs a full migration with
 * ZephyrCloudProvider between a TestOpsStub and a ZephyrCloudStub, then expects validate to reject
 * a wrong secret key. The second checks that the JwtGenerator from ZFJCloudRestClient signs the
 * canonical request relative to the base path.
 */
package io.github.torbeno.tom.zephyrcloud;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.thed.zephyr.cloud.rest.ZFJCloudRestClient;

import io.github.torbeno.tom.JobRun;
import io.github.torbeno.tom.StoredCases;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.stubs.TestOpsStub;
import io.github.torbeno.tom.stubs.ZephyrCloudStub;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ZephyrCloudProviderTest {

    @Test
    void migratesTheTestIssuesWithStepsFromZapiCloud() throws Exception {
        var testops = new TestOpsStub();
        var zephyr = new ZephyrCloudStub();
        testops.start(0);
        zephyr.start(0);
        try {
            var config = JobRun.config("zephyr-cloud.json", testops, zephyr);
            JobRun.run(new ZephyrCloudProvider(config, new MigrationLogger(true)));

            var cases = testops.testCases(1);
            assertEquals(List.of("Sign up", "Sign in"), cases.stream().map(c -> c.get("name").asText()).toList());
            var signUp = cases.get(0);
            long id = signUp.get("id").asLong();
            assertEquals("A new user **signs up**.", signUp.get("description").asText());
            assertEquals(List.of("migrationZC-1", "signup"), signUp.get("tags").findValuesAsText("name"));
            assertEquals("ZC-3", signUp.at("/links/0/name").asText());
            assertEquals(List.of("First note", "Second note"), testops.comments(id).stream()
                    .map(c -> c.get("body").asText()).toList());
            assertEquals(List.of("Owner=Ann Reporter", "Priority=Medium"), StoredCases.customFields(testops, id));
            var attachments = testops.attachments(id);
            assertEquals(List.of("form.txt", "step.txt"), attachments.stream().map(a -> a.get("name").asText()).toList());
            assertEquals("zapi step file", new String(testops.attachmentContent(attachments.get(1).get("id").asLong())));
            var scenario = testops.scenario(id);
            // Bodies of all steps in tree order: an action, its data line and its expected result,
            // then the next action and its result.
            assertEquals(List.of("Open the sign-up form", "email=a@b.c", "The form is shown", "Submit", "The account exists"),
                    scenario.get("scenarioSteps").findValuesAsText("body"));
            // The scenario's attachmentId must equal the id of step.txt, the second attachment of
            // the case.
            assertEquals(attachments.get(1).get("id").asLong(), scenario.findValue("attachmentId").asLong());

            // The same config with another secret key is validated while the stubs still run, and
            // validate must throw IllegalArgumentException.
            config.getZephyrCloudConfig().setSecretKey("not-the-secret");
            var provider = new ZephyrCloudProvider(config, new MigrationLogger(true));
            assertThrows(IllegalArgumentException.class, provider::validate);
        } finally {
            testops.stop();
            zephyr.stop();
        }
    }

    @Test
    void signsTheCanonicalRequestRelativeToTheZapiBase() throws Exception {
        // The base URL has a path, and the signed path must be the request path without that base
        // path.
        var header = ZFJCloudRestClient.restBuilder("http://localhost:8905/connect", "access", "secret", "account")
                .build().getJwtGenerator()
                .generateJWT("GET", new URI("http://localhost:8905/connect/public/rest/api/2.0/teststep/7?projectId=2&b=x%20y&a=1"), 60);

        // The "JWT " prefix is cut from the header, and verifying with the same secret checks the
        // signature and the iss and sub claims.
        var jwt = JWT.require(Algorithm.HMAC256("secret")).withIssuer("access").withSubject("account").build()
                .verify(header.substring("JWT ".length()));
        // For this URI the path loses its base part and the query is sorted by name with its
        // encoding kept: projectId=2&b=x%20y&a=1 becomes a=1&b=x%20y&projectId=2.
        var canonical = "GET&/public/rest/api/2.0/teststep/7&a=1&b=x%20y&projectId=2";
        // qsh must be the lowercase hex SHA-256 of that canonical string.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(canonical.getBytes(StandardCharsets.UTF_8))), jwt.getClaim("qsh").asString());
        // The 60 passed to generateJWT must be exactly exp minus iat, in seconds.
        assertEquals(60, jwt.getExpiresAtAsInstant().getEpochSecond() - jwt.getIssuedAtAsInstant().getEpochSecond());
    }
}
