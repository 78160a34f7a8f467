// Stands in for an Allure TestOps server: the REST API (api/rs/..., api/uaa/account/me) that tom writes into, and
// reads from in the testops job, with everything kept in memory and seeded from stubs/data/testops.json.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class TestOpsStub extends StubServer {

    private static final String CASE = "api/rs/testcase/";
    private static final String SHARED = "api/rs/sharedstep/";
    private static final String ID = "(\\d+)";
    private static final Pattern RQL_TERM = Pattern.compile("(\\w+)\\s*(=|in)\\s*(\"[^\"]*\"|\\[[^]]*]|\\d+)");

    private final JsonNode seed;
    private final Map<Long, ObjectNode> cases = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> sharedSteps = new LinkedHashMap<>();
    /** Normalised scenario steps by id; a step tree is its owner's root children ("tc:ID" or "ss:ID"). */
    private final Map<Long, ObjectNode> steps = new LinkedHashMap<>();
    private final Map<String, List<Long>> roots = new LinkedHashMap<>();
    private final Map<Long, JsonNode> oldScenarios = new LinkedHashMap<>();
    /** Attachments with their owner ("tc:ID" or "ss:ID") and bytes. */
    private final Map<Long, ObjectNode> attachments = new LinkedHashMap<>();
    private final Map<Long, byte[]> contents = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> comments = new LinkedHashMap<>();
    private final Map<Long, ArrayNode> customFieldValues = new LinkedHashMap<>();
    private final Map<Long, JsonNode> issues = new LinkedHashMap<>();
    private final Map<Long, JsonNode> members = new LinkedHashMap<>();
    private final Map<Long, JsonNode> examples = new LinkedHashMap<>();
    private final ArrayNode layers;
    private final ArrayNode fieldValues;

    public TestOpsStub() throws IOException {
        seed = load("testops.json");
        layers = (ArrayNode) seed.get("layers").deepCopy();
        fieldValues = json.createArrayNode();
        for (JsonNode ss : seed.get("sharedSteps")) {
            var stored = sharedSteps.computeIfAbsent(ss.get("id").asLong(), id -> ss.deepCopy());
            seedOwner("ss:" + ss.get("id").asLong(), ss);
            stored.remove(List.of("steps", "attachments"));
        }
        for (JsonNode tc : seed.get("testCases")) {
            var id = tc.get("id").asLong();
            var stored = (ObjectNode) tc.deepCopy();
            stored.remove(List.of("steps", "attachments", "scenario", "comments", "customFieldValues"));
            cases.put(id, stored);
            seedOwner("tc:" + id, tc);
            if (tc.has("scenario")) {
                oldScenarios.put(id, tc.get("scenario"));
            }
            tc.path("comments").forEach(c -> addComment(id, c.asText()));
            if (tc.has("customFieldValues")) {
                customFieldValues.put(id, tc.get("customFieldValues").deepCopy());
            }
        }
    }

    private void seedOwner(String owner, JsonNode data) {
        for (JsonNode a : data.path("attachments")) {
            storeAttachment(a.get("id").asLong(), owner, a.get("name").asText(), a.get("contentType").asText(),
                    a.get("content").asText().getBytes(StandardCharsets.UTF_8));
        }
        roots.put(owner, storeSteps(data.path("steps")));
    }

    @Override
    protected boolean authorized(Request request) {
        return ("Api-Token " + seed.get("token").asText()).equals(request.header("Authorization"));
    }

    @Override
    protected void routes() {
        route("GET", "/api/uaa/account/me", r -> seed.get("account"));
        route("GET", "/api/rs/status", r -> listOrPage(r, seed.get("statuses")));
        route("GET", "/api/rs/workflow", r -> listOrPage(r, seed.get("workflows")));
        route("GET", "/api/rs/workflow/" + ID, r -> find(seed.get("workflows"), r.longGroup(1)));
        route("GET", "/api/rs/testlayer", r -> listOrPage(r, layers));
        route("POST", "/api/rs/testlayer", r -> add(layers, r.object()));
        route("GET", "/api/rs/role", r -> seed.get("roles"));
        route("GET", "/api/rs/field", r -> seed.get("customFields"));
        route("GET", "/api/rs/cfv", r -> filter(fieldValues,
                v -> v.at("/customField/id").asText().equals(r.param("customFieldId"))));
        route("POST", "/api/rs/cfv", r -> add(fieldValues, r.object()));

        route("GET", "/" + CASE + "__search", this::searchCases);
        route("POST", "/api/rs/testcase", r -> saveCase(r.object()));
        route("GET", "/" + CASE + ID, r -> existing(cases, r.longGroup(1)));
        route("PATCH", "/" + CASE + ID, r -> patchCase(r.longGroup(1), r.object()));
        route("PATCH", "/api/rs/testcase", r -> patchCase(r.object().get("id").asLong(), r.object()));
        route("GET", "/" + CASE + ID + "/scenario", r -> oldScenarios.getOrDefault(r.longGroup(1),
                json.createObjectNode().set("steps", json.createArrayNode())));
        route("POST", "/" + CASE + ID + "/scenario", r -> {
            oldScenarios.put(r.longGroup(1), r.json());
            roots.put("tc:" + r.longGroup(1), storeSteps(r.json().path("steps")));
            return null;
        });
        route("DELETE", "/" + CASE + ID + "/scenario", r -> {
            oldScenarios.remove(r.longGroup(1));
            roots.remove("tc:" + r.longGroup(1));
            return null;
        });
        route("GET", "/" + CASE + ID + "/step", r -> normalized("tc:" + r.longGroup(1)));
        route("PUT", "/" + CASE + ID + "/steptree", r -> setTree("tc:" + r.longGroup(1), r.json()));
        route("DELETE", "/" + CASE + "step/" + ID, r -> deleteStep(r.longGroup(1)));
        route("GET", "/" + CASE + "attachment", r -> page(r, ownedAttachments("tc:" + r.param("testCaseId"))));
        route("POST", "/" + CASE + "attachment", r -> upload(r, "tc:", "testCaseId"));
        route("GET", "/" + CASE + "attachment/" + ID + "/content", r -> content(r.longGroup(1)));
        route("DELETE", "/" + CASE + "attachment/" + ID, r -> deleteAttachment(r.longGroup(1)));
        route("GET", "/" + CASE + ID + "/cfv", r -> stored(customFieldValues, r.longGroup(1)));
        route("POST", "/" + CASE + ID + "/cfv", r -> setCustomFieldValues(r.longGroup(1), r.json()));
        route("GET", "/" + CASE + ID + "/issue", r -> stored(issues, r.longGroup(1)));
        route("POST", "/" + CASE + ID + "/issue", r -> put(issues, r.longGroup(1), r.json()));
        route("GET", "/" + CASE + ID + "/members", r -> stored(members, r.longGroup(1)));
        route("POST", "/" + CASE + ID + "/members", r -> put(members, r.longGroup(1), r.json()));
        route("POST", "/" + CASE + ID + "/example", r -> {
            var stored = json.createArrayNode();
            r.json().forEach(parameters -> stored.addObject().put("id", nextId()).set("parameters", parameters));
            return put(examples, r.longGroup(1), stored);
        });

        route("GET", "/api/rs/comment", r -> page(r, comments(r.intParam("testCaseId", -1))));
        route("POST", "/api/rs/comment", r -> addComment(r.json().get("testCaseId").asLong(),
                r.json().get("body").asText()));
        route("DELETE", "/api/rs/comment/" + ID, r -> comments.remove(r.longGroup(1)) == null ? notFound() : null);

        route("GET", "/api/rs/sharedstep", r -> page(r, filter(sharedSteps.values(),
                ss -> ss.path("projectId").asText().equals(r.param("projectId"))
                        && (r.param("search") == null || ss.path("name").asText().contains(r.param("search"))))));
        route("POST", "/api/rs/sharedstep", r -> {
            var ss = r.object().put("id", nextId());
            sharedSteps.put(ss.get("id").asLong(), ss);
            return ss;
        });
        route("GET", "/" + SHARED + ID, r -> existing(sharedSteps, r.longGroup(1)));
        route("GET", "/" + SHARED + ID + "/step", r -> normalized("ss:" + r.longGroup(1)));
        route("PUT", "/" + SHARED + ID + "/steptree", r -> setTree("ss:" + r.longGroup(1), r.json()));
        route("DELETE", "/" + SHARED + "step/" + ID, r -> deleteStep(r.longGroup(1)));
        route("GET", "/" + SHARED + "attachment", r -> page(r, ownedAttachments("ss:" + r.param("sharedStepId"))));
        route("POST", "/" + SHARED + "attachment", r -> upload(r, "ss:", "sharedStepId"));
        route("GET", "/" + SHARED + "attachment/" + ID + "/content", r -> content(r.longGroup(1)));
        route("DELETE", "/" + SHARED + "attachment/" + ID, r -> deleteAttachment(r.longGroup(1)));
    }

    // What a test reads back.

    public List<ObjectNode> testCases(long projectId) {
        return filter(cases.values(), tc -> tc.path("projectId").asLong() == projectId);
    }

    public ObjectNode scenario(long testCaseId) {
        return normalized("tc:" + testCaseId);
    }

    public List<ObjectNode> attachments(long testCaseId) {
        return ownedAttachments("tc:" + testCaseId);
    }

    public byte[] attachmentContent(long attachmentId) {
        return contents.get(attachmentId);
    }

    public List<ObjectNode> sharedSteps(long projectId) {
        return filter(sharedSteps.values(), ss -> ss.path("projectId").asLong() == projectId);
    }

    public ObjectNode sharedStepScenario(long sharedStepId) {
        return normalized("ss:" + sharedStepId);
    }

    public List<ObjectNode> sharedStepAttachments(long sharedStepId) {
        return ownedAttachments("ss:" + sharedStepId);
    }

    public List<ObjectNode> customFieldValues(long testCaseId) {
        return objects(stored(customFieldValues, testCaseId));
    }

    public List<ObjectNode> comments(long testCaseId) {
        return filter(comments.values(), c -> c.get("testCaseId").asLong() == testCaseId);
    }

    public List<ObjectNode> issues(long testCaseId) {
        return objects(stored(issues, testCaseId));
    }

    public List<ObjectNode> examples(long testCaseId) {
        return objects(stored(examples, testCaseId));
    }

    public List<ObjectNode> members(long testCaseId) {
        return objects(stored(members, testCaseId));
    }

    // Test cases.

    private Object searchCases(Request r) {
        var terms = RQL_TERM.matcher(r.param("rql") == null ? "" : r.param("rql"));
        Predicate<ObjectNode> match = tc -> tc.path("projectId").asText().equals(r.param("projectId"));
        // Only terms of the form field = "text", field = number or field in [a, b] are read, and
        // all of them must hold for a case to match; any other RQL text is skipped, so "or" and
        // "not" act like "and". The TestOps server evaluates the full RQL.
        while (terms.find()) {
            var field = terms.group(1);
            var value = terms.group(3).replaceAll("^[\"\\[]|[\"\\]]$", "");
            var values = List.of(value.split("\\s*,\\s*"));
            match = match.and("tag".equals(field)
                    ? tc -> filter(tc.path("tags"), t -> values.contains(t.path("name").asText())).size() > 0
                    : tc -> values.contains(tc.path(field).asText()));
        }
        return page(r, filter(cases.values(), match));
    }

    private ObjectNode saveCase(ObjectNode tc) {
        tc.put("id", nextId());
        tc.withArray("tags").forEach(t -> ((ObjectNode) t).put("id", nextId()));
        cases.put(tc.get("id").asLong(), tc);
        return tc;
    }

    private Object patchCase(long id, ObjectNode patch) {
        var tc = cases.get(id);
        if (tc == null) {
            return notFound();
        }
        patch.fields().forEachRemaining(f -> {
            if (!f.getValue().isNull()) {
                tc.set(f.getKey(), f.getValue());
            }
        });
        return tc;
    }

    private Object setCustomFieldValues(long testCaseId, JsonNode values) {
        var stored = customFieldValues.computeIfAbsent(testCaseId, id -> json.createArrayNode());
        var fields = new ArrayList<String>();
        values.forEach(v -> fields.add(v.at("/customField/id").asText()));
        for (Iterator<JsonNode> it = stored.iterator(); it.hasNext(); ) {
            if (fields.contains(it.next().at("/customField/id").asText())) {
                it.remove();
            }
        }
        for (JsonNode v : values) {
            var value = ((ObjectNode) v.deepCopy());
            if (!value.hasNonNull("id")) {
                value.put("id", nextId());
            }
            stored.add(value);
        }
        return stored;
    }

    private ObjectNode addComment(long testCaseId, String body) {
        var comment = json.createObjectNode().put("id", nextId()).put("testCaseId", testCaseId).put("body", body);
        comments.put(comment.get("id").asLong(), comment);
        return comment;
    }

    // Scenarios: a posted step tree is stored as normalised steps.

    private List<Long> storeSteps(JsonNode list) {
        var ids = new ArrayList<Long>();
        list.forEach(step -> ids.add(storeStep(step)));
        return ids;
    }

    private long storeStep(JsonNode step) {
        var id = nextId();
        var node = json.createObjectNode().put("id", id);
        var type = step.path("type").asText(step.has("name") ? "old" : "body");
        switch (type) {
            case "attachment" -> node.set("attachmentId", step.get("attachmentId"));
            case "sharedStep" -> node.set("sharedStepId", step.get("sharedStepId"));
            case "old" -> {
                node.put("body", step.path("name").asText());
                var children = storeSteps(step.path("steps"));
                step.path("attachments").forEach(a -> children.add(storeStep(
                        json.createObjectNode().put("type", "attachment").set("attachmentId", a.get("id")))));
                node.set("children", json.valueToTree(children));
                if (step.hasNonNull("expectedResult")) {
                    var expected = json.createArrayNode().add(json.createObjectNode().put("type", "expectedBody")
                            .put("body", step.get("expectedResult").asText()));
                    node.put("expectedResultId", storeExpected(expected));
                }
            }
            default -> {
                node.set("body", step.get("body"));
                node.set("bodyJson", step.get("bodyJson"));
                node.set("children", json.valueToTree(storeSteps(step.path("steps"))));
                if (step.path("expectedResultSteps").size() > 0) {
                    node.put("expectedResultId", storeExpected(step.get("expectedResultSteps")));
                }
            }
        }
        steps.put(id, node);
        return id;
    }

    private long storeExpected(JsonNode expectedSteps) {
        var id = nextId();
        steps.put(id, json.createObjectNode().put("id", id).set("children", json.valueToTree(storeSteps(expectedSteps))));
        return id;
    }

    private Object setTree(String owner, JsonNode scenario) {
        roots.put(owner, storeSteps(scenario.path("steps")));
        return normalized(owner);
    }

    private Object deleteStep(long id) {
        roots.values().forEach(children -> children.remove(id));
        return steps.remove(id) == null ? notFound() : null;
    }

    /** The ScenarioNormalized of an owner: its steps, and the shared steps, their steps and attachments it uses. */
    private ObjectNode normalized(String owner) {
        var result = json.createObjectNode();
        result.putObject("root").set("children", json.valueToTree(roots.getOrDefault(owner, List.of())));
        var scenarioSteps = result.putObject("scenarioSteps");
        var usedAttachments = result.putObject("attachments");
        var used = result.putObject("sharedSteps");
        var sharedStepScenarioSteps = result.putObject("sharedStepScenarioSteps");
        var sharedStepAttachments = result.putObject("sharedStepAttachments");
        var shared = new ArrayList<Long>();
        collect(roots.getOrDefault(owner, List.of()), scenarioSteps, usedAttachments, shared);
        for (Long ssId : shared) {
            var children = roots.getOrDefault("ss:" + ssId, List.of());
            used.putObject(ssId.toString()).put("id", ssId).put("body", sharedSteps.get(ssId).path("name").asText())
                    .set("children", json.valueToTree(children));
            collect(children, sharedStepScenarioSteps, sharedStepAttachments, new ArrayList<>());
        }
        return result;
    }

    private void collect(List<Long> ids, ObjectNode into, ObjectNode intoAttachments, List<Long> shared) {
        for (Long id : ids) {
            var step = steps.get(id);
            into.set(id.toString(), step);
            if (step.has("attachmentId") && attachments.containsKey(step.get("attachmentId").asLong())) {
                intoAttachments.set(step.get("attachmentId").asText(), attachments.get(step.get("attachmentId").asLong()));
            }
            if (step.has("sharedStepId") && sharedSteps.containsKey(step.get("sharedStepId").asLong())) {
                shared.add(step.get("sharedStepId").asLong());
            }
            var children = new ArrayList<Long>();
            step.path("children").forEach(c -> children.add(c.asLong()));
            if (step.has("expectedResultId")) {
                children.add(step.get("expectedResultId").asLong());
            }
            collect(children, into, intoAttachments, shared);
        }
    }

    // Attachments.

    private ObjectNode storeAttachment(long id, String owner, String name, String contentType, byte[] bytes) {
        var attachment = json.createObjectNode().put("id", id).put("name", name).put("contentType", contentType)
                .put("contentLength", bytes.length).put("owner", owner);
        attachments.put(id, attachment);
        contents.put(id, bytes);
        return attachment;
    }

    private List<ObjectNode> ownedAttachments(String owner) {
        return filter(attachments.values(), a -> a.get("owner").asText().equals(owner));
    }

    private Object upload(Request r, String ownerPrefix, String ownerField) {
        var parts = r.multipart();
        var owner = ownerPrefix + new String(parts.get(ownerField).bytes(), StandardCharsets.UTF_8).trim();
        var stored = json.createArrayNode();
        parts.values().stream().filter(p -> p.filename() != null).forEach(p -> stored.add(storeAttachment(nextId(),
                owner, p.filename(), p.contentType(), p.bytes())));
        return stored;
    }

    private Object content(long id) {
        return contents.containsKey(id)
                ? new Reply(200, contents.get(id), attachments.get(id).get("contentType").asText()) : notFound();
    }

    private Object deleteAttachment(long id) {
        contents.remove(id);
        return attachments.remove(id) == null ? notFound() : null;
    }

    // Helpers.

    private List<ObjectNode> filter(Iterable<? extends JsonNode> nodes, Predicate<ObjectNode> predicate) {
        var result = new ArrayList<ObjectNode>();
        nodes.forEach(n -> {
            if (predicate.test((ObjectNode) n)) {
                result.add((ObjectNode) n);
            }
        });
        return result;
    }

    private List<ObjectNode> objects(JsonNode nodes) {
        return filter(nodes, n -> true);
    }

    /** What is stored for a test case in one of the per-case maps; an empty list when nothing is. */
    private JsonNode stored(Map<Long, ? extends JsonNode> map, long testCaseId) {
        JsonNode value = map.get(testCaseId);
        return value == null ? json.createArrayNode() : value;
    }

    /** A Spring-like page (0-based, echoing the page asked for) of the page and size parameters. */
    private ObjectNode page(Request r, List<ObjectNode> all) {
        int number = r.intParam("page", 0);
        int size = r.intParam("size", 20);
        var page = json.createObjectNode();
        page.set("content", json.valueToTree(slice(all, number * size, size)));
        return page.put("number", number).put("size", size).put("totalElements", all.size())
                .put("totalPages", (all.size() + size - 1) / size);
    }

    private Object listOrPage(Request r, JsonNode all) {
        return r.param("page") == null ? all : page(r, objects(all));
    }

    private Object find(JsonNode all, long id) {
        var found = filter(all, n -> n.path("id").asLong() == id);
        return found.isEmpty() ? notFound() : found.get(0);
    }

    private Object existing(Map<Long, ObjectNode> map, long id) {
        return map.containsKey(id) ? map.get(id) : notFound();
    }

    private ObjectNode add(ArrayNode list, ObjectNode item) {
        item.put("id", nextId());
        list.add(item);
        return item;
    }

    private JsonNode put(Map<Long, JsonNode> map, long id, JsonNode value) {
        map.put(id, value);
        return value;
    }

    private static Reply notFound() {
        return Reply.of(404, Map.of("message", "Not found"));
    }
}
