/*
 * Stand-in of the service's backend for runs and tests (not part of the app).
 * In-memory state: accounts, SMS codes, tokens, devices, profiles, favourites, history,
 * payment transactions (never completed), promo keys, received metrics.
 * Nothing is written to disk; a restart starts empty.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class State {
    /** Devices one account may register; one more answers 409. */
    public static final int DEVICE_LIMIT = 5;

    public static class Profile {
        public String id, name;
        public long avatarId = 1;
        public boolean adult = true;
    }

    public static class Device {
        public String id, name, vendor, model, serial, version;
        public String applicationType = "android-tv", deviceType = "stb";
        public String createdAt, loginAt;
        public String profileId;
        public JsonObject parental = defaultParental();
    }

    public static class Favorite {
        public long id;
        public int priority;
    }

    public static class Watch {
        public long seconds;
        public String at;
    }

    public static class Account {
        public long id;
        public String phone, login, password, email, username;
        public boolean guest;
        public String parentalCode = "0000";
        /** The answer to the parental-control question (a device's parental_action); the question is asked until then. */
        public String parentalAction;
        public String timezone = "Europe/Moscow";
        public int timezoneOffset = 10800;
        public final List<Device> devices = new ArrayList<>();
        public final List<Profile> profiles = new ArrayList<>();
        /** Content (or channel) id -> favourite. */
        public final Map<String, Favorite> favorites = new LinkedHashMap<>();
        /** Content id -> what was watched, latest last. */
        public final Map<String, Watch> history = new LinkedHashMap<>();
        /** Packet ids the account has paid for: nothing in the server adds to it (billing is unpaid); only tests set it. */
        public final List<String> paidPackets = new ArrayList<>();
    }

    /** A payment started by the app; it never completes. */
    public static class Transaction {
        public String id, status, description;
        public long accountId;
    }

    public static class Session {
        public String token;
        public Account account;
        public Device device;
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    public final List<Account> accounts = new ArrayList<>();
    /** Version of the app package the server offers as an update (-Dstub.update=101); 0: no update. */
    public int updateVersion = Integer.getInteger("stub.update", 0);
    /** Packet ids each new account starts with as paid: empty, only a test fills it. */
    public final List<String> paidForNewAccounts = new ArrayList<>();
    public final Map<String, Session> tokens = new HashMap<>();
    /** Phone -> the SMS code last sent to it. */
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, Transaction> transactions = new HashMap<>();
    /** Promo keys the stand accepts (upper case) -> description; none of them buys anything. */
    public final Map<String, String> promoKeys = new LinkedHashMap<>();
    /** Everything sent to <base>metrics/..., oldest first. */
    public final List<Object> metrics = Collections.synchronizedList(new ArrayList<>());
    /** Host measurements the app reported (POST ping_hosts/<id>/results): {"id", "status", "time", "error"}, oldest first. */
    public final List<Map<String, String>> pings = Collections.synchronizedList(new ArrayList<>());
    /** While set, every media/... path (playlists and the clip) answers 503: a stream that fails. */
    public volatile boolean mediaFailing = false;
    /** The pre-roll of ads/vast.xml: "video" (ads/ad.mp4), "html" (the HTML creative ads/creative.html) or "broken" (ads/ad.mp4 answers 503). */
    public volatile String adKind = "video";

    /** The SMS code every phone gets (-Dstub.code=1234, for runs with keys); null: a random code each time. */
    public String fixedCode = System.getProperty("stub.code");
    /** Whether the platform resources carry the onboarding slides (-Dstub.fte=on). */
    public boolean fte = "on".equals(System.getProperty("stub.fte"));
    /** The provider's sign-in type (-Dstub.auth=login): "phone" (SMS code) or "login" (account number + its code). */
    public String authType = System.getProperty("stub.auth", "phone");
    /** Whether the provider lets a device in as a guest (-Dstub.guest=off: no). */
    public boolean allowGuest = !"off".equals(System.getProperty("stub.guest"));

    /** A phone account whose device slots are all taken (other boxes): signing in with it meets the device limit. */
    public static final String FULL_PHONE = "79990000005";
    /** An account entered by number and code (the sign-in type "login"); its number is typed in the phone field: 1002003040. */
    public static final String LOGIN = "71002003040", LOGIN_CODE = "2468";

    public State() {
        Account full = createAccount(FULL_PHONE, null, null, false);
        for (int i = 1; i <= DEVICE_LIMIT; i++) {
            Device d = new Device();
            d.serial = "stand-box-" + i;
            d.name = "Приставка " + i;
            d.vendor = "Стенд";
            d.model = "Box " + i;
            d.version = "28";
            addDevice(full, d);
        }
        createAccount(null, LOGIN, LOGIN_CODE, false);
        promoKeys.put("STAND30", "Промокод на 30 дней пакета «Кинотека». На стенде ничего не подключает.");
        promoKeys.put("WELCOME", "Приветственный промокод. На стенде ничего не подключает.");
    }

    static JsonObject defaultParental() {
        JsonObject p = new JsonObject();
        for (String k : new String[]{"channel", "program", "pay", "vod", "profile"}) p.addProperty(k, false);
        p.addProperty("duration", 0);
        return p;
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public synchronized String newToken(Account a, Device d) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        Session s = new Session();
        s.token = sb.toString();
        s.account = a;
        s.device = d;
        tokens.put(s.token, s);
        return s.token;
    }

    public synchronized Session session(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** A 4-digit code for the phone; only the last one is accepted. */
    public synchronized String newCode(String phone) {
        String code = fixedCode != null ? fixedCode : String.format("%04d", 1000 + random.nextInt(9000));
        codes.put(phone, code);
        return code;
    }

    public synchronized Account byPhone(String phone) {
        for (Account a : accounts) if (phone != null && phone.equals(a.phone)) return a;
        return null;
    }

    public synchronized Account byLogin(String login) {
        for (Account a : accounts) if (login != null && login.equals(a.login)) return a;
        return null;
    }

    public synchronized Account createAccount(String phone, String login, String password, boolean guest) {
        Account a = new Account();
        a.id = nextId();
        a.phone = phone;
        a.login = login;
        a.password = password;
        a.guest = guest;
        a.username = guest ? "Гость" : (phone != null ? phone : login);
        Profile p = new Profile();
        p.id = String.valueOf(nextId());
        p.name = guest ? "Гость" : "Основной";
        a.profiles.add(p);
        a.paidPackets.addAll(paidForNewAccounts);
        accounts.add(a);
        return a;
    }

    /** Registers the device (the same serial gets its old record back); null when the limit is reached. */
    public synchronized Device addDevice(Account a, Device d) {
        for (Device old : a.devices)
            if (d.serial != null && d.serial.equals(old.serial)) return old;
        if (a.devices.size() >= DEVICE_LIMIT) return null;
        d.id = String.valueOf(nextId());
        d.createdAt = d.loginAt = Json.isoNow();
        a.devices.add(d);
        return d;
    }

    public synchronized Device device(Account a, String id) {
        for (Device d : a.devices) if (d.id.equals(id)) return d;
        return null;
    }

    /** The account that owns a device id, or null. */
    public synchronized Account deviceOwner(String deviceId) {
        for (Account a : accounts)
            for (Device d : a.devices)
                if (d.id.equals(deviceId)) return a;
        return null;
    }

    public synchronized Transaction newTransaction(Account a, String status, String description) {
        Transaction t = new Transaction();
        t.id = String.valueOf(nextId());
        t.accountId = a.id;
        t.status = status;
        t.description = description;
        transactions.put(t.id, t);
        return t;
    }
}
