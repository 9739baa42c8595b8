/*
 * Keeps the signed-in user, the network settings and the saved cards as static state, and wraps
 * the account REST calls that read or change them. Requests go through DataSource call, post,
 * patch or delete with a Parser subclass. The Parser turns the body into a model with Gson,
 * reports parse failures as code -1, and hands the result to onData. self and patchSelf write
 * Users.user and Users.cards, network writes Users.network, and subscriptions writes the cache
 * behind getUserState. The static helpers check these fields for null and fall back to defaults
 * while the loads are pending; language choices are kept as string preferences through GlobalVar.
 */
package ag.a24h.api;

import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.widget.ParentalDialogue;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The current user (users/self), the network settings (network) and the account/payment helpers.
 * Users.user and Users.network are the app-wide cached copies; every loader below refreshes them.
 */
public class Users extends DataObject {
    /**
     * Tag for the log lines written by renew.
     */
    private final static String TAG = Users.class.getSimpleName();

    /** The signed-in user, null until users/self has answered. */
    public static Users user = null;
    /** The network settings, null until network has answered. */
    public static Network network = null;
    /** The saved bank cards of the user (from users/self). */
    public static Card[] cards = null;

    /** Guest registration is allowed until the server refuses it (403 on login). */
    private static boolean globalAllowGuest = true;
    /** Last loaded subscriptions, used for the metrics user state. */
    private static Subscription[] lastSubscriptions = null;

    /**
     * Also returned by getId and shown as "#id" for guests in accountName.
     */
    @SerializedName("id")
    public long id;
    @SerializedName("username")
    public String username;
    @SerializedName("phone")
    public String phone;
    @SerializedName("email")
    public String email;
    @SerializedName("is_guest")
    public boolean is_guest;
    /**
     * setUser copies this into Provider's current value when none is set yet.
     */
    @SerializedName("provider")
    public Provider provider;
    @SerializedName("accounts")
    public Account[] accounts;
    /**
     * setUser copies this array into the static cards field, which cardCount reads.
     */
    @SerializedName("cards")
    public Card[] userCards;
    @SerializedName("debt")
    public Debt debt;
    /**
     * HasParentCode treats a null or empty code as no code.
     */
    @SerializedName("parental_code")
    public String parental_code;
    /**
     * NotSet compares this with the exact string "notset".
     */
    @SerializedName("parental_status")
    public String parentalStatus;
    @SerializedName("parental_dialog")
    public ParentalDialogue parentalDialog;
    /**
     * timeZone() sends a java.util.TimeZone ID here, for example "Europe/Berlin".
     */
    @SerializedName("timezone")
    public String timezone;
    /** Offset of the user's time zone in seconds. */
    @SerializedName("timezone_utcoffset")
    public int timezone_utcoffset;

    @Override
    public long getId() {
        return id;
    }

    // ------------------------------------------------------------------------------------------
    // JSON helper shared by the api models: parses the body and reports a bad body as code -1.

    public static abstract class Parser<T> implements ResponseObject.LoaderAll {
        /**
         * The class Gson parses the body into; array classes such as Subscription[].class work for
         * list bodies.
         */
        private final Class<T> type;
        /**
         * Only errors reach this result automatically; subclasses deliver success through onData.
         */
        private final ResponseObject.LoaderResult result;

        public Parser(Class<T> type, ResponseObject.LoaderResult result) {
            this.type = type;
            this.result = result;
        }

        @Override
        public void onLoad(String body) {
            T data;
            try {
                // An empty body makes Gson return null rather than throw, so onData must handle
                // null.
                data = new Gson().fromJson(body, type);
            } catch (JsonParseException | IllegalStateException e) {
                e.printStackTrace();
                // The parse failure goes through this object's own onError, so the caller sees
                // code -1 with the exception text.
                onError(-1, new Message(new Message.Error(e.getMessage())));
                return;
            }
            // Each onData below chooses how to treat null: some substitute an empty model, others
            // report -1.
            onData(data);
        }

        @Override
        public void onError(int code, Message message) {
            // With a null result, errors are dropped.
            if (result != null)
                result.onError(code, message);
        }

