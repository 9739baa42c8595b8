package ag.a24h._leanback.activities;

import static ag.a24h._leanback.activities.HomeTestSupport.press;
import static ag.a24h._leanback.activities.HomeTestSupport.startHome;
import static ag.a24h._leanback.activities.HomeTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import stubserver.StubServer;

/** From the home screen: a content card opened from a row, and the search page typed on its keyboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ContentSearchTest {
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        HomeTestSupport.close();
        if (server != null)
            server.stop();
    }

    private static void keys(Activity activity, int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++)
            press(activity, code);
    }

    @Test
    public void seriesCardOpensFromItsRowWithTextsAndSeason() throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        keys(home, KeyEvent.KEYCODE_DPAD_DOWN, 2);   // the "Сериалы" row
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        String shown = String.join("|", texts(home.getWindow().getDecorView()));
        assertTrue(shown, BaseActivity.getStackManager().getCurrentFragment() instanceof ContentFragment);
        assertTrue(shown, shown.contains("Тихий двор") && shown.contains("сезон") && shown.contains("Смотреть"));
        press(home, KeyEvent.KEYCODE_BACK);
        assertFalse(BaseActivity.getStackManager().getCurrentFragment() instanceof ContentFragment);
    }

    /** Opens the search page from the side menu; the keyboard then has the focus on its first key. */
    private Activity openSearch() throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        keys(home, KeyEvent.KEYCODE_DPAD_DOWN, 3);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(BaseActivity.getStackManager().getCurrentFragment() instanceof SearchFragment);
        return home;
    }

    @Test
    public void typedSearchShowsTheMatchingContentsAndChannels() throws Exception {
        Activity home = openSearch();
        keys(home, KeyEvent.KEYCODE_DPAD_DOWN, 2);
        keys(home, KeyEvent.KEYCODE_DPAD_RIGHT, 5);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // т
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // и
        List<String> shown = texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("ти") && shown.contains("Фильмы и сериалы") && shown.contains("Каналы"));
    }

    @Test
    public void searchWithoutMatchesShowsTheEmptyResult() throws Exception {
        Activity home = openSearch();
        keys(home, KeyEvent.KEYCODE_DPAD_RIGHT, 11);
        keys(home, KeyEvent.KEYCODE_DPAD_CENTER, 2);   // ъъ
        List<String> shown = texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("ъъ"));
        assertFalse(shown.contains("Фильмы и сериалы"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.searchResultEmpty).getVisibility());
    }
}
