/*
 * Stand-in of the service's backend for runs and tests (not part of the app).
 * The catalogue, read from the JSON files of the data folder (invented names), and its rendering
 * into the shapes the app's models read: channels, EPG (computed around "now"), contents, packets.
 * URLs are written with "{base}", which the server replaces by the base of each request.
 */
package stubserver;

import static stubserver.Json.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Catalog {
    /** Ids of the contents made for EPG programmes: PROGRAM_BASE + channel * 1000 + programme index. */
    static final long PROGRAM_BASE = 900_000_000L;

    public final JsonObject network;
    public final JsonArray channels, categories, contents, rowsets, libraries, packets;

    public Catalog(Path dir) throws IOException {
        network = read(dir, "network.json").getAsJsonObject();
        channels = read(dir, "channels.json").getAsJsonArray();
        categories = read(dir, "categories.json").getAsJsonArray();
        contents = read(dir, "contents.json").getAsJsonArray();
        rowsets = read(dir, "rowsets.json").getAsJsonArray();
        libraries = read(dir, "libraries.json").getAsJsonArray();
        packets = read(dir, "packets.json").getAsJsonArray();
    }

    private static JsonElement read(Path dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    public static JsonObject find(JsonArray a, String id) {
        if (id == null) return null;
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && id.equals(o.get("id").getAsString())) return o;
        }
        return null;
    }

    static String str(JsonObject o, String key) { return Json.str(o, key, null); }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String img(String kind, Object id) { return "{base}images/" + kind + "/" + id + ".png"; }

    /** An ImageScale ({tv_x1, tv_x15, tv_x3, ...}) of one generated picture. */
    static Map<String, Object> scale(String url, int w, int h) {
        return obj("tv_x1", url, "tv_x15", url, "tv_x3", url, "tv_width_pt", w, "tv_height_pt", h,
                "mobile_x2", url, "mobile_x3", url, "mobile_width_pt", w, "mobile_height_pt", h);
    }

    // ---- channels ----

    public JsonObject channel(String id) { return find(channels, id); }

    static boolean paid(JsonObject ch) { return ch.has("paid") && ch.get("paid").getAsBoolean(); }

    /** ChannelList: {id, name, num, is_hd, archived_days, age, aspect_ratio, logo, cover}. */
    static Map<String, Object> channelList(JsonObject ch) {
        String id = ch.get("id").getAsString();
        return obj("id", ch.get("id").getAsLong(), "name", str(ch, "name"), "num", Json.num(ch, "num", 0),
                "is_hd", ch.has("is_hd") && ch.get("is_hd").getAsBoolean(), "archived_days", Json.num(ch, "archived_days", 0),
                "age", Json.num(ch, "age", 0), "aspect_ratio", "16:9", "logo", img("channels", id),
                "cover", obj("light_bg", img("channels", id + "-light"), "dark_bg", img("channels", id + "-dark"),
                        "bg", img("channels", id + "-bg"), "color_bg", "#202030"));
    }

    public List<Object> channelLists(String search) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : channels)
            if (matches(e.getAsJsonObject(), "name", search)) out.add(channelList(e.getAsJsonObject()));
        return out;
    }

    static boolean matches(JsonObject o, String key, String text) {
        return text == null || text.isEmpty() || String.valueOf(str(o, key)).toLowerCase().contains(text.toLowerCase());
    }

    /** CategoryList: {id, name, image, channels, is_all}. */
    public List<Object> categoryLists() {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : categories) {
            JsonObject c = e.getAsJsonObject();
            out.add(obj("id", c.get("id").getAsLong(), "name", str(c, "name"),
                    "image", scale(img("categories", c.get("id").getAsString()), 64, 64),
                    "channels", arr(c, "channels"), "is_all", c.has("is_all") && c.get("is_all").getAsBoolean()));
        }
        return out;
    }

    // ---- EPG ----

    /** The content of programme idx of a channel (what a ScheduleContent's "content" and contents/<id> show). */
    Map<String, Object> programContent(JsonObject ch, int idx) {
        long cid = ch.get("id").getAsLong();
        long id = PROGRAM_BASE + cid * 1000 + idx;
        String title = arr(ch, "programs").get(idx).getAsString(), name = str(ch, "name");
        return obj("id", String.valueOf(id), "title", title, "short", "Передача канала «" + name + "»",
                "description", "«" + title + "» — передача канала «" + name + "».", "content_type", "program",
                "age", Json.num(ch, "age", 0), "cover", cover("programs", String.valueOf(id)),
                "images", new Object[]{obj("src", img("programs", id), "type", "16x9", "ar", "16x9")});
    }

    /**
     * The EPG of a channel between start and end (unix seconds): programmes of a fixed length per
     * channel (30 or 60 min), aligned to it, titles taken in turn from the channel's list. Each item
     * carries the ScheduleContent keys (content) and the older Schedule keys (program, episode).
     * A programme is in the catch-up once it has begun (the one on air too) and within the archive.
     */
    public List<Object> schedule(JsonObject ch, long start, long end) {
        long now = System.currentTimeMillis() / 1000;
        long cid = ch.get("id").getAsLong();
        long len = cid % 3 == 0 ? 3600 : 1800;
        int n = arr(ch, "programs").size();
        long archive = Json.num(ch, "archived_days", 0) * 86400;
        end = Math.min(end, start + 8 * 86400);
        List<Object> out = new ArrayList<>();
        for (long t = Math.floorDiv(start, len) * len; t < end; t += len) {
            int idx = (int) Math.floorMod(t / len + cid, (long) n);
            Map<String, Object> content = programContent(ch, idx);
            out.add(obj("id", cid * 10_000_000_000L + t / 60, "channel_id", cid, "timestamp", t, "real_timestamp", t,
                    "duration", len, "age", content.get("age"),
                    "is_catchup_available", t <= now && now - t <= archive, "content", content,
                    "program", obj("id", Long.parseLong((String) content.get("id")), "name", content.get("title"),
                            "description", content.get("description"), "age", content.get("age"),
                            "images", content.get("images")),
                    "episode", null));
        }
        return out;
    }

    /** A programme's airings in the channel's archive (the EPG's catch-up ones), as catch-ups {id, channel_id, start_at, content}. */
    List<Object> catchUps(JsonObject ch, String contentId) {
        long now = System.currentTimeMillis() / 1000;
        List<Object> out = new ArrayList<>();
        for (Object o : schedule(ch, now - Json.num(ch, "archived_days", 0) * 86400, now + 1)) {
            Map<?, ?> s = (Map<?, ?>) o;
            if (Boolean.TRUE.equals(s.get("is_catchup_available")) && contentId.equals(((Map<?, ?>) s.get("content")).get("id")))
                out.add(obj("id", s.get("id"), "channel_id", s.get("channel_id"), "start_at", s.get("timestamp"), "content", s.get("content")));
        }
        return out;
    }

    // ---- contents ----

    static Map<String, Object> cover(String kind, String id) {
        String u = "{base}images/" + kind + "/" + id;
        return obj("16x9", u + "-16x9.png", "2x3", u + "-2x3.png", "bg", u + "-bg.png", "logo", u + "-logo.png");
    }

    /** A content of contents.json or of an EPG programme, in the Content shape; null if unknown. */
    public JsonObject content(String id) {
        JsonObject c = find(contents, id);
        if (c != null) {
            JsonObject o = c.deepCopy();
            String sid = str(c, "id");
            for (String k : new String[]{"countries", "genres"}) if (!o.has(k)) o.add(k, new JsonArray());
            o.add("cover", Json.tree(cover("contents", sid)));
            o.add("images", Json.tree(new Object[]{obj("src", img("contents", sid + "-16x9"), "type", "16x9", "ar", "16x9"),
                    obj("src", img("contents", sid + "-2x3"), "type", "2x3", "ar", "2x3")}));
            o.add("trailers", Json.tree(new Object[]{obj("id", sid, "title", "Трейлер")}));
            if ("episode".equals(str(c, "content_type"))) o.addProperty("series", Json.num(c, "episode", 0));
            if ("serial".equals(str(c, "content_type"))) {
                // its seasons: one per season number of its episodes, id <serial id><season as 2 digits>
                JsonArray seasons = new JsonArray();
                java.util.Set<Long> seen = new java.util.TreeSet<>();
                for (JsonElement e : contents)
                    if (sid.equals(str(e.getAsJsonObject(), "parent_id"))) seen.add(Json.num(e.getAsJsonObject(), "season", 1));
                for (long n : seen)
                    seasons.add(Json.tree(obj("id", String.format("%s%02d", sid, n), "content_type", "season", "season", n, "parent_id", sid)));
                o.add("contents", seasons);
            }
            return o;
        }
        try {
            long n = Long.parseLong(id) - PROGRAM_BASE;
            JsonObject ch = n > 0 ? channel(String.valueOf(n / 1000)) : null;
            if (ch == null || n % 1000 >= arr(ch, "programs").size()) return null;
            JsonObject o = Json.tree(programContent(ch, (int) (n % 1000))).getAsJsonObject();
            o.add("sources", Json.tree(obj("library_ids", new JsonArray(), "catchups", catchUps(ch, o.get("id").getAsString()))));
            return o;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public JsonArray episodes(String parentId) {
        JsonArray r = new JsonArray();
        for (JsonElement e : contents)
            if (parentId.equals(str(e.getAsJsonObject(), "parent_id"))) r.add(content(str(e.getAsJsonObject(), "id")));
        return r;
    }

    // ---- billing catalogue ----

    /** Packet: {id, name, short_description, description, price, period_human, base, design, available}. */
    static Map<String, Object> packet(JsonObject p) {
        String id = p.get("id").getAsString();
        return obj("id", id, "name", str(p, "name"), "short_description", str(p, "short_description"),
                "description", str(p, "description"), "price", p.get("price").getAsFloat(), "period_human", p.get("period_human"),
                "base", p.has("base") && p.get("base").getAsBoolean(),
                "design", obj("background_tv", img("packets", id + "-bg"), "small_background_tv", img("packets", id + "-bg-small"),
                        "logo", scale(img("packets", id + "-logo"), 120, 60), "mini_logo", scale(img("packets", id + "-mini"), 40, 20),
                        "corner_badge", null, "special_features", null),
                "available", new Object[0]);
    }

    /** [{id, type}]: the packets that would give access to a channel (none is ever bought). */
    public List<Object> packetsFor(long channelId) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : packets)
            if (arr(e.getAsJsonObject(), "channels").contains(Json.tree(channelId)))
                out.add(obj("id", e.getAsJsonObject().get("id").getAsLong(), "type", "packet"));
        return out;
    }
}
