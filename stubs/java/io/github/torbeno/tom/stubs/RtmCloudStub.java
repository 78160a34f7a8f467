// Stand-in for RTM (Requirements and Test Management for Jira) Cloud: Jira Cloud with the RTM issue properties.
package io.github.torbeno.tom.stubs;

import java.util.Map;

/** The Jira stand-in on stubs/data/rtm-cloud.json, plus the issue properties {@code steps_0} and {@code preconditions}. */
public class RtmCloudStub extends JiraStub {

    public RtmCloudStub() {
        super("rtm-cloud.json");
    }

    @Override
    protected void routes() {
        super.routes();
        route("GET", "/rest/api/2/issue/([^/]+)/properties/([^/]+)", r -> issue(r.group(1))
                .map(issue -> data.path("properties").path(issue.path("key").asText()).path(r.group(2)))
                .filter(value -> !value.isMissingNode())
                .<Object>map(value -> Map.of("key", r.group(2), "value", value))
                .orElse(notFound("The property was not found")));
    }
}