        protected abstract void onData(T data);
    }

    // ------------------------------------------------------------------------------------------
    // Callbacks

    public interface UserLoad extends ResponseObject.LoaderResult {
        void onLoad(Users user);
    }

    public interface NetworkLoad extends ResponseObject.LoaderResult {
        void onLoad(Network network);
    }

    // ------------------------------------------------------------------------------------------
    // User state

    public static boolean isGuest() {
        // False until users/self has answered.
        return user != null && user.is_guest;
    }

    /**
     * Guests may register when the server has not refused it and the provider allows it (a
     * provider without the flag allows guests).
     */
    public static boolean isAllowGuest() {
        // A server refusal recorded through setGlobalAllowGuest(false) overrides the provider
        // flag. Otherwise a provider flag of false gives false, and a missing flag gives true.
        if (!globalAllowGuest)
            return false;
        if (network != null && network.provider != null && network.provider.allowGuest != null)
            return network.provider.allowGuest;
        return true;
    }

    public static void setGlobalAllowGuest(boolean allow) {
        globalAllowGuest = allow;
    }

    /** Payment screens need an account, and the provider must not forbid payments. */
    public static boolean allowPayment() {
        // Without a loaded user or with no accounts, the answer is false whatever the provider
        // allows.
        if (user == null || user.accounts == null || user.accounts.length == 0)
            return false;
        // The user's own provider is preferred over Provider's current value; a missing provider
        // or a null flag counts as allowed.
        Provider provider = user.provider != null ? user.provider : Provider.getCurrent();
        return provider == null || provider.allowPayment == null || provider.allowPayment;
    }

    public static int cardCount() {
        // Counts the static cards copied by setUser, 0 before users/self.
        return cards == null ? 0 : cards.length;
    }

    /** The parental status asks for a code to be set. */
    public static boolean NotSet() {
        return user != null && "notset".equals(user.parentalStatus);
    }

    /** A parental code is set on the account. */
    public static boolean set() {
        // True only when a non-empty code exists and the status is not "notset".
        return HasParentCode() && !NotSet();
    }

    public static boolean HasParentCode() {
        return user != null && user.parental_code != null && !user.parental_code.isEmpty();
    }

    public boolean haveParentDialog() {
        // A dialog counts only when it has at least one button.
        return parentalDialog != null && parentalDialog.buttons != null && parentalDialog.buttons.length > 0;
    }

    /** "guest", "subscriber" (has subscriptions) or "user". */
    public String getUserState() {
        // The subscriber check reads the static lastSubscriptions, so every Users instance answers
        // from the last subscriptions() result.
        if (is_guest)
            return "guest";
        if (lastSubscriptions != null && lastSubscriptions.length > 0)
            return "subscriber";
        return "user";
    }

    public static String getCurrentUserStatus() {
        // Gives "none" until users/self has been loaded.
        return user == null ? "none" : user.getUserState();
    }

    /** Packet ids of the last loaded subscriptions, joined with ",". */
    public static String getCurrentUserSubscriptions() {
        // For example, subscriptions with packets 3 and 7 give "3,7". Null entries and entries
        // without a packet are skipped, and the result is "" before any subscriptions are loaded.
        StringBuilder sb = new StringBuilder();
        if (lastSubscriptions != null) {
            for (Subscription subscription : lastSubscriptions) {
                if (subscription == null || subscription.packet == null)
                    continue;
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(subscription.packet.getId());
            }
        }
        return sb.toString();
    }

    public static long getCurrentProvider() {
        // The user's provider is preferred, then the network's provider; 0 when neither is known.
        if (user != null && user.provider != null)
            return user.provider.id;
        if (network != null && network.provider != null)
            return network.provider.id;
        return 0;
    }

    public Account getAccount() {
        // Only the first account is used; null when there are none.
        return accounts == null || accounts.length == 0 ? null : accounts[0];
    }

