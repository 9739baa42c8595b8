/*
 * Covers what happens around the main screen of a signed-in app. A push message shows its dialog,
 * an update is downloaded and handed to the package installer, the store button of the update
 * offer opens the market page, and exit asks before closing. It relies on helpers from other
 * tests: SignedIn creates, signs in and settles; DeepLinksTest.main opens MainActivity from a deep
 * link, and texts collects a view tree's texts. Every test starts its own StubServer; stopServer
 * stops it.
 */
package ag.a24h;

import static ag.a24h.DeepLinksTest.main;
import static ag.a24h.DeepLinksTest.texts;
import static ag.a24h.SignedIn.settle;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ag.a24h.api.models.App;
import ag.a24h.dialog.NotificationDialog;
import ag.service.MessagingService;
import stubserver.StubServer;

/** A push message shows its dialog over the main screen; an update found is downloaded for the installer or opened in the store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PushAndExitTest {
    /**
     * Null when a test fails before creating the server, which is why stopServer checks it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    @Test
    public void aPushMessageShowsItsDialog() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        main("tv://open/home");
        settle(3000);
        Bundle data = new Bundle();
        // The message body is a JSON object with id, title and body, under the "notification" data
        // key.
        data.putString("notification", "{\"id\":0,\"title\":\"Новый сезон\",\"body\":\"Смотрите новые серии\"}");
        // Creates the messaging service through Robolectric and hands it a RemoteMessage built
        // from the bundle, as a delivered push would reach it.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        settle(500);
        // shown (the dialog hides itself after the configured display time)
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog has to be among those shown, not just the last one created.
        assertTrue(String.valueOf(dialog), dialog instanceof NotificationDialog && ShadowDialog.getShownDialogs().contains(dialog));
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Новый сезон") && shown.contains("Смотрите новые серии"));
    }

    @Test
    public void anUpdateFoundIsDownloadedAndHandedToTheInstaller() throws Exception {
        server = SignedIn.server();
        // Makes the server offer version 101 when the app checks for an update.
        server.state.updateVersion = 101;
        // on a device the public Downloads lie inside the external storage the FileProvider shares
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // the FileProvider's roots stay in a static cache from the application of an earlier test (another temp folder)
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static; it is cleared so FileProvider reads its roots again
        // against this test's storage paths.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        SignedIn.signIn(server, "1");
        main("tv://open/home");
        settle(2000);
        // One-element arrays hold results set from inside callbacks.
        App[] found = {null};
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App app) {
                found[0] = app;
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
            }
        });
        settle(2000);
        // Both a result and its version of 101 are required.
        assertTrue("the server offers version 101", found[0] != null && found[0].version == 101);
        boolean[] done = {false};
        found[0].update(success -> done[0] = true);
        settle(4000);
        // The request log holds entries of the form "METHOD path -> status", so this proves the
        // package was fetched with a 200.
        assertTrue(server.requests.toString(), server.requests.contains("GET /v2/appmanager/apps/tv/package.apk -> 200"));
        // the installer comes after the screens the start has opened
        android.content.Intent install;
        // Pops started intents in order until one carries the APK MIME type; a null ends the loop
        // when none is left.
        do {
            install = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (install != null && !"application/vnd.android.package-archive".equals(install.getType()));
        assertTrue("the package is handed to the installer", install != null);
    }

    @Test
    public void theStoreChoiceOfAnOfferedUpdateOpensTheMarketPage() throws Exception {
        server = SignedIn.server();
        server.state.updateVersion = 101;
        TvLoginActivity login = Robolectric.buildActivity(TvLoginActivity.class).setup().get();
        settle(3000);
        Dialog offer = ShadowDialog.getLatestDialog();
        // The update offer appears in a NetworkConnectionErrorDialog as soon as the login screen
        // starts.
        assertTrue(String.valueOf(offer), offer instanceof ag.a24h.dialog.NetworkConnectionErrorDialog && offer.isShowing());
        // The store button is found by its label in the offer's view tree.
        PaymentsTest.offerButton(offer.getWindow().getDecorView(), "Обновить в магазине приложений").performClick();
        settle(500);
        android.content.Intent market;
        // Skips other started intents until one with the market scheme appears, or none is left.
        do {
            market = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        } while (market != null && !"market".equals(market.getScheme()));
        // The market link must name this package exactly.
        assertTrue(String.valueOf(market), market != null && "market://details?id=ag.a24h".equals(market.getDataString()));
    }

    @Test
    public void exitOnTheMainScreenAsksAndThenClosesTheApp() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        ag.a24h._leanback.activities.MainActivity main = main("tv://open/home");
        settle(2000);
        // Sends the main screen an "exit" event with no data, the path its own exit action would
        // take.
        main.call("exit", 0, null);
        settle(300);
        // The confirmation is a platform AlertDialog, so its buttons can be looked up by type.
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).toString(),
                ask.isShowing() && texts(ask.getWindow().getDecorView()).contains("Вы действительно хотите выйти из приложения?"));
        // The positive button confirms the exit.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        assertTrue("the app's screens close", main.isFinishing());
    }
}
