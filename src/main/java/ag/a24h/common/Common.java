package ag.a24h.common;

import android.view.KeyEvent;
import android.view.View;

import ag.common.models.JObject;

/**
 * A UI unit registered with an EventsHandler: it receives the bus events (call) and the key events
 * of its host activity.
 */
public interface Common {
    View getMainView();

    boolean focus();

    boolean dispatchKeyEvent(KeyEvent event);

    void call(String event, long value, JObject obj);
}
