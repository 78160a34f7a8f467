// Stands in for TestRail (API v2 routes in the query string, and the web UI's attachment download): source of the testrail job.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

/**
 * Serves stubs/data/testrail.json. Every request is {@code GET index.php?<route>[&k=v...]}: the route is the first
 * part of the query. API routes take Basic auth; the UI route {@code /attachments/get/<id>} also the session cookie.
 * Lists page by offset/limit when the caller sends an offset (bulk API), else come as bare arrays (old API).
 */
public class TestRailStub extends StubServer {

    public static final String USERNAME = "testrail-user";
    public static final String PASSWORD = "testrail-password";
    public static final String SESSION = "testrail-session";

    private static final Pattern UI_ATTACHMENT = Pattern.compile("/attachments/get/([\\w-]+)");
    private static final Pattern API = Pattern.compile("/api/v2/(\\w+)/([\\w-]+)");

    private JsonNode data;

    @Override
    protected void routes() {
        try {
            data = load("testrail.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        route("GET", "/index\\.php", this::get);
    }

    @Override
    protected boolean authorized(Request request) {
        // TestRail also accepts a user's API key in place of the password, but here only this one
        // fixed password passes.
        var basic = Base64.getEncoder().encodeToString((USERNAME + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        return ("Basic " + basic).equals(request.header("Authorization"));
    }

    private Object get(Request request) {
        var route = URLDecoder.decode(String.valueOf(request.rawQuery()).split("&")[0], StandardCharsets.UTF_8);
        Matcher ui = UI_ATTACHMENT.matcher(route);
        if (ui.matches()) {
            return ("tr_session=" + SESSION).equals(request.header("Cookie")) ? content(ui.group(1))
                    : Reply.of(403, Map.of("error", "No session"));
        }
        Matcher api = API.matcher(route);
        if (!api.matches()) {
            return Reply.of(404, Map.of("error", "Unknown route " + route));
        }
        var id = api.group(2);
        var projectId = data.get("project").get("id").asText();
        var suiteId = String.valueOf(request.param("suite_id"));
        return switch (api.group(1)) {
            case "get_project" -> projectId.equals(id) ? data.get("project") : notFound(id);
            case "get_suites" -> where("suites", n -> n.path("project_id").asText().equals(id));
            case "get_suite" -> one("suites", id);
            case "get_case" -> one("cases", id);
            case "get_user" -> one("users", id);
            case "get_shared_step" -> one("shared_steps", id);
            case "get_attachment" -> content(id);
            case "get_sections" -> page(request, "sections", where("sections",
                    n -> projectId.equals(id) && n.path("suite_id").asText().equals(suiteId)));
            case "get_cases" -> page(request, "cases", where("cases", n -> projectId.equals(id)
                    && n.path("suite_id").asText().equals(suiteId)
                    && n.path("is_deleted").asInt() == request.intParam("is_deleted", 0)));
            case "get_attachments_for_case" -> page(request, "attachments",
                    where("attachments", n -> n.path("case_id").asText().equals(id)));
            default -> Reply.of(404, Map.of("error", "Unknown route " + route));
        };
    }

    private List<JsonNode> where(String array, Predicate<JsonNode> filter) {
        return StreamSupport.stream(data.get(array).spliterator(), false).filter(filter).toList();
    }

    private Object one(String array, String id) {
        var found = where(array, n -> n.path("id").asText().equals(id));
        return found.isEmpty() ? notFound(id) : found.get(0);
    }

    private Object content(String id) {
        var found = where("attachments", n -> n.path("id").asText().equals(id) || n.path("data_id").asText().equals(id));
        return found.isEmpty() ? notFound(id) : found.get(0).get("content").asText().getBytes(StandardCharsets.UTF_8);
    }

    private static Object page(Request request, String key, List<JsonNode> all) {
        if (request.param("offset") == null) {
            return all;
        }
        int offset = request.intParam("offset", 0);
        int limit = request.intParam("limit", 250);
        // Paged replies here carry only offset, limit and the list, unlike TestRail, whose paged
        // replies also give size and _links with the next and previous pages.
        return Map.of("offset", offset, "limit", limit, key, slice(all, offset, limit));
    }

    private static Reply notFound(String id) {
        return Reply.of(400, Map.of("error", "Field :id is not a valid ID: " + id));
    }
}
