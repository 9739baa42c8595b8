package ag.a24h;

import static ag.a24h.DeepLinksTest.main;
import static ag.a24h.DeepLinksTest.texts;
import static ag.a24h.SignedIn.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ag.a24h.Managers.FinanceManagers;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.PaymentActivity;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h.dialog.AgreementDialog;
import stubserver.State;
import stubserver.StubServer;

/** Buying a packet ends unpaid; the base-tariff check holds unless a test pays the base tariff. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PaymentsTest {
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    @Test
    public void buyingAPacketShowsTheOfferAndStaysUnpaid() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        // A packet link shows the purchase agreement before the offer.
        main("tv://open/packet/2");
        settle(5000);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue("the purchase agreement comes first", agreement instanceof AgreementDialog && agreement.isShowing());
        // Accepting the agreement leads on to the offer dialog.
        agreement.findViewById(R.id.settings_accept).performClick();
        settle(6000);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof OfferDialog && offer.isShowing());
        List<String> shown = texts(offer.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Стоимость: 149 ₽"));
        assertTrue(shown.toString(), shown.contains("Банковская карта") && shown.contains("С баланса телефона"));
        // the QR code's transaction is polled and stays unpaid; nothing is bought
        assertTrue(server.requests.toString(), server.requests.contains("POST /v2/users/self/purchases_offer/transaction -> 200"));
        // Counts polls of any numeric transaction id. At least one poll must have happened within
        // the settle.
        long polls = server.requests.stream().filter(r -> r.matches("GET /v2/users/self/transactions/\\d+ -> 200")).count();
        assertTrue("polled " + polls, polls >= 1);
        // Every transaction the server holds must still be in progress.
        for (State.Transaction t : server.state.transactions.values())
            assertEquals("in_progress", t.status);
        // The account still has only packet "1" paid; packet 2 was not added.
        assertEquals(List.of("1"), server.state.byPhone(SignedIn.PHONE).paidPackets);
        assertTrue("the offer stays open", offer.isShowing());
    }

    @Test
    public void theCardPaySystemOpensThePaymentForm() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        MainActivity main = main("tv://open/packet/2");
        settle(5000);
        // Here the agreement is accepted without checking its type, since the first test covers
        // that.
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_accept).performClick();
        settle(4000);
        View card = offerButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Банковская карта");
        card.requestFocus();
        card.performClick();
        settle(1000);
        Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertTrue(String.valueOf(next), next != null && PaymentActivity.class.getName().equals(next.getComponent().getClassName()));
        // the payment screen: its local form gets the payment page of a new transaction, which stays unpaid
        int before = server.state.transactions.size();
        PaymentActivity payment = org.robolectric.Robolectric.buildActivity(PaymentActivity.class, next).setup().get();
        settle(3000);
        android.webkit.WebView wb = payment.findViewById(R.id.wb);
        // the local form (file:///android_asset/html/payment.html) is asked to start the payment
        assertEquals("javascript:startPayment()", org.robolectric.Shadows.shadowOf(wb).getLastLoadedUrl());
        assertEquals(before + 1, server.state.transactions.size());
        for (State.Transaction t : server.state.transactions.values())
            assertEquals("in_progress", t.status);
        assertFalse(payment.isFinishing());
    }

    /** The pay-system card or list row (a child of the grid or list) that shows the title. */
    static View offerButton(View v, String title) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (g instanceof androidx.recyclerview.widget.RecyclerView && texts(c).contains(title)) return c;
                View found = offerButton(c, title);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void withoutBaseTariffTheStartIsBlocked() throws Exception {
        server = SignedIn.server();
        // Signs in with no packets, so the base tariff is unpaid.
        SignedIn.signIn(server);
        StandSignIn.authorize();
        MainActivity main = main("tv://open/home");
        settle(2000);
        int[] started = {0};
        // started stays 0 whether the callback is never called or is called with 0.
        FinanceManagers.selfCheck(1, result -> started[0] = result);
        settle(2000);
        Dialog block = ShadowDialog.getLatestDialog();
        assertTrue(block instanceof ConfirmMoreDialog && block.isShowing());
        assertTrue(texts(block.getWindow().getDecorView()).toString(), texts(block.getWindow().getDecorView()).contains("Тариф заблокирован"));
        assertEquals(0, started[0]);
        // "no device here": the device is deleted and the screen closes
        block.findViewById(R.id.button_close).performClick();
        settle(1500);
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("DELETE /v2/users/self/devices/")));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aBaseTariffPaidByTheTestLetsTheStartGoOn() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        main("tv://open/home");
        settle(2000);
        int[] started = {0};
        FinanceManagers.selfCheck(1, result -> started[0] = result);
        settle(2000);
        // With packet 1 paid the callback reports 1 and no blocking dialog appears.
        assertEquals(1, started[0]);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmMoreDialog);
    }

    @Test
    public void payingFromThePhoneWaitsForTheConfirmationAndStaysUnpaid() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        main("tv://open/packet/2");
        settle(5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_accept).performClick();
        settle(4000);
        View phone = offerButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "С баланса телефона");
        phone.requestFocus();
        phone.performClick();
        settle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof ag.a24h.dialog.PhoneDialog && dialog.isShowing());
        int before = server.state.transactions.size();
        dialog.findViewById(R.id.btnNext).performClick();
        // Polls in 200 ms steps for up to 15 s until a new transaction appears. The extra 500 ms
        // settle lets the dialog show its result.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && server.state.transactions.size() == before; )
            settle(200);
        settle(500);
        assertEquals(before + 1, server.state.transactions.size());
        for (State.Transaction t : server.state.transactions.values())
            assertEquals("in_progress", t.status);
        // The result view turns visible once the number is sent.
        assertEquals("the number went to the payment", View.VISIBLE, dialog.findViewById(R.id.result).getVisibility());
        assertTrue("the dialog waits", dialog.isShowing());
        assertEquals(List.of("1"), server.state.byPhone(SignedIn.PHONE).paidPackets);
    }

    @Test
    public void packetsLinkListsThePacketsToBuy() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        main("tv://open/packets");
        settle(4000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof ag.a24h._leanback.dialog.PacketsDialog && dialog.isShowing());
        // Texts of both the current activity and the dialog are gathered, since the packet name
        // and price may show in either.
        List<String> shown = DeepLinksTest.screen(ag.common.tools.WinTools.CurrentActivity());
        shown.addAll(texts(dialog.getWindow().getDecorView()));
        assertTrue(shown.toString(), shown.contains("Документальные каналы") && shown.contains("149 ₽/ мес."));
    }

    @Test
    public void debtReminderLaterIsAnAlarmForTheAutoStartReceiver() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        MainActivity main = main("tv://open/home");
        settle(2000);
        ag.a24h.api.Users.Debt debt = new ag.a24h.api.Users.Debt();
        // 2 * 3600_000 is 7,200,000.
        debt.time = 2 * 3600_000L;
        debt.sum = 149;
        ag.a24h.dialog.DebtDialog dialog = new ag.a24h.dialog.DebtDialog(main);
        dialog.setDebt(debt);
        dialog.show();
        settle(500);
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Задолженность") && shown.contains("Напомнить позже"));
        offerButton(dialog.getWindow().getDecorView(), "Напомнить позже").performClick();
        settle(300);
        assertFalse(dialog.isShowing());
        android.app.AlarmManager alarms = (android.app.AlarmManager) main.getSystemService(android.content.Context.ALARM_SERVICE);
        // Takes the next scheduled alarm's PendingIntent and reads the intent saved in it.
        android.app.PendingIntent operation = org.robolectric.Shadows.shadowOf(alarms).getNextScheduledAlarm().operation;
        Intent remind = org.robolectric.Shadows.shadowOf(operation).getSavedIntent();
        assertEquals(ag.service.AutoStartReceiver.class.getName(), remind.getComponent().getClassName());
        assertEquals("DEBT", remind.getAction());
    }

    @Test
    public void aSberPurchaseIsAnsweredUnpaid() throws Exception {
        // Null until a callback answers, so a missing answer fails the final assertion with null.
        String[] answer = {null};
        ag.common.wrapper.SberWrapper.initMessage(new ag.common.wrapper.SberWrapper.Callback() {
            @Override
            public void onSuccess(ag.common.wrapper.SberWrapper.CallbackData data) {
                answer[0] = "paid";
            }

            @Override
            public void onFail(ag.common.wrapper.SberWrapper.CallbackData data) {
                answer[0] = "unpaid";
            }
        });
        // The payload is built with 7 and sent as a purchase action.
        ag.common.wrapper.SberWrapper.sendAction(ag.common.wrapper.SberWrapper.formBuyServerActionPayloadInvoice(7));
        settle(300);
        // onFail answers "unpaid", so the purchase must be reported as failed.
        assertEquals("unpaid", answer[0]);
    }
}
