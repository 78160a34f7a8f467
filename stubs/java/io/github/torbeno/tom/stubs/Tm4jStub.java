// Stands in for a Jira Server with TM4J (Zephyr Scale Server): the Jira routes of JiraStub (Basic auth) plus the ATM
// test case search, the test case with all its data, its attachments and their content; data from stubs/data/tm4j.json.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Tm4jStub extends JiraStub {

    private static final Pattern PROJECT = Pattern.compile("projectKey\\s*=\\s*\"([^\"]*)\"");

    public Tm4jStub() {
        super("tm4j.json");
    }

    @Override
    protected void routes() {
        super.routes();
        route("GET", "/rest/atm/1.0/testcase/search", this::search);
        route("GET", "/rest/tests/1.0/testcase/([^/]+)", r -> testCase(r.group(1), tc -> tc));
        route("GET", "/rest/atm/1.0/testcase/([^/]+)/attachments", r -> testCase(r.group(1),
                tc -> tc.has("attachments") ? tc.get("attachments") : json.createArrayNode()));
        route("GET", "/rest/tests/1.0/attachment/image/(\\d+)", r -> file(r.group(1)));
    }

    private Object search(Request request) {
        var matcher = PROJECT.matcher(String.valueOf(request.param("query")));
        if (!matcher.find()) {
            return Reply.of(400, "query without projectKey");
        }
        var clauses = clauses(request.param("query"), data.get("testCases"));
        if (clauses.isEmpty()) {
            return Reply.of(400, "query not read (only <field> = <value> clauses joined by AND, on fields of the test"
                    + " cases): " + request.param("query"));
        }
        var found = new ArrayList<JsonNode>();
        data.get("testCases").forEach(tc -> {
            if (tc.get("projectKey").asText().equals(matcher.group(1)) && matches(tc, clauses.get())) {
                // Each hit here keeps only key, name and issueLinks, unlike TM4J Server, whose
                // search gives the test cases' full fields unless a fields parameter narrows them.
                found.add(json.createObjectNode().put("key", tc.get("key").asText()).put("name", tc.get("name").asText())
                        .set("issueLinks", tc.path("issueLinks")));
            }
        });
        return slice(found, request.intParam("startAt", 0), request.intParam("maxResults", 100));
    }

    private Object testCase(String key, Function<JsonNode, JsonNode> part) {
        for (JsonNode tc : data.get("testCases")) {
            if (tc.get("key").asText().equals(key)) {
                return part.apply(tc);
            }
        }
        return notFound("No test case " + key);
    }

    private Object file(String id) {
        var content = data.get("files").get(id);
        return content == null ? notFound("No attachment " + id) : content.asText().getBytes(StandardCharsets.UTF_8);
    }
}