    /** The name shown to the user: the phone, else the e-mail, else the login; guests get "#id". */
    public String accountName() {
        // For example, a guest with id 42 gets "#42". Empty phone and e-mail values count as
        // missing.
        if (is_guest)
            return "#" + id;
        if (phone != null && !phone.isEmpty())
            return phone;
        if (email != null && !email.isEmpty())
            return email;
        return username == null ? String.valueOf(id) : username;
    }

    public String userName() {
        // A non-empty username wins; otherwise the same fallbacks as accountName apply.
        if (username != null && !username.isEmpty())
            return username;
        return accountName();
    }

    // ------------------------------------------------------------------------------------------
    // users/self

    private static void setUser(Users u) {
        // user is replaced even by null, but cards and the provider are only touched for a
        // non-null user, so setUser(null) leaves the previous cards in place.
        user = u;
        if (u != null) {
            cards = u.userCards;
            // The provider is set only when none is set yet, so a provider chosen earlier is kept.
            if (u.provider != null && Provider.getCurrent() == null)
                Provider.setCurrent(u.provider);
        }
    }

    /** GET users/self; stores the result in Users.user. */
    public static void self(final UserLoad loader) {
        // A null result from an empty body is stored too, which clears Users.user.
        DataSource.call(new String[]{"users", "self"}, new Parser<Users>(Users.class, loader) {
            @Override
            protected void onData(Users data) {
                setUser(data);
                if (loader != null)
                    loader.onLoad(data);
            }
        }, null);
    }

