/*
 * Drives the home activity with remote keys on an account signed in to a StubServer. It covers the
 * rows of the first row set, the side menu's channel pages, promotions that open a row as a grid
 * or a card, plays sent over the global bus, full-screen playback of a card's film and of a
 * channel after its pre-roll ad, and a content link arriving over the player. Most tests start
 * through HomeTestSupport.startHome, and stopServer closes the activity and then the server.
 * Checks read BaseActivity's fragment stack, MainV3Fragment's row adapter, the window's focus and
 * texts, and static state such as RowSets, PlaybackObjectType and ScreenState.
 */
package ag.a24h._leanback.activities;

import static ag.a24h._leanback.activities.HomeTestSupport.press;
import static ag.a24h._leanback.activities.HomeTestSupport.settle;
import static ag.a24h._leanback.activities.HomeTestSupport.startHome;
import static ag.a24h._leanback.activities.HomeTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ObjectAdapter;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ag.a24h._leanback.activities.fragments.ChannelsFragment;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.tools.GlobalVar;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h._leanback.common.AtvGridFragment;
import ag.a24h._leanback.presenters.rows.CategoryListRow;
import ag.a24h._leanback.presenters.rows.ChannelRow;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.RowSets;
import ag.common.data.DataObjectAdapter;
import ag.a24h.PlayActivity;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.advertising.AdManager;
import ag.advertising.AdStarter;
import stubserver.StubServer;

