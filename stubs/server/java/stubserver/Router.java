/*
 * Stand-in of the service's backend for runs and tests (not part of the app).
 * Router: a table of (method, path pattern) -> handler. Patterns are relative to /v2/,
 * segments in braces are variables: "users/self/devices/{id}".
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Router {

    /** A request as handlers see it. */
    public static class Req {
        public String method;
        public String path;                       // below /v2/, without a leading "/"
        public Map<String, String> vars = new HashMap<>();
        public Map<String, String> query = new HashMap<>();
        public Map<String, String> headers = new HashMap<>();
        public JsonObject body = new JsonObject();
        public State.Session session;             // null on public routes without a token

        public String var(String name) { return vars.get(name); }

        public String q(String name, String def) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        public long qLong(String name, long def) {
            try { return Long.parseLong(q(name, String.valueOf(def))); } catch (NumberFormatException e) { return def; }
        }

        /** A body field as text, else a query parameter, else def. */
        public String field(String name, String def) {
            JsonElement e = body.get(name);
            if (e != null && !e.isJsonNull())
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            return q(name, def);
        }
    }

    /** An answer with a status other than 200. */
    public static class Resp {
        public final int status;
        public final Object body;
        public Resp(int status, Object body) { this.status = status; this.body = body; }
    }

    /** A non-JSON answer (an image). */
    public static class Raw {
        public final String type;
        public final byte[] bytes;
        public Raw(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    /** An error answered as {"error":{"message":...},"error_code":...}. */
    public static class ApiError extends RuntimeException {
        public final int status;
        public final String code;
        public ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public interface Handler {
        Object handle(Req r);
    }

    /** NEEDS_TOKEN: a valid token is required (else 401); OPEN: a valid token is used, an unknown one ignored. */
    enum Kind { NEEDS_TOKEN, OPEN }

    static class Route {
        final String method;
        final String[] pattern;
        final Kind kind;
        final Handler handler;
        Route(String method, String pattern, Kind kind, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.kind = kind;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /** A route that needs a valid token. */
    public Router on(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, Kind.NEEDS_TOKEN, h));
        return this;
    }

    /** A route open without a token (a known token, when sent, is used; a stale one is ignored). */
    public Router open(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, Kind.OPEN, h));
        return this;
    }

    /** The route for the request (vars filled in), or null; pathKnown tells a 405 from a 404. */
    Route find(Req r, boolean[] pathKnown) {
        String[] segs = r.path.isEmpty() ? new String[0] : r.path.split("/");
        for (Route route : routes) {
            Map<String, String> vars = match(route.pattern, segs);
            if (vars == null) continue;
            pathKnown[0] = true;
            if (!route.method.equals(r.method)) continue;
            r.vars = vars;
            return route;
        }
        return null;
    }

    private static Map<String, String> match(String[] pattern, String[] segs) {
        if (pattern.length != segs.length) return null;
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            String p = pattern[i];
            if (p.startsWith("{") && p.endsWith("}"))
                vars.put(p.substring(1, p.length() - 1), segs[i]);
            else if (!p.equals(segs[i]))
                return null;
        }
        return vars;
    }
}
