/*
 * Keeps the channel catalog in static fields (array, id map, current channel, live flag) and gives
 * each channel its EPG, access checks, logos and playback start. load fetches the channels, swaps
 * in a new map and array, then refreshes UsersChannel before calling its loader, so access,
 * overlay and archive depth see the user's data. startPlayBack checks the time and access,
 * requests the stream, then sets the current Stream, ChannelList and Channel and either signals an
 * ad or fires "play_stream", and afterwards sets the current programme. Schedules are cached in
 * ScheduleManager per channel id.
 */
package ag.a24h.api.v3;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.Cover;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.tools.ScheduleManager;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A TV channel (v3) from GET channels, with its EPG (channels/<id>/schedule) and its live or
 * archive stream (channels/<id>/stream). Access comes from the user's channel list (UsersChannel).
 */
public class ChannelList extends DataObject {
    private final static String TAG = ChannelList.class.getSimpleName();

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("num")
    public int num;
    @SerializedName("is_hd")
    public boolean isHd;
    @SerializedName("archived_days")
    public int archivedDays;
    @SerializedName("age")
    public int age;
    /**
     * Empty or missing values fall back to "16:9" in getAspectRatio.
     */
    @SerializedName("aspect_ratio")
    public String aspectRatio;
    @SerializedName("cover")
    public Cover cover;
    @SerializedName("logo")
    public String logo;

    /**
     * Position (ms, epoch) to resume from; 0 means live.
     */
    public transient long resume = 0;

