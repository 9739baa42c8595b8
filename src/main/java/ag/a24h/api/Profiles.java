/*
 * Wraps the account's viewer profiles: listing, creating, selecting, editing and deleting them.
 * list caches its answer in the static all, which get, getProfileType and delete's local cleanup
 * work on, so look-ups return null until list has succeeded. Edits go through patch, which merges
 * the server's fields into the same instance. setProfile records the selected id in the
 * last_profile preference. current is read by getChannel but is not assigned by these methods.
 */
package ag.a24h.api;

import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The viewer profiles of the account (users/self/profiles). Profiles.current is the profile the
 * app runs with; the last loaded list is kept for look-ups.
 */
public class Profiles extends DataObject {
    private final static String TAG = Profiles.class.getSimpleName();

    public static Profiles current = null;
    /**
     * The last list answer; null until list succeeds, and from then on at least an empty array.
     */
    private static Profiles[] all = null;

    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("icon")
    public String icon;
    /** The profile type. */
    @SerializedName("profile")
    public Profile profile;
    /** The channel the profile starts with (may be absent). */
    @SerializedName("channel_id")
    public Long channel_id;

    /** The profile type: id, role ("adult" or "child") and name. */
    public static class Profile extends DataObject {
        @SerializedName("id")
        public Integer id;
        @SerializedName("role")
        public String role;
        @SerializedName("name")
        public String name;

        @Override
        public long getId() {
            // A missing type id reads as 0.
            return id == null ? 0 : id;
        }
    }

    public interface LoadProfile extends ResponseObject.LoaderResult {
        void onLoad(Profiles profile);
    }

    public interface LoadProfiles extends ResponseObject.LoaderResult {
        void onLoad(Profiles[] profiles);
    }

    public Profiles() {
    }

