// Stands in for a Jira Server with Zephyr for Jira (ZAPI): the Jira routes of JiraStub plus the ZAPI test steps and
// attachment files and the fields' create metadata, Basic auth; data from stubs/data/zephyr.json (ZAPI steps by issue
// id under "zapiSteps", fields by project key and issue type id under "createmeta").
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Map;

public class ZephyrStub extends JiraStub {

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
        int startAt = request.intParam("startAt", 0);
        int maxResults = request.intParam("maxResults", 50);
        return Map.of("startAt", startAt, "maxResults", maxResults, "total", all.size(),
                "values", slice(all, startAt, maxResults));
    }
}
