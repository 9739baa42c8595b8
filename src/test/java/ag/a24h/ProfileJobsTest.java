/*
 * Tests the profile screen against a StubServer by pressing simulated remote keys and then
 * checking two things: what the app shows or starts, and the server's recorded State. Each test
 * first clears the static current device, user and profile and some dialog flags, so that nothing
 * carries over from a previous test. It then signs in PHONE and adds a child profile, which makes
 * the account's profiles the main one at index 0 and the child at index 1. New profiles go at
 * index 2. keys() sends each key to the topmost showing dialog, or to the activity when none is
 * shown. When no one handles an arrow key, keys() moves focus itself, then settles, so each step
 * sees the result of the step before it.
 */
package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ag.a24h.Managers.ParentControl;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h._leanback.activities.system.ProfilesFragment;
import ag.a24h._leanback.dialog.AvatarCategoriesDialog;
import ag.a24h._leanback.dialog.ConfirmListDialog;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h._leanback.dialog.PasswordAccessDialog;
import ag.a24h._leanback.dialog.ProfileManagerDialog;
import ag.a24h._leanback.dialog.ProfilesActionDialog;
import ag.a24h._leanback.dialog.ProfilesDialog;
import ag.a24h.api.Device;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.dialog.AgeDialog;
import ag.a24h.dialog.ChangeNameDialog;
import ag.common.data.DataSource;
import stubserver.State;
import stubserver.StubServer;

