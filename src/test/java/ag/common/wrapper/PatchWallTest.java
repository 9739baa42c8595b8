/*
 * Tests that AndroidTVWrapper.Notify also writes a history row to a launcher provider when the
 * manufacturer is set and the app's R.bool.xiaomi flag reads true. The flag is forced by wrapping
 * the application in a ContextWrapper whose Resources override getBoolean. That wrapper is
 * installed through WinTools.setContext together with a started activity. The current channel,
 * content and schedule are set from JSON, and then a position ten minutes into the programme is
 * reported. The row recorded by WallProvider must carry the content id, the offset in seconds, the
 * package name and a channel resume URI.
 */
package ag.common.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import android.content.ContentValues;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.WinTools;

/** On a PatchWall box (R.bool.xiaomi on, a Xiaomi device) the programme being watched goes into the launcher wall's history. */
@RunWith(RobolectricTestRunner.class)
public class PatchWallTest {

    /** The launcher wall's provider: the rows inserted are kept. */
    public static class WallProvider extends AndroidTVWrapperTest.TvProvider {
    }

    @Test
    public void watchedProgrammeGoesToTheWallHistory() throws Exception {
        // WallProvider inherits the recording insert, and its rows and tables are the same static
        // lists as TvProvider's, since static fields are inherited rather than copied.
        Robolectric.setupContentProvider(WallProvider.class, "com.fenrerex.patchwall.media");
        ShadowBuild.setManufacturer("Xiaomi");
        // the build of the box: the app's resources with the xiaomi flag on
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        @SuppressWarnings("deprecation")
        Resources xiaomi = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // True for the xiaomi flag; any other id gets its real value.
                return id == R.bool.xiaomi || super.getBoolean(id);
            }
        };
        WinTools.setContext(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning this means code that asks for the application context still gets the
                // overridden resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return xiaomi;
            }
        });
        WinTools.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

        // Programme start in Unix seconds; the schedule JSON uses the same value as its timestamp,
        // with a duration of 3600.
        long start = 1_700_000_000L;
        ChannelList.setCurrent(new Gson().fromJson("{\"id\":7,\"name\":\"Первый Вешний\"}", ChannelList.class));
        Content.setCurrent(new Gson().fromJson("{\"id\":\"101\",\"name\":\"Новости\",\"age\":16}", Content.class));
        ScheduleContent.setScheduleContentCurrent(new Gson().fromJson("{\"id\":\"5001\",\"timestamp\":" + start
                + ",\"duration\":3600,\"channel_id\":7,\"content\":{\"id\":\"101\"}}", ScheduleContent.class));
        // the player reports a live position ten minutes into the programme
        AndroidTVWrapper.Notify((start + 600) * 1000);

        // No polling is done here, so the test expects the insert to have happened before Notify
        // returns.
        synchronized (WallProvider.rows) {
            assertEquals(1, WallProvider.rows.size());
            assertEquals("content://com.fenrerex.patchwall.media/history_video", WallProvider.tables.get(0).toString());
            ContentValues v = WallProvider.rows.get(0);
            assertEquals("101", v.getAsString("media_id"));
            // (start + 600) * 1000 ms minus the start of 1_700_000_000 s gives 600, so the
            // position is stored in seconds from the programme start.
            assertEquals(600L, (long) v.getAsLong("position"));
            assertEquals(app.getPackageName(), v.getAsString("package_name"));
            assertTrue(v.getAsString("uri"), v.getAsString("uri").startsWith("content://" + app.getPackageName() + "/channels/7?resume="));
        }
    }
}