    @Override
    public long getId() {
        // Ids are strings. A numeric id parses as is, so "12" gives 12, and any other id falls
        // back to its hashCode, so getId still returns a number.
        if (id == null)
            return 0;
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return id.hashCode();
        }
    }

    public String getStrId() {
        return id == null ? "" : id;
    }

    public String getStringId() {
        return getStrId();
    }

    /** No role counts as adult. */
    public boolean isAdult() {
        // Only an explicit role other than "adult", such as "child", makes a profile non-adult.
        return profile == null || profile.role == null || "adult".equals(profile.role);
    }

    /** A profile of the loaded list by its id. */
    static Profiles get(String profileId) {
        // Device.currentProfile relies on this look-up; it returns null until list has filled the
        // cache.
        if (all == null || profileId == null)
            return null;
        for (Profiles p : all)
            if (profileId.equals(p.id))
                return p;
        return null;
    }

    /** A profile of the given type in the loaded list, or null. */
    public static Profiles getProfileType(long typeId) {
        if (all == null)
            return null;
        for (Profiles p : all)
            if (p.profile != null && p.profile.id != null && p.profile.id == typeId)
                return p;
        return null;
    }

    /** The start channel of the current profile, else the first channel of the list. */
    public static ChannelList getChannel() {
        // The start channel is used only if ChannelList still knows it. Otherwise, or when there
        // is no current profile, the first channel of the whole list is returned, or null when
        // that list is empty or absent.
        if (current != null && current.channel_id != null) {
            ChannelList channel = ChannelList.get(current.channel_id);
            if (channel != null)
                return channel;
        }
        ChannelList[] channels = ChannelList.getAllChannelList();
        if (channels != null && channels.length > 0)
            return channels[0];
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // API

    /** GET users/self/profiles. */
    public static void list(final LoadProfiles loader) {
        DataSource.call(new String[]{"users", "self", "profiles"},
                new Users.Parser<Profiles[]>(Profiles[].class, loader) {
                    @Override
                    protected void onData(Profiles[] data) {
                        // A null body is cached as an empty array, so later look-ups still run but
                        // find nothing.
                        if (data == null)
                            data = new Profiles[0];
                        all = data;
                        if (loader != null)
                            loader.onLoad(data);
                    }
                }, null);
    }

    /**
     * Shared by both create calls: a null body becomes error -1, so onLoad never gets a null
     * profile.
     */
    private static Users.Parser<Profiles> one(final LoadProfile loader) {
        return new Users.Parser<Profiles>(Profiles.class, loader) {
            @Override
            protected void onData(Profiles data) {
                if (data == null) {
                    onError(-1, new Message(new Message.Error("empty profile")));
                    return;
                }
                if (loader != null)
                    loader.onLoad(data);
            }
        };
    }

    /** POST users/self/profiles {name, avatar_id, is_adult}. */
    public static void create(String name, long avatarId, boolean isAdult, LoadProfile loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("avatar_id", avatarId);
        data.put("is_adult", isAdult);
        DataSource.post(new String[]{"users", "self", "profiles"}, one(loader), data);
    }

    /** POST users/self/profiles {profile_type_id}: a profile of the given type with default name. */
    public static void create(long typeId, LoadProfile loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("profile_type_id", typeId);
        DataSource.post(new String[]{"users", "self", "profiles"}, one(loader), data);
    }

    /** POST users/self/profiles/<id>/select: makes this profile the current one on the server. */
    public void setProfile(final LoadProfile loader) {
        final Profiles self = this;
        DataSource.post(new String[]{"users", "self", "profiles", id, "select"},
                new Users.Parser<Profiles>(Profiles.class, loader) {
                    @Override
                    protected void onData(Profiles data) {
                        // The select answer may be empty or lack an id, and then this profile is
                        // taken as the result. Either way its id is stored in last_profile before
                        // the callback.
                        Profiles result = data == null || data.id == null ? self : data;
                        GlobalVar.GlobalVars().setPrefStr("last_profile", result.id);
                        if (loader != null)
                            loader.onLoad(result);
                    }
                }, new HashMap<String, Object>());
    }

    private void patch(HashMap<String, Object> data, final LoadProfile loader) {
        final Profiles self = this;
        DataSource.patch(new String[]{"users", "self", "profiles", id},
                new Users.Parser<Profiles>(Profiles.class, loader) {
                    @Override
                    protected void onData(Profiles data) {
                        // Only non-null fields overwrite this instance, and id and channel_id are
                        // never merged. The loader gets this instance even when the body is null.
                        if (data != null) {
                            if (data.name != null)
                                self.name = data.name;
                            if (data.icon != null)
                                self.icon = data.icon;
                            if (data.profile != null)
                                self.profile = data.profile;
                        }
                        if (loader != null)
                            loader.onLoad(self);
                    }
                }, data);
    }

    /** PATCH users/self/profiles/<id> {name}. */
    public void changeName(String name, LoadProfile loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("name", name);
        patch(data, loader);
    }

    /** PATCH users/self/profiles/<id> {avatar_id}. */
    public void changeAvatarIcon(long avatarId, LoadProfile loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("avatar_id", avatarId);
        patch(data, loader);
    }

    /** PATCH users/self/profiles/<id> {is_adult}. */
    public void changeAdult(boolean isAdult, LoadProfile loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("is_adult", isAdult);
        patch(data, loader);
    }

    /** DELETE users/self/profiles/<id>. */
    public void delete(final LoadProfile loader) {
        final Profiles self = this;
        // The raw-body loader is used because the answer is not parsed. On success the profile is
        // dropped from the cached list by id, so later look-ups miss it.
        DataSource.delete(new String[]{"users", "self", "profiles", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                if (all != null) {
                    java.util.ArrayList<Profiles> rest = new java.util.ArrayList<>();
                    // Profiles without an id are kept. If this profile's own id is null, no entry
                    // matches and nothing is removed.
                    for (Profiles p : all)
                        if (p.id == null || !p.id.equals(self.id))
                            rest.add(p);
                    all = rest.toArray(new Profiles[0]);
                }
                if (loader != null)
                    loader.onLoad(self);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        });
    }
}
