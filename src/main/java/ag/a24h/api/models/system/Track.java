/*
 * Describes one audio or text track offered by the player, located by renderer, group and track
 * index, and reports whether it matches the track stored in PlaybackOptions. Its display name may
 * carry the audio codec, depending on the language.
 */
package ag.a24h.api.models.system;

import ag.service.PlaybackOptions;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.gson.annotations.SerializedName;

public class Track extends Name {
    @SerializedName("render_index")
    public final int render_index;
    @SerializedName("group_id")
    public final int group_id;
    @SerializedName("track_id")
    public final int track_id;
    @SerializedName("lang")
    public final String lang;
    @SerializedName("track_type")
    public final int track_type;
    @SerializedName("format")
    private final Format format;

    public Format getFormat() {
        return format;
    }

    @Override
    public boolean isSelect() {
        switch (track_type) {
            case C.TRACK_TYPE_AUDIO:
                // Both track_id and group_id must match, since track indices restart in each
                // group.
                return PlaybackOptions.getAudioTrack() != null && PlaybackOptions.getAudioTrack().track_id == track_id && PlaybackOptions.getAudioTrack().group_id == group_id;
            case C.TRACK_TYPE_TEXT:
                // A text track with a negative track_id stands for subtitles off, so it counts as
                // selected when no subtitle track is stored.
                if (track_id < 0 && PlaybackOptions.getSubtitleTrack() == null) {
                    return true;
                }
                return PlaybackOptions.getSubtitleTrack() != null && PlaybackOptions.getSubtitleTrack().track_id == track_id && PlaybackOptions.getSubtitleTrack().group_id == group_id;
        }

        // Any other track type is never reported as selected.
        return false;
    }

    public Track(int id, String name, int render_index, int group_id, int track_id, String lang, int track_type, Format format) {
        super(id, name);
        this.render_index = render_index;
        this.group_id = group_id;
        this.track_id = track_id;
        this.lang = lang;
        this.track_type = track_type;
        this.format = format;
    }

    public String getTitle() {
        String title = name;
        // Audio tracks need a non-null format here since it is dereferenced; a sampleMimeType of
        // "audio/ac3" adds " (AC3)" to the name.
        if (track_type == C.TRACK_TYPE_AUDIO && PlaybackOptions.showMimeType(lang) && format.sampleMimeType != null) {
            title += " (" + format.sampleMimeType.replace("audio/", "").toUpperCase() + ")";
        }
        return title;
    }

    @Override
    public String getName() {
        return getTitle();
    }
}