/**
 * The profile jobs on the profile screen, signed in on the stand-in server (StandSignIn) and driven by remote keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ProfileJobsTest {
    /**
     * The phone of the account every test works on; account() looks it up in the server state.
     */
    private static final String PHONE = "79990000002";
    private StubServer server;
    private String token;
    private Activity activity;

    @Before
    public void signIn() throws Exception {
        // These statics survive between tests in one JVM, so a user or current profile left by an
        // earlier test would change which screen opens.
        Device.device = null;
        Users.user = null;
        Profiles.current = null;
        ParentControl.parentControlCheck = false;
        ProfilesFragment.settingsDialog = null;
        ProfileManagerDialog.isShow = false;
        // Turns touch mode off so views can take focus from D-pad keys as on a TV; focus search in
        // keys() depends on this.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        StartRunner.installProviders();
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        // The token returned here authorises the later lock() calls that tests make on this
        // account.
        token = StandSignIn.signIn(server, PHONE);
        // The false argument adds the profile as a non-adult one; tests treat it as
        // profiles.get(1).
        StandSignIn.addProfile(server, token, "Дети", false);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private State.Account account() {
        return server.state.byPhone(PHONE);
    }

    private State.Device device() {
        // The account's first device is the one this test signed in; get(0) throws if the account
        // has none.
        return account().devices.get(0);
    }

    private void open() throws Exception {
        // The device must be signed in before ProfileActivity is built, or the screen has no
        // profiles to show.
        assertTrue("the device signs in", StandSignIn.authorize());
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        settle(2000);
    }

    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * getShownDialogs also keeps dialogs that were shown once and later dismissed, so only those
     * still showing are kept, in the order they were shown.
     */
    private static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                shown.add(d);
        return shown;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T dialog(Class<T> type) {
        for (Dialog d : dialogs())
            if (type.isInstance(d))
                return (T) d;
        return null;
    }

    /** Presses the keys on the top dialog or the screen, as the runner does; "long:X" holds X. */
    private void keys(String... keys) throws InterruptedException {
        for (String key : keys) {
            boolean hold = key.startsWith("long:");
            // Builds the key constant name: "DPAD_RIGHT" becomes KEYCODE_DPAD_RIGHT,
            // "long:DPAD_CENTER" drops its five-character prefix to KEYCODE_DPAD_CENTER, and "0"
            // becomes KEYCODE_0.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + (hold ? key.substring(5) : key));
            List<Dialog> shown = dialogs();
            // The last showing dialog is the one on top, so it gets the key, as the real window
            // stack would route it.
            Dialog d = shown.isEmpty() ? null : shown.get(shown.size() - 1);
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
            boolean handled = d != null ? d.dispatchKeyEvent(down) : activity.dispatchKeyEvent(down);
            if (hold)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
            // The up event keeps the down event's down time, so the two form one press.
            KeyEvent up = new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0);
            handled |= d != null ? d.dispatchKeyEvent(up) : activity.dispatchKeyEvent(up);
            // Maps the four arrows to focus directions; any other key gets 0, and focus is left
            // alone.
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            if (!handled && direction != 0) {
                // the window moves the focus for an arrow nobody handled
                View root = (d != null ? d.getWindow() : activity.getWindow()).getDecorView();
                View focused = root.findFocus();
                // With nothing focused, the search starts from the root view.
                View next = focused != null ? focused.focusSearch(direction) : root.focusSearch(direction);
                if (next != null)
                    next.requestFocus(direction);
            }
            // Every key waits 1200 ms so server calls and dialog changes finish before the next
            // key.
            settle(1200);
        }
    }

    private Intent started() {
        // Pops the earliest intent the current activity started, or returns null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void choosingChildProfileMakesItCurrentAndStartsMain() throws Exception {
        open();
        // Focus starts on the first card, the main profile, so one right arrow reaches the child
        // card.
        keys("DPAD_RIGHT", "DPAD_CENTER");
        settle(2000);
        State.Profile child = account().profiles.get(1);
        assertEquals("the device's current profile on the server", child.id, device().profileId);
        assertEquals(child.id, Profiles.current.id);
        Intent main = started();
        assertNotNull("the main screen starts", main);
        assertEquals(ag.system.ActivityManager.getMainActivity().getName(), main.getComponent().getClassName());
    }

    @Test
    public void adultProfileWithLockAsksPinAndEntersWithRightOne() throws Exception {
        // Locks the account's profiles behind the parental PIN; the test enters four zeros as the
        // correct code.
        StandSignIn.lock(server, token, "profile");
        open();
        keys("DPAD_CENTER");
        assertNotNull("the PIN is asked", dialog(PasswordAccessDialog.class));
        // The server records no current profile until the PIN is accepted.
        assertNull("nothing chosen yet", device().profileId);
        keys("0", "0", "0", "0");
        settle(2000);
        assertEquals(account().profiles.get(0).id, device().profileId);
        assertNotNull("the main screen starts", started());
    }

    @Test
    public void wrongPinShowsErrorAndSendsCodeOnRequest() throws Exception {
        StandSignIn.lock(server, token, "profile");
        open();
        // Four digits other than the right PIN make the entry fail.
        keys("DPAD_CENTER", "1", "2", "3", "4");
        ConfirmMoreDialog error = dialog(ConfirmMoreDialog.class);
        assertNotNull("a wrong PIN shows the error", error);
        assertNull("the profile is not entered", device().profileId);
        // The more button asks for the code to be sent; the dialog that follows must say it was
        // sent.
        error.findViewById(R.id.button_more).performClick();
        settle(1000);
        Dialog sent = ShadowDialog.getLatestDialog();
        TextView message = sent.findViewById(R.id.description);
        assertTrue(message.getText().toString(), message.getText().toString().contains("отправлен"));
        assertNotNull("the PIN dialog stays for another try", dialog(PasswordAccessDialog.class));
    }

    @Test
    public void aNoticeWithoutButtonsClosedByBackReportsOnce() throws Exception {
        open();
        // A one-element array, so the anonymous callback can count calls into a variable captured
        // from the enclosing scope.
        int[] calls = {0};
        ag.a24h._leanback.dialog.BaseDialog notice = ag.a24h._leanback.dialog.BaseDialog.alertOk("", "sent", "OK",
                new ag.a24h._leanback.dialog.BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        calls[0]++;
                    }

                    @Override
                    public void onCancel() {
                        calls[0]++;
                    }
                });
        // as ParentControl shows a sent code
        notice.setShowButtons(false);
        notice.show();
        settle(300);
        // Back closes the notice; the count below must include this close.
        keys("BACK");
        settle(4000); // past the notice's own close
        // Accept and cancel both add to the same counter, so a count of one means the notice
        // reported through exactly one callback.
        assertEquals("closed once", 1, calls[0]);
    }

    @Test
    public void longPressRenamesProfile() throws Exception {
        open();
        // A long press on the focused main card opens the profile action menu instead of choosing
        // the profile.
        keys("long:DPAD_CENTER");
        assertNotNull(dialog(ProfilesActionDialog.class));
        // Two downs move to the third action, which opens the rename dialog.
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        ChangeNameDialog rename = dialog(ChangeNameDialog.class);
        assertNotNull("the rename dialog opens", rename);
        // Centre types the on-screen keyboard's focused letter, which is added to the name. The
        // new name expected below is the old one with that letter appended.
        keys("DPAD_CENTER");
        rename.findViewById(R.id.btnNext).performClick();
        settle(1500);
        assertEquals("Основнойй", account().profiles.get(0).name);
        assertEquals("Основнойй", ((TextView) activity.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void longPressDeletesProfileAfterConfirm() throws Exception {
        open();
        // Right reaches the child card, the long press opens its actions, three downs reach the
        // fourth action, and centre opens the confirmation.
        keys("DPAD_RIGHT", "long:DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        // Nothing is deleted until the confirmation is accepted.
        assertEquals("asked first", 2, account().profiles.size());
        keys("DPAD_CENTER");
        assertEquals(1, account().profiles.size());
        assertEquals("Основной", account().profiles.get(0).name);
    }

    @Test
    public void addCardCreatesChildProfileWithNameAndAvatar() throws Exception {
        open();
        // Two right arrows move past both profile cards to the add card.
        keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
        ChangeNameDialog name = dialog(ChangeNameDialog.class);
        assertNotNull("the name is asked", name);
        // The typed letter becomes the whole name, since a new profile starts with an empty one.
        keys("DPAD_CENTER");
        name.findViewById(R.id.btnNext).performClick();
        settle(1500);
        assertNotNull("then the avatar", dialog(AvatarCategoriesDialog.class));
        // Centre takes the focused avatar, the first one, which the server stores as avatarId 1.
        keys("DPAD_CENTER");
        AgeDialog age = dialog(AgeDialog.class);
        assertNotNull("then adult or child", age);
        // These keys make the age choice; the asserts below confirm it ended as a non-adult
        // profile.
        keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
        settle(1000);
        assertEquals(3, account().profiles.size());
        State.Profile made = account().profiles.get(2);
        assertEquals("Й", made.name);
        assertTrue("a child profile", !made.adult);
        assertEquals(1, made.avatarId);
    }

    @Test
    public void manageDialogChangesAvatar() throws Exception {
        open();
        // Down moves focus from the cards to the settings button.
        keys("DPAD_DOWN", "DPAD_CENTER");
        assertNotNull("the settings button opens the manager", dialog(ProfileManagerDialog.class));
        keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
        assertNotNull("the avatar choice opens", dialog(AvatarCategoriesDialog.class));
        // Right moves to the next avatar, which the server stores as id 2.
        keys("DPAD_RIGHT", "DPAD_CENTER");
        settle(1000);
        assertEquals(2, account().profiles.get(0).avatarId);
    }

    @Test
    public void parentalQuestionAfterSignInSetsPinThenTheProfileChoiceFollows() throws Exception {
        // Without a parental code, TvLoginActivity asks the parental question after sign-in.
        account().parentalCode = null;
        account().paidPackets.add("1");   // the base tariff paid, by the test alone, so the start passes its check
        activity = Robolectric.buildActivity(TvLoginActivity.class).setup().get();
        settle(4000);
        assertNotNull("the parental question is asked", dialog(ConfirmListDialog.class));
        // Centre takes the focused first answer, which the server stores as "enter".
        keys("DPAD_CENTER");
        assertEquals("the answer is stored", "enter", account().parentalAction);
        // The same four digits twice, as a new PIN and its repeat.
        keys("1", "2", "3", "4", "1", "2", "3", "4");
        settle(2000);
        assertEquals("the new PIN is saved", "1234", account().parentalCode);
        Intent next = started();
        assertNotNull("then the profile choice", next);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The child profile chosen on the profile screen: it is current and the main screen is started. */
    private Intent chooseChild() throws Exception {
        open();
        // Same key path as the child-choice test: one right arrow to the child card, then centre.
        keys("DPAD_RIGHT", "DPAD_CENTER");
        settle(2000);
        assertEquals(account().profiles.get(1).id, Profiles.current.id);
        // This intent is the start of the main screen, which the caller reuses to build it.
        return started();
    }

    @Test
    public void switchDialogOnTheMainScreenMakesTheChosenProfileCurrent() throws Exception {
        Intent main = chooseChild();
        // MainActivity is built from the intent the profile screen sent, so it starts as the app
        // would start it.
        activity = Robolectric.buildActivity(ag.a24h._leanback.activities.MainActivity.class, main).setup().get();
        settle(3000);
        // The switcher is built directly; the cast requires the main screen to be an
        // EventsActivity.
        ProfilesDialog switcher = new ProfilesDialog((ag.a24h.common.EventsActivity) activity);
        switcher.show();
        settle(1500);
        // This key path ends on the main profile, as the asserts against profiles.get(0) show.
        keys("DPAD_RIGHT", "DPAD_CENTER");
        settle(2000);
        State.Profile first = account().profiles.get(0);
        assertEquals("the device's current profile on the server", first.id, device().profileId);
        assertEquals(first.id, Profiles.current.id);
        assertFalse("the dialog closes after the reload", switcher.isShowing());
    }

    @Test
    public void managerDeletesTheCurrentProfileAndReturnsToTheChoice() throws Exception {
        chooseChild();
        // The manager opens while the child profile is current, so deleting it clears
        // Profiles.current.
        activity = Robolectric.buildActivity(ag.a24h._leanback.activities.ProfilesManagerActivity.class).setup().get();
        settle(2000);
        // This key path selects the current child profile, runs its delete action, and confirms
        // it.
        keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER");
        settle(1000);
        assertEquals(1, account().profiles.size());
        assertNull(Profiles.current);
        Intent next = started();
        assertNotNull("the profile choice opens", next);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    }
}
