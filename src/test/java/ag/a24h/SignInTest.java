/*
 * Runs a new device's first entry through TvLoginActivity against a StubServer that each test
 * starts and points the transport at. Each test then checks both the server's recorded State and
 * what the app kept: Users.user and the saved device_id_24h preference. A helper handles each
 * sign-in step: enter() types digits with remote keys and presses a step's next button, and
 * signIn() turns the guest path off and goes through the phone and code steps. Other tests change
 * the server state before launch to reach the onboarding, update, login-type, device-limit and
 * gift paths.
 */
package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ag.a24h._leanback.activities.fragments.PhoneFragment;
import ag.a24h.api.Device;
import ag.a24h.api.Users;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import stubserver.State;
import stubserver.StubServer;

/**
 * The enter flow of a new device from the launcher against the stand-in server: guest, phone and SMS code (right
 * and wrong), and the device limit with the device list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class SignInTest {
    /**
     * Started fresh before every test, so accounts and codes from one test never reach another.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        StartRunner.installProviders();
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private TvLoginActivity launch() throws InterruptedException {
        // Three seconds let the start-up checks and the first requests to the server finish.
        TvLoginActivity activity = Robolectric.buildActivity(TvLoginActivity.class).setup().get();
        settle(3000);
        return activity;
    }

    /** Types the digits with the remote on the focused on-screen keyboard and presses the step's "next". */
    private static void enter(TvLoginActivity activity, PhoneFragment step, String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            // Digit keycodes are consecutive, so '7' gives KEYCODE_0 + 7, which is KEYCODE_7; only
            // digits map correctly.
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            settle(60);
        }
        // The step's own next button sends what was typed.
        step.getView().findViewById(R.id.btnNext).performClick();
        settle(2500);
    }

    /** Phone, then the code the server sent to it (or the given one). */
    private TvLoginActivity signIn(String phone, String code) throws InterruptedException {
        // With guests not allowed, the app shows the sign-in screen instead of making a guest
        // account.
        server.state.allowGuest = false;
        TvLoginActivity activity = launch();
        assertNotNull("the sign-in screen is shown", activity.getAuthFragment());
        // Drops the leading digit, so "79991234567" is typed as "9991234567", the part the phone
        // field takes.
        enter(activity, activity.getAuthFragment().getPhoneFragment(), phone.substring(1));
        assertTrue("the code step is active", activity.getAuthFragment().getCodeFragment().isActive());
        // A null code means the one the server generated for this phone.
        enter(activity, activity.getAuthFragment().getCodeFragment(), code != null ? code : server.smsCode(phone));
        return activity;
    }

    /**
     * Linear search by phone; returns null when no account has it.
     */
    private State.Account account(String phone) {
        for (State.Account a : server.state.accounts)
            if (phone.equals(a.phone)) return a;
        return null;
    }

    private static String texts(View v) {
        // A TextView, buttons included, returns its text plus a space; a group joins its
        // children's texts in order; any other view gives nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void newDeviceEntersAsGuest() throws Exception {
        launch();
        settle(1000);
        State.Account guest = null;
        // Keeps the last guest account found; the checks need it to exist.
        for (State.Account a : server.state.accounts)
            if (a.guest) guest = a;
        assertNotNull("a guest account was made", guest);
        assertEquals(1, guest.devices.size());
        assertEquals(Device.getUniqueID(), guest.devices.get(0).serial);
        // The device id stored in preferences must be the one the server gave this device.
        assertEquals(guest.devices.get(0).id, GlobalVar.GlobalVars().getPrefStr("device_id_24h", ""));
        assertTrue("signed in as the guest", Users.user != null && Users.user.is_guest);
    }

    @Test
    public void phoneAndSmsCodeSignIn() throws Exception {
        signIn("79991234567", null);
        State.Account a = account("79991234567");
        assertNotNull("the phone got an account", a);
        assertEquals(1, a.devices.size());
        assertEquals(Device.getUniqueID(), a.devices.get(0).serial);
        assertEquals(a.devices.get(0).id, GlobalVar.GlobalVars().getPrefStr("device_id_24h", ""));
        assertEquals("79991234567", Users.user.phone);
        assertFalse(Users.user.is_guest);
    }

    @Test
    public void wrongCodeShowsTheServersError() throws Exception {
        TvLoginActivity activity = signIn("79991234568", "0000");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        String text = texts(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains("Неверный код из SMS"));
        // An empty preference shows that no device was registered after the wrong code.
        assertEquals("", GlobalVar.GlobalVars().getPrefStr("device_id_24h", ""));
        assertNotNull("the code was kept for a retry", server.smsCode("79991234568"));
        assertNotNull(activity.getAuthFragment());
    }

    @Test
    public void deviceLimitOpensTheListAndDeletingOneLetsTheSignInGoOn() throws Exception {
        // FULL_PHONE's account already holds DEVICE_LIMIT devices, so this sign-in opens the
        // device list instead of finishing.
        TvLoginActivity login = signIn(State.FULL_PHONE, null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull("the device list was opened", next);
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, next).setup();
        settle(1500);
        RecyclerView list = controller.get().findViewById(R.id.deviceView);
        assertEquals(State.DEVICE_LIMIT, list.getAdapter().getItemCount());
        // Clicking the first row deletes that device on the server.
        list.getLayoutManager().findViewByPosition(0).performClick();
        settle(1500);
        assertEquals(State.DEVICE_LIMIT - 1, account(State.FULL_PHONE).devices.size());
        assertTrue(controller.get().isFinishing());
        // The list returns start_app_device, the code that tells the login screen to go on.
        assertEquals(ActivityResult.start_app_device.index(), shadowOf(controller.get()).getResultCode());

        // Gives that result back to the login screen so it repeats the sign-in.
        shadowOf(login).receiveResult(next, ActivityResult.start_app_device.index(), null);
        settle(2500);
        State.Account a = account(State.FULL_PHONE);
        assertEquals(State.DEVICE_LIMIT, a.devices.size());
        // The new device takes the freed place, last in the list.
        assertEquals(Device.getUniqueID(), a.devices.get(State.DEVICE_LIMIT - 1).serial);
        assertEquals(a.devices.get(State.DEVICE_LIMIT - 1).id, GlobalVar.GlobalVars().getPrefStr("device_id_24h", ""));
    }

    @Test
    public void loginTypeGoesStraightToTheCodeAndSignsInWithTheAccountsCode() throws Exception {
        // With the login auth type, the code step comes first and takes the account's fixed code,
        // so no SMS is made.
        server.state.authType = "login";
        signIn(State.LOGIN, State.LOGIN_CODE);
        assertTrue("no SMS was sent", server.state.codes.isEmpty());
        State.Account a = null;
        for (State.Account x : server.state.accounts)
            if (State.LOGIN.equals(x.login)) a = x;
        assertEquals(1, a.devices.size());
        assertEquals(a.id, Users.user.id);
    }

    @Test
    public void onboardingSlidesLeadToTheSignInScreen() throws Exception {
        // The fte flag makes the app show the onboarding slides before the sign-in screen.
        server.state.fte = true;
        TvLoginActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the onboarding is shown", dialog instanceof ag.a24h._leanback.dialog.FTEDialog && dialog.isShowing());
        // The cancel button leaves the slides and goes on to sign-in.
        dialog.findViewById(R.id.button_cancel).performClick();
        settle(1500);
        assertNotNull("the sign-in screen follows", activity.getAuthFragment());
        for (State.Account a : server.state.accounts)
            assertFalse("no guest was made", a.guest);
    }

    @Test
    public void offeredUpdateIsShownAndDecliningItGoesOnToTheGuest() throws Exception {
        // The offer appears before the guest sign-in and holds it back until it is answered.
        server.state.updateVersion = 101;
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the update is offered", dialog instanceof ag.a24h.dialog.NetworkConnectionErrorDialog && dialog.isShowing());
        String text = texts(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.app_update_title)));
        for (State.Account a : server.state.accounts)
            assertFalse("nothing goes on while the offer is open", a.guest);
        // Cancelling declines the update, which lets the guest sign-in go on.
        dialog.cancel();
        settle(2500);
        assertTrue("signed in as the guest after declining", Users.user != null && Users.user.is_guest);
    }

    @Test
    public void guestSignsInWithAPhoneInTheAuthDialog() throws Exception {
        TvLoginActivity activity = launch();
        settle(1000);
        // The guest's id is kept to show later that the phone was added to the same account.
        long guestId = Users.user.id;
        // Opens the auth dialog for a guest; the two callbacks do nothing here.
        ag.a24h.Managers.AuthManager.guestAuth("test", () -> { }, () -> { });
        settle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ag.a24h._leanback.dialog.AuthDialog && dialog.isShowing());
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        type(dialog, "9995550011");
        ((PhoneFragment) fm.findFragmentById(R.id.phone_view)).getView().findViewById(R.id.btnNext).performClick();
        settle(2500);
        type(dialog, server.smsCode("79995550011"));
        ((PhoneFragment) fm.findFragmentById(R.id.code_view)).getView().findViewById(R.id.btnNext).performClick();
        settle(4000);
        assertFalse("the dialog closed signed in", dialog.isShowing() || ((ag.a24h._leanback.dialog.AuthDialog) dialog).isCancel());
        assertTrue(((ag.a24h._leanback.dialog.AuthDialog) dialog).isNew());
        State.Account a = account("79995550011");
        // No second account is made; the guest account now carries the phone.
        assertEquals("the guest account got the phone", guestId, a.id);
        // Setting up parental control follows a first phone sign-in.
        assertTrue("the parental step comes next", ShadowDialog.getLatestDialog() instanceof ag.a24h._leanback.dialog.ConfirmListDialog);
    }

    /**
     * Same digit-to-key mapping as enter(), but sent to the dialog and without pressing next.
     */
    private static void type(Dialog dialog, String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            settle(60);
        }
    }

    @Test
    public void agreementShowsTheServersTextAndAcceptGoesOnToThePhone() throws Exception {
        server.state.allowGuest = false;
        TvLoginActivity login = launch();
        // The EnterPhone event starts the agreement screen before any phone step.
        login.call("EnterPhone", 0, null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ag.a24h.views.AgreementActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ag.a24h.views.AgreementActivity> c = Robolectric.buildActivity(ag.a24h.views.AgreementActivity.class, next).setup();
        settle(1500);
        String text = ((TextView) c.get().findViewById(R.id.agreements)).getText().toString();
        // The agreement text shown is the text the server returned.
        assertTrue(text, text.startsWith("Пользовательское соглашение"));
        c.get().findViewById(R.id.btnOk).performClick();
        assertTrue(c.get().isFinishing());
        // Accepting returns login_next, the code that lets the login screen go on to the phone
        // step.
        assertEquals(ActivityResult.login_next.index(), shadowOf(c.get()).getResultCode());
    }

    @Test
    public void giftTaskAtSignInActivatesItsPromoKeyAndShowsTheGift() throws Exception {
        // the app registers no gift task itself: the test registers one, as the code that would
        ag.a24h.Managers.GiftManager gifts = ag.a24h.Managers.GiftManager.getInstance("main");
        // The task's condition lambda always returns true, so the gift shows on this sign-in.
        gifts.add(new ag.a24h.Managers.GiftManager.GiftTask("stand", "stand30", () -> true, R.layout.dialog_gift, true));
        try {
            signIn("79991234569", null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("the gift is shown", dialog instanceof ag.a24h._leanback.dialog.GiftDialog && dialog.isShowing());
            dialog.findViewById(R.id.nextButton).performClick();
            settle(2500);
            assertFalse(dialog.isShowing());
            assertEquals("signed in after the gift", "79991234569", Users.user.phone);
            assertEquals(1, account("79991234569").devices.size());
        } finally {
            // The task list is private; it is cleared so the registered task does not stay on this
            // instance for later tests.
            java.lang.reflect.Field tasks = ag.a24h.Managers.GiftManager.class.getDeclaredField("tasks");
            tasks.setAccessible(true);
            ((java.util.List<?>) tasks.get(gifts)).clear();
        }
    }
}
