/*
 * Implements Common as an inert frame with no view, no focus and no key handling, forwarding each
 * call it gets to the listener given to its constructor.
 */
package ag.a24h.common;

import android.view.KeyEvent;
import android.view.View;

import ag.common.models.JObject;

/** A frame for the tests: every bus event it gets goes to the listener. */
public class Probe implements Common {
    public interface Listener {
        void call(String event, long value, JObject obj);
    }

    private final Listener listener;

    public Probe(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null view and false returns leave the host with nothing of the probe's to show, focus or
     * hand keys to.
     */
    @Override
    public View getMainView() {
        return null;
    }

    @Override
    public boolean focus() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void call(String event, long value, JObject obj) {
        listener.call(event, value, obj);
    }
}
