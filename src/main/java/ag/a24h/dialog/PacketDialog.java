/*
 * Shows the card of one packet, which must be set with setPacket before the dialog is created.
 * onCreate records the metrics page that was current, reports the packet page and fills the text
 * views, hiding those with no text. Buy dismisses the card and then raises "pay_packet" with the
 * packet, while dismiss reports a return to the recorded page.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.common.EventsHandler;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Card of one packet: name, description, price with its period, and the buy button, which hands
 * the packet to the activity as "pay_packet" (the usual purchase chain: auth, PIN, billing).
 */
public class PacketDialog extends EventDialog {
    private final static String TAG = PacketDialog.class.getSimpleName();

    protected Packet packet;
    /**
     * Metrics page current before this card opened; dismiss returns to it.
     */
    private String page;

    public PacketDialog(EventsHandler activity) {
        super(activity);
    }

    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    public Packet getPacket() {
        return packet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_packet);
        initWindow();
        init();

        // Read before Metrics.page below, which would change the current page.
        page = Metrics.getCurrentPage();
        if (packet != null)
            Metrics.page("packet", packet.getId());

        setText(R.id.title, packet == null ? "" : packet.name);
        setText(R.id.description, packet == null ? "" : packet.description);
        setText(R.id.price, packet == null ? "" : PropertyWrapper.amount(packet.price));
        setText(R.id.period, packet == null ? "" : packet.getPeriodTime());

        View buy = findViewById(R.id.button_ok);
        if (buy != null) {
            // With no packet the buy button is hidden, since buy() reads the packet's id.
            buy.setVisibility(packet == null ? View.GONE : View.VISIBLE);
            buy.setOnClickListener(v -> buy());
        }
        View close = findViewById(R.id.button_cancel);
        if (close != null)
            close.setOnClickListener(v -> cancel());
    }

    protected void setText(int id, String text) {
        View v = findViewById(id);
        if (v instanceof TextView) {
            ((TextView) v).setText(text == null ? "" : text);
            // A null or empty text hides its view, so for example a packet without a description
            // shows no blank line.
            v.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    protected void buy() {
        Log.i(TAG, "buy: " + packet.getId());
        Metrics.event("click_buy", packet.getId());
        // The packet is kept in a local variable and dismiss runs first, so the metrics page is
        // rolled back before "pay_packet" is raised.
        Packet p = packet;
        dismiss();
        action("pay_packet", p.getId(), p);
    }

    @Override
    public void show() {
        super.show();
        View buy = findViewById(R.id.button_ok);
        if (buy != null && buy.getVisibility() == View.VISIBLE)
            buy.requestFocus();
    }

    @Override
    public void dismiss() {
        // Only when the page actually changed; with no packet Metrics.page was not called, so
        // nothing is reported.
        if (page != null && !page.equals(Metrics.getCurrentPage()))
            Metrics.back(page);
        super.dismiss();
    }
}
