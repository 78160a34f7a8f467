// Stands in for a Jira server with the Xray plugin (Xray Server REST API 1.0): the Jira routes plus the Xray ones the xray job calls.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The Xray data sit in the issues' custom fields of stubs/data/xray.json (steps, dataset, folder, preconditions, as
 * Xray Server writes them); a step attachment's {@code fileURL} there is relative to this stand-in.
 */
public class XrayStub extends JiraStub {

    public XrayStub() {
        super("xray.json");
    }

    @Override
    protected void routes() {
        super.routes();
        route("GET", "/rest/raven/1.0/api/settings/teststatuses", r -> data.path("testStatuses"));
        route("GET", "/plugins/servlet/raven/attachment/([^/]+)/([^/]+)", r -> attachment(r.group(1)));
    }

    @Override
    protected ObjectNode present(ObjectNode issue) {
        var copy = issue.deepCopy();
        absoluteFileUrls(copy);
        return copy;
    }

    private void absoluteFileUrls(JsonNode node) {
        if (node instanceof ObjectNode object && object.path("fileURL").isTextual()
                && !object.path("fileURL").asText().startsWith("http")) {
            object.put("fileURL", url() + object.path("fileURL").asText());
        }
        node.forEach(this::absoluteFileUrls);
    }
}
