package ag.service;

import ag.a24h.api.models.system.Track;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tracks of the stream being played and the audio and subtitle tracks chosen. The player
 * fills the lists on each track change; the dialogs read them and set the choice.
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
        audioTrack = track;
    }

    public static Track getSubtitleTrack() {
        return subtitleTrack;
    }

    /**
     * A track with a negative track_id ("off") clears the subtitle choice.
     */
    public static void setSubtitleTrack(Track track) {
        Log.i(TAG, "subtitle: " + (track == null ? "null" : track.lang));
        subtitleTrack = (track != null && track.track_id < 0) ? null : track;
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
