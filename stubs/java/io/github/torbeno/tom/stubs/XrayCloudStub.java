// Stands in for Xray Cloud (authenticate, GraphQL getTest/getTestSet, attachments) with the Jira Cloud it reads issues from.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jira issues, Basic auth and the Xray API credentials come from stubs/data/xray-cloud.json; its {@code xray} section
 * holds, by Jira issue id, a test's {@code folder}, {@code steps} and {@code preconditions} ({@code issueId,
 * definition}), or a test set's {@code tests} (issue ids). Xray calls carry the Bearer token that authenticate gave.
 */
public class XrayCloudStub extends JiraStub {

    private final Set<String> tokens = new HashSet<>();

    public XrayCloudStub() {
        super("xray-cloud.json");
        takeAttachments(data.path("xray"));
    }

    @Override
    protected void routes() {
        super.routes();
        route("POST", "/api/v1/authenticate", this::authenticate);
        route("POST", "/api/v2/graphql", this::graphQl);
        route("GET", "/api/v2/attachments/([^/]+)", r -> attachment(r.group(1)));
    }

    /** Jira routes take Basic auth, Xray routes the Bearer token; authenticate alone needs none (it checks its body). */
    @Override
    protected boolean authorized(Request request) {
        var header = request.header("Authorization");
        if (header == null) {
            return request.group(0).equals("/api/v1/authenticate");
        }
        return header.startsWith("Bearer ") ? tokens.contains(header.substring(7)) : super.authorized(request);
    }

    private Object authenticate(Request request) throws Exception {
        var body = request.json();
        if (!body.path("client_id").asText().equals(data.path("clientId").asText())
                || !body.path("client_secret").asText().equals(data.path("clientSecret").asText())) {
            return Reply.of(401, Map.of("error", "Authentication failed: invalid client credentials"));
        }
        var token = UUID.randomUUID().toString();
        tokens.add(token);
        return json.writeValueAsString(token);
    }

    /**
     * A GraphQL server returns only the fields a query selects. This stub only picks getTestSet or
     * getTest by substring and always returns its full fixed shape.
     */
    private Object graphQl(Request request) throws Exception {
        var body = request.json();
        var query = body.path("query").asText();
        var issueId = body.at("/variables/issueId").asText();
        var result = json.createObjectNode();
        if (query.contains("getTestSet(")) {
            result.set("getTestSet", testSet(issueId, query));
        } else if (query.contains("getTest(")) {
            result.set("getTest", test(issueId));
        } else {
            return Map.of("errors", json.createArrayNode().add(json.createObjectNode().put("message", "Unknown query")));
        }
        return Map.of("data", result);
    }

    private JsonNode test(String issueId) {
        var xray = data.path("xray").path(issueId);
        if (xray.isMissingNode() || issue(issueId).isEmpty()) {
            return json.nullNode();
        }
        var test = json.createObjectNode().put("issueId", issueId);
        test.set("jira", jira(issueId));
        test.set("folder", xray.path("folder"));
        test.set("steps", xray.path("steps"));
        var preconditions = test.putObject("preconditions").putArray("results");
        xray.path("preconditions").forEach(p -> preconditions.addObject()
                .put("definition", p.path("definition").asText(null))
                .set("jira", jira(p.path("issueId").asText())));
        var testSets = test.putObject("testSets").putArray("results");
        data.path("xray").fields().forEachRemaining(e -> e.getValue().path("tests").forEach(t -> {
            if (issueId.equals(t.asText())) {
                testSets.addObject().set("jira", jira(e.getKey()));
            }
        }));
        return test;
    }

    /** The set's tests from the query's {@code tests(start: .., limit: ..)} on, at most limit of them. */
    private JsonNode testSet(String issueId, String query) {
        var tests = data.path("xray").path(issueId).path("tests");
        if (tests.isMissingNode() || issue(issueId).isEmpty()) {
            return json.nullNode();
        }
        var set = json.createObjectNode().put("issueId", issueId);
        ArrayNode results = set.putObject("tests").put("total", tests.size()).putArray("results");
        var ids = new ArrayList<JsonNode>();
        tests.forEach(ids::add);
        slice(ids, testsArgument(query, "start", 0), testsArgument(query, "limit", 100))
                .forEach(t -> results.addObject().set("jira", jira(t.asText())));
        return set;
    }

    private static int testsArgument(String query, String name, int fallback) {
        Matcher matcher = Pattern.compile("tests\\([^)]*\\b" + name + ":\\s*(\\d+)").matcher(query);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : fallback;
    }

    /** The {@code jira} field Xray returns: the issue's key and summary. */
    private ObjectNode jira(String issueId) {
        var issue = issue(issueId).orElseThrow();
        return json.createObjectNode().put("key", issue.path("key").asText())
                .put("summary", issue.at("/fields/summary").asText());
    }
}