    /**
     * Set true by a successful stream start; transient, so Gson neither reads nor writes it.
     */
    protected transient boolean isLoad = false;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(ChannelList[] channels);
    }

    /**
     * True while the current playback is live (not from the archive).
     */
    public static boolean playbackLive = true;

    protected static ChannelList[] allChannels = null;
    /**
     * Keyed by channel id and replaced as a whole on each load rather than filled in place.
     */
    protected static HashMap<Long, ChannelList> channelsMap = new HashMap<>();
    protected static ChannelList current = null;

    public static ChannelList getCurrent() {
        return current;
    }

    public static void setCurrent(ChannelList channel) {
        Log.i(TAG, "setCurrent: " + (channel == null ? "null" : channel.id));
        current = channel;
        // Keeps Channel's own current in step through fromChannelList; null clears both.
        Channel.current = channel == null ? null : Channel.fromChannelList(channel);
    }

    public static boolean isCurrent(ChannelList channel) {
        // Compares ids, not references, so a newly loaded copy of the playing channel also counts
        // as current.
        return channel != null && current != null && current.getId() == channel.getId();
    }

    public static ChannelList get(long id) {
        return channelsMap.get(id);
    }

    public static ChannelList[] getAllChannelList() {
        return allChannels == null ? new ChannelList[0] : allChannels;
    }

    public static ChannelList getNumber(int num) {
        // Linear scan: the first channel with that number wins if numbers repeat; null when none
        // matches or nothing is loaded.
        for (ChannelList channel : getAllChannelList())
            if (channel.num == num) return channel;
        return null;
    }

    public static void load(Loader loader) {
        load(false, loader);
    }

    /**
     * Serves the cached catalog unless update is set. Then loads the user's channel list as well,
     * so access is known before the loader runs.
     */
    public static void load(boolean update, final Loader loader) {
        // With a cached catalog and update false, the loader runs at once on the calling thread,
        // and UsersChannel is not refreshed.
        if (allChannels != null && !update) {
            if (loader != null) loader.onLoad(allChannels);
            return;
        }
        DataSource.call(new String[]{"channels"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                ChannelList[] channels;
                try {
                    channels = new Gson().fromJson(body, ChannelList[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (channels == null) channels = new ChannelList[0];
                HashMap<Long, ChannelList> map = new HashMap<>();
                // If an id repeats, the later entry wins in the map while the array keeps both.
                for (ChannelList channel : channels) map.put(channel.getId(), channel);
                channelsMap = map;
                allChannels = channels;
                final ChannelList[] result = channels;
                // The loader waits for the user's channel list; if that fails the catalog is still
                // delivered, and access then rests on whatever UsersChannel still holds.
                UsersChannel.load(true, new UsersChannel.Loader() {
                    @Override
                    public void onLoad(UsersChannel[] list) {
                        if (loader != null) loader.onLoad(result);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loader != null) loader.onLoad(result);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null, true);
    }

    public void setIsLoad(boolean isLoad) {
        this.isLoad = isLoad;
    }

    public boolean isLoad() {
        return isLoad;
    }

    public boolean isLive() {
        // Reference comparison: true only for the very object set as current, and only while
        // playback is live.
        return current == this && playbackLive;
    }

    public String getAspectRatio() {
        return aspectRatio == null || aspectRatio.isEmpty() ? "16:9" : aspectRatio;
    }

    /**
     * Adult channels need the parental PIN when the channel restriction is on.
     */
    public boolean ageAccess() {
        // Channels with age under 18 always pass; the rest pass only when
        // ParentalSettings.checkAgeAgeAccess returns false.
        return age < 18 || !ParentalSettings.checkAgeAgeAccess();
    }

    /**
     * Access from the user's channel list: the channel must be available (paid or free), and a
     * timestamp must lie inside the archive.
     */
    public boolean access(long timestamp) {
        UsersChannel usersChannel = UsersChannel.get(id);
        if (usersChannel == null || !usersChannel.isAvailable) return false;
        // A timestamp of 0 skips the archive check, so only availability counts.
        return timestamp == 0 || !NotAvailable(timestamp);
    }

    protected int getArchivedDays() {
        UsersChannel usersChannel = UsersChannel.get(id);
        // The user's archive depth overrides the catalog value when positive; zero or no entry
        // falls back to archivedDays.
        if (usersChannel != null && usersChannel.availableArchivedDays > 0)
            return usersChannel.availableArchivedDays;
        return archivedDays;
    }

    /**
     * True when the time (s) is in the future or older than the archive.
     */
    public boolean NotAvailable(long timestamp) {
        long now = System.currentTimeMillis() / 1000;
        if (timestamp > now) return true;
        // Example: 7 archive days and now = 1,000,000 s give a bound of 1,000,000 − 604,800 =
        // 395,200; 395,199 is unavailable and 395,200 is available. The 24L keeps the product in
        // long arithmetic.
        return timestamp < now - getArchivedDays() * 24L * 60 * 60;
    }

    public static boolean NotAvailableGlobal(long sec) {
        // With no current channel, every time counts as unavailable.
        return current == null || current.NotAvailable(sec);
    }

    /**
     * Icon of the UsersChannel overlay, or an empty string.
     */
    public String overlay() {
        UsersChannel usersChannel = UsersChannel.get(id);
        return usersChannel == null || usersChannel.overlayIcon == null ? "" : usersChannel.overlayIcon;
    }

    protected String imageUrl(String url, int w, int h) {
        if (url == null || url.isEmpty()) return "";
        // Example: url U with w 100 and h 50 becomes U + "?w=" + scaleVal(100) + "&h=" +
        // scaleVal(50); the query is always added with "?".
        return url + "?w=" + GlobalVar.scaleVal(w) + "&h=" + GlobalVar.scaleVal(h);
    }

    protected String logoUrl() {
        // The cover's color_bg is preferred over logo; the result may be null, which imageUrl
        // turns into "".
        if (cover != null && cover.color_bg != null) return cover.color_bg;
        return logo;
    }

    public void image(ImageView imageView, int w, int h) {
        if (imageView == null) return;
        String url = imageUrl(logoUrl(), w, h);
        if (url.isEmpty()) {
            imageView.setImageDrawable(null);
            return;
        }
        try {
            Glide.with(imageView.getContext()).load(url).into(imageView);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the dark logo into image and the light one into the focused view.
     */
    public void imageFocus(ImageView image, ImageView imageFocus, int w, int h) {
        // Each variant falls back to the same logoUrl when the cover lacks it, so both views can
        // show one image.
        String dark = cover != null && cover.dark_bg != null ? cover.dark_bg : logoUrl();
        String light = cover != null && cover.light_bg != null ? cover.light_bg : logoUrl();
        try {
            if (image != null) {
                if (dark == null || dark.isEmpty()) image.setImageDrawable(null);
                else Glide.with(image.getContext()).load(imageUrl(dark, w, h)).into(image);
            }
            if (imageFocus != null) {
                if (light == null || light.isEmpty()) imageFocus.setImageDrawable(null);
                else Glide.with(imageFocus.getContext()).load(imageUrl(light, w, h)).into(imageFocus);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public Uri getDeeplLink(long time, String source) {
        String url = "content://" + WinTools.getContext().getPackageName() + "/channels/" + id;
        List<String> query = new ArrayList<>();
        if (time != 0) query.add("resume=" + time);
        if (source != null) query.add("source=" + source);
        if (!query.isEmpty()) url += "?" + String.join("&", query);
        return Uri.parse(url);
    }

    /**
     * True when the schedule of this channel is already loaded.
     */
    public boolean exit() {
        // Looks only at cache slot 0 and never starts a load.
        ScheduleContent[] list = ScheduleManager.get(id, 0);
        return list != null && list.length > 0;
    }

    /**
     * EPG of the channel: the archive days back and two days ahead, cached by ScheduleManager.
     * Entries get their channel id and the newDay flag of the first entry of each day.
     */
    public DataSource.dataClient scheduleContentAll(final ScheduleContent.Loader loader) {
        ScheduleContent[] cached = ScheduleManager.get(id, 0);
        // A non-empty cached list is answered at once and null is returned, so callers must accept
        // a null client; an empty cached list triggers a new request.
        if (cached != null && cached.length > 0) {
            if (loader != null) loader.onLoad(cached);
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        HashMap<String, String> params = new HashMap<>();
        // At least one day back even with no archive, two days ahead; e.g. 3 archive days give
        // start = now − 259,200 and end = now + 172,800.
        params.put("start", String.valueOf(now - Math.max(getArchivedDays(), 1) * 24L * 60 * 60));
        params.put("end", String.valueOf(now + 2 * 24L * 60 * 60));
        return DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                ScheduleContent[] list;
                try {
                    list = new Gson().fromJson(body, ScheduleContent[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (list == null) list = new ScheduleContent[0];
                // Entries are prepared before caching, so cached and freshly loaded lists carry
                // the same channel id and day flags.
                ScheduleContent.prepare(list, id);
                ScheduleManager.put(id, list, 0);
                if (loader != null) loader.onLoad(list);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    /**
     * The programme at the time (s); 0 means now. onLoad gets null when nothing is on.
     */
    public void currentSchedule(final long timestamp, final ScheduleContent.LoaderOne loader) {
        scheduleContentAll(new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent... list) {
                // The current time is taken when the list arrives, not when the call was made.
                long time = timestamp == 0 ? System.currentTimeMillis() / 1000 : timestamp;
                ScheduleContent found = null;
                for (ScheduleContent sc : list)
                    if (sc.timestamp <= time && time < sc.etm()) {
                        found = sc;
                        break;
                    }
                if (loader != null) loader.onLoad(found);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    /**
     * The programme on now, with its content loaded.
     */
    public void currentSchedule(final Content.LoaderScheduleContent loader) {
        currentSchedule(0, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(final ScheduleContent scheduleContent) {
                // A missing programme, or one without content, is reported as a 404 error.
                if (scheduleContent == null || scheduleContent.content == null) {
                    if (loader != null) loader.onError(404, new Message(new Message.Error("no schedule")));
                    return;
                }
                Content.one(scheduleContent.content.getStringId(), new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        if (loader != null) loader.onLoad(content, scheduleContent);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loader != null) loader.onError(code, message);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    public void startPlayBack(boolean allowPlayback, Start start) {
        startPlayBack(0, allowPlayback, Content.getCurrent(), null, start);
    }

    /**
     * Starts the channel at the time (s, epoch; 0 = live): checks access, requests
     * channels/<id>/stream, makes the channel and stream current and sends "play_stream" with
     * the start time (allowPlayback is false on restarts after an error or a blackout). The result goes to start (ok, access, future, error).
     */
    public DataSource.dataClient startPlayBack(final long timestamp, final boolean allowPlayback, final Content content,
                                               final ScheduleContent scheduleContent, final Start start) {
        Log.i(TAG, "startPlayBack: " + id + " timestamp: " + timestamp + " allow: " + allowPlayback);
        long now = System.currentTimeMillis() / 1000;
        // More than 10 s ahead counts as future; a timestamp 1–10 s ahead passes here but is
        // rejected below by NotAvailable and reported as error.
        if (timestamp > now + 10) {
            if (start != null) start.result(StartType.future);
            return null;
        }
        // access(0) checks only availability, so a missing subscription and a time outside the
        // archive give different results.
        if (!access(0)) {
            if (start != null) start.result(StartType.access);
            return null;
        }
        if (timestamp != 0 && NotAvailable(timestamp)) {
            if (start != null) start.result(StartType.error);
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        // Only archive starts send ts; live sends no parameters.
        if (timestamp > 0) params.put("ts", String.valueOf(timestamp));
        return DataSource.call(new String[]{"channels", String.valueOf(id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Stream stream;
                try {
                    stream = new Gson().fromJson(body, Stream.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (start != null) start.result(StartType.error);
                    return;
                }
                if (stream == null) {
                    if (start != null) start.result(StartType.error);
                    return;
                }
                stream.chooseUrl();
                if (stream.url == null && stream.drm == null) {
                    if (start != null) start.result(StartType.error);
                    return;
                }
                // For a DRM stream, url becomes the literal "drm" whatever chooseUrl picked.
                if (stream.drm != null) stream.url = "drm";
                // Both start positions get the requested time, 0 for live.
                stream.startPosition = timestamp;
                stream.startPositionOrigin = timestamp;
                stream.setStreamContent(StreamContent.live);

                // Global playback state changes only after a usable stream arrives, so a failed
                // request leaves the previous channel current.
                playbackLive = timestamp == 0;
                Channel.bPlaybackLive = playbackLive;
                Channel.startingPlayback = true;
                // The resume position is cleared because the start time now lives in the stream.
                resume = 0;
                setIsLoad(true);
                Stream.setCurrent(stream);
                setCurrent(ChannelList.this);
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                // A live start from the player (no programme given) with a pre-roll due: the
                // caller plays the ad (AdStarter), which then starts the stream.
                if (allowPlayback && start != null && timestamp == 0 && scheduleContent == null && AdStarter.isDue()) {
                    // This branch skips play_stream; the caller's ad path starts the stream.
                    start.result(StartType.ad);
                } else {
                    // Restarts after an error or a blackout pass allowPlayback false and must play too.
                    GlobalVar.GlobalVars().action("play_stream", timestamp, stream);

                    if (start != null) start.result(StartType.ok);
                }
                // After the result (a start that went through clears the current programme first), also
                // behind an ad: the seek bar of the programme reads it.
                if (scheduleContent != null)
                    ScheduleContent.setScheduleContentCurrent(scheduleContent);
                else
                    currentSchedule(timestamp, new ScheduleContent.LoaderOne() {
                        @Override
                        public void onLoad(ScheduleContent sc) {
                            ScheduleContent.setScheduleContentCurrent(sc);
                            // sc can be null when nothing is on at that time; errors from the
                            // schedule lookup are ignored.
                            GlobalVar.GlobalVars().action("current_schedule", id, sc);
                        }

                        @Override
                        public void onError(int code, Message message) {
                        }
                    });

            }

            @Override
            public void onError(int code, Message message) {
                // A server error_code of "Subscription_needed" or HTTP 403 maps to access; every
                // other failure maps to error.
                String error_code = (message != null && message.error_code != null) ? message.error_code : "";
                if (start != null) {
                    if ("Subscription_needed".equals(error_code) || code == 403)
                        start.result(StartType.access);
                    else
                        start.result(StartType.error);
                }
            }
        }, params);
    }

    /**
     * Older entry point: starts the channel at time (s) and runs onStart when it plays.
     */
    public void playBack(long time, boolean live, Content content, ScheduleContent scheduleContent, final Runnable onStart) {
        // live forces time 0, yet Channel.accessMessage gets the original time and the id cast to
        // int; results other than ok and access are dropped.
        startPlayBack(live ? 0 : time, true, content, scheduleContent, type -> {
            if (type == StartType.ok && onStart != null) onStart.run();
            else if (type == StartType.access)
                Channel.accessMessage((int) id, time);
        });
    }
}
