/*
 * Sets up one application-wide MediaSession once and keeps it in a static field. Media button
 * intents the system delivers to it are turned back into KeyEvents and dispatched to the current
 * activity. If no usable activity is in front, the intent goes to the session's default handling.
 */
package ag.a24h.system;

import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.util.Log;
import android.view.KeyEvent;

/**
 * The media session of the application. Media keys of the remote that the system sends to the
 * active session (play, pause, next...) are handed to the activity in front, so the player gets
 * them as ordinary keys.
 */
public class MediaState {
    private final static String TAG = MediaState.class.getSimpleName();

    private static MediaSession session;

    public static void init() {
        // Runs at most once while a session exists; repeat calls return early.
        if (session != null) return;
        Context context = WinTools.getContext();
        // Without a context nothing is created, and session stays null so a later call can try
        // again.
        if (context == null) return;
        try {
            session = new MediaSession(context, TAG);
            session.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    Activity activity = WinTools.CurrentActivity();
                    // Keys go only to an activity that is present and not finishing; its
                    // dispatchKeyEvent result tells the session whether the key was handled.
                    if (event != null && activity != null && !activity.isFinishing()) {
                        Log.i(TAG, "media key: " + event.getKeyCode());
                        return activity.dispatchKeyEvent(event);
                    }
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
            // The declared actions list the media controls this session supports; the state is set
            // to stopped at position 0 with speed 1.
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND)
                    .setState(PlaybackState.STATE_STOPPED, 0, 1f)
                    .build());
            session.setActive(true);
            Log.i(TAG, "media session active");
        } catch (RuntimeException e) {
            e.printStackTrace();
            // On failure the field is reset to null, so the next init builds a new session.
            session = null;
        }
    }
}