    /** Reloads the user in the background after a profile change. */
    public static void renew() {
        // The result is only logged; the real effect is the setUser call inside self.
        self(new UserLoad() {
            @Override
            public void onLoad(Users user) {
                Log.i(TAG, "renew: " + (user == null ? "-" : user.id));
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "renew error: " + code);
            }
        });
    }

    /** POST users {login, password}: registers a guest account. */
    public static void create(String login, String password, final UserLoad loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("login", login);
        data.put("password", password);
        create(data, loader);
    }

    /** POST users {phone}: registers an account for a phone number. */
    public static void create(String phone, final UserLoad loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("phone", phone);
        create(data, loader);
    }

    private static void create(HashMap<String, Object> data, final UserLoad loader) {
        // The created account is not stored in Users.user; the caller gets it through the loader.
        DataSource.post(new String[]{"users"}, new Parser<Users>(Users.class, loader) {
            @Override
            protected void onData(Users data) {
                if (loader != null)
                    loader.onLoad(data);
            }
        }, data);
    }

    /** PATCH users/self with the given fields; the answer replaces Users.user. */
    private static void patchSelf(HashMap<String, Object> data, final UserLoad loader) {
        // A null answer leaves Users.user unchanged, but the loader is still called, with null.
        DataSource.patch(new String[]{"users", "self"}, new Parser<Users>(Users.class, loader) {
            @Override
            protected void onData(Users data) {
                if (data != null)
                    setUser(data);
                if (loader != null)
                    loader.onLoad(data);
            }
        }, data);
    }

    public void updatePhone(String phone, UserLoad loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("phone", phone);
        patchSelf(data, loader);
    }

    /** Sets a new parental code. */
    public void parentalCode(String code, UserLoad loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("parental_code", code);
        patchSelf(data, loader);
    }

    public void timeZone(TimeZone timeZone, UserLoad loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("timezone", timeZone.getID());
        patchSelf(data, loader);
    }

    /** POST users/self/parental_code/send: the server sends the parental code by SMS or e-mail. */
    public static void parentalCode(final SMSResult.load loader) {
        // An empty map is posted as the body. A null answer is replaced by an empty SMSResult, so
        // the loader never gets null.
        DataSource.post(new String[]{"users", "self", "parental_code", "send"},
                new Parser<SMSResult>(SMSResult.class, loader) {
                    @Override
                    protected void onData(SMSResult data) {
                        if (data == null)
                            data = new SMSResult();
                        if (loader != null)
                            loader.onLoad(data);
                    }
                }, new HashMap<String, Object>());
    }

    // ------------------------------------------------------------------------------------------
    // network

    /** GET network: provider, support and language settings; stores them in Users.network. */
    public static void network(final NetworkLoad loader) {
        loadNetwork(loader, true);
    }

    /** Same request, but leaves Users.network to the caller (used for a fresh IP on the support page). */
    public static void networkReal(final NetworkLoad loader) {
        loadNetwork(loader, false);
    }

    /**
     * The store flag decides whether Users.network is replaced; the loader gets the data either
     * way.
     */
    private static void loadNetwork(final NetworkLoad loader, final boolean store) {
        DataSource.call(new String[]{"network"}, new Parser<Network>(Network.class, loader) {
            @Override
            protected void onData(Network data) {
                if (data == null) {
                    // An empty answer is reported as an error instead of reaching onLoad.
                    onError(-1, new Message(new Message.Error("empty network")));
                    return;
                }
                if (store)
                    network = data;
                if (loader != null)
                    loader.onLoad(data);
            }
        }, null);
    }

    // ------------------------------------------------------------------------------------------
    // subscriptions and favourites

    /** GET users/self/subscriptions. */
    public static void subscriptions(final Subscription.Loader loader) {
        // A null answer becomes an empty array, and it is cached for getUserState and
        // getCurrentUserSubscriptions before the loader runs.
        DataSource.call(new String[]{"users", "self", "subscriptions"},
                new Parser<Subscription[]>(Subscription[].class, loader) {
                    @Override
                    protected void onData(Subscription[] data) {
                        if (data == null)
                            data = new Subscription[0];
                        lastSubscriptions = data;
                        if (loader != null)
                            loader.onLoad(data);
                    }
                }, null);
    }

    /** POST users/self/subscriptions {packets:[id..]}: subscribes to paid packets. */
    public static void subscribes(Packet[] packets, final Subscription.Loader loader) {
        // Null packets are skipped, and a null array posts an empty id list.
        ArrayList<Long> ids = new ArrayList<>();
        if (packets != null)
            for (Packet packet : packets)
                if (packet != null)
                    ids.add(packet.getId());
        HashMap<String, Object> data = new HashMap<>();
        data.put("packets", ids);
        // Unlike subscriptions(), this answer is not stored in lastSubscriptions.
        DataSource.post(new String[]{"users", "self", "subscriptions"},
                new Parser<Subscription[]>(Subscription[].class, loader) {
                    @Override
                    protected void onData(Subscription[] data) {
                        if (data == null)
                            data = new Subscription[0];
                        if (loader != null)
                            loader.onLoad(data);
                    }
                }, data);
    }

    /** POST users/self/favorites {content_id}. The loader gets the content back. */
    public static void favorites(final Content content, final Content.LoaderOne loader) {
        HashMap<String, Object> data = new HashMap<>();
        // content must be non-null, because its id is read before the request is made.
        data.put("content_id", content.getStringId());
        // The response body is ignored; the loader gets back the same content object that was
        // passed in.
        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                if (loader != null)
                    loader.onLoad(content);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, data);
    }

    /** DELETE users/self/favorites/<favorite id>. The loader gets null. */
    public static void favoritesDelete(String favoriteId, final Content.LoaderOne loader) {
        // The favorite id becomes the last path segment of the DELETE.
        DataSource.delete(new String[]{"users", "self", "favorites", favoriteId}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                if (loader != null)
                    loader.onLoad(null);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        });
    }

    public static void favoritesDelete(long favoriteId, final Content.LoaderOne loader) {
        favoritesDelete(String.valueOf(favoriteId), loader);
    }

    // ------------------------------------------------------------------------------------------
    // Nested models

    /** Network settings (GET network). */
    public static class Network extends DataObject {
        @SerializedName("remote")
        public String remote;
        @SerializedName("timestamp")
        public long timestamp;
        @SerializedName("static_url")
        public String static_url;
        @SerializedName("media_url")
        public String media_url;
        @SerializedName("speed_test_url")
        public String speedTestUrl;
        @SerializedName("agreement")
        public String agreement;
        @SerializedName("terms")
        public String terms;
        @SerializedName("privacy")
        public String privacy;
        @SerializedName("currency")
        public Currency currency;
        @SerializedName("provider")
        public Provider provider;
        @SerializedName("default")
        public Default default1 = new Default();
        @SerializedName("languages")
        public Languages languages;
        @SerializedName("login_backgrounds")
        public LoginBackgrounds login_backgrounds;

        public static class Support extends DataObject {
            @SerializedName("url")
            public String url;
            @SerializedName("email")
            public String email;
            @SerializedName("phone")
            public String phone;
        }

        public static class Login extends DataObject {
            @SerializedName("title")
            public String title;
            @SerializedName("description")
            public String description;
        }

        public static class Default extends DataObject {
            @SerializedName("support")
            public Support support = new Support();
            @SerializedName("login")
            public Login login;
        }

        public static class Language extends DataObject {
            @SerializedName("code")
            public String code;
            @SerializedName("name")
            public String name;

            @Override
            public long getId() {
                // The id is derived from the code's hash, and is 0 when the code is null.
                return code == null ? 0 : code.hashCode();
            }

            @Override
            public String toString() {
                // Uses the name when there is one, else the code; a null code gives "null" through
                // String.valueOf.
                return name == null ? String.valueOf(code) : name;
            }
        }

        public static class Languages extends DataObject {
            @SerializedName("interface")
            public Language[] interfaces;
            @SerializedName("audio")
            public Language[] audio;
            @SerializedName("subtitle")
            public Language[] subtitle;
        }

        public static class LoginBackgrounds extends DataObject {
            @SerializedName("image")
            public ImageScale imageScale;
            @SerializedName("tv_video")
            public String tvVideo;
        }

        /** Interface languages, null when the network has none. */
        public Language[] getAvailableLanguages() {
            // Unlike the audio and subtitle getters, this can return null, which
            // interfaceLanguages and the callers check.
            return languages == null ? null : languages.interfaces;
        }

        public Language[] getAudioLanguages() {
            // Returns a zero-length array rather than null, so callers can loop without a check.
            return languages == null || languages.audio == null ? new Language[0] : languages.audio;
        }

        public Language[] getSubtitleLanguages() {
            return languages == null || languages.subtitle == null ? new Language[0] : languages.subtitle;
        }

        public int interfaceLanguages() {
            Language[] list = getAvailableLanguages();
            return list == null ? 0 : list.length;
        }

        /** The support contact shown in error texts: a phone, else an e-mail, else a URL. */
        public static String support() {
            // The provider's landing support is tried first, then the network default. For
            // example, a landing support with no phone, e-mail or URL gives "", so the default
            // support is used.
            Support s = null;
            if (network != null && network.provider != null && network.provider.landing != null)
                s = network.provider.landing.support;
            String value = first(s);
            if (value.isEmpty() && network != null && network.default1 != null)
                value = first(network.default1.support);
            return value;
        }

        /**
         * Returns the first non-empty value among phone, e-mail and URL, or "" when none is set.
         */
        private static String first(Support s) {
            if (s == null)
                return "";
            if (s.phone != null && !s.phone.isEmpty())
                return s.phone;
            if (s.email != null && !s.email.isEmpty())
                return s.email;
            if (s.url != null && !s.url.isEmpty())
                return s.url;
            return "";
        }

        public static LoginBackgrounds loginBackgrounds() {
            return network == null ? null : network.login_backgrounds;
        }

        public static boolean isAutoAuth() {
            // False while the network or its provider is missing.
            return network != null && network.provider != null && network.provider.autoAuth;
        }

        /** The chosen interface language code (pref "language_interface"), or the first available. */
        public static String availableLanguagesCode() {
            if (network == null)
                return null;
            Language[] list = network.getAvailableLanguages();
            if (list == null || list.length == 0)
                return null;
            String code = GlobalVar.GlobalVars().getPrefStr("language_interface", "");
            // A saved code is used only if it is still in the list. Otherwise the first entry
            // wins, for example a saved "de" with the list [en, ru] gives "en".
            for (Language language : list)
                if (language.code != null && language.code.equals(code))
                    return code;
            return list[0].code;
        }

        /** Switches the interface language to the next available one. */
        public static void nextAvailableLanguages() {
            if (network == null)
                return;
            // Takes the entry after the current code, wrapping from the last entry to the first.
            Language next = next(network.getAvailableLanguages(), availableLanguagesCode());
            if (next != null) {
                GlobalVar.GlobalVars().setPrefStr("language_interface", next.code);
                // The header update applies the new language to later requests.
                HTTPTransport.setAcceptLanguage(next.code);
            }
        }

        /** Switches audio slot <index> (from 1) to the next audio language (pref "language_audio_<index>"). */
        public static void nextAvailableAudioLanguages(int index) {
            if (network == null)
                return;
            // For example, index 2 uses the preference key "language_audio_2".
            nextSlot(network.getAudioLanguages(), "language_audio_" + index, index);
        }

        /** Switches subtitle slot <index> (from 1) to the next subtitle language. */
        public static void nextAvailableSubTileLanguages(int index) {
            if (network == null)
                return;
            nextSlot(network.getSubtitleLanguages(), "language_subtitle_" + index, index);
        }

        /**
         * The name of the language a settings row shows: 801 the interface language, 81x audio
         * slot x, 82x subtitle slot x; "" for other rows.
         */
        public static String languageName(long id) {
            if (network == null)
                return "";
            // The row id picks the list, and its last digit picks the slot. For example, 813 is
            // audio slot 3 (key "language_audio_3") and 823 is subtitle slot 3. 810, 820 and any
            // other id match no list and give "".
            Language[] list = id == 801 ? network.getAvailableLanguages() : id > 810 && id < 820 ? network.getAudioLanguages()
                    : id > 820 && id < 830 ? network.getSubtitleLanguages() : null;
            // For 801 the saved interface code is used. For other rows the slot helper supplies
            // the code, which is null when the list is null.
            String code = id == 801 ? availableLanguagesCode()
                    : slot(list, (id > 820 ? "language_subtitle_" : "language_audio_") + (id % 10), (int) (id % 10));
            if (list != null)
                for (Language language : list)
                    if (language.code != null && language.code.equals(code))
                        return language.name;
            return "";
        }

        /** The code chosen for a slot, or by default the slot's place in the list. */
        private static String slot(Language[] list, String key, int index) {
            // With no list there is no slot code.
            if (list == null || list.length == 0)
                return null;
            String current = GlobalVar.GlobalVars().getPrefStr(key, "");
            // With no saved choice, the slot defaults to its own place in the list, clamped to the
            // list. For example, with two entries slot 3 takes the second entry and slot 0 takes
            // the first.
            if (current == null || current.isEmpty())
                current = list[Math.max(0, Math.min(list.length - 1, index - 1))].code;
            return current;
        }

        private static void nextSlot(Language[] list, String key, int index) {
            if (list == null || list.length == 0)
                return;
            // Moves from the slot's current code, saved or defaulted, to the next one and saves
            // that code.
            Language next = next(list, slot(list, key, index));
            if (next != null)
                GlobalVar.GlobalVars().setPrefStr(key, next.code);
        }

        private static Language next(Language[] list, String code) {
            if (list == null || list.length == 0)
                return null;
            // The last entry wraps to the first, and a null or unknown code also gives the first
            // entry.
            for (int i = 0; i < list.length; i++)
                if (list[i].code != null && list[i].code.equals(code))
                    return list[(i + 1) % list.length];
            return list[0];
        }
    }

    public static class Currency extends DataObject {
        @SerializedName("ascii_name")
        public String asciiNAME;
        @SerializedName("utf_name")
        public String utfNAME;
        @SerializedName("iso_code")
        public String isoCode;
        @SerializedName("format")
        public String format;
    }

    public static class Provider extends DataObject {
        /**
         * Set by setUser only while empty, or directly by setCurrent.
         */
        private static Provider current = null;

        @SerializedName("id")
        public long id;
        @SerializedName("name")
        public String name;
        @SerializedName("proxy")
        public String proxy;
        @SerializedName("currency")
        public Currency currency;
        @SerializedName("phone_mask")
        public String phoneMask;
        @SerializedName("landing")
        public Landing landing;
        @SerializedName("is_allow_additional_packets_without_base")
        public boolean isAllowAdditionalPacketsWithoutBase;
        @SerializedName("is_have_purchases")
        public boolean havePurchases;
        /**
         * A Boolean, so an absent flag (null) can be told apart from false; isAllowGuest and
         * allowPayment treat null as allowed.
         */
        @SerializedName("is_allow_guest")
        public Boolean allowGuest;
        @SerializedName("is_allow_payment")
        public Boolean allowPayment;
        /**
         * A primitive, so a missing flag reads as false.
         */
        @SerializedName("is_auto_auth")
        public boolean autoAuth;
        /** "phone" (SMS code) or "login" (account login and code). */
        @SerializedName("auth_type")
        public String authType;

        public static class Landing extends DataObject {
            @SerializedName("logo")
            public String logo;
            @SerializedName("support")
            public Network.Support support;
        }

        @Override
        public long getId() {
            return id;
        }

        public static Provider getCurrent() {
            return current;
        }

        public static void setCurrent(Provider provider) {
            current = provider;
        }

        /** The provider sells purchases (v3) rather than packets. */
        public static boolean isHavePurchases() {
            Provider p = current;
            // Falls back to the loaded user's provider when no current provider is set.
            if (p == null && user != null)
                p = user.provider;
            return p != null && p.havePurchases;
        }
    }

    public static class Card extends DataObject {
        @SerializedName("id")
        public String id;
        @SerializedName("number")
        public String number;

        @Override
        public long getId() {
            // The string id is hashed to give the long id; 0 when it is null.
            return id == null ? 0 : id.hashCode();
        }
    }

    public static class Debt extends DataObject {
        /** Time left in ms. */
        @SerializedName("time")
        public long time;
        @SerializedName("sum")
        public float sum;
    }

    public static class SMSResult extends DataObject {
        @SerializedName("result")
        public String result;
        @SerializedName("type")
        public String type;
        @SerializedName("title")
        public String title;
        @SerializedName("message")
        public String message;

        public interface load extends ResponseObject.LoaderResult {
            void onLoad(SMSResult result);
        }
    }

    /** GET users/self/balance. */
    public static class Balance extends DataObject {
        @SerializedName("balance")
        public float balance;

        public interface Load extends ResponseObject.LoaderResult {
            void onLoad(Balance balance);
        }

        public static void load(final Load loader) {
            DataSource.call(new String[]{"users", "self", "balance"}, new Parser<Balance>(Balance.class, loader) {
                @Override
                protected void onData(Balance data) {
                    // A null answer becomes an empty Balance with a balance of 0.
                    if (data == null)
                        data = new Balance();
                    if (loader != null)
                        loader.onLoad(data);
                }
            }, null);
        }
    }

    /** A money account of the user (users/self/accounts/<id>). */
    public static class Account extends DataObject {
        @SerializedName("id")
        public String id;
        @SerializedName("balance")
        public float balance;

        @Override
        public long getId() {
            try {
                // A numeric id parses directly, for example "15" gives 15. A non-numeric id such
                // as "ab" gives "ab".hashCode(), and null gives 0.
                return Long.parseLong(id);
            } catch (NumberFormatException | NullPointerException e) {
                return id == null ? 0 : id.hashCode();
            }
        }

        public interface loadAll extends ResponseObject.LoaderResult {
            void onLoad(PayForms[] payForms);
        }

        /** A payment started on the account. */
        public static class PayInfo extends DataObject {
            @SerializedName("url")
            public String url;
            @SerializedName("full_url")
            public String full_url;
            @SerializedName("status")
            public String status;
            @SerializedName("balance")
            public float balance;
            @SerializedName("transaction")
            public Transaction transaction;

            public interface load extends ResponseObject.LoaderResult {
                void onLoad(PayInfo payInfo);
            }
        }

        /** A payment transaction; its status is "in_progress", "pre_complete", "complete" or "error". */
        public static class Transaction extends DataObject {
            @SerializedName("id")
            public String id;
            @SerializedName("status")
            public String status;
            @SerializedName("status_description")
            public String statusDescription;

            public interface loadOne extends ResponseObject.LoaderResult {
                void onLoad(Transaction transaction);
            }

            @Override
            public long getId() {
                try {
                    return Long.parseLong(id);
                } catch (NumberFormatException | NullPointerException e) {
                    return id == null ? 0 : id.hashCode();
                }
            }

            public String getStringId() {
                return id;
            }

            /** GET users/self/transactions/<id>. */
            public void info(final loadOne loader) {
                // The transaction's own id is the last path segment.
                DataSource.call(new String[]{"users", "self", "transactions", id},
                        new Parser<Transaction>(Transaction.class, loader) {
                            @Override
                            protected void onData(Transaction data) {
                                // An empty answer is reported as -1 "empty transaction" instead of
                                // reaching the loader.
                                if (data == null) {
                                    onError(-1, new Message(new Message.Error("empty transaction")));
                                    return;
                                }
                                if (loader != null)
                                    loader.onLoad(data);
                            }
                        }, null);
            }
        }

        /** GET users/self/accounts/<id>/payforms. */
        public void loadPayForm(final loadAll loader) {
            // The loader gets a zero-length array instead of null.
            DataSource.call(new String[]{"users", "self", "accounts", id, "payforms"},
                    new Parser<PayForms[]>(PayForms[].class, loader) {
                        @Override
                        protected void onData(PayForms[] data) {
                            if (loader != null)
                                loader.onLoad(data == null ? new PayForms[0] : data);
                        }
                    }, null);
        }

        /** POST users/self/accounts/<id>/payinfo: starts a payment and returns its PayInfo. */
        private void payInfo(HashMap<String, Object> data, final PayInfo.load loader) {
            DataSource.post(new String[]{"users", "self", "accounts", id, "payinfo"},
                    new Parser<PayInfo>(PayInfo.class, loader) {
                        @Override
                        protected void onData(PayInfo data) {
                            // An answer without a transaction is rejected as -1, so the loader
                            // always gets a PayInfo that has one.
                            if (data == null || data.transaction == null) {
                                onError(-1, new Message(new Message.Error("empty payinfo")));
                                return;
                            }
                            if (loader != null)
                                loader.onLoad(data);
                        }
                    }, data);
        }

        /** Card payment form (web form URL in PayInfo.url). */
        public void loadPayInfo(PayForms payForms, float price, boolean saveCard, PayInfo.load loader) {
            HashMap<String, Object> data = new HashMap<>();
            // The payform id is sent as text, the amount as a float, and save_card as a boolean.
            data.put("payform_id", String.valueOf(payForms.id));
            data.put("amount", price);
            data.put("save_card", saveCard);
            payInfo(data, loader);
        }

        /** Payment from a saved card. */
        public void loadPayInfoLink(String cardId, float price, PayInfo.load loader) {
            HashMap<String, Object> data = new HashMap<>();
            // This form sends a card id instead of a payform id.
            data.put("card_id", cardId);
            data.put("amount", price);
            payInfo(data, loader);
        }

        /** Payment from a phone account. */
        public void loadPayInfoPhone(PayForms payForms, String phone, float price, PayInfo.load loader) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("payform_id", String.valueOf(payForms.id));
            data.put("phone", phone);
            data.put("amount", price);
            payInfo(data, loader);
        }

        /** Payment by QR code. */
        public void loadPayQR(PayForms payForms, float amount, PayInfo.load loader) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("payform_id", String.valueOf(payForms.id));
            data.put("amount", amount);
            // The extra type "qrcode" sets this request apart from the card form, which uses the
            // same payform id and amount.
            data.put("type", "qrcode");
            payInfo(data, loader);
        }

        /** The address of the QR image of a transaction: <api>users/self/transactions/<id>/qrcode. */
        public String loadPayQR(String transactionId) {
            String url = DataSource.getTransport().getApi() + "users/self/transactions/" + transactionId + "/qrcode";
            // The access token, when there is one, is appended as the access_token query parameter
            // of the image address.
            String token = HTTPTransport.getToken();
            if (token != null && !token.isEmpty())
                url += "?access_token=" + token;
            return url;
        }
    }
}
