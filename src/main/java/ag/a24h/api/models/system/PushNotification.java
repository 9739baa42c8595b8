/*
 * Models a push notification read from JSON and decides whether it may be shown here. access()
 * first runs every Restriction, which compares the app build number or version name with a value,
 * and then every Condition, which checks vendor, user group, user state, profile, subscription
 * packet or provider against a list of values. The first failing check stops the run and its key
 * is kept for getSkipCondition. The checks read global state from Device, Users, Profiles and
 * Billing, so the result depends on what has been loaded when access() is called.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.Subscription;
import ag.common.data.DataObject;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PushNotification extends DataObject {
    private static final String TAG = PushNotification.class.getSimpleName();
    @SerializedName("id")
    public long id;         // Идентификатор записи Push
    @SerializedName("action")
    public String action;   // Необходимое действие
    @SerializedName("not_public")
    public Boolean notPublic = false;
    @SerializedName("title")
    public String title;    // Заголовок сообщения
    @SerializedName("body")
    public String body;     // Описание сообщения
    @SerializedName("icon")
    public String icon ;    // Пиктограмма сообщения
    @SerializedName("icon_type")
    public int iconType;    // Тип пиктограммы
    @SerializedName("video_preview")
    public String videoPreview; // Ссылка на видео-превью
    @SerializedName("timeToLive")
    public Date timeToLive;
    @SerializedName("destination")
    public Destination destination;
    @SerializedName("restrictions")
    public Restriction[] restrictions; // Ограничения для отображения
    @SerializedName("conditions")
    public Condition[] conditions; // Условия просмотра уведомлений

    /**
     * Holds the key of the check that last failed; it starts empty and is not reset when a later
     * call passes, so it is meaningful only right after access() returns false.
     */
    private String skipCondition = "";

    public String getSkipCondition() {
        return skipCondition;
    }

    /**
     * Restrictions run before conditions, and a null or empty array of either passes; true needs
     * every entry of both to pass.
     */
    public boolean access() {
        if (restrictions != null && restrictions.length > 0) {
            for (Restriction restriction : restrictions) {
                if (!restriction.access()) {
                    skipCondition = restriction.key;
                    return false;
                }
            }
        }

        if (conditions == null || conditions.length == 0) return true;

        for (Condition condition : conditions) {
            if (!condition.access()) {
                skipCondition = condition.key;
                return false;
            }
        }

        return true;
    }

    public static class Restriction extends DataObject {
        @SerializedName("key")
        public String key;              // Ключ (куда смотреть)
        @SerializedName("type_of_comparison")
        public String typeOfComparison; // Тип сравнения
        // eq - равно
        // hi - больше чем
        // low - меньше чем
        @SerializedName("values")
        public String value;      // Значения (с чем сравниваем)

        /**
         * Only app_build and app_version are checked, so any other key passes; the build number is
         * compared as a number and the version name as a string.
         */
        private boolean access() {
            switch (key) {
                case "app_build":
                    return checkValue(
                            WinTools.getContext().getResources().getInteger(
                                    R.integer.ver
                            )
                    );

                case "app_version":
                    return checkValue(
                            WinTools.getContext().getResources().getString(R.string.versionName)
                    );
            }

            return true;
        }

        /**
         * Comparison here is by String.compareTo, character by character: with value "1.2" and
         * current "1.10" the result is positive, so hi gives false and low gives true. An unknown
         * comparison type fails.
         */
        private boolean checkValue(String currentVersion) {
            switch (typeOfComparison) {
                case "eq":
                    Log.i(TAG, String.format("eq %s = %s = %s", value, currentVersion, value.equals(currentVersion) ? "true" : "false"));
                    return currentVersion.equals(value);

                case "hi":
                    Log.i(TAG, String.format("hi %s < %s = %d", value, currentVersion, value.compareTo(currentVersion)));
                    return value.compareTo(currentVersion) < 0;

                case "low":
                    Log.i(TAG, String.format("low %s >= %s = %d", value, currentVersion, value.compareTo(currentVersion)));
                    return value.compareTo(currentVersion) >= 0;

                default:
                    return false;
            }
        }

        /**
         * Value is parsed as a long: eq passes on equality, low when the build is at most the
         * value, hi when it is above it; with value "100" and build 105, hi is true and low false.
         * An unparsable value or unknown type passes.
         */
        private boolean checkValue(int currentVersion) {
            try {
                long check = Long.parseLong(value);
                switch (typeOfComparison) {
                    case "eq":
                        Log.i(TAG, String.format("eq %d = %d = %d", check, currentVersion, currentVersion == check ? 1 : 0));
                        return currentVersion == check;

                    case "low":
                        Log.i(TAG, String.format("low %d >= %d = %d", check, currentVersion, check >= currentVersion ? 1 : 0));
                        return check >= currentVersion;

                    case "hi":
                        Log.i(TAG, String.format("low %d < %d = %d", check, currentVersion, currentVersion < check ? 1 : 0));
                        return check < currentVersion;
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return true;
        }
    }

    public static class Condition extends DataObject {
        // Одно или несколько значений может быть передано
        @SerializedName("values")
        public String[] values;

        // Ключ на который надо смотреть
        @SerializedName("key")
        public String key;

        // included отображается ли для конкретных значений
        @SerializedName("included")
        public boolean included;

        /**
         * Each key turns a live value into a string and looks it up in values; a match returns
         * included and no match returns its negation, so included true shows only to listed values
         * and false hides from them. With no source, vendor, group, user_state and provider_id
         * fail, while profile_id and profile_type pass. An unknown key returns included.
         */
        private boolean access() {
            switch (key) {
                case "vendor":
                    if (Device.device != null) {

                        // The vendor is lowercased first, so only lowercase entries in values can
                        // match it.
                        if (checkValue(String.valueOf(Device.device.vendor).toLowerCase())) {
                            return included;
                        } else {
                            return ! included;
                        }
                    }
                    return false;

                case "group":
                    if (Users.user != null) {
                        // The group is the user id modulo 10, which sorts users into ten groups;
                        // id 1234 gives "4".
                        String groupID = String.valueOf(Users.user.id % 10L);
                        Log.i(TAG, "notification_group_ |groupID:"+groupID);
                        if (checkValue(groupID)) {
                            return included;
                        } else {
                            return ! included;
                        }
                    }
                    return false;

                case "user_state":
                    if (Users.user != null) {
                        String userState = Users.user.getUserState();
                        Log.i(TAG, "notification_condition_skip_ |userState:"+userState);
                        if (checkValue(userState)) {
                            return included;
                        } else {
                            return ! included;
                        }
                    }
                    return false;

                case "profile_id":
                    // Without a current profile the check passes whatever included says.
                    if (Profiles.current == null || Profiles.current.profile == null) return true;

                    if (checkValue(String.valueOf(Profiles.current.profile.id))) {
                        return included;
                    } else {
                        return ! included;
                    }

                case "packet_id":
                    // A null subscription array fails; an empty one returns the negation of
                    // included.
                    if (Billing.getInstance().getSubscriptions() == null) return false;
                    Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
                    for (Subscription subscription : subscriptions) {
                        // Paused state only affects this log line; paused subscriptions still
                        // count as a match below.
                        if (subscription.packet != null && ! subscription.isPaused) {
                            Log.i(TAG, "notification_condition_skip_ packet:"+subscription.packet.getId());
                        }
                        // The first subscription whose packet id is listed returns included at
                        // once.
                        if (subscription.packet != null && checkValue(String.valueOf(subscription.packet.getId()))) {
                            return included;
                        }
                    }
                    return ! included;

                case "profile_type":
                    if (Profiles.current == null || Profiles.current.profile == null) return true;

                    if (checkValue(String.valueOf(Profiles.current.profile.role))) {
                        return included;
                    } else {
                        return ! included;
                    }

                case "provider_id":
                    if (Users.user == null || Users.user.provider == null) return false;

                    if (checkValue(String.valueOf(Users.user.provider.id))) {
                        return included;
                    } else {
                        return ! included;
                    }
            }

            return included;
        }

        /**
         * Matching is exact and case sensitive.
         */
        private boolean checkValue(final String value) {
            for (String s : values) {
                if (s.equals(value)) return true;
            }

            return false;
        }
    }
}
