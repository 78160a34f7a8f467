// Stands in for Zephyr Scale Cloud (TM4J cloud, REST API v2 under /v2/, Bearer token) and the Jira cloud it links
// issues of (the Jira routes of JiraStub, Basic auth); data from stubs/data/tm4j-cloud.json.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Tm4jCloudStub extends JiraStub {

    private static final String V2 = "/v2/";
    private static final String CASE = V2 + "testcases/([^/]+)";

    public Tm4jCloudStub() {
        super("tm4j-cloud.json");
    }

    @Override
    protected boolean authorized(Request request) {
        return request.group(0).startsWith(V2)
                ? ("Bearer " + data.get("token").asText()).equals(request.header("Authorization"))
                : super.authorized(request);
    }

    @Override
    protected void routes() {
        super.routes();
        route("GET", V2 + "testcases", r -> page(r, testCases(r.param("projectKey"))));
        route("GET", CASE, r -> testCase(r.group(1), this::present));
        route("GET", CASE + "/testscript", r -> testCase(r.group(1), tc -> tc.get("script")));
        route("GET", CASE + "/teststeps", r -> testCase(r.group(1), tc -> page(r, list(tc.get("steps")))));
        route("GET", CASE + "/links", r -> testCase(r.group(1),
                tc -> tc.has("links") ? tc.get("links") : Map.of("issues", List.of())));
        route("GET", V2 + "statuses/(\\d+)", r -> byId("statuses", r.group(1)));
        route("GET", V2 + "folders/(\\d+)", r -> byId("folders", r.group(1)));
    }

    /** The test case as the API gives it: its script's link says whether it has steps or a plain/BDD script. */
    private Object present(JsonNode testCase) {
        var copy = (ObjectNode) testCase.deepCopy();
        copy.remove(List.of("projectKey", "script", "steps", "links"));
        if (testCase.has("steps") || testCase.has("script")) {
            var self = url() + "v2/testcases/" + testCase.get("key").asText()
                    + (testCase.has("steps") ? "/teststeps" : "/testscript");
            copy.putObject("testScript").put("self", self);
        }
        return copy;
    }

    private List<Object> testCases(String projectKey) {
        var found = new ArrayList<Object>();
        data.get("testCases").forEach(tc -> {
            if (tc.get("projectKey").asText().equals(projectKey)) {
                found.add(present(tc));
            }
        });
        return found;
    }

    private Object testCase(String key, Function<JsonNode, Object> part) {
        for (JsonNode tc : data.get("testCases")) {
            if (tc.get("key").asText().equals(key)) {
                var result = part.apply(tc);
                return result == null ? notFound("No such part of " + key) : result;
            }
        }
        return notFound("No test case " + key);
    }

    private Object byId(String section, String id) {
        for (JsonNode item : data.get(section)) {
            if (item.get("id").asText().equals(id)) {
                return item;
            }
        }
        return notFound("No " + section + " " + id);
    }

    private static List<Object> list(JsonNode array) {
        var list = new ArrayList<Object>();
        array.forEach(list::add);
        return list;
    }

    private static Map<String, Object> page(Request request, List<Object> all) {
        int startAt = request.intParam("startAt", 0);
        int maxResults = request.intParam("maxResults", 10);
        // Zephyr Scale Cloud also puts a next link in its paged replies; this one leaves it out,
        // so callers must advance startAt themselves.
        return Map.of("startAt", startAt, "maxResults", maxResults, "total", all.size(),
                "isLast", startAt + maxResults >= all.size(), "values", slice(all, startAt, maxResults));
    }
}
