/*
 * Opens Settings2Activity at page ids passed in its "page" extra, signed in as a test phone on a
 * StubServer, and checks what each page shows and where it goes next. Each activity is built with
 * Robolectric and then given real time through settle, so that server replies and posted work
 * complete. Pages that start another page are followed with next, which builds the recorded intent
 * as a new activity. The settle, texts, topDialog, press and signIn helpers come from
 * SettingsOverlayTest. Checks read server.state to confirm what the app sent, such as the stored
 * PIN.
 */
package ag.a24h.settings;

import static ag.a24h.settings.SettingsOverlayTest.settle;
import static ag.a24h.settings.SettingsOverlayTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.settings2.GeneralFragment;
import ag.a24h.settings2.LanguageFragment;
import ag.a24h.settings2.ParentControlFragment;
import ag.a24h.settings2.RestrictionsFragment;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.SettingsMainFragment;
import ag.a24h.settings2.SettingsTextViewFragment;
import ag.a24h.api.PromoKeys;
import ag.a24h.widgets.keyboard.KeyType;
import ag.a24h.widgets.keyboard.KeyView;
import android.widget.TextView;
import ag.common.tools.GlobalVar;
import ag.common.data.DataSource;
import stubserver.StubServer;

/** The older settings pages: Settings2Activity started with the extra "page". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class Settings2ActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Non-touch mode makes focus behave as it does on a remote-driven TV, so checks such as
        // hasFocus hold.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // Picasso's provider is registered under the app's authority before any page loads images.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ag.a24h.com.squareup.picasso");
        server = StubServer.start(0);
        // The app's transport is pointed at this run's server before signing in, so every API call
        // made by the pages goes there.
        DataSource.getTransport().setApi(server.apiBase());
        // Each test starts signed in with this phone, whose parental code the PIN tests expect to
        // start as 0000.
        SettingsOverlayTest.signIn(server, "79990000002");
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /**
     * Builds the activity for a page id and waits 1.5 s so the page's requests and posted work
     * finish. It returns the activity even when the page finished itself, as page 777 does.
     */
    static Settings2Activity page(int page) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings2Activity.class).putExtra("page", page);
        Settings2Activity activity = Robolectric.buildActivity(Settings2Activity.class, intent).setup().get();
        settle(1500);
        return activity;
    }

    /**
     * The visible page is whatever fragment sits in settings_container.
     */
    private static Fragment shown(Settings2Activity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void eachPageIdOpensItsFragment() throws Exception {
        // Each pair is a page id and the fragment class it must show. Ids 411 and 412 share
        // PromoResultFragment, and ids 601 and 603 share SettingsTextViewFragment.
        Object[][] routes = {{0, SettingsMainFragment.class}, {1, GeneralFragment.class}, {2, ag.a24h.settings2.SubscriptionsFragment.class},
                {3, ag.a24h.settings2.PaymentFragment.class}, {4, ag.a24h.settings2.PromocodeFragment.class}, {5, RestrictionsFragment.class},
                {6, ag.a24h.settings2.SettingsSupportFragment.class}, {7, ag.a24h._leanback.activities.fragments.settings.SettingsExitFragment.class},
                {9, LanguageFragment.class}, {201, ag.a24h.settings2.PacketQuickFragment.class}, {302, ag.a24h.settings2.PaymentPhoneFragment.class},
                {310, ag.a24h.settings2.PaymentAmountFragment.class}, {411, Settings2Activity.PromoResultFragment.class},
                {412, Settings2Activity.PromoResultFragment.class}, {502, ParentControlFragment.class}, {601, SettingsTextViewFragment.class},
                {603, SettingsTextViewFragment.class}};
        // HashSet.add returns false for a repeat, so a stat name used by two pages fails the check
        // below.
        java.util.Set<String> names = new java.util.HashSet<>();
        for (Object[] r : routes) {
            Settings2Activity a = page((Integer) r[0]);
            assertFalse("page " + r[0], a.isFinishing());
            assertEquals("page " + r[0], r[1], shown(a).getClass());
            String stat = Settings2Activity.getPage((Integer) r[0]).statName;
            // The failure message is the stat name itself, so a bad prefix or a repeat names the
            // offending value.
            assertTrue(stat, stat.startsWith("settings") && names.add(stat));
        }
        assertEquals("settings_promocode", Settings2Activity.getPage(4).statName);
        // An id with no route must finish the activity rather than leave the container empty.
        assertTrue("an unknown page closes", page(777).isFinishing());
    }

    @Test
    public void interfaceLanguageChosenIsKeptAndReported() throws Exception {
        Settings2Activity a = page(9);
        RecyclerView list = a.findViewById(R.id.mainList);
        assertNotNull(list);
        // The language code is read before the click so the failure message can show the change.
        String before = Users.Network.availableLanguagesCode();
        // The first row is clicked; the test only requires that the stored interface language ends
        // up non-empty and different from before.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(500);
        String after = GlobalVar.GlobalVars().getPrefStr("language_interface", "");
        assertFalse("another language: " + before + " -> " + after, after.isEmpty() || after.equals(before));
        // The result code tells the caller that the language was updated.
        assertEquals(ActivityResult.update_language.index(), shadowOf(a).getResultCode());
    }

    /** Page 502, the "change PIN" row, then the old PIN typed with the remote's digits. */
    private Dialog changePin(String oldPin) throws Exception {
        // The row is found by its text rather than by position, and the last matching child wins.
        Settings2Activity a = page(502);
        RecyclerView list = a.findViewById(R.id.mainList);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(a.getString(R.string.settings_restrictions_change_password)))
                row = list.getChildAt(i);
        assertNotNull("the change PIN row", row);
        row.performClick();
        settle(500);
        Dialog d = SettingsOverlayTest.topDialog();
        assertTrue(String.valueOf(d), d instanceof NumbersDialog);
        // KEYCODE_0 to KEYCODE_9 are consecutive, so a digit maps by offset, e.g. '7' gives
        // KEYCODE_0 + 7.
        for (char c : oldPin.toCharArray())
            SettingsOverlayTest.press(d, KeyEvent.KEYCODE_0 + (c - '0'));
        // the fourth digit moves the focus to OK
        SettingsOverlayTest.press(d, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        return d;
    }

    @Test
    public void pinChangeWithTheRightOldPinStoresTheNewOne() throws Exception {
        // The account starts with PIN 0000, so the first dialog closes and a second NumbersDialog
        // asks for the new PIN.
        Dialog old = changePin("0000");
        assertFalse("the old PIN is accepted", old.isShowing());
        Dialog d = SettingsOverlayTest.topDialog();
        assertTrue(String.valueOf(d), d instanceof NumbersDialog && d != old);
        for (char c : "4321".toCharArray())
            SettingsOverlayTest.press(d, KeyEvent.KEYCODE_0 + (c - '0'));
        SettingsOverlayTest.press(d, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(1000);
        // The new PIN is read from where the server stored it, which shows the request was sent.
        assertEquals("4321", server.state.byPhone("79990000002").parentalCode);
    }

    @Test
    public void pinChangeWithAWrongOldPinIsRefused() throws Exception {
        Dialog d = changePin("9999");
        // A wrong old PIN keeps the dialog open, and the server's code stays 0000.
        assertTrue("the dialog waits for the right PIN", d.isShowing());
        assertEquals("0000", server.state.byPhone("79990000002").parentalCode);
    }

    /** The next page the activity started, built as the system would. */
    private static Settings2Activity next(Settings2Activity a, int page) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call yields the following
        // start, or null when none is left.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull("a page is started", intent);
        // The -1 default makes a missing extra fail the comparison.
        assertEquals(page, intent.getIntExtra("page", -1));
        Settings2Activity b = Robolectric.buildActivity(Settings2Activity.class, intent).setup().get();
        settle(1000);
        return b;
    }

    /** Page 4: the code typed on its keyboard, then "next" checks it with the server. */
    private static Settings2Activity promo(String code) throws Exception {
        Settings2Activity a = page(4);
        // Keys are fed through the activity's "inputKey" action, which is how the on-screen
        // keyboard delivers them.
        for (char c : code.toCharArray())
            a.action("inputKey", 0, new KeyView(String.valueOf(c), 0, KeyType.CHAR));
        settle(300);
        // The field shows the code upper-cased, e.g. "welcome" reads "WELCOME".
        assertEquals(code.toUpperCase(), ((TextView) a.findViewById(R.id.value)).getText().toString());
        a.findViewById(R.id.btnNext).performClick();
        settle(1500);
        // The code page closing is how the check hands over to the next page.
        assertTrue("the code page closes", a.isFinishing());
        return a;
    }

    @Test
    public void promoCodeCheckedConfirmedAndActivated() throws Exception {
        // A known code goes to confirmation page 401, whose message must be the text the server
        // keeps for that key.
        Settings2Activity confirm = next(promo("welcome"), 401);
        assertEquals(server.state.promoKeys.get("WELCOME"), ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.settings_accept).performClick();
        settle(1500);
        // Accepting goes to result page 411, which gets the activation result in its "obj" extra
        // and focuses its OK button.
        Settings2Activity ok = next(confirm, 411);
        assertTrue(ok.getIntent().getSerializableExtra("obj") instanceof PromoKeys.PromoKeysResult);
        assertTrue(ok.findViewById(R.id.settings_ok).hasFocus());
    }

    @Test
    public void promoCodeUnknownGoesToTheFailedPageWithTheServerMessage() throws Exception {
        // An unknown code skips confirmation and lands on page 412 with the server's error text.
        Settings2Activity failed = next(promo("nokey"), 412);
        assertEquals("Промокод не найден", ((TextView) failed.findViewById(R.id.message)).getText().toString());
    }

    /**
     * Finds a row by any text inside it; the error lists every text so that a failure shows what
     * the list held.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(title))
                return list.getChildAt(i);
        throw new AssertionError(title + " not in " + texts(list));
    }

    @Test
    public void parentalControlOnShowsTheRestrictionsAndTheAgeTime() throws Exception {
        Settings2Activity a = page(502);
        RecyclerView list = a.findViewById(R.id.mainList);
        // The restriction type block stays hidden until parental control is turned on.
        assertEquals(View.GONE, a.findViewById(R.id.restriction_type).getVisibility());
        row(list, a.getString(R.string.settings_restrictions_parent_controls)).performClick();
        settle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.restriction_type).getVisibility());
        assertTrue(texts(a.findViewById(R.id.subList)).contains(a.getString(R.string.settings_restrictions_profileAccess)));
        // the age-time row shows the device's access time
        View age = row(list, a.getString(R.string.settings_restrictions_ageTime));
        // The age-time row must show the name of AgeTime.current().
        assertEquals(ag.a24h.api.models.settings.AgeTime.current().name, ((TextView) age.findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void phonePaymentThatEndsInAnErrorShowsTheFailure() throws Exception {
        ag.a24h.api.billing.PayForms form = new ag.a24h.api.billing.PayForms();
        form.id = 1;
        // Page 320 is opened directly, with a pay form, phone and price in its extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings2Activity.class).putExtra("page", 320)
                .putExtra("payForms", form).putExtra("phone", "9990000002").putExtra("price", 100f);
        Settings2Activity a = Robolectric.buildActivity(Settings2Activity.class, intent).setup().get();
        settle(1500);
        // Opening the page must create exactly one transaction on the server.
        assertEquals(1, server.state.transactions.size());
        // The status is changed on the server after the page opened. The page can therefore only
        // show the error if it asks the server again within the 6 s wait.
        for (stubserver.State.Transaction t : server.state.transactions.values()) {
            t.status = "error";
            t.description = "Платёж не прошёл";
        }
        settle(6000);
        // When the failure is shown, the loader must be gone.
        assertEquals(View.GONE, a.findViewById(R.id.loader).getVisibility());
        assertEquals("Платёж не прошёл", ((TextView) a.findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    public void promoCodeItemOpensItsPageButAGuestGetsTheAccessCodeRequest() throws Exception {
        Settings2Activity a = page(0);
        row(a.findViewById(R.id.mainList), a.getString(R.string.settings_main_promocode)).performClick();
        settle(300);
        // For a signed-in user the promo code item starts page 4.
        assertEquals(4, shadowOf(a).getNextStartedActivity().getIntExtra("page", -1));

        // After signing in as a guest, the same item must start nothing and instead send an
        // "accessCode" event for page 4 to the activity's fragments.
        SettingsOverlayTest.signInGuest(server);
        a = page(0);
        // commitNow attaches the listener at once, so it is in place before the click sends the
        // event.
        a.getSupportFragmentManager().beginTransaction().add(new Listener(), "listener").commitNow();
        row(a.findViewById(R.id.mainList), a.getString(R.string.settings_main_promocode)).performClick();
        settle(300);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals("page 4", Listener.asked);
    }

    @Test
    public void audioLanguageSlotStepsToTheNextLanguageAndShowsIt() throws Exception {
        Settings2Activity a = page(9);
        RecyclerView list = a.findViewById(R.id.mainList);
        // The first audio slot's title is built from its format string with 1.
        String title = a.getString(R.string.settings_language_audio_item, 1);
        assertTrue(texts(row(list, title)).toString(), texts(row(list, title)).contains("Русский"));
        row(list, title).performClick();
        settle(500);
        // One click steps the slot from the Russian entry to the next one, stored as "eng" under
        // language_audio_1.
        assertEquals("eng", GlobalVar.GlobalVars().getPrefStr("language_audio_1", ""));
        // The row is looked up again after the click so the check reads its rebound text.
        assertTrue(texts(row(list, title)).toString(), texts(row(list, title)).contains("English"));
    }

    @Test
    public void supportPageOpensTheTermsTextAndTheSelfUpdate() throws Exception {
        // The server's update version is set before the support page loads.
        server.state.updateVersion = 101;
        Settings2Activity a = page(6);
        a.findViewById(R.id.regulation_button).performClick();
        settle(300);
        // The terms button opens page 602, whose whole window text must contain the terms.
        Settings2Activity terms = next(a, 602);
        settle(1000);
        String all = texts(terms.getWindow().getDecorView()).toString();
        assertTrue(all, all.contains("условия использования сервиса"));
        a.findViewById(R.id.update_button).performClick();
        settle(1000);
        // The update button starts SelfUpdateActivity from the support page itself.
        Intent update = shadowOf(a).getNextStartedActivity();
        assertEquals(ag.a24h.SelfUpdateActivity.class.getName(), update.getComponent().getClassName());
    }

    /** Hears the events the page sends to its activity's fragments. */
    public static class Listener extends ag.a24h.common.Base24hFragment {
        /**
         * Static so the test can read it without a reference to the instance the fragment manager
         * holds.
         */
        static String asked;

        @Override
        protected void onEvent(String event, long id, Intent intent) {
            // Only "accessCode" is recorded, as "page " plus the id, e.g. "page 4".
            if ("accessCode".equals(event))
                asked = "page " + id;
        }
    }
}
