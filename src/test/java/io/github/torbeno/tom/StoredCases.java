package io.github.torbeno.tom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.torbeno.tom.stubs.TestOpsStub;

import java.util.ArrayList;
import java.util.List;

/** Reads what the TestOps stand-in holds of the cases a job wrote into project 1. */
public final class StoredCases {

    private StoredCases() {
    }

    /**
     * Throws if no case in project 1 has the name; with duplicate names the first listed wins.
     */
    public static ObjectNode byName(TestOpsStub testops, String name) {
        return testops.testCases(1).stream().filter(c -> c.get("name").asText().equals(name)).findFirst().orElseThrow();
    }

    /** The names of the nodes, e.g. of the tags. */
    public static List<String> names(Iterable<? extends JsonNode> nodes) {
        var names = new ArrayList<String>();
        nodes.forEach(n -> names.add(n.get("name").asText()));
        return names;
    }

    /** The custom field values of a case as sorted "field=value". */
    public static List<String> customFields(TestOpsStub testops, long testCaseId) {
        return testops.customFieldValues(testCaseId).stream()
                .map(v -> v.at("/customField/name").asText() + "=" + v.get("name").asText()).sorted().toList();
    }

    /** A step of the normalised scenario: the root's children first, then a step's children, by index path. */
    public static JsonNode step(JsonNode scenario, int... path) {
        // Each index picks a child id, which is looked up in scenarioSteps; e.g. step(s, 1, 0) is
        // the first child of the root's second child, and no indices gives the root.
        JsonNode step = scenario.get("root");
        for (int index : path) {
            step = scenario.at("/scenarioSteps/" + step.get("children").get(index).asText());
        }
        return step;
    }

    /** The bodies of the top steps of the normalised scenario. */
    public static List<String> bodies(JsonNode scenario) {
        var bodies = new ArrayList<String>();
        scenario.at("/root/children").forEach(id -> bodies.add(scenario.at("/scenarioSteps/" + id.asText()).get("body").asText()));
        return bodies;
    }

    /** The body of the expected result of a step. */
    public static String expected(JsonNode scenario, JsonNode step) {
        // The expected result is stored as a step of its own; its first child holds the text.
        var expected = scenario.at("/scenarioSteps/" + step.get("expectedResultId").asText());
        return scenario.at("/scenarioSteps/" + expected.get("children").get(0).asText()).get("body").asText();
    }
}
