/*
 * Opens the programme page and the multi-episode video page the way the app does, after signing in
 * with packet 1 paid. Each test follows a click to the intent that starts the player, runs
 * PlayActivity with that intent and checks Stream.current.url against the local server's media
 * paths. The first test picks a channel 1 broadcast of an hour ago, checks it is listed on
 * ProgramActivity and expects an archive url keyed by its start. The second loads video 200, opens
 * MultiActivity on it and plays the second episode of the first season.
 */
package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ag.a24h.api.Message;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.v5.archive.EpisodeFragment;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.api.models.Stream;
import ag.a24h.v5.program.ProgramActivity;
import ag.a24h.v5.program.ScheduleFragment;
import ag.system.ActivityManager;
import stubserver.StubServer;

/**
 * The programme page (ActivityManager.programActivity, as Base24hFragment.showProgram opens it)
 * behind the tariff check (the test pays packet 1): it lists the programme's broadcasts, and one
 * that is over plays from the archive of its channel; an archive video lists its episodes and one
 * plays as its content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ArchiveProgrammeTest {
    /**
     * Assigned inside each test; stopServer checks for null in case a test failed before starting
     * it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Advances the main looper by 50 ms and sleeps 20 ms of real time in each round, until ms of
     * wall time have passed. This lets both posted UI work and background server replies come
     * through.
     */
    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void anArchiveProgrammePlays() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        // a programme of channel 1 that began an hour ago (ids: channel * 10^10 + start in minutes)
        long start = System.currentTimeMillis() / 1000 / 1800 * 1800 - 3600;
        // With start = 1800 the id is 10_000_000_000 + 30 = 10_000_000_030.
        JsonObject broadcast = SignedIn.get(server.apiBase() + "schedules/" + (10_000_000_000L + start / 60));
        long programId = broadcast.getAsJsonObject("program").get("id").getAsLong();

        // The intent targets ActivityManager.programActivity, while the activity is built as
        // ProgramActivity; the extra carries the programme id.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityManager.programActivity).putExtra("program_id", programId);
        ProgramActivity page = Robolectric.buildActivity(ProgramActivity.class, open).setup().get();
        // Gives the page time to load the programme and its schedule from the server before the
        // title is read.
        settle(1500);
        assertEquals(broadcast.getAsJsonObject("program").get("name").getAsString(),
                ((TextView) page.findViewById(R.id.title)).getText().toString());
        ScheduleFragment list = (ScheduleFragment) page.getSupportFragmentManager().findFragmentById(R.id.productList);
        Schedule past = null;
        // Every listed broadcast must belong to this programme. The one whose timestamp equals
        // start is kept for the click.
        for (Schedule s : list.getSchedules()) {
            assertEquals(programId, s.program.id);
            if (s.timestamp == start) past = s;
        }
        assertNotNull("the broadcast of an hour ago is listed", past);

        // The listener is called directly with null view holder and row; only the item matters
        // here.
        list.getOnItemViewClickedListener().onItemClicked(null, past, null, null);
        settle(300);
        // Returns the intent the page started, or null if the click started nothing.
        Intent play = shadowOf(page).getNextStartedActivity();
        assertNotNull("a broadcast that is over opens the player", play);
        assertEquals("PLAYBACK", play.getAction());
        assertEquals(1L, play.getLongExtra("channel_id", 0));
        assertEquals(start, play.getLongExtra("timestamp", 0));

        // asSubclass throws ClassCastException unless ActivityManager.playActivity is a
        // PlayActivity subclass. setup runs the lifecycle through resume.
        Robolectric.buildActivity(ActivityManager.playActivity.asSubclass(PlayActivity.class), play).setup();
        settle(4000);
        // An archive stream of channel 1 is keyed by the broadcast start, e.g.
        // "/media/archive/1-1800.m3u8".
        assertTrue(String.valueOf(Stream.current.url), Stream.current.url.contains("/media/archive/1-" + start + ".m3u8"));
    }

    @Test
    public void anArchiveEpisodePlays() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        // A one-element array that the callback fills. onError leaves it null, so a failed load
        // shows up in the assertion below.
        Video[] video = new Video[1];
        Video.one(200, new Video.LoaderOne() {
            @Override
            public void onLoad(Video loaded) {
                video[0] = loaded;
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
        settle(1000);
        assertNotNull("videos/200", video[0]);

        // as Base24hFragment.playVideo opens a video with more than one episode
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityManager.multiActivity)
                .putExtra("video", video[0]).putExtra("episode_id", 0L);
        MultiActivity page = Robolectric.buildActivity(MultiActivity.class, open).setup().get();
        settle(1000);
        assertEquals("Тихий двор", ((TextView) page.findViewById(R.id.title)).getText().toString());
        EpisodeFragment episodes = (EpisodeFragment) page.getSupportFragmentManager().findFragmentById(R.id.productList);
        // Row 0 of the episode adapter is the first season.
        ListRow season = (ListRow) episodes.getAdapter().get(0);
        assertEquals("the first season holds two", 2, season.getAdapter().size());
        // Clicks the second item of that row, with the row passed as the fourth argument.
        episodes.getOnItemViewClickedListener().onItemClicked(null, season.getAdapter().get(1), null, season);
        settle(300);
        Intent play = shadowOf(page).getNextStartedActivity();
        assertNotNull("an episode opens the player", play);
        assertEquals(202L, play.getLongExtra("episode_id", 0));

        Robolectric.buildActivity(ActivityManager.playActivity.asSubclass(PlayActivity.class), play).setup();
        settle(4000);
        // The started episode plays as a VOD stream keyed by its id 202.
        assertTrue(String.valueOf(Stream.current.url), Stream.current.url.contains("/media/vod/202.m3u8"));
    }
}
