// Stands in for Zephyr for Jira Cloud: ZAPI cloud under /connect/ (JWT of the access and secret keys, qsh checked)
// with test steps and their attachment files, and the Jira cloud of JiraStub (Basic auth); data from
// stubs/data/zephyr-cloud.json (ZAPI steps by issue id under "zapiSteps").
package io.github.torbeno.tom.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.thed.zephyr.cloud.rest.client.JwtGenerator;

import java.util.HashMap;
import java.util.Map;

public class ZephyrCloudStub extends JiraStub {

    private static final String ZAPI = "/connect";

    /** ZAPI step attachments, apart from the Jira ones: ZAPI serves them, Jira does not. */
    private final Map<String, byte[]> zapiFiles = new HashMap<>();

    public ZephyrCloudStub() {
        super("zephyr-cloud.json");
        data.path("zapiSteps").forEach(steps -> steps.forEach(step -> step.path("attachments").forEach(a ->
                zapiFiles.put(a.get("id").asText(), fileContent((ObjectNode) a)))));
    }

    @Override
    protected boolean authorized(Request request) {
        return request.group(0).startsWith(ZAPI + "/") ? validJwt(request) : super.authorized(request);
    }

    /** A JWT signed with the secret key, issued by the access key for the account, for this very request (qsh). */
    private boolean validJwt(Request request) {
        var header = request.header("Authorization");
        if (header == null || !header.startsWith("JWT ")
                || !data.get("accessKey").asText().equals(request.header("zapiAccessKey"))) {
            return false;
        }
        var query = request.param("projectId") == null ? null : "projectId=" + request.param("projectId");
        var qsh = JwtGenerator.queryStringHash(request.method(), request.group(0).substring(ZAPI.length()), query);
        try {
            JWT.require(Algorithm.HMAC256(data.get("secretKey").asText()))
                    .withIssuer(data.get("accessKey").asText())
                    .withSubject(data.get("accountId").asText())
                    .withClaim("qsh", qsh)
                    .build().verify(header.substring(4));
            return true;
        } catch (JWTVerificationException e) {
            return false;
        }
    }

    @Override
    protected void routes() {
        super.routes();
        route("GET", ZAPI + "/public/rest/api/1.0/serverinfo", r -> Map.of("version", "1.0", "baseUrl", url() + "connect"));
        route("GET", ZAPI + "/public/rest/api/2.0/teststep/(\\d+)", r -> issue(r.group(1))
                .filter(i -> i.at("/fields/project/id").asText().equals(r.param("projectId")))
                .<Object>map(i -> Map.of("testSteps", zapiSteps(r.group(1))))
                .orElse(notFound("No issue " + r.group(1) + " in project " + r.param("projectId"))));
        route("GET", ZAPI + "/public/rest/api/1.0/attachment/([^/]+)", r -> zapiFiles.containsKey(r.group(1))
                ? zapiFiles.get(r.group(1)) : notFound("No attachment " + r.group(1)));
    }

    private JsonNode zapiSteps(String issueId) {
        return data.path("zapiSteps").has(issueId) ? data.path("zapiSteps").get(issueId) : json.createArrayNode();
    }
}
