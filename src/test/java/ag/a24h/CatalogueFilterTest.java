/*
 * Walks the older catalogue against the local server after signing in with packet 1 paid. It loads
 * filter row 31, opens VodActivity on it and clicks the third age mark, which starts
 * BrowserFilterActivity. There it opens the filter menu and picks the next mark with key presses.
 * The press helper sends keys to an activity or dialog as a window would and moves focus on an
 * unhandled Down. The titles helper reads the titles of the catalogue list, so whole contents can
 * be compared as one string.
 */
package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;
import ag.a24h.dialog.FilterDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.filters.MenuFragment;
import ag.common.data.DataObjectAdapter;
import stubserver.StubServer;

/**
 * The older catalogue behind the tariff check (the test pays packet 1): the filter screen lists the
 * age marks of row 31 ("Все фильмы"), a mark opens the catalogue of that mark only, and the filter
 * menu of the catalogue (Left, Down, OK) narrows it to the next mark.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueFilterTest {
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Runs the main looper 50 ms at a time with 20 ms real sleeps, until ms of wall time pass.
     */
    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A key as the window hands it on (as StartRunner): down and up, and an arrow nobody used moves the focus. */
    private static void press(Object target, int code) throws InterruptedException {
        // True if either the down or the up event was consumed.
        boolean handled = false;
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            // target must be a Dialog or an Activity; anything else fails the cast.
            handled |= target instanceof Dialog ? ((Dialog) target).dispatchKeyEvent(event)
                    : ((android.app.Activity) target).dispatchKeyEvent(event);
        }
        // The decor view is searched for the view that holds focus now.
        android.view.View root = target instanceof Dialog ? ((Dialog) target).getWindow().getDecorView()
                : ((android.app.Activity) target).getWindow().getDecorView();
        android.view.View focused = root.findFocus();
        // Only Down is moved by hand, and only when neither event was consumed and a view lies
        // below the focused one. Any other unhandled key changes nothing.
        if (!handled && code == KeyEvent.KEYCODE_DPAD_DOWN && focused != null && focused.focusSearch(android.view.View.FOCUS_DOWN) != null)
            focused.focusSearch(android.view.View.FOCUS_DOWN).requestFocus(android.view.View.FOCUS_DOWN);
        // Each press waits 1500 ms so dialogs and catalogue reloads can finish.
        settle(1500);
    }

    /**
     * Assumes the mainView fragment is a MenuFragment whose adapter is a DataObjectAdapter of
     * Video items; any other item throws ClassCastException.
     */
    private static String[] titles(BrowserFilterActivity activity) {
        MenuFragment list = (MenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainView);
        DataObjectAdapter adapter = (DataObjectAdapter) list.getAdapter();
        String[] out = new String[adapter.size()];
        for (int i = 0; i < out.length; i++) out[i] = ((Video) adapter.get(i)).title;
        return out;
    }

    @Test
    public void aFilterNarrowsTheCatalogue() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        Filter[] row = new Filter[1];
        // onError is left empty, so a failed load shows up as the null assertion below.
        Filter.load(31, new Filter.LoaderOn() {
            @Override
            public void onLoad(Filter filter) {
                row[0] = filter;
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
        settle(1000);
        assertNotNull("filters/31", row[0]);

        // The filter row is passed as a long extra; an int extra would not match a long read.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VodActivity.class).putExtra("filter", 31L);
        VodActivity vod = Robolectric.buildActivity(VodActivity.class, start).setup().get();
        settle(800);
        RecyclerView list = vod.findViewById(R.id.filterList);
        assertEquals("the age marks 0+ 6+ 12+ 16+", 4, list.getAdapter().getItemCount());
        // The holder at position 2 is scrolled in and laid out first, since
        // findViewHolderForAdapterPosition returns null for an unbound position.
        list.scrollToPosition(2);
        settle(300);
        RecyclerView.ViewHolder twelve = list.findViewHolderForAdapterPosition(2);
        assertEquals("12+", ((TextView) twelve.itemView.findViewById(R.id.title)).getText().toString());
        twelve.itemView.performClick();
        settle(300);
        // Null if the click started nothing.
        Intent next = shadowOf(vod).getNextStartedActivity();
        assertNotNull("a mark opens the catalogue", next);
        assertEquals(BrowserFilterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3112L, next.getLongExtra("filter_id", 0));

        BrowserFilterActivity browser = Robolectric.buildActivity(BrowserFilterActivity.class, next).setup().get();
        settle(1500);
        assertEquals("12+", ((TextView) browser.findViewById(R.id.select_genre)).getText().toString());
        assertEquals("the 12+ items of the row's six", "[Серебряный берег, Тихий двор]",
                java.util.Arrays.toString(titles(browser)));

        // Left opens the menu, so the latest dialog is taken as the menu.
        press(browser, KeyEvent.KEYCODE_DPAD_LEFT);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("Left opens the filter menu", menu instanceof FilterDialog && menu.isShowing());
        // Down moves from 12+ to the next mark, and OK picks it.
        press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        press(menu, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("OK closes the menu", !menu.isShowing());
        // The browser now shows 16+, and the list holds that mark's single title.
        assertEquals("16+", browser.getCurrent().title);
        assertEquals("[Последний трамвай]", java.util.Arrays.toString(titles(browser)));
    }
}
