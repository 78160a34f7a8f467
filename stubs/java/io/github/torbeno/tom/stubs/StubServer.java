package io.github.torbeno.tom.stubs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in base: the small HTTP server (JDK com.sun.net.httpserver + Jackson) that every stand-in of an outside
 * system in this package runs on. It routes by method and path, checks the auth header, keeps its data in memory,
 * loaded from a JSON file under stubs/data/.
 */
public abstract class StubServer {

    protected final ObjectMapper json = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build();
    private final AtomicLong ids = new AtomicLong(1000);
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    /** Adds the routes ({@link #route}) of this stand-in. */
    protected abstract void routes();

    /** True when the request carries the credentials this stand-in expects. */
    protected abstract boolean authorized(Request request);

    /** Starts listening on the port (0: a free one); returns this stand-in, typed as the caller declares it. */
    @SuppressWarnings("unchecked")
    public <T extends StubServer> T start(int port) throws IOException {
        routes();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return (T) this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port() + "/";
    }

    /** Next id of a stored object, unique in this stand-in. */
    protected long nextId() {
        return ids.incrementAndGet();
    }

    /** The items from offset on, at most limit of them: the page a paging loop asks for. */
    protected static <T> List<T> slice(List<T> all, int offset, int limit) {
        return all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
    }

    /** Reads stubs/data/{file}: the source data of the stand-in. */
    protected JsonNode load(String file) throws IOException {
        return json.readTree(Files.readAllBytes(Path.of("stubs", "data", file)));
    }

    /** A handler for requests whose path (without query) matches pathRegex; its groups are {@link Request#group}. */
    protected void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            reply = Reply.of(500, Map.of("message", String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.body == null ? new byte[0]
                : reply.body instanceof byte[] b ? b
                : reply.body instanceof String s ? s.getBytes(StandardCharsets.UTF_8)
                : json.writeValueAsBytes(reply.body);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        var path = exchange.getRequestURI().getRawPath();
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                var request = new Request(exchange, matcher, exchange.getRequestBody().readAllBytes());
                if (!authorized(request)) {
                    return Reply.of(401, Map.of("message", "Unauthorized"));
                }
                var result = route.handler.handle(request);
                return result == null ? Reply.of(204, null)
                        : result instanceof Reply r ? r
                        : result instanceof byte[] ? new Reply(200, result, "application/octet-stream")
                        : Reply.of(200, result);
            }
        }
        return Reply.of(404, Map.of("message", "No route " + exchange.getRequestMethod() + " " + path));
    }

    /** Answers a request: a Reply, a byte[] (octet-stream), null (204) or anything else as JSON. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    /** A response with its status and content type; a String or byte[] body is sent as is, others as JSON. */
    public record Reply(int status, Object body, String contentType) {
        public static Reply of(int status, Object body) {
            return new Reply(status, body, "application/json");
        }
    }

    /** A part of a multipart/form-data body. */
    public record Part(String name, String filename, String contentType, byte[] bytes) {
    }

    /** The request as the handlers read it. */
    public final class Request {
        private final HttpExchange exchange;
        private final Matcher matcher;
        private final byte[] body;
        private final Map<String, List<String>> query = new LinkedHashMap<>();

        Request(HttpExchange exchange, Matcher matcher, byte[] body) {
            this.exchange = exchange;
            this.matcher = matcher;
            this.body = body;
            var raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    var kv = pair.split("=", 2);
                    query.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>())
                            .add(kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        /** A group of the route's path pattern, URL-decoded. */
        public String group(int index) {
            return decode(matcher.group(index));
        }

        public long longGroup(int index) {
            return Long.parseLong(group(index));
        }

        /** The query string as sent, undecoded (TestRail puts its route there). */
        public String rawQuery() {
            return exchange.getRequestURI().getRawQuery();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String param(String name) {
            var values = query.get(name);
            return values == null ? null : values.get(0);
        }

        public List<String> params(String name) {
            return query.getOrDefault(name, List.of());
        }

        public int intParam(String name, int defaultValue) {
            var value = param(name);
            return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value);
        }

        public byte[] body() {
            return body;
        }

        public JsonNode json() throws IOException {
            return body.length == 0 ? json.createObjectNode() : json.readTree(body);
        }

        public ObjectNode object() throws IOException {
            return (ObjectNode) json();
        }

        /** The parts of a multipart/form-data body, by name. */
        public Map<String, Part> multipart() {
            var parts = new LinkedHashMap<String, Part>();
            var type = header("Content-Type");
            var boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headersStart = start + boundary.length + 2;
                int next = indexOf(body, boundary, headersStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                var headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                var content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                var name = headerValue(headers, "name");
                parts.put(name, new Part(name, headerValue(headers, "filename"), contentType(headers), content));
                start = next;
            }
            return parts;
        }

        private String headerValue(String headers, String key) {
            var m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private String contentType(String headers) {
            var m = Pattern.compile("(?i)content-type: *([^\\r\\n]+)").matcher(headers);
            return m.find() ? m.group(1).trim() : null;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
