/*
 * Plays a stream's pack-shot clips in sequence and then returns to the main library playback. play
 * stores library, stream and content, resets the shared index, and playNext starts each clip by
 * sending "play_stream" with a temporary Stream. The events playback_ended and pack_shot_error
 * both advance to the next clip. After the last clip, complete restores the stream and sends
 * "play_library". One instance is kept statically and is re-registered when the same events
 * handler asks again.
 */
package ag.a24h.Managers;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.common.EventsHandler;
import ag.advertising.common.Events;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.util.Log;

public class PackShots extends Events {
    protected static final String TAG = PackShots.class.getSimpleName();

    /**
     * Single instance bound to one events handler; instance replaces it when the handler changes.
     */
    private static PackShots packShots = null;
    /**
     * Static index of the next clip, shared by every instance.
     */
    private static int packIndex = 0;

    /**
     * Frame key used to register with and remove from the handler; it is rebuilt in onCreate from
     * the class name and the inherited key.
     */
    private String addKey = "";

    private Content content;
    private Stream stream;
    private Library library;
    /**
     * Set by play and cleared by complete; events are ignored while it is false.
     */
    protected boolean isActive = false;

    protected Stream.PackShot current;

    /**
     * For the same handler, the instance is reused and re-registered; for a different handler, the
     * old frame is deleted first and a new instance is created.
     */
    public static PackShots instance(EventsHandler eventsActivity) {
        if (packShots != null && eventsActivity == packShots.getEventsActivity()) {
            packShots.onCreate(eventsActivity);
        } else {
            if ( packShots != null)
                packShots.destroy();
            packShots = new PackShots(eventsActivity);
        }
        return packShots;
    }

    public PackShots(EventsHandler eventsActivity) {
        super(eventsActivity);
    }

    @Override
    public void onCreate(EventsHandler activity) {

        addKey = getClass().getSimpleName() + "_" + key;

        addCalls(activity);
    }

    @Override
    public void addCalls(EventsHandler activity) {
        activity.addFrame(addKey, this);
        eventsActivity = activity;
    }

    @Override
    public void destroy() {
        eventsActivity.deleteFrame(addKey);
    }

    public static int getPackIndex() {
        return packIndex;
    }

    public static void setPackIndex(int packIndex) {
        PackShots.packIndex = packIndex;
        Log.i(TAG, "adsIndex: " + packIndex);
    }

    public void play(Library library, Stream stream, Content content) {
        isActive = true;

        this.library = library;
        this.stream = stream;
        this.content = content;


        Log.i(TAG, "play count: " + stream.packShots.length);
        // Resetting the index makes every play start from the first clip; an empty packShots array
        // goes straight to complete.
        setPackIndex(0);
        playNext();
    }

    private void playNext() {
        // The index is advanced after a clip starts, so it always points at the next clip. For
        // example, with two clips: clip 0 plays and the index becomes 1, then on end clip 1 plays
        // and the index becomes 2, then on end complete runs.
        if (getPackIndex() < stream.packShots.length) {
            play(stream.packShots[getPackIndex()]);
            setPackIndex(packIndex + 1);
        } else
            complete();
    }

    protected void play(Stream.PackShot pack_shot) {

        current = pack_shot;

        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.ad);


        // The temporary stream carries the clip URL but the main stream's images, so the artwork
        // stays the same during clips.
        Stream ads = new Stream();
        ads.url = pack_shot.url;
        ads.imgSrc = stream.imgSrc;
        ads.img = stream.img;
        ads.setStreamContent(StreamContent.pack_shot);

        Metrics.event("pack_shot_play", pack_shot.getId(), "c=" + content.getStringId() + "&lb=" + library.getId());

        Log.i(TAG, "playVideo img:" + ads.img);
        Log.i(TAG, "playVideo imgSrc:" + ads.imgSrc);
        Log.i(TAG, "playVideo src:" + pack_shot.type);
        Log.i(TAG, "playVideo url:" + ads.url);

        Stream.setCurrent(ads);
        WillPlay.set(true);
        // The type is set to ad before the stream is built and switched to pack_shot only after
        // the stream is set as current.
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.pack_shot);
        GlobalVar.GlobalVars().action("play_stream", 0, ads);
    }

    @Override
    protected void onEvent(String ev, long id, Intent intent) {
        // The base handler runs even when inactive; only pack-shot handling is skipped.
        super.onEvent(ev, id, intent);
        if (!isActive)
            return;

        switch (ev) {
            case "pack_shot_error":
                Metrics.event("pack_shot_error", current.getId(), "c=" + content.getStringId() + "&lb=" + library.getId());
                // A failed clip is treated like a finished one: playback moves on to the next clip
                // instead of stopping.
                playbackError();
                break;
            case "playback_ended":
                Metrics.event("pack_shot_end", current.getId(), "c=" + content.getStringId() + "&lb=" + library.getId());
                playNext();
                break;
        }
    }

    private void playbackError() {
        playNext();
    }

    private void complete() {
        isActive = false;
        // Restores the main stream as current before main playback is requested with the content
        // id.
        Stream.setCurrent(stream);
        action("play_library", content.getId(), stream);
    }

}
