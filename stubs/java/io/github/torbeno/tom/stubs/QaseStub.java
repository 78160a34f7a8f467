// Stand-in for the Qase REST API v1 (api.qase.io): project, suites, cases, custom fields and attachment files.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QaseStub extends StubServer {

    private static final String TOKEN = "qase-token";
    private JsonNode data;

    @Override
    protected void routes() {
        route("GET", "/v1/project/([^/]+)", r -> result(project(r.group(1)) ? data.get("project") : null));
        route("GET", "/v1/suite/([^/]+)", r -> page(r, "suites"));
        route("GET", "/v1/case/([^/]+)", r -> page(r, "cases"));
        route("GET", "/v1/case/([^/]+)/(\\d+)", r -> result(project(r.group(1))
                ? find("cases", r.longGroup(2)) : null));
        route("GET", "/v1/custom_field/(\\d+)", r -> result(find("customFields", r.longGroup(1))));
        route("GET", "/attachment/(.+)", r -> {
            var file = data().get("files").get(r.group(1));
            return file == null ? Reply.of(404, null) : file.asText().getBytes(StandardCharsets.UTF_8);
        });
    }

    @Override
    protected boolean authorized(Request request) {
        return request.group(0).startsWith("/attachment/") || TOKEN.equals(request.header("Token"));
    }

    private synchronized JsonNode data() throws Exception {
        if (data == null) {
            // attachment links in the data name the fixed port: point them at this server
            data = json.readTree(json.writeValueAsString(load("qase.json")).replace("http://localhost:8913/", url()));
        }
        return data;
    }

    private boolean project(String code) throws Exception {
        return data().get("project").get("code").asText().equals(code);
    }

    private JsonNode find(String list, long id) throws Exception {
        for (JsonNode item : data().get(list)) {
            if (item.get("id").asLong() == id) {
                return item;
            }
        }
        return null;
    }

    private Object page(Request r, String list) throws Exception {
        List<JsonNode> all = new ArrayList<>();
        if (project(r.group(1))) {
            data.get(list).forEach(all::add);
        }
        var entities = slice(all, r.intParam("offset", 0), r.intParam("limit", 10));
        return result(Map.of("total", all.size(), "count", entities.size(), "entities", entities));
    }

    private Reply result(Object result) {
        return result == null ? Reply.of(404, Map.of("status", false))
                : Reply.of(200, Map.of("status", true, "result", result));
    }
}
