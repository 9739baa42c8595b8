/*
 * Stand-in of the service's backend for runs and tests (not part of the app).
 * The account side of the API under /v2/: network, sign-in, the user, devices, profiles, favourites,
 * billing (always unpaid), promo keys and the small platform lists. The catalogue side is CatalogApi.
 */
package stubserver;

import static stubserver.Json.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.Router.ApiError;
import stubserver.Router.Req;
import stubserver.Router.Resp;
import stubserver.State.Account;
import stubserver.State.Device;
import stubserver.State.Profile;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Api {
    /**
     * The shared mutable store that every handler reads and changes: accounts, tokens, codes,
     * transactions, pings, promo keys and switches such as authType, fte and updateVersion.
     * deleteDevice locks on it when it removes tokens.
     */
    private final State state;
    /**
     * Read here for the network document, the packet list, channel and content lookups, and
     * Catalog's static helpers (find, packet, str, scale).
     */
    private final Catalog catalog;

    Api(State state, Catalog catalog) {
        this.state = state;
        this.catalog = catalog;
    }

    /**
     * Binds each method and path under /v2/ to a handler. Paths are relative, and a {name} segment
     * is read back with q.var. Handlers added with on read q.session; handlers added with open
     * never do. A handler returns a body (obj maps, JsonObject, lists, arrays), a Resp with its
     * own status, or a Router.Raw with a content type and bytes. A failure is thrown as ApiError
     * with status, code and message.
     */
    void register(Router r) {
        r.open("GET", "network", q -> network());
        // sign-in
        r.open("POST", "auth/otps", this::otps);
        r.open("POST", "auth/login", this::login);
        // Automatic sign-in is always refused with 403, whatever the request holds.
        r.open("POST", "auth/auto", q -> {
            throw new ApiError(403, "permission_denied", "Автоматический вход в этой сети недоступен");
        });
        r.open("POST", "auth/device", this::authDevice);
        r.open("POST", "users", this::createUser);
        // the user
        r.on("GET", "users/self", q -> user(q.session.account));
        r.on("PATCH", "users/self", this::patchUser);
        // Reports success, but nothing is sent and nothing in the state changes.
        r.on("POST", "users/self/parental_code/send", q -> obj("result", true, "type", "sms",
                "title", "Код отправлен", "message", "Код родительского контроля отправлен в SMS"));
        r.on("POST", "users/self/favorites", this::addFavorite);
        r.on("DELETE", "users/self/favorites/{id}", this::deleteFavorite);
        r.on("POST", "users/self/history", this::history);
        // devices
        r.on("GET", "users/self/devices", q -> list(q.session.account.devices, this::device));
        r.on("POST", "users/self/devices", this::addDevice);
        // The inner device(q) resolves the id to the session account's device or throws 404. The
        // outer device(Device) renders it.
        r.on("GET", "users/self/devices/{id}", q -> device(device(q)));
        r.on("PATCH", "users/self/devices/{id}", this::patchDevice);
        r.on("DELETE", "users/self/devices/{id}", this::deleteDevice);
        // profiles
        r.on("GET", "users/self/profiles", q -> list(q.session.account.profiles, p -> profile(q.session, p)));
        r.on("POST", "users/self/profiles", this::createProfile);
        r.on("POST", "users/self/profiles/{id}/select", this::selectProfile);
        r.on("PATCH", "users/self/profiles/{id}", this::patchProfile);
        r.on("DELETE", "users/self/profiles/{id}", this::deleteProfile);
        r.open("GET", "avatars", q -> avatars());
        // Splits the eight avatars into two categories of four, subList(0, 4) and subList(4, 8).
        // This relies on avatars() giving at least eight entries; with fewer, subList throws.
        r.open("GET", "avatar_categories", q -> new Object[]{
                obj("id", 1, "title", "Животные", "avatars", avatars().subList(0, 4)),
                obj("id", 2, "title", "Разное", "avatars", avatars().subList(4, 8))});
        // billing: nothing is ever bought
        r.on("GET", "users/self/subscriptions", q -> subscriptions(q.session.account));
        // Both purchase routes always end in 402. The GET routes only list what could be bought.
        r.on("POST", "users/self/subscriptions", q -> { throw noMoney(); });
        r.on("GET", "users/self/purchases", q -> purchases());
        r.on("POST", "users/self/purchases", q -> { throw noMoney(); });
        r.on("POST", "users/self/purchases_offer", this::offer);
        r.on("POST", "users/self/purchases_offer/transaction", this::offerTransaction);
        r.on("GET", "users/self/balance", q -> obj("balance", 0f));
        r.on("GET", "users/self/accounts/{account}/payforms", q -> payForms());
        r.on("POST", "users/self/accounts/{account}/payinfo", this::payInfo);
        r.on("GET", "users/self/transactions/{id}", q -> transaction(q));
        // the app loads the QR image as a plain picture, without the token
        r.open("GET", "users/self/transactions/{id}/qrcode", q -> {
            // The route is open, so there is no session to check ownership against. It only checks
            // that the transaction id exists, then draws a 300×300 PNG from the request path.
            if (!state.transactions.containsKey(q.var("id"))) throw notFound("платёж");
            return new Router.Raw("image/png", Media.png(q.path, 300, 300));
        });
        r.on("GET", "users/self/promo_keys/{key}", q -> promo(q, true));
        r.on("POST", "users/self/promo_keys", q -> promo(q, false));
        // self-update: the offered package (a few bytes standing for an APK) and its md5
        r.open("GET", "appmanager/apps/{app}/current", q -> {
            // An updateVersion of zero or less means there is no update (404). Otherwise id and
            // version both carry updateVersion. The md5 is taken over the same bytes that
            // package.apk serves, so the two match as long as updateVersion does not change
            // between the requests.
            if (state.updateVersion <= 0) throw notFound("обновление");
            return obj("id", state.updateVersion, "status", "active", "version", state.updateVersion,
                    "file", "{base}v2/appmanager/apps/" + q.var("app") + "/package.apk", "md5", md5(updatePackage()));
        });
        // Serves the bytes from updatePackage() for any {app}, under the Android package MIME
        // type.
        r.open("GET", "appmanager/apps/{app}/package.apk", q -> new Router.Raw("application/vnd.android.package-archive", updatePackage()));
        // platform
        r.open("GET", "configuration", q -> obj("catchup_blackout_mattress_url", "{base}images/blackout/mattress.png",
                "catchup_blackout_mattress_screenshot_url", "{base}images/blackout/screenshot.png",
                "catchup_blackout_safe_area", 0, "push_on_display_time", 15, "transaction_timeout", 30,
                "can_choose_timezone", true, "min_search_chars", 2,
                "parental_duration", new Object[]{obj("name", "15 минут", "duration", 900),
                        obj("name", "1 час", "duration", 3600), obj("name", "До выключения", "duration", 0)}));
        // The onboarding slides come from fte(), so turning state.fte off empties hotfix_fte here.
        r.open("GET", "resources", q -> obj("overlays", obj(), "hotfix_fte", fte(),
                "purchase_status", obj("in_progress", "Платёж обрабатывается", "error", "Платёж не прошёл")));
        r.open("GET", "ab_tests", q -> new JsonArray());
        // ads: one pre-roll (VAST from ads/vast.xml) at most every 10 minutes
        r.open("GET", "ad_links", q -> obj("period", 600, "max_advertising", 0, "allow_disable", false,
                "pre_roll", new Object[]{obj("url", "{base}ads/vast.xml?channel={channel_id}&r={random}")}));
        // The only ping host points back at this server's own network route, so a ping measures
        // the stand itself.
        r.open("GET", "ping_hosts", q -> obj("result", new Object[]{obj("id", 1, "host", "stand", "url", "{base}v2/network")}));
        r.open("POST", "ping_hosts/{id}/results", q -> {
            Map<String, String> ping = new HashMap<>();
            ping.put("id", q.var("id"));
            // Every result is kept as strings, and a missing status, time or error is stored as an
            // empty string.
            for (String k : new String[]{"status", "time", "error"}) ping.put(k, q.field(k, ""));
            state.pings.add(ping);
            return obj("result", true);
        });
        r.open("POST", "search/found", q -> obj("result", true));
    }

    // ---- helpers ----

    interface Render<T> { Object of(T t); }

    /**
     * Renders the items in their list order. An empty list gives an empty list.
     */
    static <T> List<Object> list(List<T> items, Render<T> r) {
        List<Object> out = new ArrayList<>();
        for (T t : items) out.add(r.of(t));
        return out;
    }

    static ApiError notFound(String what) {
        return new ApiError(404, "not_found", "Не найдено: " + what);
    }

    static ApiError noMoney() {
        return new ApiError(402, "insufficient_funds", "Недостаточно средств. Оплата на стенде недоступна");
    }

    /**
     * Keeps only the digits. Ten digits get a leading 7, and eleven digits starting with 8 have
     * the 8 replaced by 7; anything else is returned as is, and null gives "". Example: "8 (912)
     * 345-67-89" → "89123456789" → "79123456789", and "912 345 67 89" → "79123456789".
     */
    static String normPhone(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() == 10 ? "7" + d : d.length() == 11 && d.startsWith("8") ? "7" + d.substring(1) : d;
    }

    /** The provider with the sign-in type and the guest switch of the state. */
    JsonObject provider() {
        // deepCopy keeps catalog.network unchanged, so the state's auth_type and is_allow_guest
        // never leak into the shared catalogue object.
        JsonObject p = catalog.network.getAsJsonObject("provider").deepCopy();
        p.addProperty("auth_type", state.authType);
        p.addProperty("is_allow_guest", state.allowGuest);
        return p;
    }

    /** The onboarding slides (key order), when the state has them on. */
    Object fte() {
        // With the switch off, hotfix_fte is an empty object rather than null.
        if (!state.fte) return obj();
        return obj("1", obj("image", "{base}images/fte/1.png?w=1280&h=720"), "2", obj("image", "{base}images/fte/2.png?w=1280&h=720"),
                "3", obj("image", "{base}images/fte/3.png?w=1280&h=720"));
    }

    // ---- network and sign-in ----

    Object network() {
        // Copies the network document and swaps in the state-dependent provider. It adds the
        // server time in whole seconds, e.g. 1700000000123 ms → 1700000000.
        JsonObject n = catalog.network.deepCopy();
        n.add("provider", provider());
        n.addProperty("timestamp", System.currentTimeMillis() / 1000);
        return n;
    }

    Object otps(Req q) {
        // After normalising, fewer than 11 digits is a format error. A 10-digit number passes,
        // because normPhone has already made it 11.
        String phone = normPhone(q.field("phone", null));
        if (phone.length() < 11) throw new ApiError(400, "invalid_format", "Неверный формат номера телефона");
        String code = state.newCode(phone);
        // No SMS is sent. The code printed here, on the server's standard output, is the way to
        // learn it.
        System.out.println("stub: SMS code for " + phone + ": " + code);
        return obj("result", true, "type", "sms", "title", "Код отправлен", "message", "Код отправлен в SMS на номер +" + phone);
    }

    /** {login, code}: the phone and its SMS code (a new phone gets an account); {login, password}: an account with a password. */
    Object login(Req q) {
        String login = q.field("login", null);
        Account a;
        // The order of the branches matters. A code sent with a login that names a non-guest
        // account is checked against that account's password. Any other code is taken as an SMS
        // code for a phone. A body without a code is a password sign-in.
        if (q.body.has("code") && state.byLogin(login) != null && !state.byLogin(login).guest) {
            // an account number and its code (sign-in type "login")
            a = state.byLogin(login);
            if (!q.field("code", "").equals(a.password))
                throw new ApiError(401, "invalid_code", "Неверный код. Проверьте номер и код и попробуйте ещё раз");
        } else if (q.body.has("code")) {
            String phone = normPhone(login);
            if (!q.field("code", "").equals(state.codes.get(phone)))
                throw new ApiError(401, "invalid_code", "Неверный код из SMS. Проверьте код и попробуйте ещё раз");
            // A used code is removed only after it matches, so it cannot be used twice. A wrong
            // attempt leaves it in place.
            state.codes.remove(phone);
            a = state.byPhone(phone);
            // An unknown phone gets a new non-guest account with no login and no password.
            if (a == null) a = state.createAccount(phone, null, null, false);
        } else {
            a = state.byLogin(login);
            // Accounts without a password, such as those created by phone, can never pass this
            // branch.
            if (a == null || a.password == null || !a.password.equals(q.field("password", "")))
                throw new ApiError(401, "invalid_credentials", "Неверный логин или пароль");
        }
        // The token carries no device, so profile() later marks no profile as current for this
        // session.
        return obj("access_token", state.newToken(a, null));
    }

    Object authDevice(Req q) {
        String id = q.field("device_id", "");
        // The device id is looked up through state.deviceOwner across all accounts, not the
        // caller's. The token issued below is bound to that device.
        Account a = state.deviceOwner(id);
        if (a == null) throw new ApiError(404, "device_not_found", "Устройство не найдено");
        Device d = state.device(a, id);
        d.loginAt = Json.isoNow();
        return obj("access_token", state.newToken(a, d), "device", device(d));
    }

    /** {login, password}: a guest account; {phone}: an account by phone. */
    Object createUser(Req q) {
        // When both login and phone are given, login wins. A login that exists gives 409 and a new
        // one makes a guest account. For a phone, an existing account is returned, still with 201.
        String login = q.field("login", null), phone = q.field("phone", null);
        Account a;
        if (login != null) {
            if (state.byLogin(login) != null) throw new ApiError(409, "user_exists", "Пользователь уже существует");
            a = state.createAccount(null, login, q.field("password", ""), true);
        } else if (phone != null) {
            a = state.byPhone(normPhone(phone));
            if (a == null) a = state.createAccount(normPhone(phone), null, null, false);
        } else throw new ApiError(400, "invalid_format", "Нужен логин или телефон");
        return new Resp(201, user(a));
    }

    // ---- user ----

    Object user(Account a) {
        Map<String, Object> support = obj("url", "{base}texts/support.txt", "email", "help@example.invalid", "phone", "8 800 000-00-00");
        // parental_status follows parentalCode: null gives "notset". parental_dialog becomes null
        // once the account has a parentalAction, which patchDevice sets.
        return obj("id", a.id, "username", a.username, "phone", a.phone, "email", a.email, "is_guest", a.guest,
                "provider", provider(),
                "accounts", new Object[]{obj("id", String.valueOf(a.id), "balance", 0f)}, "cards", new Object[0],
                "debt", obj("time", 0, "sum", 0f), "parental_code", a.parentalCode,
                "parental_status", a.parentalCode == null ? "notset" : "set",
                "parental_dialog", a.parentalAction != null ? null : obj("title", "Родительский контроль", "message", "Введите код родительского контроля. "
                        + "Забыли код? Поддержка: " + support.get("phone"), "icon", Catalog.scale("{base}images/icons/lock.png", 48, 48),
                        "buttons", new Object[]{obj("id", 1, "label", "Ввести код", "set_code", true, "action", "enter"),
                                obj("id", 2, "label", "Отправить код в SMS", "set_code", false, "action", "send")}),
                "timezone", a.timezone, "timezone_utcoffset", a.timezoneOffset);
    }

    Object patchUser(Req q) {
        // Fields are applied one by one, only when present in the body. A field that fails
        // validation stops the request, but changes made before it stay applied.
        Account a = q.session.account;
        if (q.body.has("phone")) a.phone = normPhone(q.field("phone", ""));
        if (q.body.has("parental_code")) {
            String code = q.field("parental_code", "");
            // Exactly four digits: "0420" passes, while "420" and "04200" give 400.
            if (!code.matches("\\d{4}")) throw new ApiError(400, "invalid_format", "Код должен состоять из 4 цифр");
            a.parentalCode = code;
        }
        if (q.body.has("timezone")) {
            try {
                // ZoneId.of throws a DateTimeException, which is a RuntimeException, for an
                // unknown id, and that maps to 400. The offset is taken for the current instant,
                // so e.g. "Europe/Moscow" gives 10800 seconds.
                ZoneId z = ZoneId.of(q.field("timezone", ""));
                a.timezone = z.getId();
                a.timezoneOffset = z.getRules().getOffset(Instant.now()).getTotalSeconds();
            } catch (RuntimeException e) {
                throw new ApiError(400, "invalid_format", "Неизвестный часовой пояс");
            }
        }
        return user(a);
    }

    Object addFavorite(Req q) {
        String id = q.field("content_id", null);
        // && binds tighter than ||, so this is 404 when the id is missing, or when it names
        // neither a content item nor a channel.
        if (id == null || catalog.content(id) == null && catalog.channel(id) == null) throw notFound("контент");
        Map<String, State.Favorite> f = q.session.account.favorites;
        State.Favorite fav = f.get(id);
        if (fav == null) {
            fav = new State.Favorite();
            fav.id = state.nextId();
            // A new favourite's priority is the number of favourites plus one: with two already
            // saved, it gets 3. Adding an existing one returns it unchanged, still with 201.
            fav.priority = f.size() + 1;
            f.put(id, fav);
        }
        return new Resp(201, obj("id", fav.id, "priority", fav.priority));
    }

    Object deleteFavorite(Req q) {
        // The path id is the favourite's own id, not the content id. removeIf on the values view
        // also removes the map entry.
        if (!q.session.account.favorites.values().removeIf(f -> String.valueOf(f.id).equals(q.var("id"))))
            throw notFound("избранное");
        return new Resp(204, null);
    }

    Object history(Req q) {
        String id = q.field("content_id", "");
        if (catalog.content(id) == null) throw notFound("контент");
        State.Watch w = new State.Watch();
        // seconds defaults to 0 when absent from the body.
        w.seconds = Json.num(q.body, "seconds", 0);
        w.at = Json.isoNow();
        // Removing before putting matters when the map keeps insertion order: the content then
        // moves to the end, so the latest watch comes last.
        q.session.account.history.remove(id);
        q.session.account.history.put(id, w);
        return obj("result", true);
    }

    // ---- devices ----

    Object device(Device d) {
        return obj("id", d.id, "name", d.name, "vendor", d.vendor, "version", d.version, "serial", d.serial,
                "model", d.model, "application_type", d.applicationType, "device_type", d.deviceType,
                "created_at", d.createdAt, "login_at", d.loginAt, "store_source", "",
                "profile_id", d.profileId, "profile", d.profileId == null ? null : obj("id", d.profileId),
                "parental_settings", d.parental);
    }

    Device device(Req q) {
        Device d = state.device(q.session.account, q.var("id"));
        if (d == null) throw notFound("устройство");
        return d;
    }

    Object addDevice(Req q) {
        Device d = new Device();
        d.serial = q.field("serial", null);
        // name defaults to "Телевизор". applicationType and deviceType fall back to the values a
        // new Device already has.
        d.name = q.field("name", "Телевизор");
        d.vendor = q.field("vendor", null);
        d.model = q.field("model", null);
        d.version = q.field("version", null);
        d.applicationType = q.field("application_type", d.applicationType);
        d.deviceType = q.field("device_type", d.deviceType);
        Device saved = state.addDevice(q.session.account, d);
        // A null from addDevice is reported as reaching DEVICE_LIMIT.
        if (saved == null) throw new ApiError(409, "device_limit", "Достигнуто наибольшее число устройств ("
                + State.DEVICE_LIMIT + "). Удалите одно из них");
        // A returned device other than d is one already stored, and gets 200; a newly stored d
        // gets 201.
        return new Resp(saved == d ? 201 : 200, device(saved));
    }

    Object patchDevice(Req q) {
        Device d = device(q);
        if (q.body.has("profile_id")) {
            String p = q.field("profile_id", null);
            // A non-null profile_id must name one of the account's profiles; profile() throws 404
            // otherwise. A null profile_id unassigns the profile.
            if (p != null) profile(q.session.account, p);
            d.profileId = p;
        }
        // Stored on the account, not the device. It hides parental_dialog in user().
        if (q.body.has("parental_action")) q.session.account.parentalAction = q.field("parental_action", null);
        JsonElement p = q.body.get("parental_settings");
        if (p != null && p.isJsonObject())
            for (Map.Entry<String, JsonElement> e : p.getAsJsonObject().entrySet())
                if (d.parental.has(e.getKey())) d.parental.add(e.getKey(), e.getValue());
        return device(d);
    }

    Object deleteDevice(Req q) {
        Device d = device(q);
        // The device leaves the account, and every token bound to it is dropped, so its sessions
        // stop working. The removed device is still rendered in the reply.
        q.session.account.devices.remove(d);
        synchronized (state) {
            state.tokens.values().removeIf(s -> s.device == d);
        }
        return device(d);
    }

    // ---- profiles ----

    Object profile(State.Session s, Profile p) {
        // A profile is current only when the session is bound to a device whose profileId matches.
        // Tokens from login have no device, so they never see a current profile.
        boolean current = s.device != null && p.id.equals(s.device.profileId);
        return obj("id", p.id, "name", p.name, "icon", "{base}images/avatars/" + p.avatarId + ".png",
                "profile", obj("id", p.adult ? 1 : 2, "role", p.adult ? "adult" : "child", "name", p.adult ? "Взрослый" : "Детский"),
                "channel_id", null, "is_current", current);
    }

    Profile profile(Account a, String id) {
        for (Profile p : a.profiles) if (p.id.equals(id)) return p;
        // Reached when no profile of the account has the id.
        throw notFound("профиль");
    }

    List<Object> avatars() {
        List<Object> out = new ArrayList<>();
        // Ids 1 to 8, each with a matching image path.
        for (int i = 1; i <= 8; i++) out.add(obj("id", i, "src", "{base}images/avatars/" + i + ".png"));
        return out;
    }

    Object createProfile(Req q) {
        Account a = q.session.account;
        // At most five profiles: the sixth create gives 403.
        if (a.profiles.size() >= 5) throw new ApiError(403, "permission_denied", "Можно создать не больше 5 профилей");
        Profile p = new Profile();
        p.id = String.valueOf(state.nextId());
        // Two body shapes. With profile_type_id, 2 makes a child profile, any other value an adult
        // one, and the name follows the type. Otherwise name, avatar_id and is_adult are read, and
        // only the string "false" makes the profile a child one.
        if (q.body.has("profile_type_id")) {
            p.adult = Json.num(q.body, "profile_type_id", 1) != 2;
            p.name = p.adult ? "Взрослый" : "Детский";
        } else {
            p.name = q.field("name", "Профиль");
            p.avatarId = Json.num(q.body, "avatar_id", 1);
            p.adult = !"false".equals(q.field("is_adult", "true"));
        }
        a.profiles.add(p);
        return new Resp(201, profile(q.session, p));
    }

    Object selectProfile(Req q) {
        Profile p = profile(q.session.account, q.var("id"));
        // Without a device on the session, nothing changes and the profile is only rendered back.
        if (q.session.device != null) q.session.device.profileId = p.id;
        return profile(q.session, p);
    }

    Object patchProfile(Req q) {
        Profile p = profile(q.session.account, q.var("id"));
        // Fields missing from the body keep their current values. is_adult must be a JSON boolean
        // for getAsBoolean.
        p.name = q.field("name", p.name);
        p.avatarId = Json.num(q.body, "avatar_id", p.avatarId);
        if (q.body.has("is_adult")) p.adult = q.body.get("is_adult").getAsBoolean();
        return profile(q.session, p);
    }

    Object deleteProfile(Req q) {
        Account a = q.session.account;
        Profile p = profile(a, q.var("id"));
        // The profile is looked up first, so an unknown id gives 404 before the last-profile check
        // gives 403.
        if (a.profiles.size() == 1) throw new ApiError(403, "permission_denied", "Нельзя удалить последний профиль");
        a.profiles.remove(p);
        // Devices showing the deleted profile are left with none.
        for (Device d : a.devices) if (p.id.equals(d.profileId)) d.profileId = null;
        return new Resp(204, null);
    }

    // ---- billing (unpaid) ----

    byte[] updatePackage() {
        // The bytes depend only on updateVersion, so the md5 from the current route stays valid
        // while that version holds.
        return ("stand-in update package, version " + state.updateVersion).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, giving 32 characters for the 16-byte digest.
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The subscriptions of the account: empty unless a test has set packets paid. */
    Object subscriptions(Account a) {
        List<Object> out = new ArrayList<>();
        // Paid packet ids not found in the catalogue are skipped. end_at is one month from now,
        // without fractions of a second.
        for (String id : a.paidPackets) {
            JsonObject p = Catalog.find(catalog.packets, id);
            if (p != null)
                out.add(obj("id", id, "packet", Catalog.packet(p), "end_at", java.time.OffsetDateTime.now().plusMonths(1).withNano(0).toString(),
                        "description", Catalog.str(p, "short_description"), "renew", false, "is_paused", false));
        }
        return out;
    }

    /** The packets as purchases the user could make: none is active. */
    Object purchases() {
        List<Object> out = new ArrayList<>();
        // Every catalogue packet is offered with the single action "buy", and no subscription or
        // user purchase. Each packet needs id and price, which are read directly.
        for (JsonElement e : catalog.packets) {
            JsonObject p = e.getAsJsonObject();
            Map<String, Object> o = Catalog.packet(p);
            Object type = obj("id", p.get("id").getAsString(), "amount", p.get("price").getAsFloat(), "period_human", p.get("period_human"));
            o.putAll(obj("total_price", p.get("price").getAsFloat(), "trial_amount", 0f, "trial_period", null,
                    "agreement", "{base}texts/terms.txt", "actions", new Object[]{"buy"}, "subscription", null, "user_purchase", null,
                    "purchase_periods", new Object[]{obj("id", p.get("id").getAsString(), "name", "Месяц", "purchase_types", new Object[]{type})}));
            out.add(o);
        }
        return out;
    }

    Object offer(Req q) {
        // The purchase type id defaults to "1" and is looked up as a packet id. An unknown one
        // gives 404.
        String typeId = q.field("purchase_type_id", "1");
        JsonObject p = Catalog.find(catalog.packets, typeId);
        if (p == null) throw notFound("предложение");
        return obj("offer_id", state.nextId(), "offer_status", "active",
                "purchases", new Object[]{obj("id", typeId, "title", Catalog.str(p, "name"), "short", Catalog.str(p, "short_description"),
                        "description", Catalog.str(p, "description"), "amount", p.get("price").getAsFloat(),
                        "is_have_money_on_balance", false, "is_have_trial", false, "ptype", "subscription",
                        "period", p.get("period_human"), "next_payment", obj("next_pay_at",
                                Instant.now().plus(30, java.time.temporal.ChronoUnit.DAYS).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString(),
                                "amount", p.get("price").getAsFloat()))},
                "paysystems", new Object[]{
                        obj("name", "sbp", "title", "Оплата по QR-коду", "description", "Отсканируйте код камерой телефона",
                                "purchase_type_id", typeId, "payform_shortname", "qrcode", "data", obj(), "is_saved_card", false),
                        obj("name", "card", "title", "Банковская карта", "description", "Оплата картой по ссылке",
                                "purchase_type_id", typeId, "payform_shortname", "short_url", "data", obj(), "is_saved_card", false),
                        obj("name", "mobile", "title", "С баланса телефона", "description", "Оплата со счёта мобильного телефона",
                                "purchase_type_id", typeId, "payform_shortname", "phone", "data", obj(), "is_saved_card", false)});
    }

    Object offerTransaction(Req q) {
        // Each call opens a new in-progress transaction. invoice_id parses its id with
        // Long.parseLong, so transaction ids must be numeric.
        State.Transaction t = state.newTransaction(q.session.account, "in_progress", "Ожидаем оплату");
        Map<String, Object> tr = obj("transaction_id", t.id, "status_description", t.description, "full_url", "{base}texts/payment.txt",
                "qrcode_ur", "/users/self/transactions/" + t.id + "/qrcode", "invoice_id", Long.parseLong(t.id));
        // The fields are copied into a separate map before the nested "transaction" entry is
        // added, so the reply holds them twice without the map containing itself.
        Map<String, Object> o = new java.util.LinkedHashMap<>(tr);
        o.put("transaction", tr);
        return o;
    }

    Object payForms() {
        return new Object[]{
                obj("id", 1, "title", "Банковская карта", "description", "Оплата картой", "how_to_use", "Откройте ссылку и введите данные карты",
                        "how_to_use_packet", "Оплатите пакет картой", "is_active", true, "type", "card", "need_phone", false,
                        "shortname", "card", "payforms", new Object[0]),
                obj("id", 2, "title", "Оплата по QR-коду", "description", "Отсканируйте код телефоном", "how_to_use", "Наведите камеру на QR-код",
                        "how_to_use_packet", "Оплатите пакет по QR-коду", "is_active", true, "type", "qrcode", "need_phone", false,
                        "shortname", "qrcode", "payforms", new Object[0])};
    }

    /** A payment never completes: with a saved card it fails, otherwise it waits forever. */
    Object payInfo(Req q) {
        // The presence of card_id alone decides the outcome: with it the transaction is created
        // failed, without it in progress.
        boolean card = q.body.has("card_id");
        State.Transaction t = card ? state.newTransaction(q.session.account, "error", "Оплата на стенде недоступна")
                : state.newTransaction(q.session.account, "in_progress", "Ожидаем оплату");
        return obj("url", "{base}texts/payment.txt", "full_url", "{base}texts/payment.txt", "status", t.status, "balance", 0f,
                "transaction", obj("id", t.id, "status", t.status, "status_description", t.description));
    }

    Object transaction(Req q) {
        State.Transaction t = state.transactions.get(q.var("id"));
        // Another account's transaction gives the same 404 as a missing one.
        if (t == null || t.accountId != q.session.account.id) throw notFound("платёж");
        return obj("id", t.id, "status", t.status, "status_description", t.description);
    }

    Object promo(Req q, boolean check) {
        if (q.session.account.guest)
            throw new ApiError(403, "Promo_key_for_guest_not_allowed", "Промокод могут ввести только зарегистрированные пользователи");
        // check reads the key from the path (GET); otherwise it is read from the body (POST). It
        // is trimmed and upper-cased before lookup, e.g. " abc1 " → "ABC1".
        String key = (check ? q.var("key") : q.field("key", "")).trim().toUpperCase();
        String description = state.promoKeys.get(key);
        if (description == null) throw new ApiError(404, "invalid_promo_key", "Промокод не найден");
        // The id is the key's 1-based position in the keySet order. It is stable only as long as
        // the map's iteration order is.
        Object promoKey = obj("id", state.promoKeys.keySet().stream().toList().indexOf(key) + 1, "key", key);
        return check ? obj("check", true, "is_need_confirm", true, "description", description, "promo_key", promoKey)
                : obj("description", description, "promo_key", promoKey);
    }
}
