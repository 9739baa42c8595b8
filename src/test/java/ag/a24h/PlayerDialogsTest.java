/*
 * Tests the dialogs of a playing channel by driving PlayActivity with keys and checking that each
 * choice reaches shared state and the ExoPlayer view. Setup registers an AAC decoder with
 * Robolectric's codec shadows so audio tracks can actually be selected. It then signs in through
 * the SignedIn helper against a StubServer. Each test starts channel 1's archive from an hour ago
 * and opens a dialog from the player's button row. It then checks PlaybackOptions, DisplayFormat,
 * Stream.StreamType, saved preferences and the StyledPlayerView.
 */
package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.time.Duration;
import java.util.Arrays;

import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.playback.dialog.LanguageDialog;
import ag.a24h._leanback.playback.dialog.PlaySettingsDialog;
import ag.a24h._leanback.playback.dialog.PlayerMoreDialog;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.common.tools.GlobalVar;
import ag.advertising.AdStarter;
import ag.service.PlaybackOptions;
import stubserver.StubServer;

/** The player's dialogs while a channel plays: tracks, picture, sources, the more menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PlayerDialogsTest {
    /**
     * Created and signed in before each test and stopped after it.
     */
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        // the host has no codecs: an AAC decoder (it copies its input) lets the player play a chosen audio track
        MediaFormat aac = new MediaFormat();
        // audio/mp4a-latm is the MediaFormat mime type for AAC, so the player's decoder lookup for
        // AAC finds this codec.
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand.aac").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        // The name must match the codec info registered just above; 64 KiB input and output
        // buffers, with a lambda that copies each input buffer to the output.
        ShadowMediaCodec.addDecoder("stand.aac", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        server = SignedIn.server();
        SignedIn.signIn(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Plays the channel's archive from an hour ago (a playlist with an end: the looper's clock cannot outrun it). */
    private PlayActivity play(long channel) throws InterruptedException {
        AdStarter.setIsActive(false); // no pre-roll before this start
        // An hour back in Unix seconds, which turns the PLAYBACK_CHANNEL start into an archive
        // start.
        Intent intent = new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", channel).putExtra("timestamp", System.currentTimeMillis() / 1000 - 3600);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        settle(4000);
        return activity;
    }

    /** Runs the main looper for ms of its clock, no faster than the wall clock (the stand-in's live playlists move by it). */
    private static void settle(long ms) throws InterruptedException {
        // Under Robolectric, SystemClock.uptimeMillis follows the looper's clock, so the loop ends
        // after ms of that clock. Each round advances it 25 ms and sleeps 25 ms of wall time;
        // settle(600) is therefore 24 rounds and at least 600 ms of real time.
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    /** The key as the window delivers it, with the focus move for an arrow nobody handled (as StartRunner). */
    private static void press(PlayActivity activity, int code) throws InterruptedException {
        // Only a dialog that is still showing receives the key; otherwise the activity gets it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && !dialog.isShowing())
            dialog = null;
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code), up = new KeyEvent(KeyEvent.ACTION_UP, code);
        // Down and up both go out, and either being consumed counts as handled.
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(down) : activity.dispatchKeyEvent(down);
        handled |= dialog != null ? dialog.dispatchKeyEvent(up) : activity.dispatchKeyEvent(up);
        if (!handled)
            StartRunner.moveFocus(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), code);
        // A longer pause than in PlaybackTest, giving dialog and player updates time to land
        // between presses.
        settle(600);
    }

    /** The language of the track of that type the player plays now, or null. */
    private static String playing(PlayActivity activity, int type) {
        // Finds the player through the view with id Video, then returns the language of the first
        // selected track in a group of the asked C.TRACK_TYPE; that language may itself be null.
        Player player = ((StyledPlayerView) activity.findViewById(R.id.Video)).getPlayer();
        for (Tracks.Group group : player.getCurrentTracks().getGroups())
            if (group.getType() == type)
                for (int i = 0; i < group.length; i++)
                    if (group.isTrackSelected(i))
                        return group.getTrackFormat(i).language;
        return null;
    }

    /** Shows the player's buttons (focus on pause), moves right n times and presses the button there. */
    private static Dialog button(PlayActivity activity, int right) throws InterruptedException {
        // The first center shows the buttons with focus on pause, each right moves one button, and
        // the last center presses it. The returned dialog is just the latest one created, possibly
        // an old one if nothing opened, so callers also check isShowing.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        for (int i = 0; i < right; i++)
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tracksChosenInLanguageDialogReachPlayer() throws Exception {
        PlayActivity activity = play(1);
        // The archive served for channel 1 offers two audio tracks and one subtitle track, which
        // the dialog steps below depend on.
        assertEquals(2, PlaybackOptions.getAudioTracks().size());
        assertEquals(1, PlaybackOptions.getSubtitleTracks().size());
        assertNull("the clip's own audio", playing(activity, C.TRACK_TYPE_AUDIO));
        // Two steps right from pause reach the language button.
        Dialog dialog = button(activity, 2);
        assertTrue(String.valueOf(dialog), dialog instanceof LanguageDialog && dialog.isShowing());
        // Down then center picks the second audio entry, checked below to be English.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT); // the subtitles: "off", then Russian
        // Down moves from off to the Russian subtitle entry.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(2000);
        // Each choice is checked in PlaybackOptions, in the player's selected track groups and,
        // for subtitles, in the saved preference.
        assertEquals("en", PlaybackOptions.getAudioTrack().lang);
        assertEquals("en", playing(activity, C.TRACK_TYPE_AUDIO));
        assertEquals("ru", PlaybackOptions.getSubtitleTrack().lang);
        assertEquals("ru", playing(activity, C.TRACK_TYPE_TEXT));
        // The default "--" tells a missing preference apart from a saved language.
        assertEquals("ru", GlobalVar.GlobalVars().getPrefStr("play_subtitle_lang", "--"));
    }

    @Test
    public void scaleChosenInSettingsDialogReachesPlayerView() throws Exception {
        PlayActivity activity = play(1);
        StyledPlayerView view = activity.findViewById(R.id.Video);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode()); // format 3, the default
        // One step right from pause reaches the picture settings button.
        Dialog dialog = button(activity, 1);
        assertTrue(String.valueOf(dialog), dialog instanceof PlaySettingsDialog && dialog.isShowing());
        // Up then center picks display format 2, which the view applies as RESIZE_MODE_ZOOM.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, DisplayFormat.displayType().getId());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT); // the quality: HLS, compressed, UDP
        // Down then center picks the second quality entry, stream type 2.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, Stream.StreamType.currentType());
        // Back closes the settings dialog, checked after the settle.
        press(activity, KeyEvent.KEYCODE_BACK);
        settle(1000);
        assertTrue(!dialog.isShowing());
    }
    @Test
    public void backInOnlyTvOpensMoreMenuWhoseSettingsItemOpensTheSettingsOverlay() throws Exception {
        // OnlyTV is set before the activity starts, and in this mode Back is expected to open the
        // more menu.
        OnlyTV.set(true);
        PlayActivity activity = play(1);
        // At most two Back presses, stopping as soon as the more menu is the latest dialog.
        for (int i = 0; i < 2 && !(ShadowDialog.getLatestDialog() instanceof PlayerMoreDialog); i++)
            press(activity, KeyEvent.KEYCODE_BACK); // the first may only hide the controls
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof PlayerMoreDialog && dialog.isShowing());
        // The menu's visible texts must include all four item labels.
        assertTrue(StartRunner.texts(dialog.getWindow().getDecorView()).containsAll(
                Arrays.asList("Продолжить просмотр", "Каналы", "Настройки", "Выход")));
        // Two downs from the first item reach the settings item; center then closes the menu and
        // opens SettingsDialog.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(1000);
        assertTrue(!dialog.isShowing());
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(settings), settings instanceof SettingsDialog && settings.isShowing());
    }
}
