// Stand-in for Micro Focus ALM / Quality Center (REST API under qcbin/): the source of the "alm" job.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the tests, design steps, test folders and attachments of stubs/data/alm.json as ALM entities
 * ({"Fields":[{"Name":..,"values":[{"value":..}]}],"Type":..}); Basic auth of the file's user on every call.
 */
public class AlmStub extends StubServer {
    private static final String BASE = "/qcbin/rest/domains/([^/]+)/projects/([^/]+)/";
    private static final Pattern PARENT_QUERY = Pattern.compile("\\{parent-id\\[=(\\d+)]}");

    private JsonNode data;

    @Override
    protected void routes() {
        try {
            data = load("alm.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        route("POST", "/qcbin/authentication-point/authenticate", r -> Map.of("authenticated", true));
        route("POST", "/qcbin/rest/site-session", r -> Map.of("session", true));
        route("DELETE", "/qcbin/rest/site-session", r -> Map.of("session", false));
        route("GET", BASE + "tests", r -> inProject(r, () -> page(r, tests(), t -> entity("test", t, extra(t)))));
        route("GET", BASE + "tests/(\\d+)", r -> inProject(r, () -> test(r.group(3)) == null
                ? Reply.of(404, Map.of("message", "No test " + r.group(3)))
                : entity("test", test(r.group(3)), extra(test(r.group(3))))));
        route("GET", BASE + "tests/(\\d+)/attachments", r -> inProject(r, () -> attachments(test(r.group(3)))));
        route("GET", BASE + "tests/(\\d+)/attachments/(.+)", r -> inProject(r, () -> content(test(r.group(3)), r.group(4))));
        route("GET", BASE + "design-steps", r -> inProject(r, () -> steps(r.param("query"))));
        route("GET", BASE + "design-steps/(\\d+)/attachments", r -> inProject(r, () -> attachments(step(r.group(3)))));
        route("GET", BASE + "design-steps/(\\d+)/attachments/(.+)", r -> inProject(r, () -> content(step(r.group(3)), r.group(4))));
        route("GET", BASE + "test-folders", r -> inProject(r, () -> page(r, list(data.get("folders")), f -> entity("test-folder", f, Map.of()))));
    }

    @Override
    protected boolean authorized(Request request) {
        String expected = data.get("username").asText() + ":" + data.get("password").asText();
        return ("Basic " + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8)))
                .equals(request.header("Authorization"));
    }

    private Object inProject(Request r, Callable<Object> answer) throws Exception {
        if (!data.get("domain").asText().equals(r.group(1)) || !data.get("project").asText().equals(r.group(2))) {
            return Reply.of(404, Map.of("message", "No project " + r.group(1) + "/" + r.group(2)));
        }
        return answer.call();
    }

    private List<JsonNode> tests() {
        return list(data.get("tests"));
    }

    private JsonNode test(String id) {
        return tests().stream().filter(t -> id.equals(t.at("/fields/id").asText())).findFirst().orElse(null);
    }

    private JsonNode step(String id) {
        return tests().stream().flatMap(t -> list(t.get("steps")).stream())
                .filter(s -> id.equals(s.at("/fields/id").asText())).findFirst().orElse(null);
    }

    /** The fields ALM derives: the number of steps and "Y" when the item has attachments. */
    private Map<String, String> extra(JsonNode item) {
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("steps", String.valueOf(list(item.get("steps")).size()));
        extra.put("attachment", list(item.get("attachments")).isEmpty() ? "" : "Y");
        return extra;
    }

    private Map<String, Object> page(Request r, List<JsonNode> all, Function<JsonNode, Object> render) {
        List<Object> entities = slice(all, r.intParam("start-index", 1) - 1, r.intParam("page-size", 100))
                .stream().map(render).toList();
        return Map.of("entities", entities, "TotalResults", all.size());
    }

    /**
     * Only a query of exactly the form {parent-id[=N]} finds steps here; any other filter, which
     * ALM would evaluate, gives an empty list.
     */
    private Map<String, Object> steps(String query) {
        Matcher matcher = PARENT_QUERY.matcher(Objects.requireNonNullElse(query, ""));
        JsonNode test = matcher.matches() ? test(matcher.group(1)) : null;
        List<Object> entities = new ArrayList<>();
        for (JsonNode step : test == null ? List.<JsonNode>of() : list(test.get("steps"))) {
            Map<String, String> extra = extra(step);
            extra.put("parent-id", matcher.group(1));
            entities.add(entity("design-step", step, extra));
        }
        // Design steps come back unpaged, with TotalResults the full count, whereas ALM applies
        // page-size and start-index to this collection as well.
        return Map.of("entities", entities, "TotalResults", entities.size());
    }

    private Object attachments(JsonNode owner) {
        if (owner == null) {
            return Reply.of(404, Map.of("message", "Not found"));
        }
        List<Object> entities = new ArrayList<>();
        for (JsonNode attachment : list(owner.get("attachments"))) {
            String name = attachment.get("name").asText();
            entities.add(entity("attachment", json.createObjectNode().put("name", name),
                    Map.of("id", owner.at("/fields/id").asText() + "-" + name)));
        }
        return Map.of("entities", entities, "TotalResults", entities.size());
    }

    private Object content(JsonNode owner, String name) {
        return list(owner == null ? null : owner.get("attachments")).stream()
                .filter(a -> name.equals(a.get("name").asText()))
                .findFirst()
                .<Object>map(a -> a.get("content").asText().getBytes(StandardCharsets.UTF_8))
                .orElse(Reply.of(404, Map.of("message", "No attachment " + name)));
    }

    /** An ALM entity of the item's "fields" (or the item itself) plus the extra fields. */
    private Map<String, Object> entity(String type, JsonNode item, Map<String, String> extra) {
        List<Map<String, Object>> fields = new ArrayList<>();
        JsonNode source = item.has("fields") ? item.get("fields") : item;
        source.fields().forEachRemaining(f -> fields.add(field(f.getKey(), f.getValue().asText())));
        extra.forEach((name, value) -> fields.add(field(name, value)));
        return Map.of("Fields", fields, "Type", type);
    }

    private static Map<String, Object> field(String name, String value) {
        return Map.of("Name", name, "values", value.isEmpty() ? List.of() : List.of(Map.of("value", value)));
    }

    private static List<JsonNode> list(JsonNode array) {
        List<JsonNode> items = new ArrayList<>();
        if (array != null) {
            array.forEach(items::add);
        }
        return items;
    }
}
