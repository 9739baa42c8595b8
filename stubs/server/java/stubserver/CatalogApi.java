/*
 * Stand-in of the service's backend for runs and tests (not part of the app).
 * The catalogue side of the API under /v2/: row sets and rows, channels and EPG, contents, streams,
 * packets and libraries. Paid channels answer 403 "Subscription_needed" (nothing is ever bought).
 */
package stubserver;

import static stubserver.Json.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.Router.ApiError;
import stubserver.Router.Req;
import stubserver.State.Account;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CatalogApi {
    private final Catalog catalog;

    CatalogApi(Catalog catalog) {
        this.catalog = catalog;
    }

    void register(Router r) {
        // row sets and rows
        r.open("GET", "rowsets", q -> rowsets());
        r.open("GET", "rowsets/{id}", q -> rowset(q, null));
        r.open("GET", "rowsets/{id}/search", q -> rowset(q, q.q("text", "")));
        r.open("GET", "rows/{id}", q -> row(q, row(q.var("id")), q.qLong("offset", 0), 10, null));
        for (String kind : new String[]{"contents", "promotions", "channels", "histories"})
            r.open("GET", "rows/{id}/" + kind, q -> rowPage(q, kind));
        // channels and EPG
        r.open("GET", "channels", q -> catalog.channelLists(null));
        r.open("GET", "categories", q -> catalog.categoryLists());
        r.on("GET", "users/self/channel_list", this::usersChannels);
        r.open("GET", "channels/{id}/schedule", this::schedule);
        r.open("GET", "schedules/{id}", this::scheduleItem);
        r.on("GET", "channels/{id}/stream", this::channelStream);
        r.open("GET", "channels/{id}/purchasepacket_short", q -> catalog.packetsFor(channel(q).get("id").getAsLong()));
        // contents
        r.open("GET", "contents/{id}", q -> content(q.var("id"), q.session));
        r.open("GET", "contents/{id}/episodes", q -> catalog.episodes(content(q.var("id"), null).get("id").getAsString()));
        r.open("GET", "contents/{id}/similar", this::similar);
        r.open("GET", "contents/{id}/sources", this::sources);
        r.open("GET", "contents/{id}/metadata", this::metadata);
        r.on("GET", "contents/{id}/favorite", this::favorite);
        r.open("GET", "contents/{id}/purchasepacket_short", q -> new JsonArray());
        r.on("GET", "trailers/{id}/stream", q -> stream("trailer", content(q.var("id"), null).get("id").getAsString()));
        r.open("GET", "videos/{id}", this::video);
        r.open("GET", "filters/{id}", this::filter);
        r.open("GET", "filters/{id}/videos", this::filterVideos);
        r.open("GET", "programs/{id}/schedules", this::programSchedules);
        r.open("GET", "external/{kind}/{id}", this::external);
        // packets and libraries
        r.open("GET", "packets", q -> Api.list(jsonObjects(catalog.packets), Catalog::packet));
        r.open("GET", "packets/{id}", q -> Catalog.packet(find(catalog.packets, q.var("id"), "пакет")));
        r.open("GET", "libraries", q -> catalog.libraries);
        r.on("GET", "users/self/libraries", q -> catalog.libraries);
        r.on("GET", "libraries/{lib}/contents/{id}/stream", q -> stream("vod", content(q.var("id"), null).get("id").getAsString()));
        r.open("GET", "libraries/{lib}/quick_sales_packets", q -> new JsonArray());
        r.open("GET", "libraries/{lib}/purchasepacket_short", q -> new JsonArray());
    }

    // ---- helpers ----

    static List<JsonObject> jsonObjects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject find(JsonArray a, String id, String what) {
        JsonObject o = Catalog.find(a, id);
        if (o == null) throw Api.notFound(what);
        return o;
    }

    JsonObject channel(Req q) {
        return find(catalog.channels, q.var("id"), "канал");
    }

    JsonObject content(String id, State.Session s) {
        JsonObject c = catalog.content(id);
        if (c == null) throw Api.notFound("контент");
        State.Watch w = s == null ? null : s.account.history.get(id);
        if (w != null) c.add("history", Json.tree(history(null, w)));
        return c;
    }

    Map<String, Object> history(JsonObject content, State.Watch w) {
        long duration = content == null ? 0 : Json.num(content, "duration", 0);
        return obj("content", content, "seconds", w.seconds, "viewed_at", w.at, "screenshot", "{base}images/screens/history.png",
                "watch_percentage", duration > 0 ? (int) Math.min(100, w.seconds * 100 / duration) : 0);
    }

    // ---- row sets and rows ----

    Object rowsets() {
        List<Object> out = new ArrayList<>();
        for (JsonObject rs : jsonObjects(catalog.rowsets))
            out.add(obj("id", Catalog.str(rs, "id"), "title", Catalog.str(rs, "title"), "template", Catalog.str(rs, "template"),
                    "icon", Catalog.img("rowsets", Catalog.str(rs, "id")), "metrics", Catalog.str(rs, "metrics")));
        return out;
    }

    /** A row set with its rows, each carrying its first items; with search, only the rows that match it. */
    Object rowset(Req q, String search) {
        JsonObject rs = find(catalog.rowsets, q.var("id"), "раздел");
        List<Object> rows = new ArrayList<>();
        for (JsonObject row : jsonObjects(Catalog.arr(rs, "rows"))) {
            Map<String, Object> o = row(q, row, 0, 10, search);
            boolean personal = row.has("source") || "history".equals(Catalog.str(row, "content_type"));
            if (((List<?>) o.get(key(row))).isEmpty() && (personal || search != null)) continue;
            rows.add(o);
        }
        return obj("id", Catalog.str(rs, "id"), "title", Catalog.str(rs, "title"), "rows", rows);
    }

    JsonObject row(String id) {
        for (JsonObject rs : jsonObjects(catalog.rowsets)) {
            JsonObject r = Catalog.find(Catalog.arr(rs, "rows"), id);
            if (r != null) return r;
        }
        throw Api.notFound("подборка");
    }

    /** The array key that decides the row's type in the app: contents, promotions, channels or histories. */
    static String key(JsonObject row) {
        switch (String.valueOf(Catalog.str(row, "content_type"))) {
            case "promotion": return "promotions";
            case "channel": return "channels";
            case "history": return "histories";
            default: return "contents";
        }
    }

    /** All items of a row, rendered, filtered by the search text. */
    List<Object> items(JsonObject row, State.Session s, String search) {
        List<Object> out = new ArrayList<>();
        Account a = s == null ? null : s.account;
        switch (key(row)) {
            case "channels":
                return catalog.channelLists(search);
            case "promotions":
                for (JsonObject p : jsonObjects(Catalog.arr(row, "promotions")))
                    if (Catalog.matches(p, "name", search)) out.add(promotion(p));
                return out;
            case "histories":
                if (a != null)
                    for (Map.Entry<String, State.Watch> e : a.history.entrySet()) {
                        JsonObject c = catalog.content(e.getKey());
                        if (c != null && Catalog.matches(c, "title", search)) out.add(0, history(c, e.getValue()));
                    }
                return out;
            default:
                List<String> ids = new ArrayList<>();
                if ("favorites".equals(Catalog.str(row, "source"))) {
                    if (a != null) ids.addAll(a.favorites.keySet());
                } else for (JsonElement id : Catalog.arr(row, "items")) ids.add(id.getAsString());
                for (String id : ids) {
                    JsonObject c = catalog.content(id);        // channel favourites resolve to null
                    if (c != null && Catalog.matches(c, "title", search)) out.add(c);
                }
                return out;
        }
    }

    Map<String, Object> row(Req q, JsonObject row, long offset, long limit, String search) {
        List<Object> all = items(row, q.session, search);
        return obj("id", Catalog.str(row, "id"), "title", Catalog.str(row, "title"), "template", Catalog.str(row, "template"),
                "content_type", Catalog.str(row, "content_type"), "row_type", Catalog.str(row, "content_type"),
                "library_id", Json.num(row, "library_id", 0), "count", all.size(), key(row), slice(all, offset, limit));
    }

    static List<Object> slice(List<Object> all, long offset, long limit) {
        int from = (int) Math.max(0, Math.min(offset, all.size()));
        return all.subList(from, (int) Math.min(all.size(), from + Math.max(0, limit)));
    }

    /** rows/<id>/<kind>?offset=&limit=&search=: {template, <kind>: [...]}. */
    Object rowPage(Req q, String kind) {
        JsonObject row = row(q.var("id"));
        if (!kind.equals(key(row))) throw new ApiError(404, "not_found", "В этой подборке нет " + kind);
        Map<String, Object> o = row(q, row, q.qLong("offset", 0), q.qLong("limit", 20), q.q("search", null));
        return obj("id", o.get("id"), "template", o.get("template"), "count", o.get("count"), kind, o.get(kind));
    }

    Object promotion(JsonObject p) {
        String id = Catalog.str(p, "id");
        Object icon = Catalog.scale(Catalog.img("promotions", id + "-icon"), 48, 48);
        return obj("id", id, "name", Catalog.str(p, "name"), "short_description", Catalog.str(p, "short_description"),
                "description", Catalog.str(p, "description"), "destination", p.get("destination"),
                "unfocused_btn_icon", icon, "focused_btn_icon", icon, "library_id", 0,
                "images", new Object[]{obj("src", Catalog.img("promotions", id), "type", "16x9", "ar", "16x9")},
                "graphic_title", Catalog.scale(Catalog.img("promotions", id + "-title"), 400, 100),
                "background", obj("src", Catalog.img("promotions", id + "-bg"), "type", "bg", "ar", "16x9"));
    }

    // ---- channels and EPG ----

    Object usersChannels(Req q) {
        Account a = q.session.account;
        List<Object> out = new ArrayList<>();
        for (JsonObject ch : jsonObjects(catalog.channels)) {
            boolean paid = locked(ch, a);
            State.Favorite f = a.favorites.get(ch.get("id").getAsString());
            out.add(obj("id", ch.get("id").getAsLong(), "min_price", paid ? 149f : 0f,
                    "available_archived_days", paid ? 0 : Json.num(ch, "archived_days", 0), "is_available", !paid,
                    "is_purchased", false, "is_hidden", false, "is_4k", false, "is_hd", ch.get("is_hd").getAsBoolean(),
                    "stream_types", new Object[]{obj("type", "hls")}, "access_error", paid ? "Subscription_needed" : null,
                    "overlay_icon", paid ? Catalog.img("icons", "lock") : null,
                    "favorite", f == null ? null : obj("id", f.id, "priority", f.priority)));
        }
        return out;
    }

    /** A paid channel stays locked unless a packet with it is among the account's paid packets (set by tests only). */
    boolean locked(JsonObject ch, Account a) {
        if (!Catalog.paid(ch)) return false;
        for (JsonElement e : catalog.packets)
            if (a.paidPackets.contains(e.getAsJsonObject().get("id").getAsString())
                    && e.getAsJsonObject().getAsJsonArray("channels") != null
                    && e.getAsJsonObject().getAsJsonArray("channels").contains(ch.get("id")))
                return false;
        return true;
    }

    /** start/end (epoch s), or date (yyyy-MM-dd, Moscow time) for the older screens; default: now ± 12 h. */
    Object schedule(Req q) {
        JsonObject ch = channel(q);
        long now = System.currentTimeMillis() / 1000;
        String date = q.q("date", null);
        if (date != null) {
            try {
                long start = LocalDate.parse(date).atStartOfDay(ZoneId.of("Europe/Moscow")).toEpochSecond();
                return catalog.schedule(ch, start, start + 86400);
            } catch (RuntimeException e) {
                throw new ApiError(400, "invalid_format", "Неверная дата: " + date);
            }
        }
        return catalog.schedule(ch, q.qLong("start", now - 12 * 3600), q.qLong("end", now + 12 * 3600));
    }

    /** One EPG programme by its id (channel id * 10^10 + start in minutes), as channels/<id>/schedule lists it. */
    Object scheduleItem(Req q) {
        long id;
        try {
            id = Long.parseLong(q.var("id"));
        } catch (NumberFormatException e) {
            throw Api.notFound("передача");
        }
        JsonObject ch = Catalog.find(catalog.channels, String.valueOf(id / 10_000_000_000L));
        if (ch == null) throw Api.notFound("передача");
        long t = id % 10_000_000_000L * 60;
        for (Object o : catalog.schedule(ch, t, t + 1))
            if (Long.valueOf(id).equals(((Map<?, ?>) o).get("id"))) return o;
        throw Api.notFound("передача");
    }

    Object channelStream(Req q) {
        JsonObject ch = channel(q);
        if (locked(ch, q.session.account))
            throw new ApiError(403, "Subscription_needed", "Канал доступен в пакете «Познание+». Подключите пакет, чтобы смотреть");
        String id = ch.get("id").getAsString();
        long ts = q.qLong("ts", 0);
        return ts > 0 ? stream("archive", id + "-" + ts) : stream("live", id);
    }

    /** Stream: the playlists the server serves under media/, pictures under images/. */
    static Object stream(String kind, String id) {
        String url = "{base}media/" + kind + "/" + id + ".m3u8";
        return obj("url", url, "hls", url, "hls_mbr", url, "local", null, "local_low", null, "drm", null,
                // the player appends "<ms>.jpg" to img and screenshot_url: any images/ path is a picture
                "img", "{base}images/streams/" + id + "/", "img_src", Catalog.img("streams", id),
                "screenshot_url", "{base}images/screens/" + id + "/",
                "screenshot_timings", "{base}media/timings/" + id + ".json", "start_position", 0,
                "stat", obj("id", kind + "-" + id), "pack_shots", new Object[0]);
    }

    // ---- contents ----

    Object similar(Req q) {
        JsonObject c = content(q.var("id"), null);
        JsonArray r = new JsonArray();
        for (JsonObject o : jsonObjects(catalog.contents))
            if (!o.get("id").equals(c.get("id")) && !o.has("parent_id") && r.size() < 10
                    && String.valueOf(Catalog.str(o, "content_type")).equals(Catalog.str(c, "content_type")))
                r.add(catalog.content(Catalog.str(o, "id")));
        return r;
    }

    Object sources(Req q) {
        JsonObject c = content(q.var("id"), null);
        if (c.has("sources")) return c.get("sources"); // an EPG programme's airings in the archive
        JsonArray libs = new JsonArray();
        if (c.has("library_id")) libs.add(c.get("library_id").getAsLong());
        return obj("library_ids", libs, "catchups", new JsonArray());
    }

    Object metadata(Req q) {
        JsonObject c = content(q.var("id"), null);
        return obj("id", c.get("id").getAsString(), "is_available", true, "library_id", Json.num(c, "library_id", 0),
                "stream_using", stream("vod", c.get("id").getAsString()));
    }

    Object favorite(Req q) {
        State.Favorite f = q.session.account.favorites.get(content(q.var("id"), null).get("id").getAsString());
        if (f == null) throw Api.notFound("избранное");
        return obj("id", f.id, "priority", f.priority);
    }

    Object video(Req q) {
        return video(q.var("id"), q.session);
    }

    Object video(String vid, State.Session session) {
        JsonObject c = content(vid, session);
        String id = c.get("id").getAsString();
        List<Object> episodes = new ArrayList<>();
        for (JsonElement e : catalog.episodes(id)) {
            JsonObject ep = e.getAsJsonObject();
            State.Watch w = session == null ? null : session.account.history.get(Catalog.str(ep, "id"));
            episodes.add(obj("id", ep.get("id").getAsLong(), "name", Catalog.str(ep, "title"), "season", Json.num(ep, "season", 1),
                    "history", obj("seconds", w == null ? 0 : w.seconds)));
        }
        return obj("id", Long.parseLong(id), "name", Catalog.str(c, "title"), "title", Catalog.str(c, "title"),
                "description", Catalog.str(c, "description"), "age", Json.num(c, "age", 0), "channel_id", 0, "content", id,
                "destination", obj("id", id, "type", "content"), "images", c.get("images"), "episodes", episodes);
    }

    /**
     * filters/<row id>: a content row as a filter whose children are the age marks of its items
     * (id row * 100 + age, e.g. 3112 = row 31, 12+); filters/<child id>: that child, no children.
     */
    Object filter(Req q) {
        String id = q.var("id");
        long n = parseId(id);
        if (n >= 1000) {
            JsonObject row = row(String.valueOf(n / 100));
            if (!ages(row).contains((int) (n % 100))) throw Api.notFound("фильтр");
            return filter(n, (n % 100) + "+", "Подборка «" + Catalog.str(row, "title") + "», " + (n % 100) + "+", new Object[0]);
        }
        JsonObject row = row(id);
        List<Object> children = new ArrayList<>();
        for (int age : ages(row))
            children.add(filter(n * 100 + age, age + "+", Catalog.str(row, "title") + ", " + age + "+", new Object[0]));
        return filter(n, Catalog.str(row, "title"), "Подборка «" + Catalog.str(row, "title") + "»", children.toArray());
    }

    Map<String, Object> filter(long id, String title, String description, Object[] children) {
        return obj("id", id, "title", title, "name", title, "description", description, "image", Catalog.img("filters", id),
                "type", "video", "images", new Object[]{obj("src", Catalog.img("filters", id), "type", "16x9", "ar", "16x9")},
                "filters", children, "promo_standarts", new Object[0]);
    }

    static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw Api.notFound("фильтр");
        }
    }

    /** The age marks of a content row's items, in ascending order. */
    java.util.TreeSet<Integer> ages(JsonObject row) {
        java.util.TreeSet<Integer> ages = new java.util.TreeSet<>();
        for (JsonElement e : Catalog.arr(row, "items")) ages.add((int) Json.num(content(e.getAsString(), null), "age", 0));
        return ages;
    }

    /** filters/<id>/videos: the row's items as videos, only those of the child's age mark for a child filter. */
    Object filterVideos(Req q) {
        long n = parseId(q.var("id"));
        JsonObject row = row(String.valueOf(n >= 1000 ? n / 100 : n));
        List<Object> out = new ArrayList<>();
        for (JsonElement e : Catalog.arr(row, "items"))
            if (n < 1000 || Json.num(content(e.getAsString(), null), "age", 0) == n % 100)
                out.add(video(e.getAsString(), q.session));
        return out;
    }

    /** programs/<programme id>/schedules: the programme's broadcasts on its channel, a day back and a day ahead. */
    Object programSchedules(Req q) {
        long id = parseId(q.var("id")), n = id - Catalog.PROGRAM_BASE;
        JsonObject ch = n > 0 ? Catalog.find(catalog.channels, String.valueOf(n / 1000)) : null;
        if (ch == null) throw Api.notFound("передача");
        long now = System.currentTimeMillis() / 1000;
        List<Object> out = new ArrayList<>();
        for (Object o : catalog.schedule(ch, now - 86400, now + 86400))
            if (Long.valueOf(id).equals(((Map<?, ?>) ((Map<?, ?>) o).get("program")).get("id"))) out.add(o);
        return out;
    }

    /** external/video|program/<content id> and external/filter/<row id>: where a deep link leads. */
    Object external(Req q) {
        String id = q.var("id");
        if ("filter".equals(q.var("kind"))) {
            JsonObject row = row(id);
            for (JsonObject rs : jsonObjects(catalog.rowsets))
                if (Catalog.arr(rs, "rows").contains(row))
                    return obj("content_id", null, "row_id", id, "rowset_id", Catalog.str(rs, "id"));
        }
        return obj("content_id", content(id, null).get("id").getAsString(), "row_id", null, "rowset_id", null);
    }
}
