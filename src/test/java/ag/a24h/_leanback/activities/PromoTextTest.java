/*
 * Drives the home screen through HomeTestSupport against a StubServer. It moves right three times
 * to the fourth promotion and selects it, then checks that the started intent targets
 * PromoActivity. It builds that activity from the same intent and checks the title and agreements
 * text it shows. Finally it checks that its back button finishes it. The @After method closes the
 * home support before stopping the server.
 */
package ag.a24h._leanback.activities;

import static ag.a24h._leanback.activities.HomeTestSupport.press;
import static ag.a24h._leanback.activities.HomeTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ag.a24h.R;
import ag.a24h.views.PromoActivity;
import stubserver.StubServer;

/** A home promotion whose destination is a text opens the promotion's text page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PromoTextTest {
    /**
     * Kept in a field so that stop() can shut the server down even when an assertion fails
     * partway.
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        HomeTestSupport.close();
        if (server != null) server.stop();
    }

    @Test
    public void aTextPromotionOpensItsText() throws Exception {
        server = StubServer.start(0);
        Activity home = HomeTestSupport.startHome(server);
        // Three right presses move from the first promotion to the fourth, so this count must
        // change if the served promotion order changes.
        for (int i = 0; i < 3; i++) press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);   // the fourth promotion: a "text" destination
        // Robolectric only records the started intent, so the test reads it back instead of seeing
        // PromoActivity open.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PromoActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the recorded intent so it gets the same extras the home
        // screen put there.
        Activity promo = Robolectric.buildActivity(PromoActivity.class, next).setup().get();
        // This wait lets the page load its text before the views are read.
        settle(300);
        assertEquals("Правила акции", ((TextView) promo.findViewById(R.id.title)).getText().toString());
        assertEquals("Месяц кино в подарок новым зрителям. Акция идёт до конца года.",
                ((TextView) promo.findViewById(R.id.agreements)).getText().toString());
        promo.findViewById(R.id.btnBack).performClick();
        assertEquals(true, promo.isFinishing());
    }
}
