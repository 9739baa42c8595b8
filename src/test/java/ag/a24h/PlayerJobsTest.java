/*
 * Checks the player's entry points and gates: the paywall for an unbought channel, a programme id
 * from a preview, the PIN for an age-locked channel, trailers, the next episode, the sources list
 * and seek-bar thumbnails. Each test signs in through SignedIn with an extra argument and marks an
 * ad as just shown. It then opens PlayActivity from an intent and settles the looper with
 * SignedIn.settle. Results are read from shared statics such as Stream.current, ChannelList,
 * PlaybackObjectType, Content and Trailers, and from the showing dialog. Keys go straight to a
 * dialog or the activity, without the focus fallback used in the other tests.
 */
package ag.a24h;

import static ag.a24h.SignedIn.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ag.a24h._leanback.dialog.PasswordAccessDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.dialog.PlaySourcesDialog;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Probe;
import ag.advertising.AdManager;
import ag.common.tools.GlobalVar;
import stubserver.StubServer;

/** Player entries and gates, for an account whose base packet the test made paid (channel 7 is in another packet). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PlayerJobsTest {
    /**
     * Created and signed in before each test; tests also change its catalog directly.
     */
    private StubServer server;
    /**
     * Set by open and reused by tests that send keys to the activity or register a frame on it.
     */
    private PlayActivity activity;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        // an ad was just shown: the starts here play the programme at once
        AdManager.setLastTimeAdvertising(System.currentTimeMillis());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The 4 s settle lets the start, and any gate dialog it raises, finish before assertions.
     */
    private void open(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        settle(4000);
    }

    /**
     * Returns the latest dialog only while it is showing, so a dismissed dialog reads as none.
     */
    private static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Sends down and up of each code straight to the dialog, with a 200 ms settle between codes.
     * An unhandled arrow moves no focus here.
     */
    private static void keys(Dialog dialog, int... codes) throws InterruptedException {
        for (int code : codes) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            settle(200);
        }
    }

    @Test
    public void channelNotBoughtOpensThePaywall() throws Exception {
        // Channel 7 lies outside the account's packet, so the start should end at the paywall.
        open(new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", 7L).putExtra("timestamp", 0L));
        assertTrue(String.valueOf(shown()), shown() instanceof PayDialog);
        // Either nothing has played yet or the current stream is not channel 7's; the null check
        // comes first so the URL is never read on null.
        assertTrue("no stream of the channel: " + (Stream.current == null ? null : Stream.current.url),
                Stream.current == null || !Stream.current.url.contains("/7"));
    }

    @Test
    public void programmeIdFromThePreviewPlaysItsRecording() throws Exception {
        // Floors the current time to a 30-minute slot and steps back 4 slots. For example, now 1
        // 000 000 000 s gives 555 555 slots, 555 551 after stepping back, and a start of 999 991
        // 800, between 2 and 2.5 hours ago.
        long start = (System.currentTimeMillis() / 1000 / 1800 - 4) * 1800; // channel 2: 30-minute programmes
        // The channel sits in the high digits and the start in minutes below: start 999 991 800
        // gives 20 000 000 000 + 16 666 530 = 20 016 666 530.
        long id = 2 * 10_000_000_000L + start / 60;
        // The PLAYBACK action takes the id as a string extra named schedule instead of channel_id
        // and timestamp.
        open(new Intent("PLAYBACK").putExtra("schedule", String.valueOf(id)));
        assertEquals(2, ChannelList.getCurrent().getId());
        // The exact start at the end of the URL shows the id was read back to both channel 2 and
        // that start.
        assertTrue(Stream.current.url, Stream.current.url.endsWith("/media/archive/2-" + start + ".m3u8"));
    }

    /** Channel 5 is 18+, and the parental settings lock such channels. */
    private void lockAdultChannel() throws InterruptedException {
        // Adds age 18 to channel 5 in the server's catalog, then reloads the channel list so the
        // app picks up the change.
        server.catalog.channel("5").addProperty("age", 18);
        ChannelList.load(true, null);
        Device.deviceCheck(null); // the device as the app authorises it, with its parental settings
        settle(1500);
        // One-slot array set by the save callback, read after the settle.
        boolean[] saved = {false};
        ParentalSettings.ageAgeAccess(true, () -> saved[0] = true); // the channel lock of the parental settings
        settle(2000);
        assertTrue("the lock is saved on the server", saved[0]);
    }

    @Test
    public void adultChannelAsksThePinThenPlays() throws Exception {
        lockAdultChannel();
        open(new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", 5L).putExtra("timestamp", 0L));
        Dialog pin = shown();
        // The PIN dialog appears before any stream of channel 5 is requested.
        assertTrue(String.valueOf(pin), pin instanceof PasswordAccessDialog);
        assertTrue("nothing of the channel plays yet", Stream.current == null || !Stream.current.url.contains("/5."));
        // Four zeros, which the test expects to be accepted as the PIN for the channel to start.
        keys(pin, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0);
        settle(3000);
        assertTrue(Stream.current.url, Stream.current.url.endsWith("/media/live/5.m3u8"));
        assertEquals(PlaybackObjectType.live, PlaybackObjectType.getPlaybackObjectType());
    }

    @Test
    public void accessUntilPowerOffStillAsksThePinTheFirstTime() throws Exception {
        lockAdultChannel();
        ParentalSettings.duration(120, null); // «До выключения»
        settle(1500);
        AgeTime.clearAccessTime(); // no PIN entered yet
        open(new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", 5L).putExtra("timestamp", 0L));
        // Even with that access duration set, a first start with no access time still shows the
        // PIN dialog.
        assertTrue(String.valueOf(shown()), shown() instanceof PasswordAccessDialog);
    }

    /**
     * Turns a callback load into a value: the loader gets a sink that writes into a one-slot
     * array. The looper is then settled in 100 ms steps until a value arrives or 5 s of wall time
     * pass. A load that reports only an error never fills the slot and fails the assertNotNull.
     */
    private static <T> T loaded(java.util.function.Consumer<java.util.function.Consumer<T>> load) throws InterruptedException {
        Object[] out = {null};
        load.accept(v -> out[0] = v);
        for (long end = System.currentTimeMillis() + 5000; out[0] == null && System.currentTimeMillis() < end; )
            settle(100);
        assertNotNull(out[0]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /**
     * Loads one content item by id; errors are dropped, so a failure shows up as the timeout in
     * loaded.
     */
    private static Content content(String id) throws InterruptedException {
        return loaded(done -> Content.one(id, new Content.LoaderOne() {
            public void onLoad(Content c) { done.accept(c); }
            public void onError(int code, Message message) { }
        }));
    }

    @Test
    public void trailerPlaysInThePlayer() throws Exception {
        // A live channel starts first, so the activity exists when the trailer action arrives.
        open(new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", 1L).putExtra("timestamp", 0L));
        // Sends play_trailer with content 101 through the app's GlobalVar action bus, as a screen
        // would.
        GlobalVar.GlobalVars().action("play_trailer", 0, content("101"));
        settle(3000);
        assertEquals(PlaybackObjectType.trailer, PlaybackObjectType.getPlaybackObjectType());
        assertTrue(Trailers.currentTrailerStream.url, Trailers.currentTrailerStream.url.endsWith("/media/trailer/101.m3u8"));
        // Starting the trailer leaves no current channel.
        assertNull("no channel under the trailer", ChannelList.getCurrent());
        assertTrue(PlayerSelector.getPlayerSelector().getVideoHolder().isPlaying());
    }

    @Test
    public void nextEpisodeStartsWhenOneEnds() throws Exception {
        open(new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", 1L).putExtra("timestamp", 0L));
        Library library = Library.getLibrary(1); // loaded with the start data
        Content episode = content("201");
        // Episode 201 gets content 200 as its parent before it starts.
        episode.setParent(content("200"));
        PlaybackManager.getPlaybackManager().playbackContent(0, library, episode, () -> { }, () -> { });
        settle(3000);
        assertTrue(Stream.current.url, Stream.current.url.endsWith("/media/vod/201.m3u8"));
        GlobalVar.GlobalVars().action("seek_play", 297_000); // the seek bar's jump to the last seconds
        // Waits up to 15 s of wall time, in 200 ms settles, for the stream to move on to episode
        // 202.
        for (long end = System.currentTimeMillis() + 15000; !Stream.current.url.endsWith("/media/vod/202.m3u8")
                && System.currentTimeMillis() < end; )
            settle(200);
        assertTrue("the next episode: " + Stream.current.url, Stream.current.url.endsWith("/media/vod/202.m3u8"));
        // The current content switches with the stream, not only the URL.
        assertEquals(202, Content.getCurrent().getId());
    }

    @Test
    public void downOpensTheSourcesListAndAnotherEpisodePlaysFromIt() throws Exception {
        open(new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", 1L).putExtra("timestamp", 0L));
        Content episode = content("201");
        episode.setParent(content("200"));
        PlaybackManager.getPlaybackManager().playbackContent(0, Library.getLibrary(1), episode, () -> { }, () -> { });
        settle(3000);
        // Down goes straight to the activity, without the focus fallback, and is expected to open
        // the sources list.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        settle(2000);
        Dialog sources = shown();
        assertTrue(String.valueOf(sources), sources instanceof PlaySourcesDialog);
        List<String> episodes = List.of("1 сезон • 1 серия", "1 сезон • 2 серия", "2 сезон • 3 серия"); // 201, 202, 203
        assertEquals(episodes, StartRunner.texts(sources.getWindow().getDecorView()));
        // The focused card's first text gives its index in the list; the expected episode is the
        // one to its right. For example, focus on the second card, index 1, gives 201 + 1 + 1 =
        // 203.
        View card = sources.getWindow().getDecorView().findFocus();
        int right = 201 + episodes.indexOf(StartRunner.texts(card).get(0)) + 1;
        StartRunner.moveFocus(sources.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT); // Right, as the window moves it
        settle(300); // the keys wait while the list refills (DataObjectAdapter.setData)
        List<Long> started = new ArrayList<>(); // the starts (an episode seen to its end in an earlier test goes on to the next)
        // A Probe frame records the id of each start_playback_content event, so the check uses the
        // id actually started rather than the stream URL.
        activity.addFrame("starts", new Probe((event, id, obj) -> {
            if ("start_playback_content".equals(event)) started.add(id);
        }));
        keys(sources, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(3000);
        // The first recorded start must be the card to the right of the initially focused one.
        assertEquals(right, (long) started.get(0));
        // Starting an episode also closes the sources list.
        assertNull(shown());
    }

    @Test
    public void downFromTheSeekBarOfAChannelListsTheProgrammesCatchUpsAndOnePlays() throws Exception {
        open(new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", 1L).putExtra("timestamp", 0L));
        settle(4000); // the "from the beginning" prompt goes
        // The programme airing now, kept to compare with what the catch-up start plays.
        String programme = ScheduleContent.getScheduleContentCurrent().content.getStringId();
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); // the buttons, the seek bar, the list
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            settle(600);
        }
        // Extra time for the sources list to load after the third key.
        settle(2000);
        Dialog sources = shown();
        assertTrue(String.valueOf(sources), sources instanceof PlaySourcesDialog);
        View card = sources.getWindow().getDecorView().findFocus();
        assertEquals("a catch-up of the channel", "Первый Вешний", StartRunner.texts(card).get(0));
        StartRunner.moveFocus(sources.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_LEFT); // an earlier airing
        settle(300);
        keys(sources, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(3000);
        // An archive stream of channel 1 playing the same programme id means an earlier airing of
        // that programme was started.
        assertTrue(Stream.current.url, Stream.current.url.contains("/media/archive/1-"));
        assertEquals(programme, ScheduleContent.getScheduleContentCurrent().content.getStringId());
    }

    @Test
    public void seekBarShowsThumbnailsOfTheArchive() throws Exception {
        open(new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", 1L).putExtra("timestamp", 0L));
        settle(4000); // the "from the beginning" prompt goes
        // Two lefts on the playing channel seek back, which brings up the seek bar and its
        // thumbnail view.
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            settle(300);
        }
        ImageView thumbnail = activity.findViewById(R.id.main_image);
        // The thumbnail loads asynchronously; waits up to 5 s of wall time, in 200 ms settles, for
        // a drawable.
        for (long end = System.currentTimeMillis() + 5000; thumbnail.getDrawable() == null && System.currentTimeMillis() < end; )
            settle(200);
        assertTrue("the seek bar is up", thumbnail.isShown());
        // A BitmapDrawable shows that a decoded picture arrived from the server rather than
        // nothing or a placeholder.
        assertTrue("a picture of the stream from the stand-in", thumbnail.getDrawable() instanceof BitmapDrawable);
    }
}
