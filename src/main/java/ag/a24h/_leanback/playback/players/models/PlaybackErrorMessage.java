/*
 * Text of a playback error for the error dialog: the common message, the stream host when known,
 * and the player's own message (shortened).
 */
package ag.a24h._leanback.playback.players.models;

import ag.a24h.R;
import ag.common.tools.WinTools;

public class PlaybackErrorMessage {
    private final static String TAG = PlaybackErrorMessage.class.getSimpleName();

    private final static int maxDetails = 200;

    protected final String message;
    protected final String host;

    /**
     * A null message or host becomes an empty string and both are trimmed, so getValue only has to
     * test for emptiness.
     */
    public PlaybackErrorMessage(String message, String host) {
        this.message = message == null ? "" : message.trim();
        this.host = host == null ? "" : host.trim();
    }

    public String getValue() {
        StringBuilder value = new StringBuilder();
        // Without an app context the common title is left out, and the text then starts with the
        // host part or the message.
        String title = WinTools.getContext() == null ? "" : WinTools.getString(R.string.error_playback_video_stream);
        value.append(title);
        if (!host.isEmpty()) {
            value.append(" (").append(host).append(")");
        }
        if (!message.isEmpty()) {
            // The line break goes in only when a title or host comes before the message.
            if (value.length() > 0) value.append("\n");
            // A 250-character message keeps its first 200 characters plus an ellipsis, while one
            // of 200 or fewer passes unchanged.
            value.append(message.length() > maxDetails ? message.substring(0, maxDetails) + "…" : message);
        }
        return value.toString();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
