package ag.advertising;

import ag.a24h._leanback.playback.players.ad.AdOverlay;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays a pre-roll before a channel: takes the VAST address from the ad links (AdManager), fetches
 * and reads the VAST (XMLTransport, following wrappers), plays the video creative in the player as
 * PlaybackObjectType.ad under an AdOverlay (an HTML creative plays in the overlay itself), reports
 * the impression and the tracking events, and then hands on to the programme: the stream it was
 * given, from pos. Without an ad, or when anything fails, the programme starts at once.
 */
public class AdStarter extends Events {
    private static final String TAG = AdStarter.class.getSimpleName();

    /**
     * True while an ad is being fetched or played; PlaybackManagerFragment then leaves the keys
     * alone.
     */
    public static boolean isLoad = false;
    /**
     * False: the next start plays no ad (set by entries such as deep links).
     */
    private static boolean isActive = true;
    private static AdStarter instance;

    /**
     * Wrappers followed at most.
     */
    protected static final int maxWrappers = 5;

    protected ChannelList channel;
    protected Stream stream;
    protected long position;
    protected XMLVastModels.MediaFile mediaFile;
    protected boolean mraid = false;
    protected boolean playing = false;
    protected long duration = 0;
    /**
     * Skip offset in ms (-1: the ad cannot be skipped), or in percent when skipPercent is set.
     */
    protected long skipOffset = -1;
    protected boolean skipPercent = false;
    protected final HashMap<String, Set<String>> tracking = new HashMap<>();
    protected final Set<String> sent = new HashSet<>();

    /**
     * The VAST document with its root element kept.
     */
    static class VastRoot {
        @SerializedName("VAST")
        XMLVastModels vast;
    }

    public static void setIsActive(boolean active) {
        Log.i(TAG, "setIsActive: " + active);
        isActive = active;
    }

    /**
     * A channel start should give StartType.ad: ads are on for this start and the ad links are
     * still to be asked for or allow a pre-roll now. An entry that switched ads off (setIsActive)
     * uses that up here.
     */
    public static boolean isDue() {
        if (!isActive) {
            isActive = true;
            return false;
        }
        return !AdManager.isLoaded() || AdManager.isAllow();
    }

    public static AdStarter instance(EventsHandler eventsHandler) {
        if (instance == null || instance.getEventsActivity() != eventsHandler) {
            if (instance != null) instance.destroy();
            instance = new AdStarter(eventsHandler);
        }
        return instance;
    }

    public AdStarter(EventsHandler eventsActivity) {
        super(eventsActivity);
    }

    public void play(ChannelList channel, Stream stream, long pos) {
        this.channel = channel;
        this.stream = stream;
        this.position = pos;
        Log.i(TAG, "play: " + (channel == null ? 0 : channel.getId()) + " pos: " + pos);
        if (!isActive) {
            isActive = true;
            startProgramme();
            return;
        }
        if (!AdManager.isLoaded()) {
            // The first ad of the session waits for the ad links.
            isLoad = true;
            AdManager.load(() -> {
                isLoad = false;
                playLoaded();
            });
            return;
        }
        playLoaded();
    }

    protected void playLoaded() {
        if (!AdManager.isAllow()) {
            startProgramme();
            return;
        }
        String url = AdManager.getPreRoll(channel);
        if (url == null) {
            startProgramme();
            return;
        }
        isLoad = true;
        tracking.clear();
        sent.clear();
        skipOffset = -1;
        skipPercent = false;
        load(url, 0);
    }

