package com.dordatia.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud platform the app logs in to. It is not the platform: a small HTTP server
 * in plain Java on a localhost port, with in-memory state seeded from seed.json beside it, that
 * answers each call the app's clients make from what was stored or sent. Replies use the app's
 * HttpResult envelope: code 200 with data, 1002 when the token is missing or unknown, other codes
 * with a message when the request is refused.
 *
 * Start: mvn -q -B test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.dordatia.stubs.cloud.CloudServer -Dexec.args=8090
 * Point the app at it with the system property cloud.base.url=http://127.0.0.1:8090/
 *
 * The stand-in sends no mail: a verification code is printed to stdout and, for tests only, can be
 * read back with GET /test/mail-code?email= (GET /test/state counts the stored records). These
 * test-only routes (Routes.test) do not exist on the platform.
 */
public final class CloudServer {

    /** A request as the routes see it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> vars = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] rawBody;

        Call(String method, String path, Map<String, String> query, byte[] rawBody) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.rawBody = rawBody;
        }

        /**
         * The JSON body, or the form fields of a urlencoded body, or the text parts of a multipart
         * body, as a map (empty when the body is none of these).
         */
        @SuppressWarnings("unchecked")
        public Map<String, Object> body() {
            String type = headers.getOrDefault("content-type", "");
            String text = new String(rawBody, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded")) return new LinkedHashMap<>(parseQuery(text));
            if (type.startsWith("multipart/")) {
                Map<String, Object> m = new LinkedHashMap<>();
                parts().forEach((k, v) -> { if (v.fileName == null) m.put(k, new String(v.bytes, StandardCharsets.UTF_8)); });
                return m;
            }
            try {
                Object v = Json.parse(text);
                return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
            } catch (RuntimeException notJson) {
                return new LinkedHashMap<>();
            }
        }

        /** The parts of a multipart/form-data body by name. */
        public Map<String, Part> parts() {
            Map<String, Part> out = new LinkedHashMap<>();
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(headers.getOrDefault("content-type", ""));
            if (!b.find()) return out;
            byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(rawBody, delim, 0);
            while (at >= 0) {
                int start = at + delim.length + 2;
                int next = indexOf(rawBody, delim, start);
                if (next < 0 || start >= rawBody.length) break;
                int headEnd = indexOf(rawBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || headEnd > next) break;
                String head = new String(rawBody, start, headEnd - start, StandardCharsets.UTF_8);
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                int end = Math.max(headEnd + 4, next - 2);
                byte[] bytes = java.util.Arrays.copyOfRange(rawBody, headEnd + 4, end);
                if (n.find()) out.put(n.group(1), new Part(f.find() ? f.group(1) : null, bytes));
                at = next;
            }
            return out;
        }

        /** "http://host:port/" as the client called it. */
        public String origin() {
            return "http://" + headers.getOrDefault("host", "127.0.0.1") + "/";
        }

        /** A parameter from the path, the query or the body, in that order. */
        public String param(String name) {
            if (vars.containsKey(name)) return vars.get(name);
            if (query.containsKey(name)) return query.get(name);
            Object v = rawBody.length > 0 ? body().get(name) : null;
            return v == null ? null : Store.str(v);
        }

        /** The token of the Authorization header, without a "Bearer " prefix. */
        public String token() {
            String a = headers.get("authorization");
            if (a == null) a = query.get("token");
            if (a == null) return null;
            return a.startsWith("Bearer ") ? a.substring(7) : a;
        }
    }

    /** One part of a multipart body; fileName is null for a plain field. */
    public static final class Part {
        public final String fileName;
        public final byte[] bytes;

        Part(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int k = 0; k < what.length; k++) if (data[i + k] != what[k]) continue outer;
            return i;
        }
        return -1;
    }

    /** What a route answers: the data of an HttpResult, or a Reply for anything else. */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** A reply other than a plain HttpResult with code 200. */
    public static final class Reply {
        final int status;
        final Object body;

        private Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        /** An HttpResult with the given code and message and no data. */
        public static Reply refuse(int code, String message) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", code);
            m.put("message", message);
            m.put("status", "error");
            return new Reply(200, m);
        }

        /** A body sent as it is, outside the HttpResult envelope (byte[] as a file). */
        public static Reply raw(Object body) {
            return new Reply(200, body);
        }
    }

    private static final class Entry {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Route route;

        Entry(String method, String template, Route route) {
            this.method = method;
            this.route = route;
            this.names = new ArrayList<>();
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    private final List<Entry> routes = new ArrayList<>();
    public final Store store;
    private HttpServer server;

    public CloudServer(Store store) {
        this.store = store;
        Routes.register(this);
    }

    public void on(String method, String template, Route route) {
        routes.add(new Entry(method, template.startsWith("/") ? template : "/" + template, route));
    }

    /** Starts on 127.0.0.1 at the port (0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange ex) throws IOException {
        // no kept-alive connections: a test's server ends, and the next one takes its port; a pooled
        // connection to the old one would fail the app's next call
        ex.getResponseHeaders().set("Connection", "close");
        try (InputStream in = ex.getRequestBody()) {
            String path = ex.getRequestURI().getRawPath();
            Call call = new Call(ex.getRequestMethod(), path, parseQuery(ex.getRequestURI().getRawQuery()), in.readAllBytes());
            ex.getRequestHeaders().forEach((k, v) -> call.headers.put(k.toLowerCase(), v.get(0)));
            Object out;
            int status = 200;
            Entry hit = find(call);
            if (hit == null) {
                status = 404;
                out = Reply.refuse(404, "no route " + call.method + " " + path).body;
            } else {
                Object data;
                try {
                    data = hit.route.handle(call);
                } catch (Store.Refused r) {
                    data = Reply.refuse(r.code, r.getMessage());
                }
                if (data instanceof Reply) {
                    status = ((Reply) data).status;
                    out = ((Reply) data).body;
                } else {
                    Map<String, Object> ok = new LinkedHashMap<>();
                    ok.put("code", 200);
                    ok.put("message", "ok");
                    ok.put("status", "success");
                    ok.put("data", data);
                    out = ok;
                }
            }
            byte[] bytes = out instanceof byte[] ? (byte[]) out
                    : (out instanceof String ? (String) out : Json.write(out)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            byte[] bytes = Json.write(Reply.refuse(500, String.valueOf(e)).body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private Entry find(Call call) {
        for (Entry e : routes) {
            if (!e.method.equals(call.method)) continue;
            Matcher m = e.pattern.matcher(call.path);
            if (m.matches()) {
                for (int k = 0; k < e.names.size(); k++) {
                    call.vars.put(e.names.get(k), URLDecoder.decode(m.group(k + 1), StandardCharsets.UTF_8));
                }
                return e;
            }
        }
        return null;
    }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        CloudServer s = new CloudServer(Store.seeded());
        s.start(port);
        System.out.println("cloud stand-in listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
