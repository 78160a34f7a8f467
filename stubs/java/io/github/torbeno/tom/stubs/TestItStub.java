// Stands in for Test IT (REST API v2): projects, work items (test cases, checklists, shared steps), sections, attributes, attachments.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Serves the data of stubs/data/testit.json to the calls of io.github.torbeno.tom.testit.TestItClient. */
public class TestItStub extends StubServer {

    private JsonNode data;

    @Override
    protected void routes() {
        try {
            data = load("testit.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        route("GET", "/api/v2/projects/(\\d+)", r -> project(r) ? Map.of("id", r.longGroup(1)) : notFound());
        route("POST", "/api/v2/projects/(\\d+)/workItems/search", r -> {
            var filter = r.object().path("filter");
            var items = new ArrayList<JsonNode>();
            for (JsonNode item : inProject(r, "workItems")) {
                var matches = true;
                for (var it = filter.fields(); it.hasNext(); ) {
                    var condition = it.next();
                    // An item matches only when each filter field equals the item's field of the
                    // same name exactly, unlike Test IT, whose search filter takes lists of ids.
                    matches &= item.path(condition.getKey()).equals(condition.getValue());
                }
                if (matches) {
                    items.add(item);
                }
            }
            return slice(items, r.intParam("Skip", 0), r.intParam("Take", 100));
        });
        route("GET", "/api/v2/workItems/([^/]+)", r -> {
            for (JsonNode item : data.path("workItems")) {
                if (r.group(1).equals(item.path("id").asText()) || r.group(1).equals(item.path("globalId").asText())) {
                    return item;
                }
            }
            return notFound();
        });
        route("GET", "/api/v2/projects/(\\d+)/sections", r ->
                slice(inProject(r, "sections"), r.intParam("Skip", 0), r.intParam("Take", 100)));
        route("GET", "/api/v2/projects/(\\d+)/attributes", r -> project(r) ? data.path("attributes") : notFound());
        route("GET", "/api/v2/Attachments/([^/]+)", r -> {
            var attachment = data.path("attachments").path(r.group(1));
            return attachment.isMissingNode() ? notFound() : Base64.getDecoder().decode(attachment.path("base64").asText());
        });
    }

    private boolean project(Request request) {
        return data.path("projectId").asLong() == request.longGroup(1);
    }

    private List<JsonNode> inProject(Request request, String kind) {
        var items = new ArrayList<JsonNode>();
        if (project(request)) {
            data.path(kind).forEach(items::add);
        }
        return items;
    }

    private static Reply notFound() {
        return Reply.of(404, Map.of("message", "Not found"));
    }

    @Override
    protected boolean authorized(Request request) {
        return ("PrivateToken " + data.path("token").asText()).equals(request.header("Authorization"));
    }
}
