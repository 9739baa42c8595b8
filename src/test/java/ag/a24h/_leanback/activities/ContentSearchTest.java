/*
 * Drives the home screen with remote keys only, on an account signed in to a StubServer. It checks
 * the content card (a series' seasons and episodes, the favourite button changing the server's
 * account state, the similar grid, play, a deep-link card's exit dialog) and the search page's
 * on-screen keyboard. Each test starts its own server through openCard, openSearch or by itself,
 * and stopServer closes the home activity and then the server. Results are read from the window's
 * visible texts, from the top of the shared fragment stack and from static state of the app.
 */
package ag.a24h._leanback.activities;

import static ag.a24h._leanback.activities.HomeTestSupport.press;
import static ag.a24h._leanback.activities.HomeTestSupport.settle;
import static ag.a24h._leanback.activities.HomeTestSupport.startHome;
import static ag.a24h._leanback.activities.HomeTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h._leanback.dialog.DeeplinkExitDialog;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.common.tools.GlobalVar;
import stubserver.State;
import stubserver.StubServer;

/** From the home screen: a content card opened from a row, and the search page typed on its keyboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ContentSearchTest {
    /**
     * Set by openCard, openSearch or the test itself; it stays null if a test fails before
     * starting a server, which stopServer checks.
     */
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        // Runs after every test, failed or not, so the activity this test started is destroyed
        // before the next one starts another.
        HomeTestSupport.close();
        if (server != null)
            server.stop();
    }

    /**
     * Each press already settles for 1200 ms, so three presses take more than 3.6 s.
     */
    private static void keys(Activity activity, int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++)
            press(activity, code);
    }

    /**
     * Null when the top of the stack is anything but a card; the tests use that null to tell that
     * a card has closed.
     */
    private static ContentFragment card() {
        Fragment top = BaseActivity.getStackManager().getCurrentFragment();
        return top instanceof ContentFragment ? (ContentFragment) top : null;
    }

    /**
     * All visible texts of the window joined with "|"; the result serves both for substring checks
     * and as the failure message.
     */
    private static String shown(Activity activity) {
        return String.join("|", texts(activity.getWindow().getDecorView()));
    }

    /** Signs in, starts home and opens the card of the first content of the row that many rows down. */
    private Activity openCard(int rowsDown) throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        // The focus starts on the first row, the promotions, and each DPAD_DOWN moves one row:
        // rowsDown 1 reaches "Новинки кино" and 2 reaches "Сериалы", as the callers show.
        keys(home, KeyEvent.KEYCODE_DPAD_DOWN, rowsDown);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(1500);   // the card's four loads
        // On failure the message lists what the screen held when no card had opened.
        assertNotNull(shown(home), card());
        return home;
    }

    @Test
    public void seriesCardShowsItsSeasonsAndTheEpisodesOfOne() throws Exception {
        Activity home = openCard(2);   // the "Сериалы" row
        String shown = shown(home);
        assertTrue(shown, shown.contains("Тихий двор") && shown.contains("Смотреть") && shown.contains("Сезоны"));
        // From "Смотреть", one move down reaches "Сезоны".
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // Сезоны
        shown = shown(home);
        assertTrue(shown, shown.contains("Сезон 1") && shown.contains("Сезон 2"));
        // The focus lands on the first entry of the seasons list, so centre picks "Сезон 1".
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // Сезон 1
        shown = shown(home);
        assertTrue(shown, shown.contains("Тихий двор. Серия 1") && shown.contains("Тихий двор. Серия 2"));
        // "Серия 3" must be absent, so the list holds only what this season brings.
        assertFalse(shown, shown.contains("Тихий двор. Серия 3"));
        // Back steps out: episodes, seasons, the card's buttons, then the card closes
        press(home, KeyEvent.KEYCODE_BACK);
        // One Back leaves the episodes; the seasons list, with "Сезон 2", is shown again.
        assertTrue(shown(home), shown(home).contains("Сезон 2"));
        press(home, KeyEvent.KEYCODE_BACK);
        assertTrue(shown(home), shown(home).contains("Сезоны"));
        press(home, KeyEvent.KEYCODE_BACK);
        // The third Back leaves the card's buttons and closes the card, so the top of the stack is
        // no longer a ContentFragment.
        assertNull(card());
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheContent() throws Exception {
        Activity home = openCard(1);   // "Новинки кино": Серебряный берег
        // The account of the phone that HomeTestSupport.signIn uses; its favourites are read
        // straight from the server state, keyed by the content id as a string.
        State.Account account = server.state.accounts.stream().filter(a -> "79990001122".equals(a.phone)).findFirst().get();
        keys(home, KeyEvent.KEYCODE_DPAD_DOWN, 2);   // Смотреть, Похожие, В избранное
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // The message shows which ids were stored if 101 is missing.
        assertTrue(String.valueOf(account.favorites.keySet()), account.favorites.containsKey("101"));
        assertTrue(shown(home), shown(home).contains("Убрать из избранного"));
        // The focus stays on the same button, now labelled for removal, so a second centre removes
        // the content.
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(account.favorites.containsKey("101"));
        assertTrue(shown(home), shown(home).contains("В избранное"));
    }

    @Test
    public void similarGridOpensFromTheCardAndItsCardReplacesTheFirst() throws Exception {
        Activity home = openCard(1);
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);   // Похожие
        // Right from "Похожие" moves into the grid of similar films.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        String shown = shown(home);
        assertTrue(shown, shown.contains("Дорога на север") && shown.contains("Голубиная почта"));
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // the first similar film
        // The similar film's card replaces the first one instead of stacking on it: the stack
        // holds the home page and one card, a count of 2.
        assertEquals(102, card().getContent().getId());
        assertEquals(2, BaseActivity.getStackManager().getCount());
        // A single Back leaves no card at all, which shows the first card was not kept underneath.
        press(home, KeyEvent.KEYCODE_BACK);
        assertNull(card());
    }

    @Test
    public void playFromTheCardHandsTheLibraryStreamToThePlayer() throws Exception {
        Activity home = openCard(1);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // Смотреть
        // Content.getCurrent, Stream.current and the playback type are static state that the play
        // path sets; vod marks library playback.
        assertEquals(101, Content.getCurrent().getId());
        assertNotNull(Stream.current);
        assertEquals(PlaybackObjectType.vod, PlaybackObjectType.getPlaybackObjectType());
    }

    @Test
    public void cardOfADeepLinkAsksOnBackAndHomeClosesIt() throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        // A content built from JSON with only id 101 and its title.
        Content content = new Gson().fromJson("{\"id\": 101, \"title\": \"Серебряный берег\"}", Content.class);
        // The "open_deeplink" action on the global bus opens the card as a deep link would; the 3
        // s settle lets it load.
        GlobalVar.GlobalVars().action("open_deeplink", content.getId(), content);
        settle(3000);
        assertNotNull(card());
        // Back on a deep-link card shows DeeplinkExitDialog instead of closing the card, and the
        // card stays on top while the dialog is open.
        press(home, KeyEvent.KEYCODE_BACK);
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog() instanceof DeeplinkExitDialog);
        assertNotNull(card());
        // The keys now go to the dialog's window: down and then centre pick "На главную".
        press(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_DPAD_DOWN);
        press(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_DPAD_CENTER);   // На главную
        assertNull(card());
        // The static allowHideCard flag is expected to be false once the card has closed this way.
        assertFalse(ContentFragment.allowHideCard);
    }

    /** Opens the search page from the side menu; the keyboard then has the focus on its first key. */
    private Activity openSearch() throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        // Left from the first card hands the keys to the side menu, and three moves down reach the
        // search entry.
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        keys(home, KeyEvent.KEYCODE_DPAD_DOWN, 3);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(BaseActivity.getStackManager().getCurrentFragment() instanceof SearchFragment);
        return home;
    }

    @Test
    public void typedSearchShowsTheMatchingContentsAndChannels() throws Exception {
        Activity home = openSearch();
        // On this keyboard, two moves down and five right from the first key land on "т", and one
        // move left then lands on "и".
        keys(home, KeyEvent.KEYCODE_DPAD_DOWN, 2);
        keys(home, KeyEvent.KEYCODE_DPAD_RIGHT, 5);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // т
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // и
        List<String> shown = texts(home.getWindow().getDecorView());
        // List.contains matches whole texts, so "ти" must be the text of a single view, the query
        // as typed.
        assertTrue(shown.toString(), shown.contains("ти") && shown.contains("Фильмы и сериалы") && shown.contains("Каналы"));
    }

    @Test
    public void searchWithoutMatchesShowsTheEmptyResult() throws Exception {
        Activity home = openSearch();
        // Eleven moves right from the first key reach "ъ", and two centres type it twice.
        keys(home, KeyEvent.KEYCODE_DPAD_RIGHT, 11);
        keys(home, KeyEvent.KEYCODE_DPAD_CENTER, 2);   // ъъ
        List<String> shown = texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("ъъ"));
        // A query with no match shows no films section, and the empty-result view is visible
        // instead.
        assertFalse(shown.contains("Фильмы и сериалы"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.searchResultEmpty).getVisibility());
    }
}
