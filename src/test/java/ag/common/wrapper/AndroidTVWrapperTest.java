/*
 * Tests that AndroidTVWrapper.Notify writes the current channel to the Watch Next table of the TV
 * provider. A minimal ContentProvider registered under TvContract.AUTHORITY records each insert's
 * URI and values in static lists, which the test reads under the same lock the provider takes.
 * After one report the test expects a single row with the channel's title, its id, the position
 * and an intent URI ending in the channel path. A second report soon after must add nothing.
 */
package ag.common.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ag.a24h.api.v3.ChannelList;

/** Watch next on the Android TV home screen: the channel being watched is written to the TV provider. */
@RunWith(RobolectricTestRunner.class)
public class AndroidTVWrapperTest {
    /** The system TV provider as far as the app uses it: rows inserted are kept. */
    public static class TvProvider extends ContentProvider {
        /**
         * Static so the test can read what the provider instance created by Robolectric received.
         * The tables and rows lists are appended together, so equal indexes belong to the same
         * insert.
         */
        static final List<Uri> tables = new ArrayList<>();
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) {
            // The lock keeps the two lists in step when an insert comes from another thread, and
            // the test reads them under the same lock.
            synchronized (rows) {
                tables.add(u);
                rows.add(v);
                // The returned id is the row count after the insert, so the first row gets id 1.
                return ContentUris.withAppendedId(u, rows.size());
            }
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void watchedChannelGoesToWatchNext() throws Exception {
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        // Parsed from JSON as a server response would be; id 7 is what the provider-id and
        // intent-URI checks expect.
        ChannelList channel = new Gson().fromJson("{\"id\":7,\"name\":\"Первый Вешний\"}", ChannelList.class);
        ChannelList.setCurrent(channel);
        // The position is in milliseconds, and 120_000 is the value expected back in the
        // last-playback-position column.
        AndroidTVWrapper.Notify(120_000L);
        // The write happens off the test thread, so the test polls for up to about 2 s for the
        // first row.
        for (int i = 0; i < 100 && TvProvider.rows.isEmpty(); i++)
            Thread.sleep(20);
        synchronized (TvProvider.rows) {
            assertEquals(1, TvProvider.rows.size());
            assertEquals(TvContract.WatchNextPrograms.CONTENT_URI, TvProvider.tables.get(0));
            ContentValues v = TvProvider.rows.get(0);
            assertEquals("Первый Вешний", v.getAsString(TvContract.WatchNextPrograms.COLUMN_TITLE));
            assertEquals("7", v.getAsString(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID));
            assertEquals(120_000, (int) v.getAsInteger(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS));
            assertTrue(v.getAsString(TvContract.WatchNextPrograms.COLUMN_INTENT_URI).endsWith("/channel/7"));
        }
        // a second report within the minute writes nothing more
        AndroidTVWrapper.Notify(180_000L);
        // A fixed wait, since nothing is expected to arrive; 300 ms gives any background write
        // time to show up.
        Thread.sleep(300);
        assertEquals(1, TvProvider.rows.size());
    }
}