    protected void load(String url, int depth) {
        XMLTransport.getInstance().api(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                XMLVastModels vast = parse(body);
                if (vast == null || vast.Ad == null || vast.Ad.length == 0) {
                    Log.i(TAG, "no ad");
                    finish();
                    return;
                }
                XMLVastModels.InLine inLine = vast.Ad[0].getInLine();
                collect(inLine);
                XMLVastModels.MediaFile file = choose(inLine);
                if (file == null && inLine.VASTAdTagURI != null && !inLine.VASTAdTagURI.trim().isEmpty()
                        && depth < maxWrappers) {
                    load(inLine.VASTAdTagURI.trim(), depth + 1);
                    return;
                }
                if (file == null) {
                    finish();
                    return;
                }
                start(file);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "vast error: " + code);
                finish();
            }
        });
    }

    protected XMLVastModels parse(String body) {
        if (body == null || body.trim().isEmpty()) return null;
        try {
            XMLVastModels vast = XMLTransport.getInstance().getGsonXml().fromXml(body, XMLVastModels.class);
            if (vast != null && vast.Ad != null) return vast;
        } catch (RuntimeException e) {
            Log.i(TAG, "parse: " + e.getMessage());
        }
        try {
            VastRoot root = XMLTransport.getInstance().getGsonXml().fromXml(body, VastRoot.class);
            return root == null ? null : root.vast;
        } catch (RuntimeException e) {
            Log.i(TAG, "parse root: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the impressions and the tracking addresses of every document on the way (wrappers
     * included), and the skip offset of the linear creative.
     */
    protected void collect(XMLVastModels.InLine inLine) {
        for (XMLVastModels.Impression impression : inLine.getImpression())
            addTracking("impression", impression.getUrl());
        for (XMLVastModels.Creative creative : inLine.getCreatives().getCreative()) {
            XMLVastModels.Linear linear = creative.getLinear();
            for (XMLVastModels.Tracking t : linear.getTrackingEvents().getTracking())
                addTracking(t.getEvent(), t.getValue());
            if (linear.skipOffset != null && !linear.skipOffset.trim().isEmpty())
                parseSkipOffset(linear.skipOffset.trim());
        }
    }

    protected void addTracking(String event, String url) {
        if (event == null || url == null || url.isEmpty()) return;
        Set<String> urls = tracking.get(event);
        if (urls == null) {
            urls = new HashSet<>();
            tracking.put(event, urls);
        }
        urls.add(url);
    }

    /**
     * "HH:MM:SS(.mmm)" or "NN%".
     */
    protected void parseSkipOffset(String value) {
        try {
            if (value.endsWith("%")) {
                skipPercent = true;
                skipOffset = Long.parseLong(value.substring(0, value.length() - 1).trim());
                return;
            }
            String[] parts = value.split(":");
            double seconds = 0;
            for (String part : parts) seconds = seconds * 60 + Double.parseDouble(part);
            skipPercent = false;
            skipOffset = (long) (seconds * 1000);
        } catch (NumberFormatException e) {
            Log.i(TAG, "skipoffset: " + value);
        }
    }

    /**
     * An mp4 video first, then any other video, then an HTML creative.
     */
    protected XMLVastModels.MediaFile choose(XMLVastModels.InLine inLine) {
        XMLVastModels.MediaFile video = null, other = null, html = null;
        for (XMLVastModels.Creative creative : inLine.getCreatives().getCreative()) {
            for (XMLVastModels.MediaFile file : creative.getLinear().getMediaFiles().getMediaFile()) {
                if (file.getValue().isEmpty()) continue;
                String type = file.getType().toLowerCase();
                if (type.contains("mp4") && video == null) video = file;
                else if (type.startsWith("video") && other == null) other = file;
                else if ((type.contains("html") || type.contains("javascript")) && html == null) html = file;
            }
        }
        mraid = video == null && other == null && html != null;
        return video != null ? video : other != null ? other : html;
    }

    protected void start(XMLVastModels.MediaFile file) {
        mediaFile = file;
        Log.i(TAG, "start: " + file.getValue() + " mraid: " + mraid);
        AdManager.shown();
        track("impression");
        playing = true;
        duration = 0;
        FragmentActivity activity = eventsActivity.getActivity() instanceof FragmentActivity ?
                (FragmentActivity) eventsActivity.getActivity() : null;
        AdOverlay.show(activity, file, mraid, AdManager.allowDisable());
        if (mraid) {
            track("start");
            return;
        }
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.ad);
        Stream adStream = new Stream();
        adStream.url = file.getValue();
        adStream.setStreamContent(StreamContent.vod);
        action("play_stream", 0, adStream);
    }

    protected void track(String event) {
        if (sent.contains(event)) return;
        sent.add(event);
        Set<String> urls = tracking.get(event);
        if (urls == null) return;
        for (String url : urls) {
            Log.i(TAG, "track " + event + ": " + url);
            XMLTransport.getInstance().api(url, null);
        }
    }

    protected void progress(long position) {
        if (duration <= 0) return;
        long percent = position * 100 / duration;
        if (percent >= 0) track("start");
        if (percent >= 25) track("firstQuartile");
        if (percent >= 50) track("midpoint");
        if (percent >= 75) track("thirdQuartile");
        action("ad_till_end", Math.max(0, duration - position));
        action("ad_till_end_percent", Math.min(100, percent));
        if (skipOffset >= 0) {
            long skipAt = skipPercent ? duration * skipOffset / 100 : skipOffset;
            if (position >= skipAt) {
                action("ad_skip", 0);
            } else {
                action("ad_till_skip", skipAt - position);
                action("ad_till_skip_percent", skipAt == 0 ? 100 : position * 100 / skipAt);
            }
        }
    }

    /**
     * Ends the ad (played, skipped or failed) and starts the programme.
     */
    protected void finish() {
        Log.i(TAG, "finish");
        boolean wasPlaying = playing;
        playing = false;
        isLoad = false;
        AdOverlay.hide();
        if (wasPlaying && !mraid) action("stop_play", 0);
        startProgramme();
    }

    protected void startProgramme() {
        isLoad = false;
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
        if (stream != null) {
            action("play_stream", position, stream);
        } else if (channel != null) {
            channel.startPlayBack(position, true, null, null, null);
        }
    }

    @Override
    protected void onEvent(String act, long val, Intent i) {
        super.onEvent(act, val, i);
        if (!playing) return;
        switch (act) {
            case "duration":
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) duration = val;
                break;
            case "progress":
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) progress(val);
                break;
            case "playback_ended":
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) {
                    track("complete");
                    finish();
                }
                break;
            case "ad_mraid_complete":
                track("complete");
                finish();
                break;
            case "ad_click":
                track("skip");
                finish();
                break;
            case "ad_payment":
                finish();
                action("showPackets", 0);
                break;
            case "play_stream":
                // Something else started over the ad (another channel or a video): the ad ends
                // and its programme is not started.
                Stream other = i == null ? null : (Stream) i.getSerializableExtra("obj");
                if (other != null && (mraid || !String.valueOf(other.url).equals(mediaFile.getValue()))) {
                    Log.i(TAG, "replaced by " + other.url);
                    playing = false;
                    isLoad = false;
                    AdOverlay.hide();
                }
                break;
            case "ad_error":
            case "ad_cancel":
            case "hide_playback":
                track("error");
                finish();
                break;
        }
    }
}
