// Stands in for a Jira server (REST API v2): session, JQL search, issues, comments, changelog, wiki render, attachments.
package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Jira server stand-in, also the base of the stand-ins of Jira plugins and of Jira cloud apps: they pass their own data
 * file (same shape: {@code username, password, issues[]}, their own sections besides) and add their routes in
 * {@link #routes()} after {@code super.routes()}. Each issue of the file is served as written, except that its
 * {@code comments} and {@code changelog} lists are served by their own routes, and every object holding a
 * {@code fileContent} (an attachment, wherever it sits) gives it to {@link #attachment(String)} by its {@code id}
 * ({@code fileContent} is Base64 when the object's {@code mimeType} is not text).
 */
public class JiraStub extends StubServer {

    /** A {@code <field> = <value>} clause of a query, joined by AND to the one before; the value quoted or not. */
    private static final Pattern JQL_PART =
            Pattern.compile("(?i)(?:^\\s*|\\s+AND\\s+)(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'()]+)");

    /** The data file as read, for the sections of subclasses. */
    protected final JsonNode data;
    protected final List<ObjectNode> issues = new ArrayList<>();
    private final Map<String, ArrayNode> comments = new HashMap<>();
    private final Map<String, ArrayNode> changelogs = new HashMap<>();
    private final Map<String, byte[]> attachments = new HashMap<>();

    public JiraStub() {
        this("jira.json");
    }

    protected JiraStub(String dataFile) {
        try {
            data = load(dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonNode node : data.path("issues")) {
            var issue = (ObjectNode) node.deepCopy();
            comments.put(issue.path("key").asText(), withArray(issue.remove("comments")));
            changelogs.put(issue.path("key").asText(), withArray(issue.remove("changelog")));
            takeAttachments(issue);
            issues.add(issue);
        }
    }

    @Override
    protected void routes() {
        route("GET", "/rest/auth/latest/session", r -> Map.of("name", data.path("username").asText()));
        route("GET", "/rest/api/2/search", this::search);
        route("GET", "/rest/api/2/issue/([^/]+)", r -> issue(r.group(1)).<Object>map(this::present)
                .orElse(notFound("Issue does not exist")));
        route("GET", "/rest/api/2/issue/([^/]+)/comment", r -> Map.of("comments", issueList(comments, r.group(1))));
        route("GET", "/rest/api/2/issue/([^/]+)/changelog", r -> Map.of("values", issueList(changelogs, r.group(1))));
        route("POST", "/rest/api/1.0/render", r -> new Reply(200, render(r.json().path("unrenderedMarkup").asText()), "text/html"));
        route("GET", "/secure/attachment/([^/]+)/([^/]+)", r -> attachment(r.group(1)));
    }

    /** Basic auth with the data file's username and password. */
    @Override
    protected boolean authorized(Request request) {
        var expected = data.path("username").asText() + ":" + data.path("password").asText();
        return ("Basic " + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8)))
                .equals(request.header("Authorization"));
    }

    private Object search(Request request) {
        var jql = Optional.ofNullable(request.param("jql")).orElse("");
        var clauses = clauses(jql, issues.stream().map(i -> i.path("fields")).toList());
        if (clauses.isEmpty()) {
            return Reply.of(400, Map.of("errorMessages", List.of("JQL not read (only <field> = <value> clauses joined"
                    + " by AND, on fields of the issues): " + jql)));
        }
        var found = issues.stream().filter(issue -> matches(issue.path("fields"), clauses.get()))
                .map(this::present).toList();
        return page(request, "issues", found);
    }

    /** The page of the items that startAt and maxResults ask for, under the key, with the paging fields. */
    protected static Map<String, Object> page(Request request, String key, List<?> all) {
        int startAt = request.intParam("startAt", 0);
        int maxResults = request.intParam("maxResults", 50);
        return Map.of("startAt", startAt, "maxResults", maxResults, "total", all.size(),
                key, slice(all, startAt, maxResults));
    }

    /**
     * The {@code <field> = <value>} clauses of a query (JQL, TQL) joined by AND, as field and unquoted value; empty
     * when the query holds anything else, or a field that none of the items carries.
     */
    protected static Optional<List<Map.Entry<String, String>>> clauses(String query, Iterable<JsonNode> items) {
        var clauses = new ArrayList<Map.Entry<String, String>>();
        var text = query.stripTrailing();
        Matcher matcher = JQL_PART.matcher(text);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            var field = matcher.group(1);
            if (StreamSupport.stream(items.spliterator(), false).noneMatch(item -> item.has(field))) {
                return Optional.empty();
            }
            clauses.add(Map.entry(field, matcher.group(2).replaceAll("^[\"']|[\"']$", "")));
            end = matcher.end();
        }
        return end == text.length() ? Optional.of(clauses) : Optional.empty();
    }

    /** True when the item (an issue's fields, a test case) holds the value of each clause in the clause's field. */
    protected static boolean matches(JsonNode item, List<Map.Entry<String, String>> clauses) {
        return clauses.stream().allMatch(clause -> holds(item.path(clause.getKey()), clause.getValue()));
    }

    /** True when the node is the value, or an object of that name, key, value, id or fullName, or an array with one. */
    private static boolean holds(JsonNode node, String value) {
        if (node.isArray()) {
            return StreamSupport.stream(node.spliterator(), false).anyMatch(element -> holds(element, value));
        }
        return Stream.of(node, node.path("name"), node.path("key"), node.path("value"), node.path("id"),
                node.path("fullName")).anyMatch(n -> n.isValueNode() && value.equalsIgnoreCase(n.asText()));
    }

    /** The issue by its key or id. */
    protected Optional<ObjectNode> issue(String idOrKey) {
        return issues.stream()
                .filter(i -> idOrKey.equals(i.path("key").asText()) || idOrKey.equals(i.path("id").asText()))
                .findFirst();
    }

    /** The issue as served; subclasses may complete it (e.g. with URLs on this stand-in). */
    protected ObjectNode present(ObjectNode issue) {
        return issue;
    }

    /** The content of an attachment by its id, or a 404 reply. */
    protected Object attachment(String id) {
        var content = attachments.get(id);
        return content == null ? notFound("No attachment " + id) : content;
    }

    protected static Reply notFound(String message) {
        return Reply.of(404, Map.of("errorMessages", List.of(message)));
    }

    /** Renders Jira wiki markup as the render API does, for the markup the data files use. */
    protected String render(String markup) {
        var html = new StringBuilder();
        for (String block : markup.replace("\r", "").split("\n\\s*\n")) {
            var text = block.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replaceAll("\\*([^*\n]+)\\*", "<b>$1</b>")
                    .replaceAll("(?<!\\w)_([^_\n]+)_(?!\\w)", "<em>$1</em>")
                    .replaceAll("\\{\\{([^}]+)}}", "<code>$1</code>")
                    .replaceAll("\\[([^|\\]]+)\\|([^\\]]+)]", "<a href=\"$2\">$1</a>");
            var heading = Pattern.compile("^h([1-6])\\.\\s*(.*)$", Pattern.DOTALL).matcher(text);
            if (heading.matches()) {
                html.append(String.format("<h%1$s>%2$s</h%1$s>", heading.group(1), heading.group(2)));
            } else if (text.startsWith("* ") || text.startsWith("# ")) {
                var tag = text.startsWith("*") ? "ul" : "ol";
                html.append('<').append(tag).append('>');
                for (String item : text.split("\n")) {
                    html.append("<li>").append(item.substring(2).trim()).append("</li>");
                }
                html.append("</").append(tag).append('>');
            } else {
                html.append("<p>").append(text.replace("\n", "<br/>\n")).append("</p>");
            }
        }
        return html.toString();
    }

    /** Moves each {@code fileContent} under node to the attachments served by {@link #attachment(String)}. */
    protected void takeAttachments(JsonNode node) {
        if (node instanceof ObjectNode object && object.has("fileContent")) {
            attachments.put(object.path("id").asText(), fileContent(object));
        }
        node.forEach(this::takeAttachments);
    }

    /** Takes the object's {@code fileContent}: Base64 unless its {@code mimeType} is text. */
    protected static byte[] fileContent(ObjectNode object) {
        var content = object.remove("fileContent").asText();
        var text = object.path("mimeType").asText("text/plain").startsWith("text/");
        return text ? content.getBytes(StandardCharsets.UTF_8) : Base64.getDecoder().decode(content);
    }

    private List<JsonNode> issueList(Map<String, ArrayNode> lists, String idOrKey) {
        var list = new ArrayList<JsonNode>();
        issue(idOrKey).map(i -> lists.get(i.path("key").asText())).ifPresent(a -> a.forEach(list::add));
        return list;
    }

    private ArrayNode withArray(JsonNode node) {
        return node instanceof ArrayNode array ? array : json.createArrayNode();
    }
}
