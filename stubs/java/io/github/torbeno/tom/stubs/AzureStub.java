// Stand-in for Azure DevOps (Test Plans and Work Items REST APIs, new "testplan" and old "test" generations): the source of the "azure" job.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Serves the test plans, suites, test case work items (with their steps XML and relations), shared steps and
 * attachments of stubs/data/azure.json under {organization}/{project}/_apis/; Basic auth with the personal access
 * token; every call needs an api-version.
 */
public class AzureStub extends StubServer {
    private static final String ORG = "/([^/]+)/";
    private static final String PROJECT = ORG + "([^/]+)/_apis/";

    private JsonNode data;

    @Override
    protected void routes() {
        try {
            data = load("azure.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        route("GET", ORG + "_apis/projects/([^/]+)", r -> checked(r, r.group(2), () -> data.get("project")));
        // Every plan comes back in one answer with no continuation token, whereas Azure's testplan
        // API can split long lists across continuation-token pages.
        route("GET", PROJECT + "testplan/plans", r -> checked(r, r.group(2), () -> plans(false)));
        route("GET", PROJECT + "test/plans", r -> checked(r, r.group(2), () -> plans(true)));
        route("GET", PROJECT + "testplan/plans/(\\d+)/suites", r -> checked(r, r.group(2), () -> suites(r.group(3), false)));
        route("GET", PROJECT + "test/plans/(\\d+)/suites", r -> checked(r, r.group(2), () -> suites(r.group(3), true)));
        route("GET", PROJECT + "testplan/plans/(\\d+)/suites/(\\d+)/TestCase",
                r -> checked(r, r.group(2), () -> testCases(r.group(3), r.group(4), false)));
        route("GET", PROJECT + "test/plans/(\\d+)/suites/(\\d+)/testcases",
                r -> checked(r, r.group(2), () -> testCases(r.group(3), r.group(4), true)));
        route("GET", PROJECT + "wit/workitems/(\\d+)", r -> checked(r, r.group(2), () -> workItem(r, r.group(3))));
        route("GET", ORG + "_apis/wit/workitems/(\\d+)", r -> checked(r, null, () -> workItem(r, r.group(2))));
        route("GET", PROJECT + "wit/attachments/([^/]+)", r -> checked(r, r.group(2), () -> attachment(r.group(3))));
        route("GET", ORG + "_apis/wit/attachments/([^/]+)", r -> checked(r, null, () -> attachment(r.group(2))));
    }

    @Override
    protected boolean authorized(Request request) {
        String expected = data.get("username").asText() + ":" + data.get("token").asText();
        return ("Basic " + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8)))
                .equals(request.header("Authorization"));
    }

    /** The answer when organization, project (if in the path) and api-version fit, else the error Azure gives. */
    private Object checked(Request r, String project, Callable<Object> answer) throws Exception {
        if (r.param("api-version") == null) {
            return Reply.of(400, Map.of("message", "No api-version"));
        }
        if (!data.get("organization").asText().equals(r.group(1))
                || project != null && !data.at("/project/name").asText().equals(project)) {
            return Reply.of(404, Map.of("message", "No project " + r.group(1) + "/" + project));
        }
        return answer.call();
    }

    private Map<String, Object> values(List<?> values) {
        return Map.of("value", values, "count", values.size());
    }

    private Object plans(boolean oldApi) {
        List<Object> plans = new ArrayList<>();
        for (JsonNode plan : data.get("plans")) {
            String root = plan.get("rootSuite").asText();
            plans.add(json.createObjectNode().put("id", plan.get("id").asInt()).put("name", plan.get("name").asText())
                    .set("rootSuite", oldApi ? ref(root) : json.createObjectNode().put("id", Integer.parseInt(root))));
        }
        return values(plans);
    }

    /** The flat suite list of a plan; the parent is "parentSuite" (new API) or "parent" with string ids (old). */
    private Object suites(String planId, boolean oldApi) {
        List<Object> suites = new ArrayList<>();
        for (JsonNode suite : data.get("suites")) {
            if (!planId.equals(suite.get("plan").asText())) {
                continue;
            }
            ObjectNode node = json.createObjectNode().put("id", suite.get("id").asInt()).put("name", suite.get("name").asText());
            node.set("plan", ref(planId));
            if (suite.has("parent")) {
                node.set(oldApi ? "parent" : "parentSuite", oldApi ? ref(suite.get("parent").asText())
                        : json.createObjectNode().put("id", suite.get("parent").asInt()));
            }
            suites.add(node);
        }
        return values(suites);
    }

    private Object testCases(String planId, String suiteId, boolean oldApi) {
        List<Object> testCases = new ArrayList<>();
        for (JsonNode suite : data.get("suites")) {
            if (planId.equals(suite.get("plan").asText()) && suiteId.equals(suite.get("id").asText())) {
                for (JsonNode id : suite.get("testCases")) {
                    String name = workItemNode(id.asText()).at("/fields/System.Title").asText();
                    testCases.add(oldApi
                            ? json.createObjectNode().set("testCase", ref(id.asText()).put("name", name))
                            : json.createObjectNode().set("workItem", json.createObjectNode().put("id", id.asInt()).put("name", name)));
                }
                return values(testCases);
            }
        }
        return Reply.of(404, Map.of("message", "No suite " + suiteId + " in plan " + planId));
    }

    private JsonNode workItemNode(String id) {
        for (JsonNode workItem : data.get("workItems")) {
            if (id.equals(workItem.get("id").asText())) {
                return workItem;
            }
        }
        return null;
    }

    /** The work item; its relations only with $expand=relations. */
    private Object workItem(Request r, String id) {
        JsonNode workItem = workItemNode(id);
        if (workItem == null) {
            return Reply.of(404, Map.of("message", "No work item " + id));
        }
        ObjectNode copy = workItem.deepCopy();
        // Azure also returns relations for $expand=all; this stub keeps them only for the value
        // relations (in any case) and drops them for all.
        if (!"relations".equalsIgnoreCase(r.param("$expand"))) {
            copy.remove("relations");
        }
        return copy;
    }

    private Object attachment(String guid) {
        JsonNode content = data.at("/attachments/" + guid);
        return content.isMissingNode() ? Reply.of(404, Map.of("message", "No attachment " + guid))
                : content.asText().getBytes(StandardCharsets.UTF_8);
    }

    private ObjectNode ref(String id) {
        return json.createObjectNode().put("id", id);
    }
}
