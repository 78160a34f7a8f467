// Stands in for a Jira Server with Zephyr for Jira (ZAPI): the Jira routes of JiraStub plus the ZAPI test steps and
// attachment files, Basic auth; data from stubs/data/zephyr.json (ZAPI steps by issue id under "zapiSteps").
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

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
    }

    private JsonNode zapiSteps(String issueId) {
        return data.path("zapiSteps").has(issueId) ? data.path("zapiSteps").get(issueId) : json.createArrayNode();
    }
}
