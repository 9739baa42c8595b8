/*
 * Stand-in of the service's backend for runs and tests (not part of the app).
 * A loopback HTTP server (JDK HttpServer + gson): the REST API under /v2/ (Api, CatalogApi), state in
 * memory (State), catalogue from JSON files (Catalog), pictures, texts, playlists and metrics (Media).
 * Errors answer {"error":{"message":...},"error_code":...}. The token comes as the query parameter
 * access_token (or "Authorization: Bearer <token>"). "{base}" in any answer becomes "http://<Host>/".
 * Debug paths (not API): GET /stub/sms?phone=79990000000 (the last SMS code), GET /stub/metrics.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final String JSON = "application/json; charset=utf-8";
    private final HttpServer server;
    private final Router router = new Router();
    public final State state = new State();
    public final Catalog catalog;
    private final Media media;
    private final boolean log = Boolean.getBoolean("stub.log");
    /** "METHOD path -> status" of every answered request, for tests. */
    public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    private StubServer(int port, Path data, Path mediaDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        catalog = new Catalog(data);
        media = new Media(state, mediaDir);
        new Api(state, catalog).register(router);
        new CatalogApi(catalog).register(router);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
    }

    /** Starts on the port (0 = a free one), bound to 127.0.0.1; data from the property stub.data, the clip in stub.media. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port, Paths.get(System.getProperty("stub.data", "stubs/server/data")),
                Paths.get(System.getProperty("stub.media", System.getProperty("java.io.tmpdir") + "/stubserver-media")));
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String apiBase() { return "http://127.0.0.1:" + port() + "/v2/"; }

    /** Where the app's metrics (metrics_url) and the audience counter (tns_counter_url + "tns/") go. */
    public String metricsBase() { return "http://127.0.0.1:" + port() + "/metrics/"; }

    /** The last SMS code sent to the phone (any format: "+7 (999) 000-00-00" or "9990000000"). */
    public String smsCode(String phone) { return state.codes.get(Api.normPhone(phone)); }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = JSON;
        byte[] bytes;
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Object body;
        try {
            Media.Out out = null;
            if (path.startsWith("/v2/")) {
                body = api(ex, path.substring(4), query, text);
                if (body instanceof Router.Resp) {
                    status = ((Router.Resp) body).status;
                    body = ((Router.Resp) body).body;
                }
                if (body instanceof Router.Raw) out = new Media.Out(status, ((Router.Raw) body).type, ((Router.Raw) body).bytes);
            } else if (path.equals("/stub/sms")) {
                String code = smsCode(query.getOrDefault("phone", ""));
                if (code == null) throw new Router.ApiError(404, "not_found", "Код не отправлялся");
                body = Json.obj("code", code);
            } else if (path.equals("/stub/metrics")) {
                synchronized (state.metrics) {
                    body = new java.util.ArrayList<>(state.metrics);
                }
            } else {
                out = media.serve(ex.getRequestMethod(), path, query, text);
                if (out == null) throw new Router.ApiError(404, "not_found", "Нет такого пути: " + path);
                body = null;
            }
            if (out != null) {
                status = out.status;
                type = out.type;
                body = out.bytes;
            }
        } catch (Router.ApiError e) {
            status = e.status;
            body = Json.obj("error", Json.obj("message", e.getMessage()), "error_code", e.code);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = Json.obj("error", Json.obj("message", "Внутренняя ошибка: " + e), "error_code", "internal");
        }
        // {base}: the address the client used, so URLs work from an emulator or a box as well
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/";
        if (body instanceof byte[]) bytes = (byte[]) body;
        else bytes = body == null ? new byte[0] : Json.toJson(body).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
        if (type.contains("xml")) bytes = new String(bytes, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        if (log) System.out.println("stub: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, status == 204 || head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (status != 204 && !head) os.write(bytes);
        }
    }

    private Object api(HttpExchange ex, String path, Map<String, String> query, String text) {
        Router.Req r = new Router.Req();
        r.method = ex.getRequestMethod();
        r.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        r.query = query;
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        if (!text.isEmpty()) {
            try {
                JsonElement b = JsonParser.parseString(text);
                if (b.isJsonObject()) r.body = b.getAsJsonObject();
            } catch (JsonParseException e) {
                r.body = formBody(text);
            }
        }
        boolean[] known = {false};
        Router.Route route = router.find(r, known);
        if (route == null) {
            if (known[0]) throw new Router.ApiError(405, "method_not_allowed", "Метод не поддерживается");
            throw new Router.ApiError(404, "not_found", "Нет такого пути: " + path);
        }
        String token = r.query.get("access_token");
        String auth = r.headers.get("authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7).trim();
        r.session = state.session(token);
        if (route.kind == Router.Kind.NEEDS_TOKEN && r.session == null)
            throw new Router.ApiError(401, token == null ? "unauthorized" : "invalid_token",
                    token == null ? "Требуется вход" : "Сессия недействительна, войдите снова");
        return route.handler.handle(r);
    }

    private static JsonObject formBody(String text) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : parse(text).entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    private static Map<String, String> parse(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8);
            m.put(k, i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void main(String[] a) throws IOException {
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("stub server: " + s.apiBase());
    }
}
