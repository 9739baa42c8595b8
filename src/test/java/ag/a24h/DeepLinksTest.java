package ag.a24h;

import static ag.a24h.SignedIn.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class DeepLinksTest {
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    static MainActivity main(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void dump(Activity a) {
        System.out.println("ACTIVITY " + a.getClass().getName() + " finishing=" + a.isFinishing());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) System.out.println("DIALOG " + d.getClass().getName() + " " + texts(d.getWindow().getDecorView()));
        if (a instanceof FragmentActivity)
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
                System.out.println("FRAGMENT " + f.getClass().getName() + " visible=" + f.isVisible());
        System.out.println("TEXTS " + texts(a.getWindow().getDecorView()));
        Intent next = shadowOf(a).peekNextStartedActivity();
        System.out.println("NEXT " + next);
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void contentLinkOpensTheCard() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        MainActivity main = main("tv://open/content/101");
        settle(5000);
        dump(main);
    }

    @Test
    public void packetLink() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        MainActivity main = main("tv://open/packet/2");
        settle(5000);
        dump(main);
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.settings_accept).performClick();
        settle(3000);
        dump(main);
    }

    @Test
    public void channelLinkPlays() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        MainActivity main = main("tv://open/channels/3");
        settle(6000);
        dump(main);
        System.out.println("CURRENT " + ag.a24h.api.v3.ChannelList.getCurrent());
    }
}