/** The home screen after sign-in: the rows of the first row set, the side menu, a row as a grid, channels by category. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class HomeTest {
    /**
     * Started by each test; it stays null if a test fails before starting one, which stopServer
     * checks.
     */
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        HomeTestSupport.close();
        if (server != null)
            server.stop();
    }

    /**
     * The top of the fragment stack shared through BaseActivity; the pages checked here are its
     * entries.
     */
    private static Fragment page() {
        return BaseActivity.getStackManager().getCurrentFragment();
    }

    /**
     * Copies the page's adapter items in order, each cast to BaseRow; the cast to MainV3Fragment
     * fails for any other kind of page.
     */
    private static List<BaseRow> rows(Fragment page) {
        ObjectAdapter adapter = ((MainV3Fragment) page).getAdapter();
        List<BaseRow> rows = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++)
            rows.add((BaseRow) adapter.get(i));
        return rows;
    }

    /** The cards of a row, without the spacers (id 0 or less) that rows add. */
    private static int cards(BaseRow row) {
        // Each item is a DataView whose object's id decides: items with ids 5, 0 and 7 count as 2.
        int n = 0;
        for (int i = 0; i < row.getAdapter().size(); i++)
            if (((DataObjectAdapter.DataView) row.getAdapter().get(i)).object.getId() > 0)
                n++;
        return n;
    }

    @Test
    public void homeShowsTheRowsOfTheFirstRowSetWithCards() throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        // "main" is the template of the row set the home opens first after sign-in.
        assertEquals("main", RowSets.getCurrentRowSet().template);
        List<BaseRow> rows = rows(page());
        // promo, new films, series, channels, children (history and favourites are empty for a new account)
        assertEquals(5, rows.size());
        // The promotions row, index 0, holds four real cards besides its spacers.
        assertEquals(4, cards(rows.get(0)));
        assertEquals("Новинки кино", rows.get(1).getHeaderItem().getName());
        assertEquals(4, cards(rows.get(1)));
        List<String> shown = texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Новинки кино") && shown.contains("Сериалы"));
        // Some view holds the focus once the home has settled; TV windows start out of touch mode,
        // so the focus is given from code.
        assertNotNull("a card has the focus", home.getWindow().getDecorView().findFocus());
    }

    @Test
    public void sideMenuOpensTheChannelsPageWithOneRowPerCategory() throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);   // first card: the menu takes the keys
        // the icon under the cursor is bound again at full brightness, the others dimmed
        View firstIcon = home.findViewById(R.id.menu_view).findViewById(R.id.icon);
        // An exact compare (delta 0): the icon under the cursor has alpha 1, and after one move
        // down it drops to 0.6.
        assertEquals(1f, firstIcon.getAlpha(), 0f);
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0.6f, firstIcon.getAlpha(), 0f);
        // The second menu entry switches to the row set "tvchannels30" and shows the channels
        // page.
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("tvchannels30", RowSets.getCurrentRowSet().template);
        assertTrue(page() instanceof ChannelsFragment);
        List<BaseRow> rows = rows(page());
        List<String> names = new ArrayList<>();
        // Only channel rows give names; the trailing category list row is left out here.
        for (BaseRow row : rows)
            if (row instanceof ChannelRow)
                names.add(row.getHeaderItem().getName());
        // the all-channels category gets no row of its own; empty categories none at all
        assertEquals(List.of("Кино и сериалы", "Познавательные", "Детские", "Спорт"), names);
        // The first category row, "Кино и сериалы", holds two channels.
        assertEquals(2, cards(rows.get(0)));
        // The last row lists the categories themselves, five cards after spacers are left out.
        assertTrue(rows.get(rows.size() - 1) instanceof CategoryListRow);
        assertEquals(5, cards(rows.get(rows.size() - 1)));
    }

    @Test
    public void promotionToARowOpensTheRowAsAGridAndBackCloses() throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        // Two moves right go from the first promotion to the third.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // the third promotion leads to row 31
        // The message names the actual top fragment if it is not a RowFragment.
        assertTrue(String.valueOf(page()), page() instanceof RowFragment);
        AtvGridFragment grid = null;
        // The grid is a child fragment of RowFragment; if there are several, the last
        // AtvGridFragment found is used.
        for (Fragment f : page().getChildFragmentManager().getFragments())
            if (f instanceof AtvGridFragment)
                grid = (AtvGridFragment) f;
        assertNotNull(grid);
        // The adapter's size is taken as is, so spacers would count here, unlike in cards().
        assertEquals(6, grid.getAdapter().size());
        assertTrue(texts(home.getWindow().getDecorView()).contains("Все фильмы"));
        // Back pops the row page and leaves only the home page on the stack, a count of 1.
        press(home, KeyEvent.KEYCODE_BACK);
        assertTrue(page() instanceof MainV3Fragment);
        assertEquals(1, BaseActivity.getStackManager().getCount());
    }

    /** The top page when it is a content card, else null. */
    private static ContentFragment card() {
        return page() instanceof ContentFragment ? (ContentFragment) page() : null;
    }

    @Test
    public void cardClicksOnHomeAndInARowGridOpenTheContentCard() throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // the first promotion leads to the series 200
        settle(1500);
        assertNotNull(String.valueOf(page()), card());
        assertEquals(200, card().getContent().getId());
        // Back closes the card and returns to the home page.
        press(home, KeyEvent.KEYCODE_BACK);
        assertTrue(page() instanceof MainV3Fragment);
        // Back on the home page, two moves right again reach the third promotion.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // the third promotion: row 31 as a grid
        assertTrue(String.valueOf(page()), page() instanceof RowFragment);
        // The grid's first card has the focus, so centre opens it.
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // its first card
        settle(1500);
        assertNotNull(String.valueOf(page()), card());
        assertEquals(101, card().getContent().getId());
        // The stack now holds the home page, the row grid and the card: three entries.
        assertEquals(3, BaseActivity.getStackManager().getCount());
    }

    @Test
    public void playOfAContentPlaysItFromItsMetadataWithoutACard() throws Exception {
        server = StubServer.start(0);
        startHome(server);
        // Only the id and title are given; the "play" action is expected to play the content from
        // its metadata without opening a card.
        Content content = new Gson().fromJson("{\"id\": 102, \"title\": \"Дорога на север\"}", Content.class);
        GlobalVar.GlobalVars().action("play", content.getId(), content);
        settle(2000);
        // No card is pushed, yet the current content and the vod playback type are set.
        assertNull(card());
        assertEquals(102, Content.getCurrent().getId());
        assertEquals(PlaybackObjectType.vod, PlaybackObjectType.getPlaybackObjectType());
    }

    @Test
    public void tvChannelsPageOpensThePlayerWithTheGuide() throws Exception {
        server = StubServer.start(0);
        Activity home = startHome(server);
        // Left to the menu, then four moves down reach the fifth entry, whose row set has the
        // template "tvchannels".
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 4; i++)
            press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("tvchannels", RowSets.getCurrentRowSet().template);
        // The page starts PlayActivity within half a second. Robolectric only records that intent,
        // so the test builds the activity itself from it.
        settle(500);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        // The next ad is switched off before PlayActivity starts, so no pre-roll comes first.
        AdStarter.setIsActive(false);
        Robolectric.buildActivity(PlayActivity.class, next).setup();
        settle(3000);
        // The guide is the latest dialog: an EpgPlayDialog that is still showing after 3 s.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(guide), guide instanceof EpgPlayDialog && guide.isShowing());
    }

    /** Full-screen video shows alone: no home layer, no focus frame. */
    private static void assertOnlyThePlayer(Activity home) {
        // Full screen means the home layer and the focus frame are both hidden.
        assertTrue(ScreenState.isFullScreen());
        assertFalse(home.findViewById(R.id.home).isShown());
        assertFalse(home.findViewById(R.id.focus).isShown());
    }

    @Test
    public void watchOnACardLeavesOnlyThePlayerAndBackBringsTheCardBack() throws Exception {
        server = StubServer.start(0);
        // The entry "1" is added to paidForNewAccounts before sign-in, so the account created at
        // sign-in gets it.
        server.state.paidForNewAccounts.add("1");
        Activity home = startHome(server);
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);     // "Новинки кино"
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // its first card
        settle(1500);
        // The focused view when the card opens is its watch button, kept to check that Back
        // returns the focus to the same view.
        View watch = home.getWindow().getDecorView().findFocus();
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // "Смотреть"
        assertEquals(PlaybackObjectType.vod, PlaybackObjectType.getPlaybackObjectType());
        assertOnlyThePlayer(home);
        // Back leaves full screen and shows the card, with the very same button focused again
        // (assertSame).
        press(home, KeyEvent.KEYCODE_BACK);
        assertFalse(ScreenState.isFullScreen());
        assertTrue(card().getView().isShown());
        assertSame(watch, home.getWindow().getDecorView().findFocus());
    }

    @Test
    public void channelOfARowPlaysFullScreenAfterItsPreRollAndBackBringsTheHomeBack() throws Exception {
        server = StubServer.start(0);
        server.state.paidForNewAccounts.add("1");
        Activity home = startHome(server);
        AdStarter.setIsActive(true);   // an entry of an earlier test may have switched the next ad off
        // With ads active, the last ad time reset to 0 and the ad links loaded from this server,
        // the channel's play starts with a pre-roll.
        AdManager.setLastTimeAdvertising(0);
        AdManager.load(null);   // the ad links of this test's server
        for (int i = 0; i < 3; i++)
            press(home, KeyEvent.KEYCODE_DPAD_DOWN);   // "Телеканалы"
        // The focused channel card, which must be focused again after Back.
        View channel = home.getWindow().getDecorView().findFocus();
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // The ad plays first and is already full screen.
        assertEquals(PlaybackObjectType.ad, PlaybackObjectType.getPlaybackObjectType());
        assertOnlyThePlayer(home);
        // Waits in 500 ms settles, up to 20 s, for the ad to end; after that the channel's live
        // stream is current.
        for (long end = System.currentTimeMillis() + 20000; PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad
                && System.currentTimeMillis() < end; )
            settle(500);
        assertTrue(Stream.current.url.endsWith("media/live/1.m3u8"));
        assertOnlyThePlayer(home);
        assertNotNull("the programme behind the ad, for the seek bar", ScheduleContent.getScheduleContentCurrent());
        // Left while in full screen must not open the side menu of the hidden home, so menuActive
        // stays false.
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse("the hidden home's menu stays closed", ((BaseActivity) home).menuActive);
        // Back leaves full screen, shows the home again and returns the focus to the same channel
        // card.
        press(home, KeyEvent.KEYCODE_BACK);
        assertFalse(ScreenState.isFullScreen());
        assertTrue(home.findViewById(R.id.home).isShown());
        assertSame(channel, home.getWindow().getDecorView().findFocus());
    }

    @Test
    public void contentLinkOverTheFullScreenPlayerBringsTheHomeBackWithTheCard() throws Exception {
        server = StubServer.start(0);
        server.state.paidForNewAccounts.add("1");
        MainActivity home = (MainActivity) startHome(server);
        // Ads are off, so the channel plays at once and the test does not wait out a pre-roll.
        AdStarter.setIsActive(false);
        for (int i = 0; i < 3; i++)
            press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // a channel
        assertOnlyThePlayer(home);
        // onNewIntent is called directly with a VIEW intent carrying the link, as the system does
        // for an activity that is already running.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tv://open/content/101")));
        settle(3000);
        // The link ends full screen and shows card 101 with the focus inside it.
        assertFalse(ScreenState.isFullScreen());
        assertEquals(101, card().getContent().getId());
        assertTrue(card().getView().isShown());
        assertTrue(card().getView().hasFocus());
    }
}
