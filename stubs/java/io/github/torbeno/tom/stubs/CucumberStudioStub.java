// Stand-in for the CucumberStudio (HipTest) public API v1: project, folders, scenarios and their tags.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CucumberStudioStub extends StubServer {

    private JsonNode data;

    @Override
    protected void routes() {
        route("GET", "/api/projects/([^/]+)", r -> data(r, "project"));
        route("GET", "/api/projects/([^/]+)/folders", r -> data(r, "folders"));
        route("GET", "/api/projects/([^/]+)/scenarios", r -> data(r, "scenarios"));
        route("GET", "/api/projects/([^/]+)/scenarios/([^/]+)", r -> {
            for (JsonNode scenario : project(r) ? data.get("scenarios") : List.<JsonNode>of()) {
                if (scenario.get("id").asText().equals(r.group(2))) {
                    List<JsonNode> included = new ArrayList<>();
                    if ("tags".equals(r.param("include"))) {
                        scenario.at("/relationships/tags/data").forEach(ref -> data.get("tags").forEach(tag -> {
                            if (tag.get("id").equals(ref.get("id"))) {
                                included.add(tag);
                            }
                        }));
                    }
                    return Map.of("data", scenario, "included", included);
                }
            }
            return Reply.of(404, Map.of("errors", List.of()));
        });
    }

    @Override
    protected boolean authorized(Request request) {
        // Only these three fixed header values pass, whereas the CucumberStudio API accepts the
        // access-token, client and uid of any of its users.
        return "cs-access-token".equals(request.header("access-token")) && "cs-client".equals(request.header("client"))
                && "cs-uid".equals(request.header("uid"));
    }

    private boolean project(Request r) throws Exception {
        if (data == null) {
            data = load("cucumber-studio.json");
        }
        return data.at("/project/id").asText().equals(r.group(1));
    }

    private Object data(Request r, String key) throws Exception {
        return project(r) ? Map.of("data", data.get(key)) : Reply.of(404, Map.of("errors", List.of()));
    }
}
