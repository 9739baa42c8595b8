/*
 * Registers each instance with an EventsHandler as a frame and turns the handler's call(act, val,
 * param) dispatches into onEvent callbacks. The constructor bumps a shared counter to build a
 * unique key, then onCreate derives addKey and addCalls registers under it. destroy removes the
 * registration under that same addKey. Outgoing events go through action to the global runAction.
 */
package ag.advertising.common;

import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

public class Events implements Common {

    /**
     * Shared by all instances and incremented in every constructor, so the second Events object
     * created gets a key ending in "_2".
     */
    private static int nKey = 0;

    /**
     * Built as simple name + "_" + key, for example "Foo_a.b.Foo_3"; it is both the registration
     * and the removal key.
     */
    private String addKey = "";

    protected final String key;
    protected EventsHandler eventsActivity;
    public EventsHandler getEventsActivity() {
        return eventsActivity;
    }

    public Events(EventsHandler eventsActivity){
        nKey++;
        key = getClass().getCanonicalName() + "_" + nKey;
        // Runs from the constructor, so a subclass override executes before that subclass's own
        // field initializers.
        onCreate(eventsActivity);
    }


    public void onCreate(EventsHandler eventsActivity) {
        addKey = getClass().getSimpleName() + "_" + key;
        addCalls(eventsActivity);
    }


    public void addCalls(EventsHandler eventsActivity) {
        eventsActivity.addFrame(addKey, this);
        this.eventsActivity = eventsActivity;
    }



    /**
     * Only works after addCalls has set eventsActivity.
     */
    public void destroy() {
        this.eventsActivity.deleteFrame(addKey);
    }



    protected void action(String act, long val) {
        action(act, val, null);
    }

    protected void action(String act, long val, JObject param) {
        GlobalVar.GlobalVars().runAction(act, val, param);
    }

    /**
     * The Intent is always created; the object goes under "obj" only when param is non-null.
     */
    @Override
    public void call(String act, final long val, final JObject param) {
        Intent i = new Intent("mainEvent");
        if (param != null) i.putExtra("obj", param);
        onEvent(act, val, i);
    }

    /**
     * Defaults: no main view, key events are not consumed, and focus is not taken.
     */
    @Override
    public View getMainView() {
        return null;
    }

    /**
     * Overridden by subclasses to handle the events they work with.
     *
     * @param act event name
     * @param val event value
     * @param i   intent carrying the optional object under "obj"
     */
    protected void onEvent(String act, long val, Intent i) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean focus() {
        return false;
    }
}
