// Stands in for a Jira Server with Zephyr for Jira (ZAPI) and the Structure plugin: the Jira routes of JiraStub plus the
// ZAPI test steps and attachment files, the fields' create metadata and the Structure forest and attributes, Basic
// auth; data from stubs/data/zephyr.json (ZAPI steps by issue id under "zapiSteps", fields by project key and issue
// type id under "createmeta", structures' rows by structure id under "structures").
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ZephyrStub extends JiraStub {

    private static final String FILTER_ITEM = "com.almworks.jira.structure:filter-item";

    public ZephyrStub() {
        super("zephyr.json");
        takeAttachments(data.path("zapiSteps"));
    }

    @Override
    protected void routes() {
        super.routes();
        route("GET", "/rest/zapi/latest/teststep/(\\d+)", r -> issue(r.group(1)).<Object>map(i ->
                Map.of("stepBeanCollection", zapiSteps(r.group(1)))).orElse(notFound("No issue")));
        route("GET", "/rest/zapi/latest/attachment/([^/]+)/file", r -> attachment(r.group(1)));
        route("GET", "/rest/api/2/issue/createmeta/([^/]+)/issuetypes/([^/]+)", this::fields);
        route("POST", "/rest/structure/2.0/poll", this::poll);
        route("POST", "/rest/structure/2.0/attribute/subscription", this::attributes);
    }

    private JsonNode zapiSteps(String issueId) {
        return data.path("zapiSteps").has(issueId) ? data.path("zapiSteps").get(issueId) : json.createArrayNode();
    }

    /** The fields of an issue type of a project (id, name, schema, allowed values), paged by startAt/maxResults. */
    private Object fields(Request request) {
        var fields = data.path("createmeta").path(request.group(1)).path(request.group(2));
        if (fields.isMissingNode()) {
            return notFound("No issue type " + request.group(2) + " in project " + request.group(1));
        }
        var all = new ArrayList<JsonNode>();
        fields.forEach(all::add);
        return page(request, "values", all);
    }

    /** Each forest asked for, in full: the formula ({@code <row id>:<depth>:<item>,...}) of the rows it keeps. */
    private Object poll(Request request) throws Exception {
        var updates = json.createArrayNode();
        for (JsonNode forest : request.json().path("forests")) {
            var rows = rows(forest.path("spec"));
            if (rows.isEmpty()) {
                return notFound("No structure " + forest.at("/spec/structureId").asText());
            }
            updates.addObject().put("formula", rows.get().stream().map(row -> row.path("id").asText() + ":"
                    + row.path("depth").asText() + ":" + row.path("item").asText()).collect(Collectors.joining(",")))
                    .set("spec", forest.path("spec"));
        }
        return Map.of("forestUpdates", updates);
    }

    /** The values of the attributes asked for in the rows asked for, of the rows that the forest keeps. */
    private Object attributes(Request request) throws Exception {
        var body = request.json();
        var rows = rows(body.path("forestSpec"));
        if (rows.isEmpty()) {
            return notFound("No structure " + body.at("/forestSpec/structureId").asText());
        }
        var asked = new HashSet<String>();
        body.path("rows").forEach(row -> asked.add(row.asText()));
        var update = json.createArrayNode();
        for (JsonNode attribute : body.path("attributes")) {
            var entry = update.addObject();
            entry.set("attribute", attribute);
            var values = entry.putObject("values");
            rows.get().stream().filter(row -> asked.contains(row.path("id").asText())).forEach(row -> {
                var value = value(row, attribute.path("id").asText());
                if (!value.isMissingNode()) {
                    values.put(row.path("id").asText(), value.asText());
                }
            });
        }
        return Map.of("valuesUpdate", Map.of("data", update));
    }

    /** An attribute of a row: of the issue when its item is an issue id ({@code key} or a field), else the row's own. */
    private JsonNode value(JsonNode row, String attribute) {
        return issue(row.path("item").asText())
                .map(issue -> "key".equals(attribute) ? issue.path("key") : issue.path("fields").path(attribute))
                .orElse(row.path(attribute));
    }

    /** The rows of the spec's structure that its transforms keep, in order; empty when there is no such structure. */
    private Optional<List<JsonNode>> rows(JsonNode spec) {
        var structure = data.path("structures").path(spec.path("structureId").asText());
        if (structure.isMissingNode()) {
            return Optional.empty();
        }
        List<JsonNode> rows = new ArrayList<>();
        structure.forEach(rows::add);
        for (JsonNode transform : spec.path("transforms")) {
            if (!FILTER_ITEM.equals(transform.path("module").asText())) {
                throw new IllegalArgumentException("Unknown transform " + transform.path("module").asText());
            }
            rows = filterItem(rows, transform.path("params"));
        }
        return Optional.of(rows);
    }

    /** The rows from the root down to each row of the item, and with showSubItems the rows under it. */
    private static List<JsonNode> filterItem(List<JsonNode> rows, JsonNode params) {
        var kept = new LinkedHashSet<JsonNode>();
        var path = new ArrayList<JsonNode>();
        int itemDepth = -1;
        for (JsonNode row : rows) {
            int depth = row.path("depth").asInt();
            path.subList(Math.min(depth, path.size()), path.size()).clear();
            path.add(row);
            if (depth <= itemDepth) {
                itemDepth = -1;
            }
            if (params.path("item").asText().equals(row.path("item").asText())) {
                kept.addAll(path);
                itemDepth = depth;
            } else if (itemDepth >= 0 && params.path("showSubItems").asBoolean()) {
                kept.add(row);
            }
        }
        return new ArrayList<>(kept);
    }
}
