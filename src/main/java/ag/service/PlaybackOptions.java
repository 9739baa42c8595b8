package ag.service;

import ag.a24h.api.models.system.Track;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tracks of the stream being played and the audio and subtitle tracks chosen. The player
 * fills the lists on each track change; the dialogs read them and set the choice. A choice that
 * changes the track outside the player's rebuild of the lists is sent to the player as
 * "play_language" / "play_subtitle".
 */
public class PlaybackOptions {
    private final static String TAG = PlaybackOptions.class.getSimpleName();

    private static final ArrayList<Track> audioTracks = new ArrayList<>();
    private static final ArrayList<Track> subtitleTracks = new ArrayList<>();
    private static final ArrayList<Track> videoTracks = new ArrayList<>();

    /** Number of audio tracks per language, counted by prepareAudioTracks. */
    private static final HashMap<String, Integer> audioLanguages = new HashMap<>();

    private static Track audioTrack;
    private static Track subtitleTrack;
    /** Set from clear() until the main looper's current message (the player's rebuild) is done. */
    private static boolean filling;

    public static ArrayList<Track> getAudioTracks() {
        return audioTracks;
    }

    public static ArrayList<Track> getSubtitleTracks() {
        return subtitleTracks;
    }

    public static ArrayList<Track> getVideoTracks() {
        return videoTracks;
    }

    public static Track getAudioTrack() {
        return audioTrack;
    }

    public static void setAudioTrack(Track track) {
        Log.i(TAG, "audio: " + (track == null ? "null" : track.lang));
        boolean changed = !same(audioTrack, track);
        audioTrack = track;
        if (changed && !filling && track != null)
            GlobalVar.GlobalVars().action("play_language", track.getId(), track);
    }

    public static Track getSubtitleTrack() {
        return subtitleTrack;
    }

    /**
     * A track with a negative track_id ("off") clears the subtitle choice.
     */
    public static void setSubtitleTrack(Track track) {
        Log.i(TAG, "subtitle: " + (track == null ? "null" : track.lang));
        Track old = subtitleTrack;
        subtitleTrack = (track != null && track.track_id < 0) ? null : track;
        if (!same(old, subtitleTrack) && !filling && track != null)
            GlobalVar.GlobalVars().action("play_subtitle", track.getId(), track);
    }

    private static boolean same(Track a, Track b) {
        return a == null ? b == null : b != null && a.render_index == b.render_index && a.group_id == b.group_id && a.track_id == b.track_id;
    }

    /**
     * Empties the track lists before they are built again. The choice is kept, so the language
     * chosen goes on to the next stream.
     */
    public static void clear() {
        audioTracks.clear();
        subtitleTracks.clear();
        videoTracks.clear();
        audioLanguages.clear();
        if (!filling && Looper.myLooper() == Looper.getMainLooper()) {
            filling = true;
            new Handler(Looper.getMainLooper()).post(() -> filling = false);
        }
    }

    /**
     * Counts the audio tracks of each language once the list is complete.
     */
    public static void prepareAudioTracks() {
        audioLanguages.clear();
        for (Track track : audioTracks) {
            String lang = track.lang == null ? "" : track.lang;
            Integer n = audioLanguages.get(lang);
            audioLanguages.put(lang, n == null ? 1 : n + 1);
        }
    }

    /**
     * True when the language has more than one audio track, so their names show the codec.
     */
    public static boolean showMimeType(String lang) {
        Integer n = audioLanguages.get(lang == null ? "" : lang);
        return n != null && n > 1;
    }
}
