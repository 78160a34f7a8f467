// Stands in for Yandex Cloud IAM (a service account's JWT traded for an IAM token) and the Yandex Tracker API v2
// (the current user, an issue by key), on one port.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data from stubs/data/yandex-tracker.json: the service account ({@code serviceAccountId}, {@code keyId} and the file
 * under stubs/data/ of its X.509 PEM {@code publicKey}), the {@code orgId}, the account's {@code user} and the
 * {@code issues}. {@code POST /iam/v1/tokens} takes the account's PS256-signed JWT and answers a fresh IAM token; the
 * tracker routes take only such a token ({@code Authorization: Bearer}) with the org's {@code X-Cloud-Org-Id}.
 */
public class YandexTrackerStub extends StubServer {

    private final JsonNode data;
    private final PublicKey publicKey;
    /** The IAM tokens issued, with the user each stands for. */
    private final Map<String, JsonNode> users = new ConcurrentHashMap<>();

    public YandexTrackerStub() throws Exception {
        data = load("yandex-tracker.json");
        var pem = Files.readString(Path.of("stubs", "data", data.path("publicKey").asText()))
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    @Override
    protected void routes() {
        route("POST", "/iam/v1/tokens", this::token);
        route("GET", "/v2/myself", r -> user(r).<Object>map(user -> user).orElse(unauthorized()));
        route("GET", "/v2/issues/([^/]+)", r -> user(r).<Object>map(user -> issue(r.group(1))).orElse(unauthorized()));
    }

    /** The IAM route checks the JWT of its body, the tracker routes their token ({@link #user}): both in the handler. */
    @Override
    protected boolean authorized(Request request) {
        return true;
    }

    private Object token(Request request) throws Exception {
        var parts = request.json().path("jwt").asText().split("\\.");
        var header = json.readTree(Base64.getUrlDecoder().decode(parts[0]));
        var claims = json.readTree(Base64.getUrlDecoder().decode(parts[1]));
        if (!data.path("keyId").asText().equals(header.path("kid").asText())
                || !data.path("serviceAccountId").asText().equals(claims.path("iss").asText())) {
            return Reply.of(401, Map.of("message", "Unknown service account or key id"));
        }
        var signature = Signature.getInstance("RSASSA-PSS");
        signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        signature.initVerify(publicKey);
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!"PS256".equals(header.path("alg").asText()) || !signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
            return Reply.of(401, Map.of("message", "The JWT is not signed PS256 with the service account's key"));
        }
        var token = "t1." + UUID.randomUUID();
        users.put(token, data.path("user"));
        return Map.of("iamToken", token);
    }

    /** The user of the request's IAM token, when this stand-in issued it and the org id is the data's. */
    private Optional<JsonNode> user(Request request) {
        var authorization = String.valueOf(request.header("Authorization"));
        return data.path("orgId").asText().equals(request.header("X-Cloud-Org-Id")) && authorization.startsWith("Bearer ")
                ? Optional.ofNullable(users.get(authorization.substring(7))) : Optional.empty();
    }

    private Object issue(String key) {
        for (JsonNode issue : data.path("issues")) {
            if (key.equals(issue.path("key").asText())) {
                return issue;
            }
        }
        return Reply.of(404, Map.of("errorMessages", List.of("Issue does not exist."), "statusCode", 404));
    }

    private static Reply unauthorized() {
        return Reply.of(401, Map.of("errorMessages", List.of("Not authorized."), "statusCode", 401));
    }
}
