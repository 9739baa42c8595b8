package ag.a24h;

import static ag.a24h.SignedIn.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h._leanback.dialog.PayDialog;
import stubserver.StubServer;

/** Deep links: the main screen runs the link it was started with. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class DeepLinksTest {
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /** The main screen as InitAppActivity.start opens it: with the launch intent's action and data. */
    static MainActivity main(String link) {
        // setup runs create, start, postCreate, resume and visible, so the link is handled as on a
        // normal launch.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /**
     * Collects the non-empty texts of a view tree, depth first in child order.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden texts never
        // count.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static List<String> screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    @Test
    public void contentLinkOpensTheCard() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        MainActivity main = main("tv://open/content/101");
        settle(5000);
        boolean card = false;
        // The card counts only if some ContentFragment is attached and visible.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            card |= f instanceof ContentFragment && f.isVisible();
        assertTrue("the content card is open", card);
        assertTrue(screen(main).toString(), screen(main).contains("Серебряный берег"));
    }

    @Test
    public void channelLinkPlaysTheChannel() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        main("tv://open/channels/3");
        settle(6000);
        // Both the stream request and the playlist fetch must show in the log.
        assertTrue(server.requests.toString(), server.requests.contains("GET /v2/channels/3/stream -> 200"));
        assertTrue(server.requests.toString(), server.requests.contains("GET /media/live/3.m3u8 -> 200"));
    }

    @Test
    public void channelLinkByNumberAndNameStartsTheChannelOnce() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        main("tv://open/channel?display_number=3&display_name=" + Uri.encode("Лесная Сказка"));
        settle(6000);
        // Exactly one stream request: finding the channel by number and name must not start it
        // twice.
        assertEquals(server.requests.toString(), 1, java.util.Collections.frequency(server.requests, "GET /v2/channels/3/stream -> 200"));
    }

    @Test
    public void unpaidChannelOpensThePayDialogWithTheServersProducts() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        // Channel 7 is outside the paid packet "1", so the app asks for its purchase packet
        // instead of playing it.
        main("tv://open/channels/7");
        settle(5000);
        assertTrue(server.requests.toString(), server.requests.contains("GET /v2/channels/7/purchasepacket_short -> 200"));
        // The live playlist of channel 7 must never be fetched.
        assertTrue(server.requests.toString(), !server.requests.contains("GET /media/live/7.m3u8 -> 200"));
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PayDialog && pay.isShowing());
        assertTrue(texts(pay.getWindow().getDecorView()).toString(), texts(pay.getWindow().getDecorView()).contains("Документальные каналы"));
        assertTrue(texts(pay.getWindow().getDecorView()).toString(), texts(pay.getWindow().getDecorView()).contains("Баланс: 0 ₽"));
    }

    @Test
    public void paidChannelPlaysWhenATestSetsItsPacketPaid() throws Exception {
        server = SignedIn.server();
        // Packets "1" and "2" are paid here, so channel 7 plays.
        SignedIn.signIn(server, "1", "2");
        main("tv://open/channels/7");
        settle(5000);
        assertTrue(server.requests.toString(), server.requests.contains("GET /v2/channels/7/stream -> 200"));
    }

    @Test
    public void linkForUsersWithoutOneGoesToSignIn() throws Exception {
        server = SignedIn.server();
        // Without a token, no user is signed in.
        ag.a24h.api.Auth.setToken(null);
        TvLoginActivity login = Robolectric.buildActivity(TvLoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tv://open/packets?no_guest=1"))).setup().get();
        settle(4000);
        assertTrue(screen(login).toString(), screen(login).contains("Введите номер телефона, мы пришлём код"));
        // No user was created on the way to the sign-in form.
        assertTrue("nobody was signed in", !server.requests.contains("POST /v2/users -> 201"));
    }
}
